/*
 * Renders a tinted background quad with drifting petal particle systems on the GL thread. The
 * constructor builds matrices, the camera and three CloudSystems and loads the models. setTheme
 * picks image resources; onSurfaceCreated then runs configure, compiles shaders and uploads every
 * texture, so setTheme must come before surface creation. onSurfaceChanged fits the frustum to the
 * aspect ratio and rolls the scene 90° in portrait. onDrawFrame decays the touch spin, composes
 * projection × view × model, draws the quad and then the theme's particle systems, and sleeps to
 * hold the rate set by setFrameRate.
 */
package com.PelbeTia.petals3d;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PetalRenderer implements GLSurfaceView.Renderer {
    public Context context;
    public float[] modelMatrix;
    public float[] scratchMatrix;
    public float[] tiltMatrix;
    public float[] spinMatrix;
    public float[] tempMatrix;
    public float[] auxMatrix;
    public Model roseModel;
    public Texture texturePrimary;
    public Texture textureSecondary;
    public Texture textureTertiary;
    public float[] cameraMatrix;
    public float[] viewModelMatrix;
    public float[] projectionMatrix;
    public float[] mvpMatrix;
    /**
     * Roll in degrees about z for the whole scene: 90 in portrait, 0 in landscape.
     */
    public int rotationAngle;
    public ColorQuad quad;
    private CloudSystem petalsA;
    private CloudSystem petalsB;
    private CloudSystem petalsC;
    /**
     * spin accumulates spinSpeed and is clamped to ±4; the particle systems receive spinSpeed.
     */
    public float spin;
    public float spinSpeed;
    private float lastTouchX;
    private int petalColorRes;
    private int petalMaskRes;
    private int whiteRes;
    private int whiteMaskRes;
    private int violetRes;
    private int violetMaskRes;
    private int backgroundRes;
    public Texture roseTexture;
    public Texture rose3Texture;
    public Texture frameTexture;
    public Texture petalMaskTexture;
    public Texture petalColorTexture;
    public Texture whiteMaskTexture;
    public Texture whiteTexture;
    public Texture violetMaskTexture;
    public Texture violetTexture;
    public Texture auxTexture;
    private Model petalModel;
    private Model rose3Model;
    private int secondaryRes;
    /**
     * speed is speedPercent / 100; ColorQuad.draw uses it as its per-frame colour step.
     */
    public float speed;
    public float speedPercent;
    /**
     * Drags change spinSpeed only while touchScale is strictly between 0 and 1, so at its default
     * 0 they are ignored.
     */
    public float touchScale;
    public int colorIndex;
    /**
     * Set by applyColor; it tints the quad and is passed to the particle systems at construction
     * and on every draw.
     */
    private Color clearColor;
    /**
     * Read by ColorQuad.draw to choose baseColor.
     */
    public int lightingMode = 1;
    float tilt = 0;
    public int fieldOfView = 45;
    public int colorMode = 0;
    public boolean paused = false;
    public boolean showBackground = true;
    public boolean showPetalsA = true;
    public boolean showPetalsB = false;
    public boolean flipped = false;
    public boolean showRose = true;
    public boolean showPetalsC = true;
    public boolean wireframe = false;
    public boolean needsRefresh = false;
    public boolean smooth = true;
    public boolean debug = false;

    int petalCount = 0;
    /**
     * Chooses which resources setTheme assigns and which systems onDrawFrame draws.
     */
    private int themeIndex = 0;
    public boolean animate = false;
    int roseRes = R.raw.rose256;

    Camera camera;
    /**
     * Minimum milliseconds per frame; it stays 0 until setFrameRate is called, so frames are not
     * throttled.
     */
    private long frameDuration;


    /**
     * initTextures, called below, also creates the particle systems, loads their image and loads
     * the models.
     */
    public PetalRenderer(Context context) {
        this.context = context;
        modelMatrix = new float[16];
        scratchMatrix = new float[16];
        tiltMatrix = new float[16];
        spinMatrix = new float[16];
        tempMatrix = new float[16];
        clearColor = new Color(1f, 1f, 1f, (250f / 255f));
        auxMatrix = new float[16];
        texturePrimary = new Texture();
        textureSecondary = new Texture();
        textureTertiary = new Texture();
        cameraMatrix = new float[16];
        viewModelMatrix = new float[16];
        projectionMatrix = new float[16];
        mvpMatrix = new float[16];

        Matrix.setIdentityM(modelMatrix, 0);
        camera = new Camera();
        camera.position.red = 0;
        camera.position.green = 0;
        camera.position.blue = 3;

        initTextures();
        // View × model with an identity model; onDrawFrame recomputes it each frame with the roll
        // applied.
        Matrix.multiplyMM(viewModelMatrix, 0, camera.getViewMatrix(), 0, modelMatrix, 0);
    }

    public void loadModels() {
        petalModel = new Model(context, "petalb2.obj");
        rose3Model = new Model(context, "rose3.obj");
        roseModel = new Model(context, "rose.obj");
    }

    /**
     * Moves camera.position.red against x and position.green with y at 0.005 per unit, each
     * clamped to [-0.3, 0.3]; a 100-unit drag (0.5) stops at 0.3.
     */
    public void moveCamera(float x, float y) {
        camera.position.green += y * 0.005f;
        camera.position.red -= x * 0.005f;
        if (camera.position.green >= 0.3) {
            camera.position.green = 0.3f;
        }
        if (camera.position.green <= -0.3) {
            camera.position.green = -0.3f;
        }
        if (camera.position.red >= 0.3) {
            camera.position.red = 0.3f;
        }
        if (camera.position.red <= -0.3) {
            camera.position.red = -0.3f;
        }
    }

    /**
     * Modes 0 to 4 are fixed colours; other values leave clearColor as it was but still re-tint
     * the quad. quad must exist, so configure has to have run.
     */
    public void applyColor(int mode) {
        int colorCount = 5;
        switch (mode) {
            case 0:
                clearColor.set((255f / 255f), (255f / 255f), (255f / 255f), (255f / 255f));
                break;
            case 1:
                clearColor.set((250f / 255f), (120f / 255f), (100f / 255f), (255f / 255f));
                break;
            case 2:
                clearColor.set((157f / 255f), (192f / 255f), (251f / 255f), (255f / 255f));
                break;
            case 3:
                clearColor.set((249f / 255f), (241f / 255f), (157f / 255f), (255f / 255f));
                break;
            case 4:
                clearColor.set((249f / 255f), (157f / 255f), (246f / 255f), (255f / 255f));
                break;
            // Math.random() is in [0,1), so the index is 0 to 4, never 5, and the recursion stops
            // after one level; the quad is then tinted twice with the same colour.
            case 5:
                int index = (int) (Math.random() * colorCount);
                Log.v("randome color", "" + index);
                applyColor(index);
                break;
        }
        quad.setTint(clearColor);
    }

    /**
     * speedPercent becomes a factor, for example 50 gives 0.5. The quad is created only once,
     * with radius 27 at z -15. roseTexture is replaced with a fresh Texture on every call.
     */
    public void configure(int backgroundTint, int particleColor, int speedPercent) {
        colorMode = backgroundTint;
        this.speedPercent = speedPercent;
        speed = speedPercent / 100f;
        colorIndex = particleColor;
        Log.i("renderer particle color", "" + particleColor);
        if(quad == null) {
            quad = new ColorQuad(context, 27, -15f);
            quad.release();
        }
        roseTexture = new Texture();
        // Receives clearColor before applyColor updates it; applyColor then sets the mode's colour
        // through setTint. backgroundRes is whatever setTheme last chose.
        quad.setTextureAndTint(backgroundRes, secondaryRes, 0, 0, 0, 0, clearColor);
        needsRefresh = false;
        applyColor(colorMode);
    }

    /**
     * Each onDrawFrame then lasts at least frameDuration milliseconds.
     */
    public void setFrameRate(long fps) {
        // Integer division: 60 fps gives 16 ms, about 62 frames per second at most; fps 0 throws
        // ArithmeticException.
        frameDuration = (1000 / fps);

    }

    /**
     * lastTouchX is updated on every event, so a down event sets the baseline the first move
     * measures from.
     */
    public void handleTouch(MotionEvent event) {
        float x = event.getX();
        if (event.getAction() == MotionEvent.ACTION_MOVE) {

            float dx = x - lastTouchX;
            if (touchScale <= 0 || touchScale >= 1) {
                dx = 0;

            }
            // A drag to the right lowers spinSpeed: 200 pixels subtract 0.1; the result is clamped
            // to ±0.55.
            spinSpeed -= dx * 0.0005f;

            if (spinSpeed >= 0.55f) {
                spinSpeed = 0.55f;
            }
            if (spinSpeed <= -0.55f) {
                spinSpeed = -0.55f;
            }
        }
        lastTouchX = x;
    }

    public void initTextures() {
        petalMaskTexture = new Texture();
        petalColorTexture = new Texture();
        whiteMaskTexture = new Texture();
        whiteTexture = new Texture();
        violetMaskTexture = new Texture();
        violetTexture = new Texture();
        auxTexture = new Texture();
        roseTexture = new Texture();
        rose3Texture = new Texture();
        frameTexture = new Texture();
        // Shared settings for the three systems; petalsA gets the integer bounds as (6, -6), the
        // other two as (-6, 6).
        float cloudSpacing = 25;
        float spawnRange = 1.5f;
        float offset = 0.5f;
        int xLimit = 6;
        int xStart = -6;
        float fadeLimit = -1;
        float startAlpha = 1.f;
        petalsA = new CloudSystem(30, cloudSpacing, spawnRange, offset, xLimit, xStart, fadeLimit, clearColor, startAlpha);
        petalsB = new CloudSystem(30, cloudSpacing, spawnRange, offset, xStart, xLimit, fadeLimit, clearColor, startAlpha);
        petalsC = new CloudSystem(30, cloudSpacing, spawnRange, offset, xStart, xLimit, fadeLimit, clearColor, startAlpha);
        // All three systems load one image here; onDrawFrame passes its own texture ids to their
        // draw calls.
        petalsA.loadTexture(context, R.raw.rose2562);
        petalsB.loadTexture(context, R.raw.rose2562);
        petalsC.loadTexture(context, R.raw.rose2562);
        loadModels();
    }

    /**
     * themeIndex is stored even for an unknown value; that value returns early, keeps the previous
     * resource ids, and leaves onDrawFrame drawing only the quad. Images are uploaded only in
     * onSurfaceCreated, so a change appears after the surface is recreated.
     */
    public void setTheme(int index) {
        themeIndex = index;
        switch (themeIndex) {
            case 0:
                backgroundRes = R.raw.backroses;
                petalColorRes = R.raw.redonblackb2;
                petalMaskRes = R.raw.redmaskb2;
                whiteRes = R.raw.redonblackb2;
                whiteMaskRes = R.raw.redmaskb2;
                break;
            case 1:
                backgroundRes = R.raw.fon2;
                petalColorRes = R.raw.redonblackb2;
                petalMaskRes = R.raw.redmaskb2;
                whiteRes = R.raw.whiteb2;
                whiteMaskRes = R.raw.whitemaskb2;
                break;
            case 2:
                backgroundRes = R.raw.fon3;
                petalColorRes = R.raw.redb3;
                petalMaskRes = R.raw.redmaskb3;
                whiteRes = R.raw.whiteb3;
                whiteMaskRes = R.raw.whitemaskb3;
                break;
            case 3:
                backgroundRes = R.raw.fon5;
                petalColorRes = R.raw.petalcolor;
                petalMaskRes = R.raw.petalmask;
                whiteRes = R.raw.whiteb3;
                whiteMaskRes = R.raw.whitemaskb3;
                break;
            default:
                return;
        }
        // The violet images are the same for every known theme.
        violetRes = R.raw.violetonblackb2;
        violetMaskRes = R.raw.violetmaskb2;
    }

    public void resetSpin() {
        spinSpeed = 0;
    }

    /**
     * All three systems get the same count.
     */
    public void setPetalDensity(int amount) {
        petalsA.setParticleCount(amount);
        petalsB.setParticleCount(amount);
        petalsC.setParticleCount(amount);
    }


    public void releaseQuad() {
        if (quad != null) {
            quad.release();
        }
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        long frameStart = SystemClock.uptimeMillis();

        // spin is clamped to ±4 while spinSpeed decays by 1/20 per frame: 0.55 falls to about 0.2
        // after 20 frames.
        spin += spinSpeed;
        if (spin >= 4) {
            spin = 4;
        }
        if (spin <= -4) {
            spin = -4;
        }

        if (spinSpeed != 0) {
            spinSpeed = spinSpeed - spinSpeed / 20;
        }

        // Depth test with LEQUAL and a clear to depth 1 each frame, so the quad and petals occlude
        // by depth.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glClearDepthf(1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Rebuilt from identity each frame, so a new rotationAngle applies at once without
        // accumulating.
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.rotateM(modelMatrix, 0, rotationAngle, 0f, 0f, 1.0f);

        Matrix.multiplyMM(viewModelMatrix, 0, camera.getViewMatrix(), 0, modelMatrix, 0);

        // The order matters: mvp = projection × (view × model).
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewModelMatrix, 0);

        // The quad goes first with animation off, so it shows its stored tint.
        quad.draw(this, modelMatrix, mvpMatrix, camera, false);

        // Theme 0 draws rose models with draw; themes 1 to 3 use drawScaled with colour and mask
        // texture pairs, at scale 1.4 for theme 1 and 1.2 otherwise; petalsC appears only in theme
        // 1.
        if (themeIndex == 0) {
            petalsA.draw(spinSpeed, camera, this, false, clearColor, roseModel, roseTexture.getId());
            petalsB.draw(spinSpeed, camera, this, false, clearColor, rose3Model, rose3Texture.getId());
        }
        if (themeIndex == 1) {
            petalsA.drawScaled(spinSpeed, camera, this, false, clearColor, petalModel, petalColorTexture.getId(), petalMaskTexture.getId(), 1.4f);
            petalsB.drawScaled(spinSpeed, camera, this, false, clearColor, petalModel, whiteTexture.getId(), whiteMaskTexture.getId(), 1.4f);
            petalsC.drawScaled(spinSpeed, camera, this, false, clearColor, petalModel, violetTexture.getId(), violetMaskTexture.getId(), 1.4f);
        }
        if (themeIndex == 2) {
            petalsA.drawScaled(spinSpeed, camera, this, false, clearColor, petalModel, petalColorTexture.getId(), petalMaskTexture.getId(), 1.2f);
            petalsB.drawScaled(spinSpeed, camera, this, false, clearColor, petalModel, whiteTexture.getId(), whiteMaskTexture.getId(), 1.2f);
        }
        if (themeIndex == 3) {
            petalsA.drawScaled(spinSpeed, camera, this, false, clearColor, petalModel, petalColorTexture.getId(), petalMaskTexture.getId(), 1.2f);
            petalsB.drawScaled(spinSpeed, camera, this, false, clearColor, petalModel, whiteTexture.getId(), whiteMaskTexture.getId(), 1.2f);
        }
        // Example: with frameDuration 16, a 5 ms frame sleeps 11 ms; a frame already over budget
        // gives rest ≤ 0 and no sleep.
        long rest = frameDuration - (SystemClock.uptimeMillis() - frameStart);
        if (rest > 0) {
            SystemClock.sleep(rest);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);

        // Portrait keeps the narrow side at ±0.055 and stretches the height: 1080×1920 gives scale
        // 0.5625 and top 0.0978, and the scene rolls 90°. Landscape widens x by the ratio instead.
        float scale = (float) width / height;
        if (width < height) {
            camera.left = -0.055f;
            camera.right = 0.055f;
            camera.bottom = -0.055f / scale;
            camera.top = 0.055f / scale;
            rotationAngle = 90;
        } else {
            camera.left = -0.055f * scale;
            camera.right = 0.055f * scale;
            camera.bottom = -0.055f;
            camera.top = 0.055f;
            rotationAngle = 0;
        }

        // The edges are given at the near plane 0.1, so ±0.055 spans about 58° across; far is 150.
        Matrix.frustumM(projectionMatrix, 0, camera.left, camera.right, camera.bottom, camera.top, 0.1f, 150);
        // Keeps mvpMatrix in step with the new projection until onDrawFrame rebuilds it.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewModelMatrix, 0);
        camera.update(this);
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig cfg) {
        GLES20.glHint(GLES20.GL_GENERATE_MIPMAP_HINT, GLES20.GL_NICEST);
        // The GL clear colour is transparent black; clearColor only tints the quad and particles.
        GLES20.glClearColor(0f, 0f, 0f, 0.0f);
        camera.update(this);

        float[] info = new float[2];
        GLES20.glGetFloatv(GLES20.GL_ALIASED_POINT_SIZE_RANGE, info, 0);

        // Theme 0 puts all three models in mode 0 and themes 1 to 3 in mode 1; any other index
        // leaves the modes as they were.
        if (themeIndex == 0) {
            roseModel.setMode(0);
            rose3Model.setMode(0);
            petalModel.setMode(0);
        }
        if (themeIndex == 1) {
            roseModel.setMode(1);
            rose3Model.setMode(1);
            petalModel.setMode(1);
        }
        if (themeIndex == 2) {
            roseModel.setMode(1);
            rose3Model.setMode(1);
            petalModel.setMode(1);
        }
        if (themeIndex == 3) {
            roseModel.setMode(1);
            rose3Model.setMode(1);
            petalModel.setMode(1);
        }

        // configure must come first: it creates the quad and replaces roseTexture. Loading
        // before it would put data into an object that is then discarded.
        configure(colorMode, colorIndex, (int) speedPercent);
        // Builds the quad's program and uploads backgroundRes.
        quad.loadTexture();
        // clearColor already holds the colour applyColor chose inside configure, including a
        // random pick for mode 5, so this re-applies it and restarts the alpha swing.
        quad.setTextureAndTint(backgroundRes, 0, 0, 0, 0, 0, clearColor);

        // Each surface creation builds fresh shaders, since GL objects do not survive a lost
        // context.
        petalsA.createShader();
        petalsB.createShader();
        petalsC.createShader();

        // roseTexture and rose3Texture get the rose images, the others the theme's petal, white and
        // violet colour and mask images. onDrawFrame pairs each colour texture with its mask.
        InputStream stream = context.getResources().openRawResource(roseRes);
        roseTexture.load(stream);
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // rose3Texture gets this image whatever the theme.
        stream = context.getResources().openRawResource(R.raw.rose2562);
        rose3Texture.load(stream);
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // These ids come from setTheme, which must have run with 0 to 3 before the surface is
        // created; otherwise they keep their initial value.
        stream = context.getResources().openRawResource(petalColorRes);
        petalColorTexture.load(stream);
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        stream = context.getResources().openRawResource(petalMaskRes);
        petalMaskTexture.load(stream);
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        stream = context.getResources().openRawResource(whiteRes);
        whiteTexture.load(stream);
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        stream = context.getResources().openRawResource(whiteMaskRes);
        whiteMaskTexture.load(stream);
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        stream = context.getResources().openRawResource(violetRes);
        violetTexture.load(stream);
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        stream = context.getResources().openRawResource(violetMaskRes);
        violetMaskTexture.load(stream);
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
