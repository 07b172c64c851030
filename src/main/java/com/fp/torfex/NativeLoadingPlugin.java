/*
 * Exposes the native overlay to the web layer as the "NativeLoading" plugin: hide removes the
 * overlay, and alert queues a message dialog.
 */
package com.fp.torfex;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeLoading")
public class NativeLoadingPlugin extends Plugin {

    @PluginMethod
    public void hide(PluginCall call) {
        // View removal must run on the UI thread, so the call resolves only once the overlay is
        // gone.
        getActivity().runOnUiThread(() -> {
            NativeLoadingOverlay.hide(getActivity());
            if (call != null) call.resolve();
        });
    }

    @PluginMethod
    public void alert(PluginCall call) {
        // A missing message becomes empty, which alert ignores, though the call still resolves.
        String message = call.getString("message", "");
        NativeLoadingOverlay.alert(getActivity(), message);
        call.resolve();
    }
}
