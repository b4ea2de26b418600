/*
 * Keeps the eye and light positions and the frustum bounds that PetalRenderer fills in, and turns
 * the eye position into a view matrix. update must run after position changes for the renderer's
 * cameraMatrix to see them.
 */
package com.PelbeTia.petals3d;

import android.opengl.Matrix;

/**
 * position and light hold x, y and z in red, green and blue. The camera looks down -z from
 * position; left, right, bottom and top are the frustum's near-plane bounds.
 */
public class Camera {
    public Color position = new Color();
    public Color light = new Color(0f, 0f, 3f, 1f);
    public float left;
    public float right;
    public float bottom;
    public float top;
    public float[] viewMatrix = new float[16];

    /**
     * Recomputes viewMatrix from the current position and returns it.
     */
    public float[] getViewMatrix() {
        // Aiming one unit down -z with +y up makes the view a pure translation. For example,
        // position (0.3, 0, 3) puts -0.3 in slot 12 and -3 in slot 14.
        Matrix.setLookAtM(viewMatrix, 0, position.red, position.green, position.blue,
                position.red, position.green, position.blue - 1f, 0f, 1f, 0f);
        return viewMatrix;
    }

    /**
     * Recomputes the view and copies it into the renderer's cameraMatrix.
     */
    public void update(PetalRenderer renderer) {
        System.arraycopy(getViewMatrix(), 0, renderer.cameraMatrix, 0, 16);
    }
}
