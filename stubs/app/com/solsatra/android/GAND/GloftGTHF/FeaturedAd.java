// Stands in for the ad network client library's featured app: the ad a featured app request answers
// with. No ads are served here, so none is ever made.
package com.solsatra.android.GAND.GloftGTHF;

public class FeaturedAd
{
}
