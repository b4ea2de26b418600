/*
 * Lets a GLSurfaceView render on a surface it does not own. The constructor stores the outside
 * holder, asks for an ES 2 context and starts the renderer, and the owner forwards the surface
 * events.
 */
package com.PelbeTia.petals3d;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

/**
 * A GLSurfaceView that draws into a surface holder it is given, such as a wallpaper engine's,
 * instead of its own. The owner hands on the holder's surface callbacks.
 */
public class GlView extends GLSurfaceView {

    private SurfaceHolder holder;

    public GlView(Context context, SurfaceHolder holder, Renderer renderer) {
        super(context);
        this.holder = holder;
        // GLSurfaceView needs the client version before setRenderer, which starts the GL thread.
        setEGLContextClientVersion(2);
        setRenderer(renderer);
    }

    /**
     * GLSurfaceView's constructor asks before holder is set, and gets its own.
     */
    @Override
    public SurfaceHolder getHolder() {
        return holder != null ? holder : super.getHolder();
    }

    /**
     * Ends the GL thread.
     */
    public void onDestroy() {
        // Nothing shown adds this view to a window, so the detach hook is called directly, and the
        // engine test sees the GL thread exit afterwards.
        super.onDetachedFromWindow();
    }
}
