/*
 * Drives PetalRenderer without a window. The helper sets theme and background, then calls the
 * surface callbacks for a 1080 by 1920 surface. Each test then inspects fields directly or through
 * the reflection helper from PetalsWallpaperServiceTest.
 */
package com.PelbeTia.petals3d;

import static com.PelbeTia.petals3d.PetalsWallpaperServiceTest.field;
import static com.PelbeTia.petals3d.PetalsWallpaperServiceTest.firstPetal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The renderer with its clouds, models and textures, its GL callbacks called as the GL thread
 * calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class PetalRendererTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private PetalRenderer renderer(int theme, int background, int speed) {
        PetalRenderer renderer = new PetalRenderer(app);
        renderer.setTheme(theme);
        renderer.configure(background, 0, speed);
        // Textures and models load here, so theme and background must be set before this call.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1080, 1920);
        return renderer;
    }

    @Test
    public void everyThemeLoadsItsTexturesAndModelsAndDrawsFrames() throws Exception {
        // Themes 0 to 3; every theme must leave all the textures loaded, not only its own.
        for (int theme = 0; theme < 4; theme++) {
            PetalRenderer renderer = renderer(theme, 0, 100);
            for (Texture texture : Arrays.asList(renderer.roseTexture, renderer.rose3Texture,
                    renderer.petalMaskTexture, renderer.petalColorTexture, renderer.whiteTexture,
                    renderer.whiteMaskTexture, renderer.violetMaskTexture, renderer.violetTexture,
                    (Texture) field(renderer.quad, "texture"))) {
                assertNotEquals("theme " + theme, 0, texture.getId());
            }
            for (String model : new String[]{"roseModel", "rose3Model", "petalModel"}) {
                assertTrue(model, (int) field(field(renderer, model), "vertexCount") > 0);
            }
            // Two frames must change mvpMatrix from its state after setup.
            float[] before = renderer.mvpMatrix.clone();
            renderer.onDrawFrame(null);
            renderer.onDrawFrame(null);
            assertTrue("theme " + theme, !Arrays.equals(before, renderer.mvpMatrix));
        }
    }

    @Test
    public void modelReadsTheTrianglesOfItsObjFile() throws Exception {
        Model petal = new Model(app, "petalb2.obj");
        // Two triangular faces give six corners.
        assertEquals(6, petal.vertexCount);
        FloatBuffer vertices = (FloatBuffer) field(petal, "vertexBuffer");
        FloatBuffer texCoords = (FloatBuffer) field(petal, "texCoordBuffer");
        FloatBuffer normals = (FloatBuffer) field(petal, "normalBuffer");
        // The second face, 1/1/1 3/3/1 4/4/1, ends with v 0.3 0 0 and vt 1 0.5.
        assertEquals(0.3f, vertices.get(15), 0f);
        // Three floats per corner put the sixth corner at 15 to 17, and two per texcoord put its
        // vt at 10 and 11.
        assertEquals(0f, vertices.get(16), 0f);
        assertEquals(1f, texCoords.get(10), 0f);
        assertEquals(0.5f, texCoords.get(11), 0f);
        // Slot 17 is the z of the sixth corner's normal.
        assertEquals(1f, normals.get(17), 0f);
    }

    @Test
    public void surfaceChangeFitsTheFrustumToPortraitOrLandscape() {
        PetalRenderer renderer = renderer(1, 0, 100);
        // Portrait turns the scene by 90 and keeps the short side, x here, at 0.055, so top is
        // about 0.0978.
        assertEquals(90, renderer.rotationAngle);
        assertEquals(0.055f, renderer.camera.right, 0f);
        assertEquals(0.055f * 1920 / 1080, renderer.camera.top, 1e-6f);

        // In landscape the bounds swap: right becomes about 0.0978 and top 0.055, with no
        // rotation.
        renderer.onSurfaceChanged(null, 1920, 1080);
        assertEquals(0, renderer.rotationAngle);
        assertEquals(0.055f * 1920 / 1080, renderer.camera.right, 1e-6f);
        assertEquals(0.055f, renderer.camera.top, 0f);
        // frustumM's x scale is 2 * near / (right - left).
        assertEquals(0.2f / (2 * 0.055f * 1920 / 1080), renderer.projectionMatrix[0], 1e-4f);
    }

    @Test
    public void randomBackgroundPicksOneOfTheFiveTints() {
        Set<Float> fixed = new HashSet<>();
        PetalRenderer renderer = renderer(0, 0, 100);
        // Modes 0 to 4 are fixed tints, and red*1000+blue folds each tint into one comparable key.
        for (int mode = 0; mode < 5; mode++) {
            renderer.configure(mode, 0, 100);
            fixed.add(renderer.quad.color.red * 1000 + renderer.quad.color.blue);
        }
        assertEquals(5, fixed.size());
        Set<Float> picked = new HashSet<>();
        // Mode 5 picks again on each configure; forty picks must stay among the five tints and hit
        // more than one.
        for (int i = 0; i < 40; i++) {
            renderer.configure(5, 0, 100);
            picked.add(renderer.quad.color.red * 1000 + renderer.quad.color.blue);
        }
        assertTrue(fixed.containsAll(picked));
        assertTrue(picked.size() > 1);
    }

    @Test
    public void animatedTintStepsEachChannelToItsOwnTarget() throws Exception {
        // At speed 5, forty draws with the final argument true must bring each channel within 0.05
        // of its own target component.
        PetalRenderer renderer = renderer(0, 0, 5);
        renderer.quad.setTint(new Color(0.2f, 0.6f, 0.4f, 1f));
        for (int frame = 0; frame < 40; frame++) {
            renderer.quad.draw(renderer, renderer.modelMatrix, renderer.mvpMatrix, renderer.camera, true);
        }
        assertEquals(0.2f, (float) field(renderer.quad, "red"), 0.05f);
        assertEquals(0.6f, (float) field(renderer.quad, "green"), 0.05f);
        assertEquals(0.4f, (float) field(renderer.quad, "blue"), 0.05f);
    }

    @Test
    public void petalsDriftBackFadeAndRespawnAtTheFront() throws Exception {
        // Speed 1000 moves the petal fast enough to reach the back within 200 frames.
        PetalRenderer renderer = renderer(1, 0, 1000);
        Particle petal = firstPetal(renderer);
        float lastZ = petal.posZ;
        float lastAlpha = petal.alpha;
        for (int frame = 0; frame < 200; frame++) {
            renderer.onDrawFrame(null);
            // A rise in z marks the respawn; until then z may only fall.
            if (petal.posZ > lastZ) {
                // drawScaled parks petals past -13 and fades them up to alpha 1 before respawn.
                assertTrue(lastZ < -13 + petal.trail);
                assertTrue(lastAlpha >= 1f);
                // A respawned petal starts between -0.3 and 3 in z.
                assertTrue(petal.posZ >= -0.3f && petal.posZ < 3f);
                return;
            }
            assertTrue(petal.posZ <= lastZ);
            lastZ = petal.posZ;
            lastAlpha = petal.alpha;
        }
        throw new AssertionError("the petal never respawned");
    }
}
