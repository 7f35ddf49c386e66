/*
 * Sets the download progress text to the given string. It touches a view, so it must run on the UI
 * thread, and it does nothing when the current layout has no such text view.
 */
package com.solsatra.android.GAND.GloftGTHF.installer;

import android.widget.TextView;

import com.solsatra.android.GAND.GloftGTHF.R;

public class ProgressTextTask implements Runnable
{
	private final GameInstaller installer;
	private final String text;

	public ProgressTextTask(GameInstaller installer, String text)
	{
		this.installer = installer;
		this.text = text;
	}

	@Override
	public void run()
	{
		TextView progressText = (TextView)this.installer.findViewById(R.id.tx_download_progress);
		if (progressText != null)
		{
			progressText.setText(this.text);
		}
	}
}
