/*
 * Animates and draws a field of textured particles that move along Z by drift × renderer.speed per
 * frame, spin and fade until they pass a back limit, then respawn near the front. The constructor
 * seeds the particle array with random positions and the fade floor. createShader builds the GL
 * program that draw and drawScaled bind, so it must run first, on a thread with a current GL
 * context. Each draw call is one frame: for each of the first particleCount particles it advances
 * time and depth, steps the fade/alpha state, builds a transform with android.opengl.Matrix and
 * passes it to Model.draw. drawScaled repeats this with a back limit of -13 and a uniform scale.
 */
package com.PelbeTia.petals3d;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

public class CloudSystem {

    /**
     * Vertex stage: passes the world-space position (model matrix times vertex) and the texture
     * coordinate through to the fragment stage, and places the vertex with the combined
     * model-view-projection matrix.
     */
    private static final String VERTEX =
            "uniform mat4 u_modelViewProjectionMatrix;" +
                    "uniform mat4 u_modelMatrix;" +
                    "attribute vec3 a_vertex;" +
                    "attribute vec2 a_texcoord;" +
                    "varying vec3 v_vertex;" +
                    "varying vec2 v_texcoord0;" +
                    "void main() {" +
                    "v_vertex=vec3(u_modelMatrix*vec4(a_vertex,1.0));" +
                    "v_texcoord0=a_texcoord;" +
                    "gl_Position = u_modelViewProjectionMatrix * vec4(a_vertex,1.0);" +
                    "}" ;
    /**
     * Fragment stage: the texture's red channel becomes its alpha, the texel is multiplied by
     * u_color, and fragments whose red is exactly 0 are discarded. The result is then blended
     * toward transparent black by u_arg. For example, with u_arg 0.2 every output component is 80%
     * of texel × color, and with u_arg 1.0 the fragment is fully transparent black.
     */
    private static final String FRAGMENT =
            "precision mediump float;" +
                    "uniform lowp sampler2D u_texture0;" +
                    "uniform float u_arg;" +

                    "uniform vec4 u_color;" +
                    "varying vec3 v_vertex;" +
                    "varying vec2 v_texcoord0;" +

                    "void main() {" +

                    "lowp vec4 alpha = vec4(0,0,0,0);" +

                    //texture painting
                    "vec4 textureColor0=texture2D(u_texture0, v_texcoord0);" +

                    //texture alpha correcting
                    "textureColor0.a = textureColor0.r;" +

                    //output setup
                    "vec4 outputColor =" +
                    "textureColor0*u_color;" +

                    "if (textureColor0.a == 0.0) {" +
                    "discard;" +
                    "}" +

                    //fragment processing
                    "gl_FragColor = mix( " +
                    "outputColor," +
                    "alpha, " +
                    "u_arg" +
                    ");" +
                    "}" ;

    private Particle[] particles;
    /**
     * The constructor overwrites this default, and setParticleCount can change it later. It must
     * never exceed particles.length.
     */
    private int particleCount = 20;
    private Shader shader;
    private int program;
    /**
     * Depth lost per frame before scaling by renderer.speed. At speed 1, a particle covers 1 unit
     * of Z every 33 or 34 frames.
     */
    private float drift = 0.03f;
    /**
     * Upper bound for the random value handed to reset as both of its first two arguments.
     * Respawns clamp that value to at least 1.5.
     */
    private float spawnRange = 5.0f;
    public int gridCols;
    public int gridRows;
    public Color baseColor;
    public Color tintColor;
    private Context context;
    /**
     * Floor for fade. Respawned particles start at this fade, and fade eases back down to it while
     * a particle is in front of the limit.
     */
    public float fadeLimit;
    /**
     * Initial elapsed time for constructed particles. Elapsed is subtracted from the X
     * translation, so this shifts every particle's starting X.
     */
    private float offset;
    private float startAlpha;
    private int initialCount;


    /**
     * Only particleCount, spawnRange, offset, cols, rows, fadeLimit, startAlpha and the channels
     * of baseColor are stored. The particle array is sized here once and never grows.
     */
    public CloudSystem(int particleCount,
                       float xzSpread,
                       float spawnRange,
                       float offset,
                       int cols,
                       int rows,
                       float fadeLimit,
                       Color baseColor,
                       float startAlpha) {
        this.particleCount = particleCount;
        this.initialCount = particleCount;
        this.spawnRange = spawnRange;
        this.offset = offset;
        this.gridCols = cols;
        this.gridRows = rows;
        this.fadeLimit = fadeLimit;
        this.startAlpha = startAlpha;

        // Copies the caller's channels into a fresh Color, so this system does not share the
        // caller's instance.
        this.baseColor = new Color();

        this.baseColor.red = baseColor.red;
        this.baseColor.green = baseColor.green;
        this.baseColor.blue = baseColor.blue;
        this.baseColor.alpha = baseColor.alpha;



        // Fixed tint, independent of the constructor arguments.
        this.tintColor = new Color(0.7058824f, 0.5254902f, 0.78039217f, 0.78431374f);

        // Its length fixes the largest count that draw can loop over without an
        // ArrayIndexOutOfBoundsException.
        particles = new Particle[particleCount];

        for(int i = 0; i < particleCount; i++){

            if(particles[i] == null) {
                particles[i] = new Particle();
            }
            // Starting every particle at the same elapsed value lines them all up on the same X
            // offset at first.
            particles[i].elapsed = this.offset;

            //primary position
            float ax = (float) Math.random() * spawnRange;
            // The difference of two uniform draws gives values in (-8, 8), clustered around 0
            // rather than spread evenly. The same applies to z and y.
            float x = (float) Math.random() * -8 + (float) Math.random() * 8;
            float z = (float) Math.random() * -8 + (float) Math.random() * 8;
            float y = (float) Math.random() * -8 + (float) Math.random() * 8;
            // Unlike a respawn in draw, ax is not clamped to 1.5 here, so the first values can lie
            // anywhere in [0, spawnRange).
            particles[i].reset(ax, ax, x, y, z);
            // Kept just under 1.0, because draw respawns any particle whose alpha is 1.0 or more.
            // On the first frame alpha is then overwritten from fade.
            particles[i].alpha = 0.99f;
            particles[i].fade = fadeLimit;
        }
    }



    /**
     * Must run before draw or drawScaled, which use both shader and program. Like all GLES20
     * calls, it needs a current GL context on the calling thread.
     */
    public void createShader(){

        program = GLES20.glCreateProgram();
        shader = new Shader(program);
        shader.programId = program;
        shader.setSource(VERTEX, FRAGMENT);
    }



    /**
     * Called once per frame. It mutates each particle's elapsed, posZ, fade, alpha and matrices,
     * and writes renderer.mvpMatrix once per particle. timer scales how fast elapsed grows, and
     * finalColor feeds the u_color uniform.
     */
    public void draw(float timer,
                     Camera camera,
                     PetalRenderer renderer,
                     boolean flare,
                     Color finalColor,
                     Model model,
                     int modelTexture) {
        // With a count of zero no particle is touched and nothing is bound or drawn, but
        // shader.use(0) after this block still runs.
        if(particleCount == 0){

        } else {

            shader.use(particles[0].seed);

            shader.use(program);

            // Binds the given texture to unit 0 and points the u_texture0 sampler at that unit,
            // once for the whole batch.
            int texloc = GLES20.glGetUniformLocation(program, "u_texture0");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, modelTexture);
            GLES20.glUniform1i(texloc, 0);


            // The location is looked up once per call, then the same color is uploaded before each
            // particle is drawn.
            int colorId = GLES20.glGetUniformLocation(program, "u_color");

            if (particles != null) {
                for (int i = 0; i < particleCount; i++) {

                    if (particles[i] == null) {
                        particles[i] = new Particle();
                    }

                    // Past the back limit a particle is frozen in both X (elapsed) and Z. The test
                    // is strict, so motion stops at the first posZ below -14. Example: from posZ
                    // 10 at drift 0.03 and speed 1, that takes about 800 frames.
                    if (particles[i].posZ < -14) {

                    } else {
                        // Animate petal
                        particles[i].elapsed += 2.0f * timer;
                    }

                    //drift "falling" animation along the Z axis
                    particles[i].posZ -= particles[i].posZ < -14 ? 0.0f : (drift * renderer.speed);

                    // Uploads the same finalColor for every particle.
                    GLES20.glUniform4f(colorId, finalColor.red, finalColor.green, finalColor.blue, finalColor.alpha);



                    // Respawn trigger. alpha only reaches 1.0 once fade has climbed there past the
                    // limit. Example: with fadeLimit 0.2 and flare off, fade rises 0.05 per frame,
                    // so after about 16 frames alpha = fade ≥ 1 and the next frame respawns the
                    // particle.
                    if (particles[i].alpha >= 1.0f) {
                        //primary position
                        float ax = (float) Math.random() * spawnRange;
                        // Respawns always use a value of at least 1.5 for the first two reset
                        // arguments.
                        if (ax <= 1.5f) {
                            ax = 1.5f;
                        }
                        float x = (float) Math.random() * -8 + (float) Math.random() * 8;
                        // The z handed to reset lies in [i, i+3), so higher indices restart
                        // farther along +Z. With 20 particles, the last one starts between 19 and
                        // 22.
                        float z = i + (float) Math.random() * 3;
                        float y = (float) Math.random() * -8 + (float) Math.random() * 8;
                        particles[i].reset(ax, ax, x, y, z);
                        particles[i].elapsed = 0;
                        particles[i].alpha = 1.0f;
                        particles[i].fade = fadeLimit;
                        // The square root of a square is |posZ + 14|, the distance from the
                        // post-reset posZ to the back limit. It is fixed until the next respawn
                        // and sets the spin rate below. Example: posZ 7 gives 21.
                        particles[i].distance = Math.sqrt(((particles[i].posZ - -14) * (particles[i].posZ - -14)));
                        // The raw tilt lies in [-6, 7). The two checks then collapse it to a sign:
                        // values of 1 or more become 1 and all others become -1. For example, 3.2
                        // becomes 1 and 0.4 becomes -1, so +1 comes up about 46% of the time.
                        particles[i].tilt = -6.0f + (float) Math.random() * 13;


                        // The order matters: after this clamp, the next check leaves 1.0 alone, so
                        // only values below 1 turn into -1.
                        if (particles[i].tilt > 1.0) {
                            particles[i].tilt = 1.0f;
                        }
                        if (particles[i].tilt < 1.0f) {
                            particles[i].tilt = -1.0f;
                        }

                    }
                    if (particles[i].alpha > fadeLimit) {
                        particles[i].alpha -= 0.02;
                    }
                    // In this mode the limit test uses -14. While the particle is in front of the
                    // limit, alpha tracks fade as fade eases down by 0.01 per frame. Once it is
                    // past the limit, fade climbs and drives the respawn, unless flare forces
                    // alpha to -0.5.
                    if (!renderer.animate) {

                        // posZ minus trail is compared rather than posZ alone, so a positive trail
                        // makes the fade-out start before the particle itself reaches the limit.
                        if (particles[i].posZ - particles[i].trail <= -14) {
                            if (flare == true && particles[i].posZ - particles[i].trail <= -14) {
                                particles[i].alpha = -0.5f;

                            } else {
                                particles[i].alpha = particles[i].fade;
                            }
                            // fade keeps rising even while flare holds alpha at -0.5. While flare
                            // stays on, alpha never reaches 1 and the particle does not respawn.
                            particles[i].fade += 0.05;
                        } else {
                            if (flare == true && particles[i].posZ - particles[i].trail <= -14) {
                                particles[i].alpha = -0.5f;
                            } else {
                                // Eases fade back toward fadeLimit by 0.01 per frame without
                                // dropping far below it.
                                if (particles[i].fade > fadeLimit) {
                                    particles[i].fade -= 0.01f;
                                }
                                particles[i].alpha = particles[i].fade;
                            }
                        }
                    } else {
                        // In the animate mode, the threshold is camera.light.blue instead of the
                        // fixed limit. The flare override needs posZ − trail ≥ 6, and fade climbs
                        // by 0.01 per frame rather than 0.05.
                        if (particles[i].posZ - particles[i].trail <= camera.light.blue) {
                            if (flare == true && particles[i].posZ - particles[i].trail >= 6) {
                                particles[i].alpha = -0.5f;
                            } else {
                                particles[i].alpha = particles[i].fade;
                            }
                            // At 0.01 per frame, climbing from a fadeLimit of 0.2 to 1.0 takes
                            // about 80 frames before the respawn triggers.
                            particles[i].fade += 0.01;
                        } else {
                            if (flare == true && particles[i].posZ - particles[i].trail >= 6) {
                                particles[i].alpha = -0.5f;
                            } else {
                                if (particles[i].fade > fadeLimit) {
                                    particles[i].fade -= 0.01f;
                                }
                                particles[i].alpha = particles[i].fade;
                            }
                        }
                    }
                    // Update model matrix
                    Matrix.setIdentityM(particles[i].modelMatrix, 0);
                    Matrix.setIdentityM(particles[i].mvpMatrix, 0);
                    // The X position slides by the accumulated elapsed time, while Y stays at
                    // originY and Z follows posZ.
                    Matrix.translateM(particles[i].modelMatrix, 0,
                            particles[i].originX - particles[i].elapsed, particles[i].originY, particles[i].posZ);

                    Matrix.multiplyMM(particles[i].mvpMatrix, 0,
                            particles[i].modelMatrix, 0, particles[i].mvpMatrix, 0);


                    // Spins about the Y axis, with the direction set by the sign of tilt. The
                    // angle in degrees is posZ × distance / 0.36. Example: posZ 7 and distance 21
                    // give about 408°, and the angle shrinks to 0 as posZ passes 0.
                    Matrix.rotateM(particles[i].mvpMatrix, 0,
                            (particles[i].posZ * ((float) particles[i].distance / 0.36f)),
                            0.0f,
                            (particles[i].tilt),
                            0.0f);

                    // Rolls about the Z axis by 60° per unit of depth. At drift 0.03 and speed 1,
                    // that is 1.8° per frame. The sign of tilt again chooses the direction.
                    Matrix.rotateM(particles[i].mvpMatrix, 0,
                            particles[i].posZ * 60,
                            0.0f,
                            0.0f,
                            particles[i].tilt);

                    // Combines the camera view with this particle's transform, and the projection
                    // is applied next. The result is shared in renderer.mvpMatrix and is rebuilt
                    // for every particle before its draw.
                    Matrix.multiplyMM(renderer.mvpMatrix, 0,
                            camera.viewMatrix, 0, particles[i].mvpMatrix, 0);
                    Matrix.multiplyMM(renderer.mvpMatrix, 0,
                            renderer.projectionMatrix, 0, renderer.mvpMatrix, 0);

                    // particles that reached the back limit are drawn blended
                    if (particles[i].posZ <= -14) {

                        // Blending is turned on only for particles at the back limit. Everything
                        // else draws with blending off.
                        GLES20.glEnable(GLES20.GL_BLEND);

                        // Premultiplied-alpha blending: the source color is added unscaled, and
                        // the destination is scaled by 1 minus the source alpha.
                        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

                        model.draw(
                                particles[i].mvpMatrix,
                                renderer.mvpMatrix,
                                0.f, 0.f, -3.0f,
                                camera.light.red,
                                camera.light.green,
                                camera.light.blue,
                                finalColor,
                                modelTexture,
                                modelTexture,
                                particles[i].alpha);
                        // Blending is disabled again right after the draw, so the next particle
                        // starts from a known state.
                        GLES20.glDisable(GLES20.GL_BLEND);
                    } else {

                        // Blending is disabled explicitly because earlier GL state may have left
                        // it on.
                        GLES20.glDisable(GLES20.GL_BLEND);

                        model.draw(
                                particles[i].mvpMatrix,
                                renderer.mvpMatrix,
                                0.f, 0.f, -3.0f,
                                camera.light.red,
                                camera.light.green,
                                camera.light.blue,
                                finalColor,
                                modelTexture,
                                modelTexture,
                                particles[i].alpha);
                    }
                }

                shader.use(null);
            }
        }
        shader.use(0);
    }

    /**
     * Follows the same per-particle steps as draw, with three differences: the back limit is -13,
     * a uniform scale is applied after the rotations, and hues replaces the second texture
     * argument to Model.draw. This method binds no texture itself, and shader.use(0) runs only
     * when the count is non-zero.
     */
    public void drawScaled(float timer,
                           Camera camera,
                           PetalRenderer renderer,
                           boolean flare,
                           Color finalColor,
                           Model model,
                           int modelTexture,
                           int hues,
                           float scale) {
        if(particleCount == 0){

        } else {

            shader.use(particles[0].seed);

            shader.use(program);

            int colorId = GLES20.glGetUniformLocation(program, "u_color");

            if (particles != null) {
                for (int i = 0; i < particleCount; i++) {

                    if (particles[i] == null) {
                        particles[i] = new Particle();
                    }

                    // The limit is -13 here, so particles freeze one unit nearer than in draw.
                    if (particles[i].posZ < -13) {

                    }else {
                        // Animate petal
                        particles[i].elapsed += 2.0f * timer;
                    }

                    //drift "falling" animation along the Z axis
                    particles[i].posZ -= particles[i].posZ < -13 ? 0.0f : (drift * renderer.speed);

                    GLES20.glUniform4f(colorId, finalColor.red, finalColor.green, finalColor.blue, finalColor.alpha);



                    // Uses the same respawn trigger and randomization as draw. Only the limit used
                    // for distance differs.
                    if (particles[i].alpha >= 1.0f) {
                        //primary position
                        float ax = (float) Math.random() * spawnRange;
                        if (ax <= 1.5f) {
                            ax = 1.5f;
                        }
                        float x = (float) Math.random() * -8 + (float) Math.random() * 8;
                        float z = i + (float) Math.random() * 3;
                        float y = (float) Math.random() * -8 + (float) Math.random() * 8;
                        particles[i].reset(ax, ax, x, y, z);
                        particles[i].elapsed = 0;
                        particles[i].alpha = 1.0f;
                        particles[i].fade = fadeLimit;
                        // Measured to -13, so the same posZ gives a distance one unit shorter than
                        // in draw and a slightly slower Y spin. Example: posZ 7 gives 20.
                        particles[i].distance = Math.sqrt(((particles[i].posZ - -13) * (particles[i].posZ - -13)));
                        particles[i].tilt = -6.0f + (float) Math.random() * 13;


                        if (particles[i].tilt > 1.0) {
                            particles[i].tilt = 1.0f;
                        }
                        if (particles[i].tilt < 1.0f) {
                            particles[i].tilt = -1.0f;
                        }

                    }
                    if (particles[i].alpha > fadeLimit) {
                        particles[i].alpha -= 0.02;
                    }
                    // Follows the same fade/alpha logic as draw, with -13 as the fixed limit.
                    if (!renderer.animate) {

                        if (particles[i].posZ - particles[i].trail <= -13) {
                            if (flare == true && particles[i].posZ - particles[i].trail <= -13) {
                                particles[i].alpha = -0.5f;

                            } else {
                                particles[i].alpha = particles[i].fade;
                            }
                            particles[i].fade += 0.05;
                        } else {
                            if (flare == true && particles[i].posZ - particles[i].trail <= -13) {
                                particles[i].alpha = -0.5f;
                            } else {
                                if (particles[i].fade > fadeLimit) {
                                    particles[i].fade -= 0.01f;
                                }
                                particles[i].alpha = particles[i].fade;
                            }
                        }
                    } else {
                        if (particles[i].posZ - particles[i].trail <= camera.light.blue) {
                            if (flare == true && particles[i].posZ - particles[i].trail >= 6) {
                                particles[i].alpha = -0.5f;
                            } else {
                                particles[i].alpha = particles[i].fade;
                            }
                            particles[i].fade += 0.01;
                        } else {
                            if (flare == true && particles[i].posZ - particles[i].trail >= 6) {
                                particles[i].alpha = -0.5f;
                            } else {
                                if (particles[i].fade > fadeLimit) {
                                    particles[i].fade -= 0.01f;
                                }
                                particles[i].alpha = particles[i].fade;
                            }
                        }
                    }
                    // Update model matrix
                    Matrix.setIdentityM(particles[i].modelMatrix, 0);
                    Matrix.setIdentityM(particles[i].mvpMatrix, 0);
                    Matrix.translateM(particles[i].modelMatrix, 0,
                            particles[i].originX - particles[i].elapsed, particles[i].originY, particles[i].posZ);

                    Matrix.multiplyMM(particles[i].mvpMatrix, 0,
                            particles[i].modelMatrix, 0, particles[i].mvpMatrix, 0);
                    Matrix.rotateM(particles[i].mvpMatrix, 0,
                            particles[i].posZ * ((float) particles[i].distance / 0.36f),
                            0.0f,
                            particles[i].tilt,
                            0.0f);

                    Matrix.rotateM(particles[i].mvpMatrix, 0,
                            particles[i].posZ * 60,
                            0.0f,
                            0.0f,
                            particles[i].tilt);

                    // Applied last, in the particle's local frame, so it shrinks or grows the
                    // shape without moving its translated position. A scale of 1 matches draw.
                    Matrix.scaleM(particles[i].mvpMatrix, 0, scale, scale, scale);

                    Matrix.multiplyMM(renderer.mvpMatrix, 0,
                            camera.viewMatrix, 0, particles[i].mvpMatrix, 0);
                    Matrix.multiplyMM(renderer.mvpMatrix, 0,
                            renderer.projectionMatrix, 0, renderer.mvpMatrix, 0);

                    // particles that reached the back limit are drawn blended
                    if (particles[i].posZ <= -13) {

                        GLES20.glEnable(GLES20.GL_BLEND);

                        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

                        model.draw(
                                particles[i].mvpMatrix,
                                renderer.mvpMatrix,
                                0.f, 0.f, -3.0f,
                                camera.light.red,
                                camera.light.green,
                                camera.light.blue,
                                finalColor,
                                modelTexture,
                                hues,
                                particles[i].alpha);
                        GLES20.glDisable(GLES20.GL_BLEND);
                    } else {

                        GLES20.glDisable(GLES20.GL_BLEND);

                        // hues takes the slot where draw passes modelTexture a second time.
                        model.draw(
                                particles[i].mvpMatrix,
                                renderer.mvpMatrix,
                                0.f, 0.f, -3.0f,
                                camera.light.red,
                                camera.light.green,
                                camera.light.blue,
                                finalColor,
                                modelTexture,
                                hues,
                                particles[i].alpha);
                    }
                }

                shader.use(null);
            }
            shader.use(0);
        }
    }

    /**
     * The value is not checked. Zero makes both draw methods skip the particles, and any value
     * above the constructor's count throws in the draw loop. Lowering it leaves the remaining
     * particles' state untouched until they are included again.
     */
    public void setParticleCount(int i){
        particleCount = i;
    }

    /**
     * Only logs and stores the context. The texture that is actually sampled reaches draw and
     * drawScaled as an argument.
     */
    public void loadTexture(Context context, int textureRes){
        Log.d("Petals engine", "cloud texture loading");
        this.context = context;
    }
}
