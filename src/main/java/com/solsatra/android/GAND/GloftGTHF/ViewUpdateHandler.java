/*
 * Handler on the game's main looper; it passes only each message's data Bundle, not the message
 * itself, to nativeProcessMessage.
 */
package com.solsatra.android.GAND.GloftGTHF;

import android.os.Handler;
import android.os.Message;

class ViewUpdateHandler extends Handler
{
	private GTRacing game;

	public ViewUpdateHandler(GTRacing game)
	{
		super(game.getMainLooper());
		this.game = game;
	}

	@Override
	public void handleMessage(Message msg)
	{
		game.nativeProcessMessage(msg.getData());
	}
}
