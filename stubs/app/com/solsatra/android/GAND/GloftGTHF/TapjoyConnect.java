// Stands in for the ad network's client library (its connect class): connects with the app id and
// takes the requests for a display ad, a featured app and the offers. The ad server is not part of
// this project: no ads are served, so each request answers "failed" through its listener.
package com.solsatra.android.GAND.GloftGTHF;

import android.app.Activity;
import android.content.Context;

public class TapjoyConnect
{
	private static final String TAG = "TapjoyConnect";
	private static TapjoyConnect instance;
	private String appId;

	public static TapjoyConnect getTapjoyConnectInstance(Context context)
	{
		if (instance == null)
		{
			instance = new TapjoyConnect();
		}
		return instance;
	}

	// connect with the app id
	public void requestTapjoyConnect(String appId)
	{
		this.appId = appId;
		TapjoyLog.i(TAG, "connect " + appId);
	}

	// display ad, answered to the listener
	public void getDisplayAd(AdResponseListener listener)
	{
		TapjoyLog.i(TAG, "display ad for " + appId + ": none served");
		listener.getDisplayAdResponseFailed("No ad available");
	}

	// featured app, answered to the context, which is the listener
	public void getFeaturedApp(Context context)
	{
		TapjoyLog.i(TAG, "featured app for " + appId + ": none served");
		((FeaturedAppListener) context).getFeaturedAppResponseFailed("No featured app available");
	}

	// offers in the given currency
	public void showOffersWithCurrencyID(Activity activity, String currencyId, boolean enableSelector)
	{
		TapjoyLog.i(TAG, "offers for " + appId + " in " + currencyId + ": none served");
	}
}
