package com.solsatra.android.GAND.GloftGTHF;

import android.view.MotionEvent;
import android.view.View;

class AdTouchListener implements View.OnTouchListener
{
	public AdTouchListener(GTRacing game)
	{
	}

	// the banner stays in place: moves are eaten, taps reach the banner's page
	public boolean onTouch(View v, MotionEvent event)
	{
		return event.getAction() == MotionEvent.ACTION_MOVE;
	}
}
