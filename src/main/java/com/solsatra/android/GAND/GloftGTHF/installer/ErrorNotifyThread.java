/*
 * Shows the installer's progress notification for state 14, with empty text and zero progress, on
 * a thread of its own.
 */
package com.solsatra.android.GAND.GloftGTHF.installer;

public class ErrorNotifyThread extends Thread
{
	private final GameInstaller installer;

	public ErrorNotifyThread(GameInstaller installer)
	{
		this.installer = installer;
	}

	@Override
	public void run()
	{
		this.installer.showProgressNotification(14, "", 0, 0);
	}
}
