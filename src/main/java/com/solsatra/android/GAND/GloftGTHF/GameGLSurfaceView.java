/*
 * GL surface view for the game that owns its GameRenderer; setExiting sets the renderer's mExiting
 * flag, after which onDrawFrame draws nothing.
 */
package com.solsatra.android.GAND.GloftGTHF;

import android.opengl.GLSurfaceView;

class GameGLSurfaceView extends GLSurfaceView
{
	private GameRenderer mRenderer;

	public native static void nativeInit();

	public GameGLSurfaceView(GTRacing game)
	{
		super(game);
		mRenderer = new GameRenderer();
		setRenderer(mRenderer);
	}

	public void setExiting(boolean exiting)
	{
		mRenderer.mExiting = exiting;
	}
}
