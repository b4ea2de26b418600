/*
 * Loads a triangle mesh from an asset into three direct float buffers at construction, which needs
 * no GL context. setMode later builds a program on the GL thread, joining a shared fragment start,
 * an optional mask step and a shared end. setMode must run before draw, because draw uses shader
 * and program. Every draw rebinds the attributes, the uniforms and both texture units.
 */
package com.PelbeTia.petals3d;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A mesh read from an OBJ file in assets: v, vt and vn lines, and triangle f lines of v/vt/vn
 * indices. setMode builds its program on the GL thread: mode 0 draws one texture, mode 1 the
 * colour texture masked by the red channel of the second one.
 */
public class Model {

    /**
     * Lighting uses positions and normals moved by u_modelMatrix, while gl_Position uses the full
     * matrix. The normal is transformed with w set to 0 so translation leaves it unchanged.
     */
    private static final String VERTEX =
            "uniform mat4 u_modelViewProjectionMatrix;" +
                    "uniform mat4 u_modelMatrix;" +
                    "attribute vec3 a_vertex;" +
                    "attribute vec3 a_normal;" +
                    "attribute vec2 a_texcoord;" +
                    "varying vec3 v_vertex;" +
                    "varying vec3 v_normal;" +
                    "varying vec2 v_texcoord0;" +
                    "void main() {" +
                    "v_vertex=vec3(u_modelMatrix*vec4(a_vertex,1.0));" +
                    "v_normal=normalize(vec3(u_modelMatrix*vec4(a_normal,0.0)));" +
                    "v_texcoord0=a_texcoord;" +
                    "gl_Position = u_modelViewProjectionMatrix * vec4(a_vertex,1.0);" +
                    "}";

    /**
     * abs lights a face the same from either side, and the 0.4 floor keeps unlit parts visible:
     * dot -0.9 gives 0.9 and dot 0.1 gives 0.4. Specular is a reflection term toward u_camera with
     * exponent 16.
     */
    private static final String FRAGMENT_START =
            "precision mediump float;" +
                    "uniform sampler2D u_texture0;" +
                    "uniform sampler2D u_texture1;" +
                    "uniform vec3 u_camera;" +
                    "uniform vec3 u_lightPosition;" +
                    "uniform vec4 u_color;" +
                    "uniform float u_arg;" +
                    "varying vec3 v_vertex;" +
                    "varying vec3 v_normal;" +
                    "varying vec2 v_texcoord0;" +
                    "void main() {" +
                    "vec3 n=normalize(v_normal);" +
                    "vec3 l=normalize(u_lightPosition-v_vertex);" +
                    "float diffuse=max(abs(dot(n,l)),0.4);" +
                    "float specular=pow(max(dot(reflect(-l,n),normalize(u_camera-v_vertex)),0.0),16.0);" +
                    "vec4 textureColor0=texture2D(u_texture0, v_texcoord0);";

    /**
     * Alpha is replaced by the mask's red channel. Fragments where that value is exactly 0 are
     * discarded, so they write neither colour nor depth.
     */
    private static final String MASK =
            "textureColor0.a=texture2D(u_texture1, v_texcoord0).r;" +
                    "if (textureColor0.a == 0.0) {" +
                    "discard;" +
                    "}";

    /**
     * Specular adds at most 0.3 per channel before the tint multiplies. u_arg then blends
     * linearly, so 0.25 keeps three quarters of every component, alpha included.
     */
    private static final String FRAGMENT_END =
            "vec4 outputColor=vec4(textureColor0.rgb*diffuse+specular*0.3,textureColor0.a)*u_color;" +
                    "gl_FragColor=mix(outputColor, vec4(0.0), u_arg);" +
                    "}";

    private FloatBuffer vertexBuffer;
    private FloatBuffer normalBuffer;
    private FloatBuffer texCoordBuffer;
    /**
     * Counts triangle corners at three floats each in vertexBuffer; the tests read it directly.
     */
    int vertexCount;
    private int program;
    private Shader shader;

    public Model(Context context, String assetName) {
        List<float[]> positions = new ArrayList<>();
        List<float[]> texCoords = new ArrayList<>();
        List<float[]> normals = new ArrayList<>();
        List<Float> vertexData = new ArrayList<>();
        List<Float> texCoordData = new ArrayList<>();
        List<Float> normalData = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetName)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Trimming first keeps leading spaces out of the keyword. Lines with any other
                // keyword fall through the switch and are ignored.
                String[] parts = line.trim().split("\\s+");
                switch (parts[0]) {
                    case "v":
                        positions.add(numbers(parts));
                        break;
                    case "vt":
                        texCoords.add(numbers(parts));
                        break;
                    case "vn":
                        normals.add(numbers(parts));
                        break;
                    case "f":
                        // Only the first three corners of each f line are read, and each corner
                        // needs all three v/vt/vn indices. The indices are 1-based and must refer
                        // to lines already read.
                        for (int i = 1; i <= 3; i++) {
                            String[] index = parts[i].split("/");
                            // Corners are copied out rather than indexed, so shared vertices
                            // repeat: the test mesh's two faces give six positions.
                            add(vertexData, positions.get(Integer.parseInt(index[0]) - 1));
                            add(texCoordData, texCoords.get(Integer.parseInt(index[1]) - 1));
                            add(normalData, normals.get(Integer.parseInt(index[2]) - 1));
                        }
                        break;
                }
            }
        } catch (IOException e) {
            Log.e("PelbeTia engine", "model " + assetName, e);
        }
        // Three floats per corner, so 18 floats give 6 corners and glDrawArrays draws 2 triangles.
        vertexCount = vertexData.size() / 3;
        vertexBuffer = buffer(vertexData);
        texCoordBuffer = buffer(texCoordData);
        normalBuffer = buffer(normalData);
    }

    /**
     * Parses every token after the keyword. For example, vt 1 0.5 gives [1, 0.5] and v 0.3 0 0
     * gives [0.3, 0, 0].
     */
    private static float[] numbers(String[] parts) {
        float[] values = new float[parts.length - 1];
        for (int i = 1; i < parts.length; i++) {
            values[i - 1] = Float.parseFloat(parts[i]);
        }
        return values;
    }

    private static void add(List<Float> data, float[] values) {
        for (float value : values) {
            data.add(value);
        }
    }

    /**
     * GL reads client-side arrays from native memory, so the buffer is direct, 4 bytes per float
     * and in native order. Rewinding to 0 makes glVertexAttribPointer start at the first value.
     */
    private static FloatBuffer buffer(List<Float> data) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.size() * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (float value : data) {
            buffer.put(value);
        }
        buffer.position(0);
        return buffer;
    }

    /**
     * Builds the program for mode 0 (one texture) or mode 1 (colour texture and mask).
     */
    public void setMode(int mode) {
        // Needs a current GL context. Each call creates and links a new program, and draw uses the
        // newest one.
        program = GLES20.glCreateProgram();
        shader = new Shader(program);
        shader.setSource(VERTEX, FRAGMENT_START + (mode == 1 ? MASK : "") + FRAGMENT_END);
    }

    /**
     * Draws the mesh with modelMatrix for lighting and mvpMatrix for position, lit from the light
     * position and seen from the camera position, tinted by color. fade mixes the result toward
     * transparent black, as u_arg does in CloudSystem's shader.
     */
    public void draw(float[] modelMatrix, float[] mvpMatrix,
                     float cameraX, float cameraY, float cameraZ,
                     float lightX, float lightY, float lightZ,
                     Color color, int texture, int mask, float fade) {
        // Locations are looked up by name on every call. The program is bound first because
        // glUniform writes to the bound program.
        shader.use(program);
        attribute("a_vertex", 3, vertexBuffer);
        attribute("a_normal", 3, normalBuffer);
        attribute("a_texcoord", 2, texCoordBuffer);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_modelMatrix"), 1, false, modelMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_modelViewProjectionMatrix"), 1, false, mvpMatrix, 0);
        GLES20.glUniform3f(GLES20.glGetUniformLocation(program, "u_camera"), cameraX, cameraY, cameraZ);
        GLES20.glUniform3f(GLES20.glGetUniformLocation(program, "u_lightPosition"), lightX, lightY, lightZ);
        GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "u_color"), color.red, color.green, color.blue, color.alpha);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "u_arg"), fade);
        // Unit 0 holds the colour texture and unit 1 the mask. Mode 0's shader never samples
        // u_texture1, so any mask id works there.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_texture0"), 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mask);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_texture1"), 1);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
        // Leaves unit 0 active so later texture binds elsewhere land on unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    private void attribute(String name, int size, FloatBuffer data) {
        int location = GLES20.glGetAttribLocation(program, name);
        GLES20.glEnableVertexAttribArray(location);
        // Stride 0 means tightly packed, which matches the buffers built in the constructor.
        GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, 0, data);
    }
}
