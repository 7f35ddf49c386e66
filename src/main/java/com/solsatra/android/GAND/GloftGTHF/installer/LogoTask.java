package com.solsatra.android.GAND.GloftGTHF.installer;

public class LogoTask implements Runnable
{
	private final GameInstaller installer;

	public LogoTask(GameInstaller installer)
	{
		this.installer = installer;
	}

	// while the logo shows: prepare the download notification
	@Override
	public void run()
	{
		this.installer.setupNotification();
	}
}
