/*
 * Holds four mutable floats that are shared by reference, so a caller keeping a Color sees later
 * set calls. The empty constructor leaves every component at zero.
 */
package com.PelbeTia.petals3d;

/**
 * Four float components, 0..1 for colours. Camera also keeps positions in it, with red, green and
 * blue as x, y and z.
 */
public class Color {
    public float red;
    public float green;
    public float blue;
    public float alpha;

    public Color() {
    }

    public Color(float red, float green, float blue, float alpha) {
        set(red, green, blue, alpha);
    }

    public void set(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }
}
