/*
 * Draws a textured rectangle and tints it through a fragment shader that multiplies each texel by
 * a colour uniform. The constructor only fills CPU-side direct buffers. loadTexture then compiles
 * the program and uploads the image chosen by setTextureAndTint, so setTextureAndTint must run
 * before loadTexture, and both before draw. draw binds buffers and matrices, sends either the
 * stored tint in color or the animated red, green, blue and alpha that chase it, and calls
 * drawTexture for the draw call.
 */
package com.PelbeTia.petals3d;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class ColorQuad extends Color {

    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    /**
     * Raw resource id of the background image; only loadTexture reads it.
     */
    private int textureRes = 0;
    public Color color;
    private Context context;
    private Texture texture;
    private Texture overlayTexture;
    /**
     * Animated alpha, moved 0.005 per animated frame towards fadeLimit.
     */
    private float alpha;
    /**
     * Animated channels sent to the shader when draw is animated; each steps towards its target
     * field below.
     */
    private float red;
    private float green;
    private float blue;
    private float targetRed;
    private float targetGreen;
    private float targetBlue;
    public Color baseColor;
    /**
     * Turning point for alpha: once alpha crosses it, draw moves it to the other side of
     * color.alpha, which makes alpha oscillate.
     */
    private float fadeLimit;
    /**
     * Cycles from 0 to 1 in steps of 0.001, wrapping after about 1000 frames.
     */
    private float timer = 0;
    private int programId;
    private Shader shader;

    /**
     * Does no GL work, so it may run before a context exists; the program and texture come later
     * from loadTexture.
     */
    public ColorQuad(Context context ,float radius, float distance) {
        super();
        this.context = context;
        buildGeometry(radius, distance);
    }

    private void buildGeometry(float radius, float distance) {

        // With radius 27 and distance -15 the front rectangle runs from x -27 to 27 and y -13.5 to
        // 13.5 at z -15.
        float offset = radius / 2;
        Log.d("PelbeTia engine", "create vertexarray ");
        // 24 vertices of 3 floats, four per group in triangle-strip order; the first four form the
        // rectangle at z = distance, the other twenty lie on five faces of a cube of half-size
        // radius.
        float[] vertices = new float[]{
                (-radius), (offset), (distance),
                (-radius), (-offset), (distance), // Q1

                (radius), (offset), (distance),
                (radius), (-offset), (distance),

                (-radius), (-radius), (-radius),
                (-radius), (-radius), (radius),
                (radius), (-radius), (-radius),
                (radius), (-radius), (radius),

                (-radius), (radius), (radius),
                (-radius), (-radius), (radius),
                (-radius), (radius), (-radius),
                (-radius), (-radius), (-radius),

                (radius), (radius), (-radius),
                (radius), (-radius), (-radius),
                (radius), (radius), (radius),
                (radius), (-radius), (radius),

                (-radius), (radius), (radius),
                (-radius), (radius), (-radius),
                (radius), (radius), (radius),
                (radius), (radius), (-radius),

                (radius), (radius), (radius),
                (radius), (-radius), (radius),
                (-radius), (radius), (radius),
                (-radius), (-radius), (radius)
        };

        // 4 bytes per float in a direct, native-order buffer, because GL reads the memory as it
        // is; 72 floats give 288 bytes.
        ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.position(0);

        Log.d("PelbeTia engine", "create vertex buffer");

        vertexBuffer.put(vertices);
        // Rewind after put, since glVertexAttribPointer starts reading at the buffer's current
        // position.
        vertexBuffer.position(0);

        // Two coordinates per vertex for all 24 vertices; the front rectangle's top-left vertex
        // gets (0,0), so v grows downwards across the image.
        float[] texCoords = new float[]{
                0, 0, 0, 1, 1, 0, 1, 1, // Q1
                0, 0, 0, 1, 1, 0, 1, 1, // Q2
                0, 0, 0, 1, 1, 0, 1, 1, // Q3
                0, 0, 0, 1, 1, 0, 1, 1, // Q4
                0, 0, 0, 1, 1, 0, 1, 1, // Q5
                0, 0, 0, 1, 1, 0, 1, 1, // Q6
        };

        bb = ByteBuffer.allocateDirect(texCoords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        texCoordBuffer = bb.asFloatBuffer();
        texCoordBuffer.position(0);
        texCoordBuffer.put(texCoords);
        texCoordBuffer.position(0);
        color = new Color();

        // The same purple that draw restores whenever lightingMode is not 1.
        baseColor = new Color((151.f / 255.f), (97.f / 255.f), (152.f / 255.f), (200.f / 255.f));

    }

    /**
     * Called only from loadTexture, so it runs with the texture upload; programId is then shared
     * by draw and drawTexture.
     */
    private void createProgram() {
        programId = GLES20.glCreateProgram();
        Log.d("PelbeTia engine", "create shader");
        shader = new Shader(programId);
        shader.programId = programId;

        String vert = "uniform mat4 u_modelViewProjectionMatrix;" +
                "uniform mat4 u_modelMatrix;" +
                "attribute vec3 a_vertex;" +
                "attribute vec2 a_texcoord;" +
                "varying vec3 v_vertex;" +
                "varying vec2 v_texcoord0;" +
                "void main() {" +
                "v_vertex=vec3(u_modelMatrix*vec4(a_vertex,1.0));" +
                "v_texcoord0=a_texcoord;" +
                "gl_Position = u_modelViewProjectionMatrix * vec4(a_vertex,1.0);}";

        // The output is texel times u_timeOfdayColor, so the tint's alpha scales the image's alpha
        // and white (1,1,1,1) leaves the image unchanged.
        String frag = "precision mediump float;" +
                "uniform sampler2D u_texture0;" +
                "uniform vec4 u_timeOfdayColor;" +
                "varying vec3 v_vertex;" +
                "varying vec2 v_texcoord0;" +
                "void main() {" +
                "gl_FragColor= texture2D(u_texture0, v_texcoord0)*u_timeOfdayColor;}";
        Log.d("PelbeTia engine", "create shader program");
        shader.setSource(vert, frag);
    }

    /**
     * Expects the program in use and attributes bound, as draw arranges, and texture loaded; it
     * draws only the first four vertices as one strip, the front rectangle.
     */
    public void drawTexture() {
        int u_TextureUniform = GLES20.glGetUniformLocation(programId, "u_texture0");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);                       //Texture0
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getId());
        GLES20.glUniform1i(u_TextureUniform, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);          //rect

    }

    /**
     * Only backgroundRes and tint are stored. A null tint gives opaque white and leaves the
     * animation targets as they were.
     */
    public void setTextureAndTint(int backgroundRes, int secondaryRes, int model, int instruments, int position, int decorations, Color tint) {
        textureRes = backgroundRes;
        if(tint != null) {
            color.red = tint.red;
            color.green = tint.green;
            color.blue = tint.blue;
            color.alpha = tint.alpha;
            targetRed = tint.red;
            targetGreen = tint.green;
            targetBlue = tint.blue;
        } else {
            color.red = 1f;
            color.green = 1f;
            color.blue = 1f;
            color.alpha = 1.f;
        }
        fadeLimit = color.alpha - 0.5f;
        alpha = color.alpha;
        // Created once and kept across calls; the image is uploaded only by loadTexture, so a new
        // backgroundRes shows only when loadTexture runs again.
        if (texture == null) {
            texture = new Texture();
        }
    }

    /**
     * tint must not be null. This also resets the targets, so an animated draw heads for the new
     * colour; alpha restarts at color.alpha with its limit 0.5 below, so the next swing goes down
     * first.
     */
    public void setTint(Color tint) {
        color.set(tint.red, tint.green, tint.blue, tint.alpha);
        targetRed = color.red;
        targetGreen = color.green;
        targetBlue = color.blue;
        fadeLimit = color.alpha - 0.5f;
        alpha = color.alpha;
    }

    /**
     * With animated false the stored tint goes straight to the shader. Otherwise alpha swings
     * between color.alpha - 0.3 and + 0.3 at 0.005 per frame, about 120 frames per half-swing.
     * Red, green and blue start at 0 and move by renderer.speed per frame. A step larger than
     * the gap overshoots and alternates around the target.
     */
    public void draw(PetalRenderer renderer, float[] modelMatrix, float[] mvpMatrix, Camera camera, boolean animated) {
        timer += 0.001;
        if (timer >= 1) {
            timer = 0;
        }
        // Attribute locations are looked up by name every frame; loadTexture must already have
        // built the program.
        shader.use(programId);
        int texLoc = GLES20.glGetAttribLocation(programId, "a_texcoord");
        GLES20.glEnableVertexAttribArray(texLoc);
        GLES20.glVertexAttribPointer(texLoc, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);

        int posLoc = GLES20.glGetAttribLocation(programId, "a_vertex");
        GLES20.glEnableVertexAttribArray(posLoc);
        GLES20.glVertexAttribPointer(posLoc, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);

        // baseColor is rewritten on every call from renderer.lightingMode: near-white for mode 1,
        // the constructor's purple otherwise.
        if(renderer.lightingMode == 1) {
            baseColor.set(1f, (237.f / 255.f), (233.f / 255.f), 1f);
        } else {
            baseColor.set((151.f / 255.f), (97.f / 255.f), (152.f / 255.f), (200.f / 255.f));
        }
        int u_ColorModeUniform = GLES20.glGetUniformLocation(programId, "u_timeOfdayColor");
        if (!animated) {
            GLES20.glUniform4f(u_ColorModeUniform, color.red, color.green, color.blue, color.alpha);
        } else {
            // Both tests run in one frame: after a step up, fadeLimit becomes color.alpha + 0.3,
            // so the second test fails and alpha keeps rising. With color.alpha 1, alpha falls to
            // 0.7, rises to 1.3, then falls again.
            if (this.alpha <= fadeLimit) {
                this.alpha += 0.005f;
                fadeLimit = color.alpha + 0.3f;
            }
            if (this.alpha >= fadeLimit) {
                this.alpha -= 0.005f;
                fadeLimit = color.alpha - 0.3f;
            }
            // Each step refreshes the target from color, so later changes to color are followed;
            // if a channel already equals its old target, no step occurs and the target is not
            // refreshed. Example: speed 0.5, red 0, target 0.8 gives 0.5, 1.0, 0.5, 1.0.
            if (this.red < targetRed) {
                this.red += renderer.speed;
                targetRed = color.red;
            }
            if (this.red > targetRed) {
                this.red -= renderer.speed;
                targetRed = color.red;
            }
            if (this.green < targetGreen) {
                this.green += renderer.speed;
                targetGreen = color.green;
            }
            if (this.green > targetGreen) {
                this.green -= renderer.speed;
                targetGreen = color.green;
            }
            if (this.blue < targetBlue) {
                this.blue += renderer.speed;
                targetBlue = color.blue;
            }
            if (this.blue > targetBlue) {
                this.blue -= renderer.speed;
                targetBlue = color.blue;
            }

            GLES20.glUniform4f(u_ColorModeUniform, this.red, this.green, this.blue, this.alpha);
        }
        int u_ModelUniform = GLES20.glGetUniformLocation(programId, "u_modelMatrix");
        GLES20.glUniformMatrix4fv(u_ModelUniform, 1, false, modelMatrix, 0);
        int modelViewProjectionMatrixLoc = GLES20.glGetUniformLocation(programId, "u_modelViewProjectionMatrix");
        GLES20.glUniformMatrix4fv(modelViewProjectionMatrixLoc, 1, false, mvpMatrix, 0);
        drawTexture();

        // Unbinds the program, so later draws must select their own.
        shader.use(0);
    }

    /**
     * Needs a GL context and a prior setTextureAndTint, which creates texture and sets textureRes;
     * every call builds a new program.
     */
    public void loadTexture() {
        createProgram();
        InputStream stream = context.getResources().openRawResource(textureRes);           //add texture
        texture.load(stream);
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes whichever textures exist; the fields keep their references.
     */
    public void release() {
        if(texture != null) {
            texture.delete();
        }
        if(overlayTexture != null) {
            overlayTexture.delete();
        }
    }

}
