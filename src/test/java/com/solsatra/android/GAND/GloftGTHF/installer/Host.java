package com.solsatra.android.GAND.GloftGTHF.installer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solsatra.android.GAND.GloftGTHF.GTRacing;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

// The host's part for the tests and the start: the device (wifi, storage), the app's start, the
// player's taps, and the Robolectric main looper that runs what the installer's thread posts.
public class Host
{
	public static final String SD = "/sdcard/vendor/games/GloftGTHF/";
	public static final String DATA = "/data/data/com.solsatra.android.GAND.GloftGTHF/";

	public boolean print;
	public final List<String> screens = new ArrayList<>();
	public final List<Intent> started = new ArrayList<>();
	public GameInstaller installer;
	public ActivityController<GameInstaller> controller;
	private final Application app = RuntimeEnvironment.getApplication();

	public static void clear()
	{
		delete(new File(SD));
		delete(new File(DATA));
		// the app's own data folder: an installed app always has it
		new File(DATA).mkdirs();
	}

	static void delete(File f)
	{
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
		{
			delete(files[i]);
		}
		f.delete();
	}

	// qaTestingConfigs.txt, in the app's own folder: the download link, wifi only, and any further lines
	public static void config(String dataLink, String more) throws IOException
	{
		new File(DATA).mkdirs();
		Files.write(new File(DATA + "qaTestingConfigs.txt").toPath(), ("DATA_LINK=" + dataLink + "\nWIFI_MODE=WIFI_ONLY\n" + more).getBytes());
	}

	public void device(boolean wifi, int freeMb)
	{
		app.getSystemService(WifiManager.class).setWifiEnabled(wifi);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, wifi));
		ShadowEnvironment.setExternalStorageState("mounted");
		ShadowStatFs.registerStats("/sdcard", freeMb * 256, freeMb * 256, freeMb * 256);
	}

	// the player starts the app (a new process: the installer's statics start afresh); the launcher
	// activity hands a first start on to the installer
	public GameInstaller launch()
	{
		GameInstaller.sbStarted = false;
		GameInstaller.m_pDownloader = null;
		GameInstaller.sNativeLibs = null;
		GameInstaller.bIsPaused = false;
		GameInstaller.m_iDownloadedSize = 0;
		screens.clear();
		started.clear();
		Robolectric.buildActivity(GTRacing.class).create().destroy();
		controller = Robolectric.buildActivity(GameInstaller.class, shadowOf(app).getNextStartedActivity()).setup().windowFocusChanged(true);
		installer = controller.get();
		return installer;
	}

	public static String name(int layout)
	{
		return layout == 0 ? "none" : RuntimeEnvironment.getApplication().getResources().getResourceEntryName(layout);
	}

	// runs the installer's thread and the main looper until done; notes each screen met
	public void until(String what, BooleanSupplier done)
	{
		for (int i = 0; i < 4000 && !done.getAsBoolean(); i++)
		{
			step();
		}
		if (!done.getAsBoolean())
		{
			throw new AssertionError("waited for " + what + ", screens: " + screens + ", errors:" + GameInstaller.m_prevErrorMessage + " /" + GameInstaller.m_errorMessage);
		}
	}

	public void waitFor(int layout)
	{
		until(name(layout), () -> installer.currentLayout == layout);
	}

	// the same screen shown again
	public void waitForNew(int layout)
	{
		View old = screen();
		until(name(layout), () -> installer.currentLayout == layout && screen() != old);
	}

	View screen()
	{
		return ((ViewGroup)installer.findViewById(android.R.id.content)).getChildAt(0);
	}

	// moves the clock on, then runs what the installer's thread posted one task at a time
	int step()
	{
		ShadowSystemClock.advanceBy(Duration.ofMillis(50));
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		note();
		while (!main.isIdle())
		{
			main.runOneTask();
			note();
		}
		try
		{
			Thread.sleep(5);
		}
		catch (InterruptedException e)
		{
		}
		return installer.currentLayout;
	}

	private void note()
	{
		String name = name(installer.currentLayout);
		if (installer.currentLayout != 0 && (screens.isEmpty() || !screens.get(screens.size() - 1).equals(name)))
		{
			screens.add(name);
			if (print)
			{
				System.out.println("screen " + name + ": " + text());
			}
		}
	}

	public static String texts(View v)
	{
		String s = "";
		if (v instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
			{
				s += texts(((ViewGroup)v).getChildAt(i));
			}
		}
		else if (v instanceof TextView && ((TextView)v).length() > 0)
		{
			s = v instanceof Button ? " [" + ((TextView)v).getText() + "]" : " " + ((TextView)v).getText();
		}
		return s;
	}

	public String text()
	{
		return texts(installer.findViewById(android.R.id.content));
	}

	public void tap(int buttonId)
	{
		installer.findViewById(buttonId).performClick();
	}

	// runs until the installer's thread ends with finish(), tapping each (screen, button) of answers when
	// it shows; notes the activities started; the game's start, if any
	public Intent end(int... answers)
	{
		View answered = null;
		for (int i = 0; i < 4000 && !installer.isFinishing(); i++)
		{
			int shown = step();
			View screen = screen();
			for (int a = 0; a < answers.length; a += 2)
			{
				if (answers[a] == shown && screen != answered)
				{
					answered = screen;
					tap(answers[a + 1]);
				}
			}
		}
		if (!installer.isFinishing())
		{
			throw new AssertionError("the installer did not end, screens: " + screens + ", errors:" + GameInstaller.m_prevErrorMessage + " /" + GameInstaller.m_errorMessage);
		}
		Intent next, game = null;
		while ((next = shadowOf(app).getNextStartedActivity()) != null)
		{
			started.add(next);
			game = String.valueOf(next.getComponent()).contains("GTRacing") ? next : game;
		}
		return game;
	}
}
