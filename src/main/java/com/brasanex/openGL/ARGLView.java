package com.brasanex.openGL;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

/**
 * The OpenGL ES view that the renderers draw the camera frame and the scene into.
 */
public class ARGLView extends GLSurfaceView {

	public ARGLView(Context context) {
		super(context);
	}

	/**
	 * flags 2 asks for an OpenGL ES 2 context, any other value for ES 1. A translucent view gets an
	 * 8888 surface so the layers below show through; else 565.
	 */
	public void init(int flags, boolean translucent, int depth, int stencil) {
		if (translucent) {
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}
		setEGLContextClientVersion(flags == 2 ? 2 : 1);
		if (translucent) {
			setEGLConfigChooser(8, 8, 8, 8, depth, stencil);
		} else {
			setEGLConfigChooser(5, 6, 5, 0, depth, stencil);
		}
	}
}
