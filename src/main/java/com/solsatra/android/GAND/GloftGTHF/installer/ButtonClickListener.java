/*
 * Forwards each click to the installer's handleButtonClick with only the clicked view's id, so one
 * listener can serve every button.
 */
package com.solsatra.android.GAND.GloftGTHF.installer;

import android.view.View;

public class ButtonClickListener implements View.OnClickListener
{
	private final GameInstaller installer;

	public ButtonClickListener(GameInstaller installer)
	{
		this.installer = installer;
	}

	@Override
	public void onClick(View view)
	{
		this.installer.handleButtonClick(view.getId());
	}
}
