/*
 * When posted, runs ShowLayoutTask for layoutId on the current thread with the application context
 * if flag is set, and does nothing otherwise.
 */
package com.solsatra.android.GAND.GloftGTHF.installer;

public class DelayedLayoutTask implements Runnable
{
	private final GameInstaller installer;
	private final int layoutId;
	private final boolean flag;

	public DelayedLayoutTask(GameInstaller installer, int layoutId, boolean flag)
	{
		this.installer = installer;
		this.layoutId = layoutId;
		this.flag = flag;
	}

	@Override
	public void run()
	{
		if (this.flag)
		{
			new ShowLayoutTask(this.installer, this.layoutId, this.installer.getApplicationContext()).run();
		}
	}
}
