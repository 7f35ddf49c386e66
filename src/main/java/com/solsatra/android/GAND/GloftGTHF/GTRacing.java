/*
 * Main game activity. onCreate checks the signing certificate, redirects to the installer when it
 * has not run, initialises native bindings, and stacks a full-screen transparent ad banner layout
 * over the GL surface view. After that, lifecycle, key, touch, sensor and accuracy callbacks are
 * forwarded to native methods. Two WebViews alternate as banner slots: onResume recreates them and
 * calls LoadAdsBanner, and the ad network callbacks post updateBannerTask to viewHandler. The
 * static m_sInstance lets other classes, and InitAdsView, reach the running activity.
 */
package com.solsatra.android.GAND.GloftGTHF;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.solsatra.android.GAND.GloftGTHF.GLUtils.Device;
import com.solsatra.android.GAND.GloftGTHF.GLUtils.SUtils;
import com.solsatra.android.GAND.GloftGTHF.PushNotification.C2DMAndroidUtils;
import com.solsatra.android.GAND.GloftGTHF.iab.InAppBilling;
import com.solsatra.android.GAND.GloftGTHF.installer.GameInstaller;

import java.io.File;

public class GTRacing extends Activity implements SensorEventListener, AdResponseListener, FeaturedAppListener
{
	/**
	 * Created in onCreate with an EditorActionHandler; it takes text input for the native side.
	 */
	public EditTextField m_sKeyboardContext = null;
	public native static void nativeInit();

	public static Dialog m_sAlertDialog = null;
	public static Dialog m_sPrgDialog = null;

	/**
	 * Static so other classes can reach the view; onDestroy and exit set it to null.
	 */
	public static GameGLSurfaceView mGLView;
	public Handler m_msgHandler;
	public Handler viewHandler;
	public AbsoluteLayout mainGameLayout;
	public AbsoluteLayout adBannerLayout;
	private WifiManager wifiManager;

	/**
	 * Assigned only after the installer check in onCreate, so it stays null while the installer
	 * redirect is running.
	 */
	public static GTRacing m_sInstance;

	public static String m_sPhoneName;
	public static String m_sDeviceID;
	public static String m_sDeviceName;

	/**
	 * The upper-case tokens in both templates are substituted by replaceURL; G_LINK_ADS ends in
	 * "width=" so callers append the banner width.
	 */
	public static String G_LINK_REQUEST = "http://promo.example/redir/ads_server.php?game_code=YOURIGPGAMECODE&udid=DEVICEIMEI&d=DEVICENAME&f=FIRMWARE&lg=LANGUAGE";
	public static String G_LINK_ADS = "http://promo.example/redir/ads/ads_server_view.php?from=YOURIGPGAMECODE&lg=LANGUAGE&udid=DEVICEIMEI&d=DEVICENAME&f=FIRMWARE&width=";

	public static boolean m_windowFocus = false;

	public int deviceWidth, deviceHeight;

	private String tapjoyAppId = "YOUR_TAPJOY_APP_ID";

	public static int sStartedFromPopup = 0;

	/**
	 * Set by configureDevice from deviceWidth and used as the layout size of every banner view.
	 */
	public static int sBANNER_W;
	public static int sBANNER_H;
	public boolean m_bIsBannerShow = true;

	public boolean m_bIsBannerConfigError = false;
	public boolean m_bIsBannerLoadError = false;

	public boolean m_bHasBanner = false;
	String adNetworkName = "TAPJOY";

	/**
	 * Holds 0 or 1; 1 - activeAdIndex always selects the other slot, so the two WebViews
	 * alternate.
	 */
	int activeAdIndex = 0;
	WebView[] adViews = new WebView[2];
	WebView getCurrentAdView()
	{
		return adViews[activeAdIndex];
	}

	final WebView getNextAdView()
	{
		return adViews[1 - activeAdIndex];
	}

	void swapAdViews()
	{
		activeAdIndex = 1 - activeAdIndex;
	}

	/**
	 * Cleared in getDisplayAdResponse once the ad network delivers a banner view.
	 */
	public boolean SOLSATRA_TYPE = true;

	/**
	 * Together with lastLoadTime, this keeps LoadAdsBanner from starting a second request while
	 * one is pending.
	 */
	boolean bannerLoading = false;
	private long lastLoadTime;

	long eventTime;
	long startTime = System.currentTimeMillis();
	long displayTimeStamp = 0;

	public boolean TJCOffersRunning = false;
	public boolean TJFeaturedAppRunning = false;

	// Device infors
	public TelephonyManager mTelephonyManager;
	private PhoneStateListener phoneStateListener = new CallStateListener(this);

	public static boolean m_sHasTaskbarBelow = false;

	public static Activity getActivityContext()
	{
		return m_sInstance;
	}

	/**
	 * Compares each signing certificate's character form with the embedded string and kills the
	 * process on the first mismatch. Any exception is only printed, so a failed lookup leaves the
	 * app running.
	 */
	private void checkSignature()
	{
		final String sign = "3082024d308201b6020900e40b12fbd1c5d6f5300d06092a864886f70d0101050500306b310b300906035504061302434e310b300906035504081302626a310b300906035504071302626a310b3009060355040a13027363310b3009060355040b13027363310b3009060355040313027363311b301906092a864886f70d010901160c736340676d61696c2e636f6d301e170d3131313230323032313032395a170d3339303431383032313032395a306b310b300906035504061302434e310b300906035504081302626a310b300906035504071302626a310b3009060355040a13027363310b3009060355040b13027363310b3009060355040313027363311b301906092a864886f70d010901160c736340676d61696c2e636f6d30819f300d06092a864886f70d010101050003818d0030818902818100ac059a3fcbe1cba6aeba3ce8daeec3cb7fd2707d6f2fb83a591558cf843ae96e9c8a4df2da28487309a0ef0a48d45e35e04b99ee3b47454639d27181de8ea22738a769efaa9331cec940a8ad0aa9a7f39a0149ffd19a1b2f25a3c88ae413028a99b2764a34da0b11411929a23cd9e5b8f910309fd80f24a1b6069595445b91090203010001300d06092a864886f70d01010505000381810083636688bb623b001db110d03b9ace093b4b7fec8a5c55874e978b9ae9ec1ff74f0f4c8ab404d5aaec0ea7fbcf6fc2c4cb18abba2e50c84096c2146084eb83547ea1daa7cc2be020880de962aa9d1ae44219e032edaacebc208341fbc487db61a87b4b1a3d830829c91a62e28590baf19f4dc26e990d95491d72b5a73f05b3ac";
		PackageInfo pi;
		try
		{
			pi = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] ss = pi.signatures;

			// kill the process if any signing certificate differs from the expected one
			for (Signature s : ss)
			{
				String b1 = s.toCharsString();
				if (!b1.equals(sign))
				{
					android.os.Process.killProcess(android.os.Process.myPid());
					break;
				}
			}

		} catch (Throwable t)
		{
			t.printStackTrace();
		}

	}

	/**
	 * Writes the bundled raw config to oconf.bar when the file is absent or when its version line
	 * does not start with the current versionName. The existing file needs at least 9 lines, and
	 * its line at index 8 needs at least 9 characters, which substring(9) drops.
	 */
	private void copyConfigFile() {
		String szData = SUtils.ReadFile(R.raw.oconf);

		if( new File("/data/data/com.solsatra.android.GAND.GloftGTHF/oconf.bar").exists() )
		{
			String sDest = SUtils.ReadFile("/data/data/com.solsatra.android.GAND.GloftGTHF/oconf.bar");

			String[] szDes = sDest.split("\n");

			int versionIdx = 8; 
			String versionString = szDes[versionIdx].substring(9);

			// If getCurrentVersion failed it returns "", and startsWith("") is true, so the file
			// is kept.
			if( ! versionString.startsWith(getCurrentVersion()) )
			{
				SUtils.WriteFile("/data/data/com.solsatra.android.GAND.GloftGTHF/oconf.bar", szData);
			}			
		}
		else
		{
			SUtils.WriteFile("/data/data/com.solsatra.android.GAND.GloftGTHF/oconf.bar", szData);
		}
	}
	
	/**
	 * Chooses the banner size from deviceWidth: above 1200 it is 900x146 before API 11 and 448x70
	 * from API 11 on; above 960 it is 448x70; otherwise 320x50. E.g. width 1280 on API 10 gives
	 * 900x146. deviceWidth must be read before this runs.
	 */
	private void configureDevice()
	{
		if (deviceWidth > 1200) {
			if( Build.VERSION.SDK_INT < 11) {
				sBANNER_W = 900;
				sBANNER_H = 146;
			} else {
				sBANNER_W = 448;
				sBANNER_H = 70;
			}
		} else if (deviceWidth > 960) {
			sBANNER_W = 448;
			sBANNER_H = 70;
		} else {
			sBANNER_W = 320;
			sBANNER_H = 50;
		}

		m_sPhoneName = Build.MANUFACTURER + "_" + Build.MODEL;
		m_sDeviceName = Build.MODEL;

		// IS03 overrides the width-based size whatever the width.
		if (Build.MODEL.startsWith("IS03")) {
			sBANNER_W = 428;
			sBANNER_H = 66;
		}

		// Reset first so the flag reflects only the current build's checks.
		m_sHasTaskbarBelow = false;
		// models treated as having a taskbar below the screen
		if ((Build.VERSION.SDK_INT >= 11) && (Build.MODEL.startsWith("GT-P7100") ||
				Build.MODEL.startsWith("SCH-I905") ||
				Build.MODEL.startsWith("MZ60") ||
				Build.MODEL.startsWith("SHW-M380") ||
				Build.MODEL.startsWith("GT-P7310") ||
				Build.MODEL.startsWith("GT-P7300"))) {
			m_sHasTaskbarBelow = true;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Runs before super.onCreate, so a mismatch ends the process before any setup.
		checkSignature();
		System.out.println("\t\t\t\tJD: Model=" + SUtils.getPhoneModel() + " device=" + SUtils.getPhoneDevice());

		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// Without a finished installer, this launches GameInstaller and finishes this activity. If
		// launching throws, startup continues as normal.
		if (GameInstaller.sbStarted == false)
		{
			Log.i("Game", "------- Game::onCreate(), start installer ------");
			try
			{
				Intent intent = new Intent();
				intent.setClassName(this.getPackageName(), this.getPackageName() + ".installer.GameInstaller");
				startActivity(intent);

				finish();
				return;
			} catch (Exception e)
			{
				Log.i("Game", "------- Game::onCreate(), Exception ------");
			}
		}

		m_sInstance = this;

		// C2DM
		C2DMAndroidUtils.Init(this);
		C2DMAndroidUtils.InstallerOnCreate(this.getIntent());

		// brief pause before finishing the C2DM installer step
		try
		{
			Thread.sleep(100);
		} catch (Exception e)
		{

		}

		C2DMAndroidUtils.InstallerOnFinish();

		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		m_msgHandler = new MessageHandler(this);

		InAppBilling.init(this);

		// All nativeInit calls run before any of these classes are instantiated or before
		// nativeOnCreate is called below.
		GameRenderer.nativeInit();
		GameGLSurfaceView.nativeInit();

		EditTextField.nativeInit();
		CustomFilter.nativeInit();
		MyVideoView.nativeInit();
		GLiveMain.nativeInit();

		nativeInit();

		// The renderer gets its activity reference before the GL view that drives it is created.
		GameRenderer.mGame = this;

		mGLView = new GameGLSurfaceView(this);

		mainGameLayout = new AbsoluteLayout(this);
		mainGameLayout.addView(mGLView);

		// Read before configureDevice, which sizes the banner from deviceWidth.
		deviceWidth = getWindowManager().getDefaultDisplay().getWidth();
		deviceHeight = getWindowManager().getDefaultDisplay().getHeight();
		
		System.out.println("Jan Doe ............ deviceWidth = " + deviceWidth + " deviceHeight " + deviceHeight);

		configureDevice();

		// The banner layout covers the whole screen with a fully transparent background, layered
		// above mGLView.
		adBannerLayout = new AdBannerLayout(this, this);
		adBannerLayout.setLayoutParams(new ViewGroup.LayoutParams(deviceWidth, deviceHeight));

		adBannerLayout.setBackgroundColor(0x00000000);
		mainGameLayout.addView(adBannerLayout);
		setContentView(mainGameLayout);

		TapjoyLog.enableLogging(true);
		TapjoyConnect.getTapjoyConnectInstance(getApplicationContext());
		TapjoyConnect.getTapjoyConnectInstance(this).requestTapjoyConnect(tapjoyAppId);

		viewHandler = new ViewUpdateHandler(this);

		m_sKeyboardContext = new EditTextField(this);
		m_sKeyboardContext.setOnEditorActionListener(new EditorActionHandler(this));

		nativeOnCreate(savedInstanceState);

		// check if started from popup
		Intent i = getIntent();
		try
		{
			// With no extras, getExtras returns null; the resulting exception is caught and the
			// flag falls back to 0.
			sStartedFromPopup = i.getExtras().getInt("popup");
		} catch (Exception e)
		{
			sStartedFromPopup = 0;
		}

		wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		
		copyConfigFile();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Clear the static reference to the GLSurfaceView
		mGLView = null;
		if( mTelephonyManager != null )
		{
			try
			{
				// LISTEN_NONE unregisters the call-state listener added in onCreate.
				mTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			}
			catch( Exception e) {}
			mTelephonyManager = null;
		}
	}

	public native void nativeOnAccuracyChanged(Sensor sensor, int accuracy);

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		nativeOnAccuracyChanged(sensor, accuracy);
	}
	public native boolean nativeOnEditorAction(TextView v, int actionId, KeyEvent event);

	public native void nativeOnCreate(Bundle savedInstanceState);

	public native void nativeOnDestroy();

	public native boolean nativeOnKeyDown(int keyCode, KeyEvent event);

	public native boolean nativeOnKeyUp(int keyCode, KeyEvent event);

	public native void nativeOnPause();

	public native void nativeOnResume();

	public native void nativeOnStart();

	public native void nativeOnStop();

	public native void nativeOnRestart();

	public native void nativeOnLayout();

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return nativeOnKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return nativeOnKeyUp(keyCode, event);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Wait for frame to end
		while (GameRenderer.sbIsFrameEnded == false)
		{
			try
			{
				Thread.sleep(10);
			} catch (Exception e)
			{
			}
		}

		nativeOnPause();
	}

	/**
	 * When it is 2, onResume sends the task to the back and skips the ad setup and nativeOnResume.
	 */
	static int resumeState = 0;

	@Override
	protected void onResume()
	{
		super.onResume();

		if (Build.VERSION.SDK_INT > 8) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		if (resumeState == 2)
		{
			// lock resume
			m_sInstance.moveTaskToBack(true);
			return;
		}

		SUtils.setContext(this);

		m_bHasBanner = false;
		// the ad views of the last resume are released before new ones take their place
		for (WebView oldView : adViews)
		{
			if (oldView != null)
			{
				adBannerLayout.removeView(oldView);
				oldView.destroy();
			}
		}
		// InitAdsView returns null on failure, so either slot may be null afterwards.
		adViews[0] = InitAdsView();
		adViews[1] = InitAdsView();
		LoadAdsBanner();
		// Backdates the display timestamp by 500 ms.
		resetDisplayTimeStamp(500);

		nativeOnResume();
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		nativeOnSensorChanged(event);
	}
	public native void nativeOnSensorChanged(SensorEvent event);

	@Override
	protected void onStart()
	{
		super.onStart();
		nativeOnStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		nativeOnStop();

		// A pending in-app billing operation is cancelled whenever the activity stops.
		InAppBilling.cancel();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		nativeOnRestart();
	}

	@Override
	public boolean onTouchEvent(MotionEvent me)
	{
		return this.nativeOnTouchEvent(me);
	}

	public native boolean nativeOnTouchEvent(MotionEvent event);

	public native void nativeProcessMessage(Bundle bundle);

	public native void nativeHandleMessage(Message msg);

	public boolean isWifiAlive()
	{
		return wifiManager.isWifiEnabled();
	}

	/**
	 * An argument of 1 re-enables sensor landscape on API 9 and above and returns 0. Any other
	 * value locks the current landscape side and returns 1 only when that side is reverse
	 * landscape; e.g. on API 11+ with ROTATION_180 it locks reverse landscape and returns 1.
	 */
	public int EnableAutoRotateScreen(int bEnable)
	{
		if (bEnable == 1)
		{
			if (Build.VERSION.SDK_INT > 8) {
				GTRacing.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
			return 0;
		} else
		{
			// disable auto orientation
			int currentRotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();

			boolean canRotate = false;

			if (Build.VERSION.SDK_INT >= 11)
			{
				// API 11 and above
				if (currentRotation == Surface.ROTATION_180)
				{
					GTRacing.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					canRotate = true;
				} else
				{
					GTRacing.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					canRotate = false;
				}
			}
			else if (Build.VERSION.SDK_INT > 8)
			{
				// API 9 and 10
				if (currentRotation == Surface.ROTATION_90)
				{
					GTRacing.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					canRotate = false;
				} else
				{
					GTRacing.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					canRotate = true;
				}
			}
			else
			{
				// older versions
				canRotate = false;
			}

			return (canRotate ? 1 : 0);
		}
	}

	/**
	 * Builds a banner WebView with a default zoom picked by screen density, JavaScript enabled, a
	 * transparent background and banner-sized layout. Any exception yields null.
	 */
	public WebView InitAdsView()
	{
		WebView view;
		try
		{
			view = new WebView(m_sInstance);
			DisplayMetrics metrics = new DisplayMetrics();
			m_sInstance.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			switch (metrics.densityDpi)
			{
			case DisplayMetrics.DENSITY_LOW:
				view.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				view.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
				break;
			case DisplayMetrics.DENSITY_HIGH:
				view.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
				break;
			default:
				view.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
				if (Build.MODEL.startsWith("IS03"))
				{
					view.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
				}
				break;
			}
			view.getSettings().setJavaScriptEnabled(true);
			view.setWebViewClient(new AdWebViewClient(this));
			view.setOnTouchListener(new AdTouchListener(this));
			view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			view.setBackgroundColor(0);
			view.setLayoutParams(new ViewGroup.LayoutParams(sBANNER_W, sBANNER_H));
		} catch (Exception e)
		{
			e.printStackTrace();
			view = null;
		}
		return view;
	}

	public boolean IsBannerShow()
	{
		return m_bIsBannerShow;
	}

	/**
	 * A pending request blocks new ones for 30 seconds. E.g. if a load started at t=0 never
	 * reports back, a call at t=31 s clears bannerLoading and starts a new AdLoadTask, while a
	 * call at t=10 s does nothing.
	 */
	public void LoadAdsBanner()
	{
		// allow a new request once the previous one is older than 30 seconds
		if (System.currentTimeMillis() - lastLoadTime > 30000)
		{
			bannerLoading = false;
			lastLoadTime = System.currentTimeMillis();
		}
		if (!bannerLoading)
		{
			bannerLoading = true;
			lastLoadTime = System.currentTimeMillis();
			try
			{
				// The ad request runs off the UI thread; the callbacks below post their view
				// changes back through viewHandler.
				new Thread(new AdLoadTask(this)).start();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public void gotoMarket()
	{
		try
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solsatra.android.GAND.GloftGTHF")));
		} catch (Exception e)
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=com.solsatra.android.GAND.GloftGTHF")));
		}
	}
	
	/**
	 * Marks the GL view as exiting, sends the user to the home screen, finishes and kills the
	 * process. mGLView must still be non-null here.
	 */
	void exit()
	{
		mGLView.setExiting(true);
		mGLView = null;
		
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		startActivity(intent);
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * Returns "" when the package lookup fails.
	 */
	public String getCurrentVersion()
	{
		String sVersion = "";
		try
		{
		    sVersion	= getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (Exception e)
		{
		    Log.e("GTRacing", "Error getting version !");
		}

		return	sVersion;
	}
	
	public boolean m_bannerLocked = false;
	/**
	 * Types 0 and 1 select adMode, and any other value becomes fallbackAdMode. The banner update
	 * always runs on the UI thread through viewHandler.
	 */
	public void getDisplayAd(int bannerType)
	{
		
		if(bannerType == 0 || bannerType == 1)
		{
			adMode = bannerType;
		}
		else
		{
			fallbackAdMode = bannerType;
		}
		
		viewHandler.post(updateBannerTask);
	}
	
	View displayedAdView;
	public String m_response = "";
	/**
	 * On success, the network's view is resized to the banner size and the pending-load guard is
	 * released so LoadAdsBanner can start again.
	 */
	@Override
	public void getDisplayAdResponse(View bannerView)
	{	
		displayedAdView = bannerView;
		
		displayedAdView.setLayoutParams(new ViewGroup.LayoutParams(sBANNER_W, sBANNER_H));
		
		resetDisplayTimeStamp(0);
		// load success
		bannerLoading = false;
		
		SOLSATRA_TYPE = false;
		
		viewHandler.post(updateBannerTask);
	}

	/**
	 * On failure, the spare WebView loads the ads page instead. Its width parameter is 320 on IS03
	 * and sBANNER_W elsewhere; e.g. 448 gives a URL ending "width=448".
	 */
	@Override
	public void getDisplayAdResponseFailed(String error)
	{
		displayedAdView = null;
		resetDisplayTimeStamp(0);
		getNextAdView().loadUrl(replaceURL(G_LINK_ADS + (Build.MODEL.startsWith("IS03") ? 320 : sBANNER_W)));
		
		bannerLoading = false;
		
		viewHandler.post(updateBannerTask);
	}
	
	int adMode = 0;
	int fallbackAdMode = 2;

	/**
	 * One shared runnable, posted by getDisplayAd and both ad callbacks.
	 */
	final Runnable updateBannerTask = new BannerUpdater(this);
	
	public void getFeaturedApp()
	{
		TapjoyConnect.getTapjoyConnectInstance(this).getFeaturedApp(this);
	}

	boolean featuredAppReady = false;

	@Override
	public void getFeaturedAppResponse(FeaturedAd featuredAd)
	{
		featuredAppReady = true;
	}

	@Override
	public void getFeaturedAppResponseFailed(String error)
	{
		featuredAppReady = false;
	}

	/**
	 * String.replace substitutes every occurrence of each token, in order, with the game code,
	 * device id, manufacturer_model, OS release and "EN".
	 */
	public String replaceURL(String url)
	{
		return url.replace("YOURIGPGAMECODE", "GTHF").replace("DEVICEIMEI", Device.getDeviceId())
				.replace("DEVICENAME", Build.MANUFACTURER + "_" + Build.MODEL)
				.replace("FIRMWARE", Build.VERSION.RELEASE).replace("LANGUAGE", "EN");
	}

	/**
	 * Sets the timestamp offset milliseconds in the past; e.g. 500 makes it look as if display
	 * began half a second ago.
	 */
	public void resetDisplayTimeStamp(int offset)
	{
		displayTimeStamp = System.currentTimeMillis() - offset;
	}

	public void showOffersWithCurrencyID(String currencyId, boolean enableSelector)
	{
		TapjoyConnect.getTapjoyConnectInstance(this).showOffersWithCurrencyID(this, currencyId, enableSelector);
	}
	
}
