package com.solsatra.android.GAND.GloftGTHF;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.solsatra.android.GAND.GloftGTHF.installer.Host;
import com.solsatra.android.GAND.GloftGTHF.stubs.InstallerServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start: mvn -q test -Dtest=Play [-Dfresh=true] [-Dpack=DIR]. Serves the pack folder through the
// stand-in download server, starts the launcher activity, answers as a player who wants the game,
// prints each screen and, at the end, what the game activity shows.
@RunWith(RobolectricTestRunner.class)
public class Play
{
	@Test
	public void play() throws Exception
	{
		if (Boolean.getBoolean("fresh"))
		{
			Host.clear();
		}
		InstallerServer server = new InstallerServer(new File(System.getProperty("pack", "stubs/sample-pack")));
		Host.config(server.getDataLink(), "");
		Host host = new Host();
		host.print = true;
		host.device(true, 2000);
		host.launch();
		Intent game = host.end(R.layout.gi_layout_download_files_question, R.id.bt_ly_download_files_question_yes,
				R.layout.gi_layout_success_downloaded, R.id.bt_ly_success_downloaded_ok);
		server.stop();
		if (game == null)
		{
			throw new AssertionError("the game was not started");
		}
		GTRacing activity = Robolectric.buildActivity(GTRacing.class, game).setup().get();
		System.out.println("game " + activity.getLocalClassName() + " shows: " + views(activity.findViewById(android.R.id.content)));
	}

	private static String views(View v)
	{
		String s = v.getClass().getSimpleName();
		if (v instanceof ViewGroup && ((ViewGroup)v).getChildCount() > 0)
		{
			s += " [";
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
			{
				s += (i > 0 ? ", " : "") + views(((ViewGroup)v).getChildAt(i));
			}
			s += "]";
		}
		return s;
	}
}
