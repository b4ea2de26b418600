/*
 * Holds one GL texture name. load creates the name only while id is 0, so later loads replace the
 * image under the same name. delete frees it and resets id to 0, which callers read as not loaded.
 */
package com.PelbeTia.petals3d;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.InputStream;

/**
 * A GL texture. It is created without a GL call; load and delete need a current GL context.
 */
public class Texture {
    private int id;

    /**
     * Decodes the image, generates the texture on first use and uploads the image with mipmaps.
     */
    public void load(InputStream stream) {
        Bitmap bitmap = BitmapFactory.decodeStream(stream);
        if (id == 0) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            id = ids[0];
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
        // The mipmap filter needs the mip chain that glGenerateMipmap builds after the upload.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        // GL keeps its own copy after texImage2D, so the bitmap's pixels can be freed.
        bitmap.recycle();
    }

    public int getId() {
        return id;
    }

    public void delete() {
        if (id != 0) {
            GLES20.glDeleteTextures(1, new int[]{id}, 0);
            id = 0;
        }
    }
}
