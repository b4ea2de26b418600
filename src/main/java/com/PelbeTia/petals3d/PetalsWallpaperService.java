/*
 * Creates one PetalsEngine per wallpaper instance, which builds a renderer, loads settings into it
 * and wraps it in a GlView on the engine's holder. Visibility changes pause or resume the GL
 * thread and reapply settings. Surface callbacks pass to the GlView, and touches and home-screen
 * scrolling go to the renderer.
 */
package com.PelbeTia.petals3d;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * The live wallpaper: each engine runs a PetalRenderer in a GlView on the engine's surface, with
 * the settings that WallpaperSettings saves.
 */
public class PetalsWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new PetalsEngine();
    }

    class PetalsEngine extends Engine {
        PetalRenderer renderer;
        GlView glView;
        /**
         * Last pixel offsets, kept so onOffsetsChanged can pass only the change since the previous
         * call.
         */
        private float lastXPixels;
        private float lastYPixels;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(true);
            renderer = new PetalRenderer(PetalsWallpaperService.this);
            // Settings and frame rate are applied before GlView's constructor starts the GL thread
            // with this renderer.
            applySettings();
            renderer.setFrameRate(30);
            glView = new GlView(PetalsWallpaperService.this, surfaceHolder, renderer);
        }

        /**
         * Reads the saved settings into the renderer. The GL thread is paused or not started
         * yet, and the next onSurfaceCreated loads the theme's textures.
         */
        private void applySettings() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PetalsWallpaperService.this);
            // Preferences are stored as strings and parsed here, so a non-numeric value would
            // throw NumberFormatException.
            renderer.setTheme(Integer.parseInt(prefs.getString("theme", "0")));
            renderer.configure(Integer.parseInt(prefs.getString("background", "0")), 0,
                    Integer.parseInt(prefs.getString("speed", "100")));
            renderer.setPetalDensity(Integer.parseInt(prefs.getString("density", "30")));
        }

        /**
         * Pausing the GL thread drops its context, so resuming calls onSurfaceCreated again and
         * reloads the textures of the settings applied here.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) {
                applySettings();
                // Resuming clears any spin left from before hiding; the settings test sees
                // spinSpeed back at 0.
                renderer.resetSpin();
                glView.onResume();
            } else {
                glView.onPause();
            }
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            renderer.handleTouch(event);
            super.onTouchEvent(event);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
                                     int xPixelOffset, int yPixelOffset) {
            // The drag test shows spinning only when this offset is away from 0: 0.5 spins and 0
            // does not.
            renderer.touchScale = xOffset;
            // Only the change is passed, so offsets -20 then -30 move the camera by -20 and then
            // by -10 pixels.
            renderer.moveCamera(xPixelOffset - lastXPixels, yPixelOffset - lastYPixels);
            lastXPixels = xPixelOffset;
            lastYPixels = yPixelOffset;
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            glView.surfaceCreated(holder);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            glView.surfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // The GL view is told first so rendering stops while the surface is still valid.
            glView.surfaceDestroyed(holder);
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onDestroy() {
            // The quad's texture is released before the GL thread ends; the destroy test sees its
            // id return to 0.
            renderer.releaseQuad();
            glView.onDestroy();
            super.onDestroy();
        }
    }
}
