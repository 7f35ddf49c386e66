package com.solsatra.android.GAND.GloftGTHF.installer;

public class NoWifiQuestionTask implements Runnable
{
	private final GameInstaller installer;

	public NoWifiQuestionTask(GameInstaller installer)
	{
		this.installer = installer;
	}

	// while the no wifi question waits, wifi coming up moves the install on
	@Override
	public void run()
	{
		this.installer.startWifiWatch();
	}
}
