package com.solsatra.android.GAND.GloftGTHF.GLUtils;

/**
 * The publisher's online services: requests sent in the background (the update check), and
 * the question of which connections the data download may use (the wifi mode: WIFI_ONLY,
 * WIFI_3G or WIFI_3G_ORANGE_IL).
 */
public class XPlayer
{
	public static String WIFI_MODE_URL = "https://secure.publisher.example/partners/android/wifi_mode.php";

	private static HTTP sWifiHttp = null;
	private static int sLastErrorCode = 0;

	public String response = null;

	private volatile boolean requestComplete = true;
	private volatile boolean wifiRequestComplete = true;

	public XPlayer(Device device)
	{
	}

	public static HTTP getWHTTP()
	{
		return sWifiHttp;
	}

	// 0 when the last request got an answer; else its HTTP status, or -1 when none came
	public static int getLastErrorCode()
	{
		return sLastErrorCode;
	}

	private static void setLastError(HTTP http)
	{
		sLastErrorCode = (http.response != null) ? 0 : http.responseCode;
	}

	// POSTs data to url on a thread of its own; response is set once isRequestComplete()
	public void sendRequest(final String url, final String data)
	{
		this.response = null;
		this.requestComplete = false;
		new Thread()
		{
			@Override
			public void run()
			{
				HTTP http = new HTTP();
				http.sendByPost(url, data);
				setLastError(http);
				XPlayer.this.response = http.response;
				XPlayer.this.requestComplete = true;
			}
		}.start();
	}

	public boolean isRequestComplete()
	{
		return this.requestComplete;
	}

	// asks url (WIFI_MODE_URL, or the installer's setting) the wifi mode for this product and device; getWHTTP().response holds the answer
	public void sendWifiModeRequest(final String url)
	{
		final String data = "product=1213&model=" + SUtils.getPhoneModel() + "&device=" + SUtils.getPhoneDevice() + "&udid=" + Device.getDeviceId();
		sWifiHttp = new HTTP();
		this.wifiRequestComplete = false;
		new Thread()
		{
			@Override
			public void run()
			{
				sWifiHttp.sendByPost(url, data);
				setLastError(sWifiHttp);
				XPlayer.this.wifiRequestComplete = true;
			}
		}.start();
	}

	// true once the wifi mode request is done
	public boolean handleWifiModeRequest()
	{
		return this.wifiRequestComplete;
	}
}
