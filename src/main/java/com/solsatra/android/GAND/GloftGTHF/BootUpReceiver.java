/*
 * Responds to any broadcast it receives by starting GTRacingService through an explicit intent
 * that carries none of the incoming intent's extras or data.
 */
package com.solsatra.android.GAND.GloftGTHF;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootUpReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{		
		Intent serviceIntent = new Intent(context, GTRacingService.class);
		context.startService(serviceIntent);
	}
}
