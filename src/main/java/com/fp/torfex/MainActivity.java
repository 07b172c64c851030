package com.fp.torfex;

import android.os.Bundle;

import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Use Core Splash Screen and remove its view as soon as it exits
    try {
      // Must run before super.onCreate. Catching Throwable means a missing splash library or a
      // failing splash API never stops startup.
      SplashScreen.installSplashScreen(this).setOnExitAnimationListener(SplashScreenViewProvider::remove);
    } catch (Throwable ignored) {
      // no-op if splash API not available
    }

    // Register plugins first so they are available as early as possible
    registerPlugin(NativeLoadingPlugin.class);

    // showLaunch adds its overlay to android.R.id.content, so it has to come after this call.
    super.onCreate(savedInstanceState);

    // Show our native overlay on top of the content
    NativeLoadingOverlay.showLaunch(this);

    // Let the decor view fit the system windows
    WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

    // Listen to insets to add top padding so app content starts below the status bar.
    // We apply padding on the content container instead of the window background.
    ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      // Apply top/bottom system bar padding to avoid content going under the status/nav bars
      int left = v.getPaddingLeft();
      int right = v.getPaddingRight();
      // Left and right padding stay as they were; only top and bottom follow the system bars. The
      // insets are returned unconsumed, so child views still receive them.
      v.setPadding(left, bars.top, right, bars.bottom);
      return insets;
    });
  }
}
