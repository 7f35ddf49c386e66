package com.solsatra.android.GAND.GloftGTHF;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class AdWebViewClient extends WebViewClient
{
	private GTRacing game;

	public AdWebViewClient(GTRacing game)
	{
		this.game = game;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		game.m_bIsBannerLoadError = false;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		game.m_bIsBannerLoadError = true;
	}

	// the banner loaded in the next ad view becomes the current one and is shown;
	// on an error the banner shown before stays
	@Override
	public void onPageFinished(WebView view, String url)
	{
		if (game.m_bIsBannerLoadError)
		{
			return;
		}
		game.m_bHasBanner = true;
		game.swapAdViews();
		game.viewHandler.post(game.updateBannerTask);
	}

	// a link in the banner opens outside the game
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		game.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		return true;
	}
}
