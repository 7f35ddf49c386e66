// Stands in for the ad network client library's featured-app listener: the answer to a featured app request.
package com.solsatra.android.GAND.GloftGTHF;

public interface FeaturedAppListener
{
	void getFeaturedAppResponse(FeaturedAd featuredAd);

	void getFeaturedAppResponseFailed(String error);
}
