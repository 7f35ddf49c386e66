/*
 * A plain VideoView that also declares a native initialiser, nativeInit.
 */
package com.solsatra.android.GAND.GloftGTHF;

import android.content.Context;
import android.widget.VideoView;

class MyVideoView extends VideoView
{
	public MyVideoView(Context context)
	{
		super(context);
	}

	public native static void nativeInit();
}
