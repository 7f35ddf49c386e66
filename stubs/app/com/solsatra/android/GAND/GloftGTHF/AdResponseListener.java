// Stands in for the ad network client library's display-ad listener: the answer to a display ad request.
package com.solsatra.android.GAND.GloftGTHF;

import android.view.View;

public interface AdResponseListener
{
	void getDisplayAdResponse(View bannerView);

	void getDisplayAdResponseFailed(String error);
}
