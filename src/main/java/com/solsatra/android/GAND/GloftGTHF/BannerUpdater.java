package com.solsatra.android.GAND.GloftGTHF;

import android.view.View;
import android.widget.AbsoluteLayout;

class BannerUpdater implements Runnable
{
	private GTRacing game;

	public BannerUpdater(GTRacing game)
	{
		this.game = game;
	}

	// shows the current banner (the ad network's, else the game's own once loaded) while banners
	// are on and adMode is 0 (as at the start; getDisplayAd(1) hides it), else removes it
	public void run()
	{
		View banner = game.displayedAdView != null ? game.displayedAdView : (game.m_bHasBanner ? game.getCurrentAdView() : null);
		game.adBannerLayout.removeAllViews();
		if (game.m_bIsBannerShow && game.adMode == 0 && banner != null)
		{
			game.adBannerLayout.addView(banner, new AbsoluteLayout.LayoutParams(GTRacing.sBANNER_W, GTRacing.sBANNER_H, 0, 0));
		}
	}
}
