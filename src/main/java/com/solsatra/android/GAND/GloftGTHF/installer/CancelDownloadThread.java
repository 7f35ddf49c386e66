package com.solsatra.android.GAND.GloftGTHF.installer;

public class CancelDownloadThread extends Thread
{
	private final GameInstaller installer;

	public CancelDownloadThread(GameInstaller installer)
	{
		this.installer = installer;
	}

	// waits for the state machine to leave the download, so that the stopped download is not taken for a failure
	@Override
	public void run()
	{
		while (this.installer.state == 12)
		{
			try
			{
				Thread.sleep(10L);
			}
			catch (InterruptedException e)
			{
			}
		}
		if (GameInstaller.m_pDownloader != null)
		{
			GameInstaller.m_pDownloader.stop();
		}
		this.installer.releaseHttpClient();
		this.installer.releaseWifiLock();
		this.installer.cancelNotification();
	}
}
