package com.fp.torfex;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import com.getcapacitor.PluginConfig;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All overlay state is static, so at most one overlay exists per process. Show and hide
 * synchronize on the class.
 */
public final class NativeLoadingOverlay {
    private static ViewGroup overlay;
    /**
     * Guarded by its own monitor, not the class lock. isShowingAlert stays true from taking a
     * message until the queue is found empty, or until alert() finds alertActivity, which shows
     * the dialog, destroyed.
     */
    private static final List<String> alertQueue = new ArrayList<>();
    private static boolean isShowingAlert = false;
    private static Activity alertActivity = null;
    private static Activity currentActivity = null;

    private NativeLoadingOverlay() {}

    public static synchronized void show(Activity activity, PluginConfig config) {
        // A second show while an overlay is attached does nothing; hide must run first.
        if (overlay != null || activity == null) return;
        currentActivity = activity;

        // Parse background colors/angle from config, default to solid dark
        String startHex = "#202630";
        String endHex = startHex;
        float angle = 180f;
        try {
            if (config != null) {
                JSONObject root = config.getConfigJSON();
                if (root != null) {
                    // Color array [start, end]
                    JSONArray colors = root.optJSONArray("colors");
                    // One entry gives a solid colour, and an empty second entry falls back to the
                    // first. Example: ["#112233"] makes both ends "#112233".
                    if (colors != null && colors.length() >= 1) {
                        String s = colors.optString(0, startHex);
                        if (s != null && !s.isEmpty()) startHex = s;
                        if (colors.length() >= 2) {
                            String e = colors.optString(1, startHex);
                            endHex = (e == null || e.isEmpty()) ? startHex : e;
                        } else {
                            endHex = startHex;
                        }
                    }
                    // Angle in degrees
                    angle = (float) root.optDouble("angle", 180);
                }
            }
        } catch (Throwable ignored) {}

        int startColor = Color.WHITE;
        int endColor;
        // An unparseable start colour becomes white, not the default. An unparseable end colour
        // copies the start colour.
        try { startColor = Color.parseColor(startHex); } catch (Exception ignored) {}
        try { endColor = Color.parseColor(endHex); } catch (Exception ignored) { endColor = startColor; }

        FrameLayout root = new FrameLayout(activity);
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        root.setLayoutParams(rootParams);
        // Clickable and focusable, so touches and focus stop at the overlay instead of reaching
        // views beneath.
        root.setClickable(true);
        root.setFocusable(true);
        root.setTag("native_loading_overlay");

        // Linear gradient background based on angle
        ShapeDrawable bg = makeAngleGradient(angle, startColor, endColor);
        root.setBackground(bg);

        ImageView image = new ImageView(activity);
        image.setImageResource(R.drawable.icon);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Compute a clamped size depending on the icon's orientation
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        float d = dm.density;
        
        // Get the image dimensions to determine if it's horizontal or vertical
        int imageSize;
        // Example at 1080 px width and density 2.75: horizontal min(648, 825) = 648 px; vertical
        // or square min(432, 715) = 432 px.
        try {
            Drawable drawable = activity.getResources().getDrawable(R.drawable.icon);
            if (drawable != null) {
                int imageWidth = drawable.getIntrinsicWidth();
                int imageHeight = drawable.getIntrinsicHeight();
                
                // If image is horizontal (wider than tall), use larger size
                if (imageWidth > imageHeight) {
                    // Horizontal image - use 60% of screen width, max 300dp
                    imageSize = Math.min((int)(screenWidth * 0.6f), (int)(300f * d));
                } else {
                    // Vertical/square image - use 40% of screen width, max 260dp
                    imageSize = Math.min((int)(screenWidth * 0.4f), (int)(260f * d));
                }
            } else {
                // Fallback to the vertical/square size
                imageSize = Math.min((int)(screenWidth * 0.4f), (int)(260f * d));
            }
        } catch (Exception e) {
            // Fallback to the vertical/square size
            imageSize = Math.min((int)(screenWidth * 0.4f), (int)(260f * d));
        }

        // The width is fixed and the height wraps. With adjustViewBounds, the height follows the
        // icon's aspect ratio.
        FrameLayout.LayoutParams ivParams = new FrameLayout.LayoutParams(imageSize, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        root.addView(image, ivParams);

        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.addView(root, rootParams);

        // Ensure on top over existing views and keep it elevated
        // Maximum elevation draws above elevated siblings, and bringToFront makes it the last
        // child drawn.
        ViewCompat.setElevation(root, Float.MAX_VALUE);
        root.bringToFront();
        overlay = root;
    }

    /**
     * Shows a full-screen overlay with the "launch" drawable on a black background.
     */
    public static synchronized void showLaunch(Activity activity) {
        if (overlay != null || activity == null) return;
        currentActivity = activity;

        // Create the overlay layout
        FrameLayout root = new FrameLayout(activity);
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        root.setLayoutParams(rootParams);
        root.setClickable(true);
        root.setFocusable(true);
        root.setTag("native_loading_overlay_2");

        // Use a solid background instead of gradient
        root.setBackgroundColor(Color.BLACK);

        // Create ImageView for the launch image
        ImageView image = new ImageView(activity);
        
        // Load the launch drawable by decoding its bitmap
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha, so any transparency in
            // the launch image is lost.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            
            // getIdentifier returns 0 when there is no "launch" drawable. openRawResource then
            // throws and control moves to the fallback.
            int resourceId = activity.getResources().getIdentifier("launch", "drawable", activity.getPackageName());
            InputStream inputStream = activity.getResources().openRawResource(resourceId);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, opts);
            inputStream.close();
            
            if (bitmap == null) {
                throw new Exception("Bitmap decode failed");
            }
            image.setImageBitmap(bitmap);
            Log.d("NativeLoadingOverlay", "Bitmap loaded: " + bitmap.getWidth() + "x" + bitmap.getHeight());
        } catch (Exception e) {
            Log.e("NativeLoadingOverlay", "Bitmap method failed: " + e.getMessage());
            
            // Fallback to the traditional method
            try {
                int resourceId = activity.getResources().getIdentifier("launch", "drawable", activity.getPackageName());
                image.setImageResource(resourceId);
                Log.d("NativeLoadingOverlay", "Traditional method worked");
            } catch (Exception fallbackError) {
                Log.e("NativeLoadingOverlay", "All methods failed");
                
                // Final fallback to solid color
                image.setBackgroundColor(Color.WHITE);
            }
        }
        
        // Fills the whole screen, cropping edges when the image's aspect ratio differs from the
        // screen's.
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Set layout params for 100% screen width and height
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 
            ViewGroup.LayoutParams.MATCH_PARENT
        );

        root.addView(image, imageParams);

        // Add to the activity content
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        ViewGroup.LayoutParams contentParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        contentView.addView(root, contentParams);

        // Ensure on top
        root.bringToFront();
        overlay = root;
    }

    /**
     * Removes the overlay from whichever parent holds it, decor view or content view. With nothing
     * shown, it returns at once.
     */
    public static synchronized void hide(Activity activity) {
        if (overlay == null) return;
        ViewGroup parent = (ViewGroup) overlay.getParent();
        if (parent != null) parent.removeView(overlay);
        overlay = null;
        // Clear current activity reference when overlay is hidden
        currentActivity = null;
    }

    public static void alert(Activity activity, String message) {
        // Null or whitespace-only messages are dropped.
        if (activity == null || message == null || message.trim().isEmpty()) return;
        
        // Store the current activity reference
        if (activity != currentActivity) {
            currentActivity = activity;
        }
        
        synchronized (alertQueue) {
            alertQueue.add(message);
            // Only starts the chain when no dialog is open; otherwise dismissing the current one
            // pulls this message. A destroyed activity took its dialog with it, with no OK or
            // cancel to pull the next message, so the chain starts again.
            if (!isShowingAlert || alertActivity.isDestroyed()) {
                showNextAlert();
            }
        }
    }

    private static void showNextAlert() {
        synchronized (alertQueue) {
            // Resetting the flag here lets the next alert() restart the chain.
            if (alertQueue.isEmpty() || currentActivity == null) {
                isShowingAlert = false;
                alertActivity = null;
                return;
            }
            isShowingAlert = true;
            final String message = alertQueue.remove(0);
            
            // The dialog is built on the activity taken here, so a hide() that clears
            // currentActivity before the lambda runs on the UI thread does not reach it.
            final Activity activity = currentActivity;
            alertActivity = activity;
            activity.runOnUiThread(() -> {
                AlertDialog dialog = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, (d, which) -> {
                        d.dismiss();
                        // The OK button and cancel (back or outside touch) each pull the next
                        // message. Dismissing from OK does not also fire the cancel listener, so
                        // each dialog starts at most one successor.
                        showNextAlert(); // Show next alert after this one is dismissed
                    })
                    .setOnCancelListener(d -> {
                        showNextAlert(); // Show next alert after this one is dismissed
                    })
                    .create();
                
                // Bring the dialog window above all content, similar to overlay
                if (dialog.getWindow() != null) {
                    // Elevate the window to the top
                    dialog.getWindow().setElevation(999999f);
                    // Let touches outside the dialog pass to the windows behind it
                    dialog.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                    // Ensure content view is brought to front when shown
                    dialog.setOnShowListener(di -> {
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().getDecorView().bringToFront();
                        }
                    });
                }
                dialog.show();
            });
        }
    }

    // Draws a linear gradient that follows the provided angle
    private static ShapeDrawable makeAngleGradient(final float angleDeg, final int startColor, final int endColor) {
        final float[] positions = null; // uniform distribution
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
        shapeDrawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // Zero sizes are raised to 1 so the gradient never has zero length.
                int w = width > 0 ? width : 1;
                int h = height > 0 ? height : 1;
                double rad = Math.toRadians(angleDeg);
                float cx = w / 2f;
                float cy = h / 2f;
                // r is half the diagonal, the distance from the centre to a corner, so the view
                // shows the whole blend, from the pure start colour to the pure end colour.
                // Example: 100x100 at angle 135 runs from (100, 0) to (0, 100). The default 180
                // runs right to left, and 90 runs top to bottom.
                float r = (float) Math.hypot(w, h) / 2f;
                float dx = (float) Math.cos(rad) * r;
                float dy = (float) Math.sin(rad) * r;
                float x0 = cx - dx;
                float y0 = cy - dy;
                float x1 = cx + dx;
                float y1 = cy + dy;
                return new LinearGradient(x0, y0, x1, y1, new int[]{startColor, endColor}, positions, Shader.TileMode.CLAMP);
            }
        });
        return shapeDrawable;
    }
}
