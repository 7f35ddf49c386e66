/*
 * Shows or hides one view of the installer's current screen by id: true makes it visible, false
 * sets it GONE so it takes no space, and an id not found on the screen is ignored.
 */
package com.solsatra.android.GAND.GloftGTHF.installer;

import android.view.View;

public class ViewUpdateTask implements Runnable
{
	private final GameInstaller installer;
	private final int viewId;
	private final boolean flag;

	public ViewUpdateTask(GameInstaller installer, int viewId, boolean flag)
	{
		this.installer = installer;
		this.viewId = viewId;
		this.flag = flag;
	}

	@Override
	public void run()
	{
		View view = this.installer.findViewById(this.viewId);
		if (view != null)
		{
			view.setVisibility(this.flag ? View.VISIBLE : View.GONE);
		}
	}
}
