/*
 * Puts one installer screen on the display. It inflates the layout resource, makes it the
 * installer's content view and records its id as currentLayout, then walks the view tree. The walk
 * gives each button the installer's shared click listener and collects it for setPendingViews, and
 * rewrites each text holding '$' through fillSizeTemplate. After the walk, two layouts get extra
 * filling: the SD space screen shows requiredSpaceMb in its message, and the ads screen loads
 * INSTALLER_ADS_URL with its three placeholders replaced.
 */
package com.solsatra.android.GAND.GloftGTHF.installer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.solsatra.android.GAND.GloftGTHF.R;
import com.solsatra.android.GAND.GloftGTHF.GLUtils.Device;

import java.util.ArrayList;

public class ShowLayoutTask implements Runnable
{
	private final GameInstaller installer;
	private final int layoutId;
	private final Context context;

	public ShowLayoutTask(GameInstaller installer, int layoutId, Context context)
	{
		this.installer = installer;
		this.layoutId = layoutId;
		this.context = context;
	}

	@Override
	public void run()
	{
		View layout = View.inflate(this.context, this.layoutId, null);
		this.installer.setContentView(layout);
		this.installer.currentLayout = this.layoutId;
		ArrayList views = new ArrayList();
		bindViews(layout, views);
		this.installer.setPendingViews(views);
		if (this.layoutId == R.layout.gi_layout_sd_space_info)
		{
			TextView text = (TextView)layout.findViewById(R.id.tx_sd_space_info);
			// The size reaches formatLayoutString as a decimal string, so a value of 250 is passed
			// as "250".
			text.setText(this.installer.formatLayoutString(R.string.SD_SPACE_INFO, null, "" + this.installer.requiredSpaceMb));
		}
		else if (this.layoutId == R.layout.gi_layout_download_files_ads)
		{
			WebView ads = (WebView)layout.findViewById(R.id.wv_download_files_ads);
			// Language and game code are fixed here; only the device id differs from one device to
			// the next.
			ads.loadUrl(GameInstaller.INSTALLER_ADS_URL.replace("#LANG#", "EN").replace("#GAME#", "GTHF").replace("#ID#", Device.getDeviceId()));
		}
	}

	// every button gets the installer's listener; a text that holds '$' gets the download size
	private void bindViews(View view, ArrayList views)
	{
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup)view;
			// Recursing into each child binds buttons and size texts nested at any depth.
			for (int i = 0; i < group.getChildCount(); i++)
			{
				bindViews(group.getChildAt(i), views);
			}
		}
		else if (view instanceof Button)
		{
			view.setOnClickListener(this.installer.clickListener);
			views.add(view);
		}
		else if ((view instanceof TextView) && (((TextView)view).getText().toString().contains("$")))
		{
			TextView text = (TextView)view;
			text.setText(this.installer.fillSizeTemplate(text.getText().toString()));
		}
	}
}
