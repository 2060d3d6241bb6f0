package com.brasanex.openGL;

import android.content.Context;

/**
 * The OpenGL ES view of the recognition activity.
 */
public class RecognitionGLView extends ARGLView {

	public RecognitionGLView(Context context) {
		super(context);
	}
}
