/*
 * Robolectric tests that launch MainActivity from the manifest's launcher intent and check its
 * start-up state, its resource ids and the NativeLoading plugin's loading overlays, alert dialogs
 * and gradient background. Plugin calls go in as JSON through the WebView's "androidBridge"
 * interface. The test then idles the "CapacitorPlugins" looper and the main looper, and reads the
 * result from the last JavaScript evaluated in the WebView. start() builds a fresh activity before
 * each test and sets the shared controller, activity and webView fields; hideOverlay() runs after
 * each test.
 */
package com.fp.torfex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.CapConfig;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginConfig;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity in Robolectric from the manifest's launcher entry, as Android does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    /** Host stand-in: Robolectric has no WebView provider, so ServiceWorkerController.getInstance() throws. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        /**
         * Replaces every getInstance() call during these tests: the returned controller has no
         * settings and ignores any client, so bridge set-up can go on without a WebView provider.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * Set by start(); the alert test calls start() again after destroying the first activity, so
     * these fields then point at the new one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        // Registers a provider package so that lookups of the current WebView package return this
        // PackageInfo rather than nothing.
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "120.0.6099.144";
        ShadowWebView.setCurrentWebViewPackage(provider);
        // Resolving the intent through the package manager checks the manifest's launcher entry
        // itself; a missing entry gives null and fails at getComponent().
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.fp.torfex");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, as a real launch
        // would.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        // Runs the work the bridge posted to the main thread during start-up before the test looks
        // at the WebView.
        shadowOf(Looper.getMainLooper()).idle();
        webView = activity.getBridge().getWebView();
    }

    @After
    public void hideOverlay() {
        // Removes whatever overlay the test left behind, including the launch overlay when a test
        // never hides it.
        NativeLoadingOverlay.hide(activity);
    }

    @Test
    public void startsWithBridgeLaunchOverlayAndSystemBarPadding() throws Exception {
        assertNotNull(webView);
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        // The "\A" delimiter makes the Scanner return the whole asset as one token, so the check
        // covers the full page.
        try (java.util.Scanner page = new java.util.Scanner(activity.getAssets().open("public/index.html"))) {
            assertTrue(page.useDelimiter("\\A").next().contains("nativePromise('NativeLoading', 'hide')"));
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The launch overlay sits on the content view under this tag, unlike the overlay from
        // show(), which decorOverlay() finds on the decor view.
        View overlay = content.findViewWithTag("native_loading_overlay_2");
        assertNotNull(overlay);
        Bitmap launch = ((BitmapDrawable) ((ImageView) ((ViewGroup) overlay).getChildAt(0)).getDrawable()).getBitmap();
        assertEquals(90, launch.getWidth());
        assertEquals(160, launch.getHeight());

        // Left and right padding of 5 and 7 are preset so the test can show the insets handler
        // keeps them and sets only top 63 and bottom 126 from the status and navigation bars.
        content.setPadding(5, 0, 7, 0);
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 63, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 126))
            .build();
        ViewCompat.dispatchApplyWindowInsets(content, insets);
        assertEquals(5, content.getPaddingLeft());
        assertEquals(63, content.getPaddingTop());
        assertEquals(7, content.getPaddingRight());
        assertEquals(126, content.getPaddingBottom());
    }

    @Test
    public void committedRIdsAreTheBuiltIds() throws Exception {
        Resources res = activity.getResources();
        // Counts the R fields whose names exist in the built resources; all of them must carry the
        // same id as the committed class.
        int held = 0;
        for (Class<?> type : new Class<?>[] {R.drawable.class, R.mipmap.class, R.string.class, R.style.class, R.xml.class,
                androidx.coordinatorlayout.R.attr.class, androidx.coordinatorlayout.R.id.class,
                androidx.coordinatorlayout.R.style.class}) {
            String typeName = type.getSimpleName();
            for (Field f : type.getFields()) {
                // Style resources are named with dots while their R fields use underscores, so a
                // field Foo_Bar is looked up as Foo.Bar.
                String name = typeName.equals("style") ? f.getName().replace('_', '.') : f.getName();
                int built = res.getIdentifier(name, typeName, "com.fp.torfex");
                // An identifier of 0 means the name is not among the built resources, so that
                // field is skipped and not counted.
                if (built == 0) continue;
                assertEquals(typeName + "/" + name, f.getInt(null), built);
                held++;
            }
        }
        // Exactly 21 names must match, so removing a resource, or a lookup that stops resolving,
        // changes the count.
        assertEquals(21, held);
    }

    /**
     * The posted call runs on the "CapacitorPlugins" looper, so that looper is idled first; the
     * main looper goes after it to run the UI work and deliver the result.
     */
    private void callPlugin(String id, String method, String options) {
        postToPlugin(id, method, options);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("CapacitorPlugins")) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Options are inserted as raw text and must be valid JSON. Nothing is idled here, so the call
     * stays queued until a later idle.
     */
    private void postToPlugin(String id, String method, String options) {
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + id + "\",\"pluginId\":\"NativeLoading\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}");
    }

    private void assertResolved(String id) {
        // Only the last evaluated script is checked, so this must come right after the call whose
        // result is expected.
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"callbackId\":\"" + id + "\"") && js.contains("\"success\":true"));
    }

    @Test
    public void hideFromPageRemovesLaunchOverlayThenResolves() {
        callPlugin("1", "hide", "{}");
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertNull(content.findViewWithTag("native_loading_overlay_2"));
        assertResolved("1");
    }

    private static String dialogMessage() {
        // Returns null when no dialog exists or the latest one is no longer showing.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing()
            ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    @Test
    public void alertsFromPageShowOneAfterAnother() {
        // Each alert resolves at once, before any dialog is closed, while its dialog waits its
        // turn; only "Hello" shows at first.
        callPlugin("2", "alert", "{\"message\":\"Hello\"}");
        assertResolved("2");
        callPlugin("3", "alert", "{\"message\":\"World\"}");
        assertResolved("3");
        callPlugin("6", "alert", "{\"message\":\"Again\"}");
        assertEquals("Hello", dialogMessage());

        // A positive click closes the dialog and brings up the next queued message.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("World", dialogMessage());
        // Cancelling moves the queue on just as a click does.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Again", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialogMessage());

        // A blank message and a missing one both resolve without showing a dialog.
        callPlugin("4", "alert", "{\"message\":\"  \"}");
        assertResolved("4");
        callPlugin("5", "alert", "{}");
        assertResolved("5");
        assertNull(dialogMessage());

        // A hide that reaches the UI thread before the alert's dialog is built.
        postToPlugin("7", "hide", "{}");
        // Idling the plugin looper here runs both the queued hide "7" and this alert, and the
        // alert's dialog still appears.
        callPlugin("8", "alert", "{\"message\":\"After hide\"}");
        assertEquals("After hide", dialogMessage());
        // The activity is destroyed with its dialog shown; the next activity's alert still shows.
        controller.pause().stop().destroy();
        // Builds a fresh activity and reassigns the fields, as the @Before step did.
        start();
        callPlugin("9", "alert", "{\"message\":\"Recreated\"}");
        assertEquals("Recreated", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialogMessage());
    }

    private View decorOverlay() {
        return activity.getWindow().getDecorView().findViewWithTag("native_loading_overlay");
    }

    @Test
    public void showPutsIconOverlayOnDecorOnceAndHideRemovesIt() {
        // Removes the launch overlay first so that only the overlay from show() is examined.
        NativeLoadingOverlay.hide(activity);
        PluginConfig config = activity.getBridge().getConfig().getPluginConfiguration("NativeLoading");
        NativeLoadingOverlay.show(activity, config);
        ViewGroup overlay = (ViewGroup) decorOverlay();
        assertNotNull(overlay);
        assertEquals(R.drawable.icon, shadowOf(((ImageView) overlay.getChildAt(0)).getDrawable()).getCreatedFromResId());
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int children = decor.getChildCount();
        // A second show() must add no child to the decor view, so the overlay exists at most once.
        NativeLoadingOverlay.show(activity, config);
        assertEquals(children, decor.getChildCount());
        NativeLoadingOverlay.hide(activity);
        assertNull(decorOverlay());
    }

    /**
     * Reads a declared LinearGradient field by reflection, because the shader's coordinates and
     * colours are checked directly.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = LinearGradient.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Shows the gradient overlay with the given plugin config and returns its shader at that size. */
    private LinearGradient gradient(PluginConfig config, int width, int height) {
        NativeLoadingOverlay.show(activity, config);
        // The ShapeDrawable background is fetched before hide() and its shader factory is resized
        // afterwards, so no overlay is left attached.
        ShapeDrawable bg = (ShapeDrawable) decorOverlay().getBackground();
        NativeLoadingOverlay.hide(activity);
        return (LinearGradient) bg.getShaderFactory().resize(width, height);
    }

    private void assertColours(String plugin, String start, String end) throws Exception {
        // A null plugin passes a null config to show(); otherwise the JSON is wrapped under the
        // "NativeLoading" key, as the app config holds it.
        PluginConfig config = plugin == null ? null : new CapConfig.Builder(activity)
            .setPluginsConfiguration(new JSONObject("{\"NativeLoading\":" + plugin + "}")).create()
            .getPluginConfiguration("NativeLoading");
        // mColorLongs holds the two end colours as packed longs; Color.toArgb turns each into an
        // int so it can be compared with parseColor.
        long[] colours = (long[]) field(gradient(config, 10, 10), "mColorLongs");
        assertEquals(plugin, Color.parseColor(start), Color.toArgb(colours[0]));
        assertEquals(plugin, Color.parseColor(end), Color.toArgb(colours[1]));
    }

    @Test
    public void gradientRunsFromCornerToCorner() throws Exception {
        NativeLoadingOverlay.hide(activity);
        LinearGradient g = gradient(activity.getBridge().getConfig().getPluginConfiguration("NativeLoading"), 100, 100);
        // 135 degrees over 100x100: from the top right corner to the bottom left one.
        assertEquals(100f, (float) field(g, "mX0"), 0.01f);
        assertEquals(0f, (float) field(g, "mY0"), 0.01f);
        assertEquals(0f, (float) field(g, "mX1"), 0.01f);
        assertEquals(100f, (float) field(g, "mY1"), 0.01f);
    }

    @Test
    public void gradientColourRules() throws Exception {
        NativeLoadingOverlay.hide(activity);
        // A single colour is used for both ends of the gradient.
        assertColours("{\"colors\":[\"#112233\"]}", "#112233", "#112233");
        // An empty second entry falls back to the first colour.
        assertColours("{\"colors\":[\"#445566\",\"\"]}", "#445566", "#445566");
        // An unparseable second entry also falls back to the first colour.
        assertColours("{\"colors\":[\"#112233\",\"nope\"]}", "#112233", "#112233");
        // With no plugin config, both ends are #202630.
        assertColours(null, "#202630", "#202630");
    }
}
