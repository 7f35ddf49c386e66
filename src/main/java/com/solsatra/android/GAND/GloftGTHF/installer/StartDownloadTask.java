package com.solsatra.android.GAND.GloftGTHF.installer;

public class StartDownloadTask implements Runnable
{
	private final GameInstaller installer;

	public StartDownloadTask(GameInstaller installer)
	{
		this.installer = installer;
	}

	// takes the wifi lock for the download; handleButtonClick waits for mbStartDownloaded
	@Override
	public void run()
	{
		this.installer.acquireWifiLock();
		GameInstaller.mbStartDownloaded = true;
	}
}
