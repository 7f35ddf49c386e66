package com.solsatra.android.GAND.GloftGTHF.installer;

public class DownloadCompleteTask implements Runnable
{
	private final GameInstaller installer;

	public DownloadCompleteTask(GameInstaller installer)
	{
		this.installer = installer;
	}

	// the download is over: give the wifi lock back; state 13 waits for mbStartDownloaded
	@Override
	public void run()
	{
		this.installer.releaseWifiLock();
		GameInstaller.mbStartDownloaded = false;
	}
}
