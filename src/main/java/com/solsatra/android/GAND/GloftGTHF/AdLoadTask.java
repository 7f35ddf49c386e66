package com.solsatra.android.GAND.GloftGTHF;

class AdLoadTask implements Runnable
{
	private GTRacing game;

	public AdLoadTask(GTRacing game)
	{
		this.game = game;
	}

	// asks the ad network for a display ad; the answer comes to the game
	// (getDisplayAdResponse, or getDisplayAdResponseFailed, which loads the game's own banner)
	public void run()
	{
		TapjoyConnect.getTapjoyConnectInstance(game).getDisplayAd(game);
	}
}
