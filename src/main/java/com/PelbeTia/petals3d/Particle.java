/*
 * Public mutable fields with no logic besides reset, which sets the trail and the x, y, z origin.
 * Each particle owns its model and MVP arrays, so per-petal transforms never share storage.
 */
package com.PelbeTia.petals3d;

/**
 * One petal of a CloudSystem. CloudSystem moves and fades it; this class only holds its state.
 */
public class Particle {
    public float originX;
    public float originY;
    public float posZ;
    public float trail;
    public float elapsed;
    public float alpha;
    public float fade;
    public float tilt;
    public double distance;
    public int seed;
    public float[] modelMatrix = new float[16];
    public float[] mvpMatrix = new float[16];

    /**
     * Places the particle at x, y, z. The callers pass their spawn spread both as spread and as
     * trail; only trail is kept.
     */
    public void reset(float spread, float trail, float x, float y, float z) {
        this.trail = trail;
        originX = x;
        originY = y;
        posZ = z;
    }
}
