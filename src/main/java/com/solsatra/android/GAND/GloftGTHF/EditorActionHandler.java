/*
 * Hands every editor action from a text field, with its action id and key event, to the game's
 * nativeOnEditorAction, whose result tells the field whether the action was consumed.
 */
package com.solsatra.android.GAND.GloftGTHF;

import android.view.KeyEvent;
import android.widget.TextView;

class EditorActionHandler implements TextView.OnEditorActionListener
{
	private GTRacing game;

	public EditorActionHandler(GTRacing game)
	{
		this.game = game;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		return game.nativeOnEditorAction(v, actionId, event);
	}
}
