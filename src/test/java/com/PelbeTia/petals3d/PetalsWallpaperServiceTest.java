/*
 * Runs the wallpaper as a host would, under Robolectric. startWallpaper finds the service through
 * the manifest, creates its engine, makes it visible, then calls the renderer's surface callbacks
 * by hand. Tests save settings first, read private fields through field, and assert on renderer,
 * camera and particle state.
 */
package com.PelbeTia.petals3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The wallpaper as its host runs it: the service named in the manifest, its engine, and the GL
 * callbacks called as the GL thread would call them.
 */
@RunWith(RobolectricTestRunner.class)
public class PetalsWallpaperServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Reads a field that the class of owner, or one of its superclasses, declares. */
    static Object field(Object owner, String name) throws Exception {
        // The loop ends only by returning a value or by rethrowing once the search reaches a class
        // with no superclass.
        for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    private void save(String key, String value) {
        // commit writes synchronously, so the engine's next applySettings reads the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    /** Starts the wallpaper service that the manifest names, and its engine on a portrait surface. */
    @SuppressWarnings("unchecked")
    private PetalsWallpaperService.PetalsEngine startWallpaper() throws Exception {
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(app.getPackageName()),
                PackageManager.GET_META_DATA);
        // Exactly one wallpaper service must be declared, and its metadata must name
        // WallpaperSettings.
        assertEquals(1, services.size());
        assertEquals(WallpaperSettings.class.getName(), new WallpaperInfo(app, services.get(0)).getSettingsActivity());
        Class<? extends WallpaperService> serviceClass =
                (Class<? extends WallpaperService>) Class.forName(services.get(0).serviceInfo.name);
        WallpaperService service = Robolectric.buildService(serviceClass).create().get();
        PetalsWallpaperService.PetalsEngine engine = (PetalsWallpaperService.PetalsEngine) service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        // Visibility comes before the surface callbacks, so applySettings has run again before the
        // textures load.
        engine.onVisibilityChanged(true);
        engine.renderer.onSurfaceCreated(null, null);
        engine.renderer.onSurfaceChanged(null, 1080, 1920);
        return engine;
    }

    static Particle firstPetal(PetalRenderer renderer) throws Exception {
        return ((Particle[]) field(field(renderer, "petalsA"), "particles"))[0];
    }

    @Test
    public void startsWithSavedSettingsAndDrawsFallingPetals() throws Exception {
        save("theme", "2");
        save("background", "2");
        save("speed", "200");
        save("density", "10");
        PetalRenderer renderer = startWallpaper().renderer;

        assertEquals(2, field(renderer, "themeIndex"));
        // Density 10 becomes petalsA's particle count, and speed 200 becomes 2.0.
        assertEquals(10, field(field(renderer, "petalsA"), "particleCount"));
        assertEquals(2f, renderer.speed, 0f);
        Color tint = renderer.quad.color;
        // Background 2 gives red 157/255 and blue 251/255 in the quad tint.
        assertEquals(157f / 255f, tint.red, 1e-6f);
        assertEquals(251f / 255f, tint.blue, 1e-6f);
        assertNotEquals(0, renderer.petalColorTexture.getId());

        Particle petal = firstPetal(renderer);
        float startZ = petal.posZ;
        for (int frame = 0; frame < 10; frame++) {
            renderer.onDrawFrame(null);
            // Logs each frame for reading; nothing is asserted on this output.
            System.out.printf("frame %d: petal at x %.3f y %.3f z %.3f, alpha %.2f; background tint %.3f %.3f %.3f%n",
                    frame, petal.originX - petal.elapsed, petal.originY, petal.posZ, petal.alpha,
                    tint.red, tint.green, tint.blue);
        }
        // Each frame moves z by 0.03 times speed, so 10 frames at 2.0 move the petal 0.6 toward
        // -z.
        assertEquals(startZ - 10 * 0.03f * 2f, petal.posZ, 1e-4f);
    }

    @Test
    public void settingsChangedMeanwhileApplyWhenShownAgain() throws Exception {
        PetalsWallpaperService.PetalsEngine engine = startWallpaper();
        // speedPercent keeps the raw setting, while speed holds it divided by 100, as 200 gave 2.0
        // in the test above.
        assertEquals(100f, engine.renderer.speedPercent, 0f);
        engine.onVisibilityChanged(false);
        save("theme", "3");
        save("background", "4");
        save("speed", "50");
        save("density", "20");
        // A spin set while hidden must be cleared when the wallpaper is shown again.
        engine.renderer.spinSpeed = 0.3f;
        engine.onVisibilityChanged(true);

        assertEquals(3, field(engine.renderer, "themeIndex"));
        assertEquals(4, engine.renderer.colorMode);
        assertEquals(0.5f, engine.renderer.speed, 0f);
        // Under theme 3, the density of 20 lands in petalsC.
        assertEquals(20, field(field(engine.renderer, "petalsC"), "particleCount"));
        assertEquals(0f, engine.renderer.spinSpeed, 0f);
    }

    private static MotionEvent touch(int action, float x) {
        return MotionEvent.obtain(0, 0, action, x, 500, 0);
    }

    @Test
    public void dragSpinsPetalsOnlyBetweenTheEdgesClampedAndDecaying() throws Exception {
        PetalsWallpaperService.PetalsEngine engine = startWallpaper();
        PetalRenderer renderer = engine.renderer;

        // At xOffset 0, a 100-pixel drag leaves spinSpeed at 0.
        engine.onOffsetsChanged(0f, 0f, 0.25f, 0f, 0, 0);
        engine.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        engine.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 200));
        assertEquals(0f, renderer.spinSpeed, 0f);

        engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, 0, 0);
        engine.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 300));
        // At xOffset 0.5, the same 100-pixel move gives -0.05, which is -0.0005 per pixel.
        assertEquals(-0.05f, renderer.spinSpeed, 1e-6f);
        engine.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 3300));
        // A 3000-pixel move would add -1.5 at that rate, but spinSpeed is held at -0.55.
        assertEquals(-0.55f, renderer.spinSpeed, 1e-6f);

        renderer.onDrawFrame(null);
        // One frame adds spinSpeed to spin and then scales spinSpeed by 0.95.
        assertEquals(-0.55f, renderer.spin, 1e-6f);
        assertEquals(-0.55f * 0.95f, renderer.spinSpeed, 1e-6f);
    }

    @Test
    public void scrollingMovesTheCameraByThePixelChangeWithinBounds() throws Exception {
        PetalsWallpaperService.PetalsEngine engine = startWallpaper();
        Camera camera = engine.renderer.camera;

        engine.onOffsetsChanged(0f, 0f, 0.25f, 0f, -20, 0);
        // A change of -20 pixels moves the camera x by +0.1, which is -0.005 per x pixel.
        assertEquals(0.1f, camera.position.red, 1e-6f);
        engine.onOffsetsChanged(0f, 0f, 0.25f, 0f, -30, 10);
        // Only the change counts: -30 after -20 is -10 pixels, giving +0.05 in x, and y's +10
        // gives +0.05.
        assertEquals(0.15f, camera.position.red, 1e-6f);
        assertEquals(0.05f, camera.position.green, 1e-6f);
        engine.onOffsetsChanged(0f, 0f, 0.25f, 0f, -1000, 0);
        // A change of -970 pixels would push x to 5.0, so it is clamped at 0.3.
        assertEquals(0.3f, camera.position.red, 0f);

        engine.renderer.onDrawFrame(null);
        // The view translates the world opposite to the camera.
        assertEquals(-0.3f, camera.viewMatrix[12], 1e-6f);
        // A z of -3 means the camera sits at z 3.
        assertEquals(-3f, camera.viewMatrix[14], 1e-6f);
    }

    @Test
    public void framesAreHeldToTheSetRate() throws Exception {
        PetalRenderer renderer = startWallpaper().renderer;
        long[] durations = new long[2];
        long[] rates = {10, 40};
        // Robolectric's SystemClock.sleep advances its own clock, so the durations are exact.
        for (int i = 0; i < 2; i++) {
            renderer.setFrameRate(rates[i]);
            long start = SystemClock.uptimeMillis();
            for (int frame = 0; frame < 8; frame++) {
                renderer.onDrawFrame(null);
            }
            durations[i] = SystemClock.uptimeMillis() - start;
        }
        // Running at a quarter of the frame rate, the same eight frames should take about four
        // times as long.
        assertEquals(4.0, (double) durations[0] / durations[1], 0.5);
    }

    @Test
    public void destroyingTheEngineReleasesTheQuadAndEndsTheGlThread() throws Exception {
        PetalsWallpaperService.PetalsEngine engine = startWallpaper();
        Object glThread = field(engine.glView, "mGLThread");
        Texture background = (Texture) field(engine.renderer.quad, "texture");
        // The background texture must be loaded before destroy, to show that release resets it.
        assertNotEquals(0, background.getId());
        // Hiding first pauses the GL thread; onDestroy then releases the quad and ends the thread.
        engine.onVisibilityChanged(false);
        engine.onDestroy();
        assertEquals(0, background.getId());
        ((Thread) glThread).join(5000);
        // The join above waits at most 5 seconds, so a thread that never ends fails the test
        // instead of hanging it.
        assertFalse(((Thread) glThread).isAlive());
    }
}
