package com.solsatra.android.GAND.GloftGTHF;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GameRenderer implements GLSurfaceView.Renderer
{
	public static GTRacing mGame;

	// false while the engine draws a frame: GTRacing.onPause waits for it
	public static boolean sbIsFrameEnded = true;

	// set when the game exits: no more frames are drawn
	boolean mExiting = false;

	public native static void nativeInit();

	public native static void nativeResize(int width, int height);

	public native static void nativeRender();

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		nativeResize(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		if (mExiting)
		{
			return;
		}
		sbIsFrameEnded = false;
		nativeRender();
		sbIsFrameEnded = true;
	}
}
