/*
 * Updates the download progress bar from the installer's counters, and does nothing when the bar
 * is not in the current layout.
 */
package com.solsatra.android.GAND.GloftGTHF.installer;

import android.widget.ProgressBar;

import com.solsatra.android.GAND.GloftGTHF.R;

public class ProgressRefreshTask implements Runnable
{
	private final GameInstaller installer;

	public ProgressRefreshTask(GameInstaller installer)
	{
		this.installer = installer;
	}

	// state 12: kilobytes received of all required; state 20: files checked of pack.info's
	@Override
	public void run()
	{
		ProgressBar bar = (ProgressBar)this.installer.findViewById(R.id.pb_download_progress);
		if (bar == null)
		{
			return;
		}
		if (this.installer.state == 12)
		{
			// Counted in kilobytes; the +1 keeps the maximum above zero, so 5,000,000 bytes gives
			// 4882 + 1 = 4883.
			bar.setMax(this.installer.totalRequiredBytes / 1024 + 1);
			// Bytes already present count too, so 1,048,576 bytes adds 1024 kB to downloadedKb.
			bar.setProgress(this.installer.alreadyHaveBytes / 1024 + this.installer.downloadedKb);
		}
		else if ((this.installer.state == 20) && (this.installer.packEntries != null))
		{
			bar.setMax(this.installer.packEntries.size());
			bar.setProgress(this.installer.downloadedKb);
		}
	}
}
