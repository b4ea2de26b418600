/*
 * Compiles each source as a shader of its stage, attaches both to the program id passed in and
 * links it, and use binds it later. A failed compile is logged with its info log, and that shader
 * is still attached and linked.
 */
package com.PelbeTia.petals3d;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Compiles and links a vertex and a fragment shader into a program made by the caller. Needs a
 * current GL context.
 */
public class Shader {
    public int programId;

    public Shader(int programId) {
        this.programId = programId;
    }

    public void setSource(String vertex, String fragment) {
        GLES20.glAttachShader(programId, compile(GLES20.GL_VERTEX_SHADER, vertex));
        GLES20.glAttachShader(programId, compile(GLES20.GL_FRAGMENT_SHADER, fragment));
        GLES20.glLinkProgram(programId);
    }

    private static int compile(int type, String source) {
        int shaderId = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shaderId, source);
        GLES20.glCompileShader(shaderId);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e("PelbeTia engine", "shader: " + GLES20.glGetShaderInfoLog(shaderId));
        }
        return shaderId;
    }

    /**
     * Binds the given program; null and 0 bind none.
     */
    public void use(Integer program) {
        // An int argument is boxed on the way in and unboxed here.
        GLES20.glUseProgram(program == null ? 0 : program);
    }
}
