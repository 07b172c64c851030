#!/usr/bin/env bash
# Run by Maven (generate-sources). Takes the classes out of the AARs and jars that
# maven-dependency-plugin copied to target/aar, has Debian's aapt build the resource apk and the
# libraries' R classes from the app's, Capacitor's and the AARs' resources, and tells Robolectric
# where the manifest and the resource apk are.
set -euo pipefail
T=target CAP=node_modules/@capacitor/android/capacitor/src/main FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/ax $T/assets $T/generated-sources/r
mkdir -p $T/ax $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=() pkgs=()
for f in $T/aar/*; do
  n=$(basename "${f%.*}")
  if [[ $f == *.jar ]]; then unzip -qo "$f" -d $T/classes; continue; fi
  d=$T/ax/$n
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $T/classes
  done
  if [ -d "$d/res" ]; then
    # aapt1 refuses <id name=".."/> in values: write it as <item type="id" .../>.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  if [ -s "$d/R.txt" ] && [ "$p" != androidx.coordinatorlayout ]; then pkgs+=("$p"); fi
done
rm -rf $T/classes/META-INF $T/classes/module-info.class
mkdir -p $T/assets && cp -r $CAP/assets/. src/main/assets/. $T/assets/
aapt package -f -x -M stubs/android-attrs/AndroidManifest.xml -S stubs/android-attrs/res -I $FW -F $T/android-attrs.apk
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res -S $CAP/res \
  "${res[@]}" -A $T/assets -I $FW -I $T/android-attrs.apk -J $T/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
