/*
 * Handler on the game's main looper that passes every message it receives to nativeHandleMessage.
 */
package com.solsatra.android.GAND.GloftGTHF;

import android.os.Handler;
import android.os.Message;

class MessageHandler extends Handler
{
	private GTRacing game;

	public MessageHandler(GTRacing game)
	{
		super(game.getMainLooper());
		this.game = game;
	}

	@Override
	public void handleMessage(Message msg)
	{
		game.nativeHandleMessage(msg);
	}
}
