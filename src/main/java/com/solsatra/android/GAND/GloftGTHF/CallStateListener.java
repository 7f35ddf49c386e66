package com.solsatra.android.GAND.GloftGTHF;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

class CallStateListener extends PhoneStateListener
{
	public CallStateListener(GTRacing game)
	{
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber)
	{
		// a call locks resume (GTRacing.onResume sends the game to the back), its end unlocks it
		if (state == TelephonyManager.CALL_STATE_IDLE)
		{
			GTRacing.resumeState = 0;
		}
		else
		{
			GTRacing.resumeState = 2;
		}
	}
}
