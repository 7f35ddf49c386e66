/*
 * Absolute layout that holds the ad banner; after each layout pass of its children it calls the
 * game's nativeOnLayout.
 */
package com.solsatra.android.GAND.GloftGTHF;

import android.content.Context;
import android.widget.AbsoluteLayout;

class AdBannerLayout extends AbsoluteLayout
{
	private GTRacing game;

	public AdBannerLayout(Context context, GTRacing game)
	{
		super(context);
		this.game = game;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		game.nativeOnLayout();
	}
}
