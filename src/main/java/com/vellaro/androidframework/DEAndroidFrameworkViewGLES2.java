package com.vellaro.androidframework;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The activity's content: a GLES 2 surface that is its own renderer. The native side draws; the
 * GL thread starts it once the surface exists and flips every frame.
 */
public class DEAndroidFrameworkViewGLES2 extends GLSurfaceView implements GLSurfaceView.Renderer {
	private DEAndroidFrameworkActivity mActivity;

	public DEAndroidFrameworkViewGLES2(Context context, DEAndroidFrameworkActivity activity) {
		super(context);
		mActivity = activity;
		setEGLContextClientVersion(2);
		setRenderer(this);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mActivity.initDE();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		mActivity.doFlip();
	}
}
