/*
 * Static push-messaging helpers: they register the device with C2DM, expose the latest message and
 * status flags through byte-array and int getters, show system notifications or an in-app alert,
 * and can post a push request to a remote message service. State lives in public static fields
 * shared with C2DMReceiver and the dialog listeners. C2DMReceiver fills the message fields and
 * sets hasNotification, and the listeners clear it or set autoStartGame. Init or setContext must
 * run before the methods that use mContext, and Init or InstallerInit before ShowAndroidAlert. The
 * enablePushNotification preference decides whether incoming messages are handled at all.
 */
package com.solsatra.android.GAND.GloftGTHF.PushNotification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.solsatra.android.GAND.GloftGTHF.R;
import com.google.android.c2dm.C2DMessaging;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class C2DMAndroidUtils
{
  public static final String AUTH_SERVICE = "auth";
  public static final String CLIENTID = "YOUR_CLIENT_ID";
  public static final int DISABLE_PN = 0;
  public static final int ENABLE_PN = 1;
  public static final String KEY_BODY = "body";
  public static final String KEY_BUTTON_IGNORE = "button_ignore";
  public static final String KEY_BUTTON_OK = "button_ok";
  public static final String KEY_BUTTON_PLAY = "button_play";
  public static final String KEY_MESSAGE = "message";
  public static final String KEY_SERVICEURL = "serviceURL";
  public static final String KEY_SUBJECT = "subject";
  public static final String KEY_TITLE = "title";
  public static final String KEY_TOKEN = "token";
  public static final String KEY_TYPE = "type";
  public static final String KEY_URL = "url";
  public static final String KEY_USERNAME = "username";
  public static final String MESSAGE_SERVICE = "message";
  public static final String PANDORA_URL = "http://service.example:20000";
  public static final String PN_TYPE_INFO = "info";
  public static final String PN_TYPE_LAUNCH = "launch";
  public static final String PN_TYPE_PLAY = "play";
  public static final String PN_TYPE_URL = "url";
  public static final String SENDER_ID = "pn-sender@mail.example";
  public static final String TRANSPORT = "c2dm";
  public static final String USERTYPE = "gllive";
  /**
   * Weak reference to the activity given to Init or InstallerInit; ShowAndroidAlert casts its
   * referent to Activity.
   */
  public static WeakReference mContextReference;
  private static final String packageName = "com.solsatra.android.GAND.GloftGTHF";
  private static final String gameActivityClass = "com.solsatra.android.GAND.GloftGTHF.GTRacing";
  private static String tag = "C2DMAndroidUtils";
  /**
   * Set by C2DMReceiver when a valid message arrives; cleared by ResetNotificationStatus, by the
   * alert's buttons, and by the receiver itself once it posts a system notification.
   */
  public static boolean hasNotification = false;
  /**
   * Context used by most helpers here; Init and setContext assign it, InstallerInit does not.
   */
  public static Context mContext = null;
  /**
   * Last non-null extras bundle received, as stored by SetBundleData.
   */
  public static Bundle dataBundlePN;
  /**
   * Set from the installer intent's extra or by the alert's play button; LaunchGamebyNotification
   * reports it as 1 or 0.
   */
  public static boolean autoStartGame = false;
  /**
   * Read by C2DMReceiver when choosing whether to post a system notification; it starts false.
   */
  public static boolean isAppRunning = false;
  private static String pendingText = "";
  public static String body = "PN message";
  public static String msgtype = "android";
  
  public static native void nativeInit();
  
  public static void EnableDisablePushNotifications(int status)
  {
    EnableDisablePushNotifications(mContext, status);
  }
  
  /**
   * Stores the enablePushNotification flag that C2DMReceiver reads, treating an absent flag as
   * true. A status other than ENABLE_PN (1) or DISABLE_PN (0) commits an unchanged editor.
   */
  public static void EnableDisablePushNotifications(Context context, int status)
  {
    SharedPreferences.Editor localEditor = Prefs.get(mContext).edit();
    if (status == ENABLE_PN) {
      localEditor.putBoolean("enablePushNotification", true);
    } else if (status == DISABLE_PN) {
      localEditor.putBoolean("enablePushNotification", false);
    }
    localEditor.commit();
  }
  
  /**
   * Returns "android:" followed by the C2DM registration id, or just "android:" when the device
   * has no id yet, encoded in the platform default charset.
   */
  public static byte[] GetAndroidTokenID()
  {
    String registrationId = C2DMessaging.getRegistrationId(mContext);
    if ((registrationId == null) || ("".equals(registrationId))) {
      return "android:".getBytes();
    }
    return ("android:" + registrationId).getBytes();
  }
  
  public static Bundle GetBundleData()
  {
    return dataBundlePN;
  }
  
  /**
   * Index 0 gives the stored title, 1 the displayed text (the body when one was sent), and any
   * other index the bytes of "ERROR DATA".
   */
  public static byte[] GetNotificationInfo(int index)
  {
    if (index == 0) {
      return C2DMReceiver.title.getBytes();
    }
    if (index == 1) {
      return C2DMReceiver.text.getBytes();
    }
    return "ERROR DATA".getBytes();
  }
  
  /**
   * Falls back to "user_not_found" when the last message had a null or empty username.
   */
  public static byte[] GetPN_UserID()
  {
    if ((C2DMReceiver.username != null) && (!"".equals(C2DMReceiver.username))) {
      return C2DMReceiver.username.getBytes();
    }
    return "user_not_found".getBytes();
  }
  
  public static int HasPushNotification()
  {
    if (hasNotification) {
      return 1;
    }
    return 0;
  }
  
  /**
   * mContext keeps a strong reference to the same activity, so holding it weakly in
   * mContextReference does not by itself let it be collected.
   */
  public static void Init(Activity activity)
  {
    mContextReference = new WeakReference(activity);
    mContext = (Context)mContextReference.get();
    nativeInit();
  }
  
  /**
   * Only the weak reference is set, so mContext keeps its earlier value until setContext or Init
   * assigns it.
   */
  public static void InstallerInit(Activity activity)
  {
    mContextReference = new WeakReference(activity);
  }
  
  /**
   * Disables push handling while the installer runs and copies the autoStartGame extra, which is
   * false when absent. It asks C2DM to register only when no registration id exists yet.
   */
  public static void InstallerOnCreate(Intent intent)
  {
    EnableDisablePushNotifications(mContext, DISABLE_PN);
    if ((intent != null) && (intent.getExtras() != null)) {
      autoStartGame = intent.getExtras().getBoolean("autoStartGame");
    }
    String registrationId = C2DMessaging.getRegistrationId(mContext);
    if ((registrationId == null) || ("".equals(registrationId))) {
      C2DMessaging.register(mContext, "pn-sender@mail.example");
    }
  }
  
  /**
   * Turns push handling back on once the installer completes.
   */
  public static void InstallerOnFinish()
  {
    EnableDisablePushNotifications(mContext, ENABLE_PN);
    C2DMessaging.getRegistrationId(mContext);
  }
  
  public static int LaunchGamebyNotification()
  {
    if (autoStartGame) {
      return 1;
    }
    return 0;
  }
  
  /**
   * Does nothing when mContext is null; a failure to start the activity, such as no app handling
   * the URI, is swallowed.
   */
  public static void OpenBrowser(String url)
  {
    Intent localIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
    try
    {
      if (mContext != null) {
        mContext.startActivity(localIntent);
      }
      return;
    }
    catch (Exception localException) {}
  }
  
  public static void PostJanusToken(String paramString1, String paramString2) {}
  
  public static void ResetLaunchStatus()
  {
    autoStartGame = false;
  }
  
  public static void ResetNotificationStatus()
  {
    hasNotification = false;
  }
  
  /**
   * Posts a form body over HTTPS to the host named in the serviceURL entry, under the path
   * /messages/c2dm/gllive: followed by the username. A null bundle does nothing.
   */
  public static void SendPush(Bundle bundle)
  {
    if (bundle != null)
    {
      String serviceUrl = "";
      String subject = "";
      String buttonOk = "";
      String pushType = "";
      String pushBody = "";
      String buttonIgnore = "";
      String username = "";
      String extraParams = "";
      String accessToken = "";
      // Keys matched in this chain are never forwarded as X_ extras, whether or not their value is
      // kept.
      for (String key : bundle.keySet())
      {
        if (key.equals("serviceURL")) {
          serviceUrl = (String)bundle.get("serviceURL");
        } else if (key.equals("token")) {
          accessToken = (String)bundle.get("token");
        } else if (key.equals("title")) {
          bundle.get("title");
        } else if (key.equals("subject")) {
          subject = (String)bundle.get("subject");
        } else if (key.equals("message")) {
          bundle.get("message");
        } else if (key.equals("username")) {
          username = (String)bundle.get("username");
        } else if (key.equals("type")) {
          pushType = (String)bundle.get("type");
        } else if (key.equals("body")) {
          pushBody = (String)bundle.get("body");
        } else if (key.equals("url")) {
          bundle.get("url");
        } else if (key.equals("button_play")) {
          bundle.get("button_play");
        } else if (key.equals("button_ignore")) {
          buttonIgnore = (String)bundle.get("button_ignore");
        } else if (key.equals("button_ok")) {
          buttonOk = (String)bundle.get("button_ok");
        } else {
          // any other key is forwarded as an extra X_ parameter
          extraParams = extraParams + "&X_" + key + "=" + encodeString((String)bundle.get(key));
        }
      }
      HttpsURLConnection localConnection = null;
      try
      {
        // For example, serviceURL "host:443" and username "u1" give the path
        // /messages/c2dm/gllive:u1 on host:443; the username is not URL-encoded.
        URL localURL = new URL("https://" + serviceUrl + "/messages/c2dm/gllive:" + username);
        localConnection = (HttpsURLConnection)localURL.openConnection();
        localConnection.setDoInput(true);
        localConnection.setDoOutput(true);
        localConnection.setUseCaches(false);
        localConnection.setRequestMethod("POST");
        // setFollowRedirects is static, so it changes the default for every HttpURLConnection
        // created afterwards, not only this one.
        HttpsURLConnection.setFollowRedirects(true);
        localConnection.setRequestProperty("Connection", "Keep-Alive");
        // The access token is appended as is, while the other values pass through encodeString.
        // Each local starts as "", so a missing entry yields an empty field.
        String postData = "subject=" + encodeString(subject) + "&body=" + encodeString(pushBody) + "&access_token=" + accessToken
            + "&X_type=" + encodeString(pushType) + "&X_button_ok=" + encodeString(buttonOk) + "&X_button_ignore="
            + encodeString(buttonIgnore) + extraParams;
        DataOutputStream localOutputStream = new DataOutputStream(localConnection.getOutputStream());
        localOutputStream.writeBytes(postData);
        localOutputStream.close();
        // Reading the response completes the exchange; its bytes are echoed one at a time to
        // standard output as chars.
        DataInputStream localInputStream = new DataInputStream(localConnection.getInputStream());
        for (int i = localInputStream.read(); i != -1; i = localInputStream.read()) {
          System.out.print((char)i);
        }
        localInputStream.close();
      }
      catch (Exception localException) {}
      finally
      {
        // closes the connection's socket, with its streams, also after an error
        if (localConnection != null) {
          localConnection.disconnect();
        }
      }
    }
  }
  
  /**
   * A null bundle is ignored, keeping the previous one.
   */
  public static void SetBundleData(Bundle bundle)
  {
    if (bundle != null) {
      dataBundlePN = bundle;
    }
  }
  
  /**
   * Requires Init or InstallerInit first, because a null referent throws here. The dialog is built
   * on the UI thread, where Android views must be created.
   */
  public static void ShowAndroidAlert()
  {
    ((Activity)mContextReference.get()).runOnUiThread(new AlertDialogRunnable());
  }
  
  /**
   * Turns push handling back on.
   */
  public static void VideoOnCreate()
  {
    EnableDisablePushNotifications(mContext, ENABLE_PN);
  }
  
  /**
   * Form-encodes the value as UTF-8, so "a b&c" becomes "a+b%26c". A null value makes URLEncoder
   * throw; the trace is printed and the method returns "".
   */
  public static String encodeString(String value)
  {
    try
    {
      return URLEncoder.encode(value, "UTF-8");
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return "";
  }
  
  /**
   * Posts a notification with the custom layout showing the app icon and text, with title as its
   * ticker.
   */
  public static void generateNotification(Context context, String text, String title, Intent intent)
  {
    long l = System.currentTimeMillis();
    Notification localNotification = new Notification(R.drawable.pn_status_icon, title, l);
    RemoteViews localRemoteViews = new RemoteViews(packageName, R.layout.custom_notification_layout);
    localRemoteViews.setImageViewResource(R.id.image, R.drawable.icon);
    localRemoteViews.setTextViewText(R.id.text, text);
    localNotification.contentView = localRemoteViews;
    // Request code 0; with an intent, FLAG_UPDATE_CURRENT gives an intent matching an earlier one
    // the existing PendingIntent with this intent's extras, not the old ones.
    localNotification.contentIntent = PendingIntent.getActivity(context, 0, intent, intent != null ? PendingIntent.FLAG_UPDATE_CURRENT : 0);
    // tapping dismisses the notification
    localNotification.flags |= Notification.FLAG_AUTO_CANCEL;
    localNotification.defaults |= Notification.DEFAULT_VIBRATE;
    SharedPreferences localSharedPreferences = Prefs.get(context);
    // Notification ids cycle through 0 to 31. A stored 31 posts with id 31 and saves 0, so the
    // 33rd notification replaces the first if it is still shown.
    int i = localSharedPreferences.getInt("notificationID", 0);
    ((NotificationManager)context.getSystemService("notification")).notify(i, localNotification);
    SharedPreferences.Editor localEditor = localSharedPreferences.edit();
    localEditor.putInt("notificationID", (i + 1) % 32);
    localEditor.commit();
  }
  
  public static Context getContext()
  {
    return mContext;
  }
  
  /**
   * "info" returns null, so the notification opens nothing. "url" opens C2DMReceiver.url rather
   * than text. "play" and "launch" target the game activity, and only "play" asks for an
   * automatic start.
   */
  public static Intent getLaunchIntent(Context context, String text, String type)
  {
    if (type.equals("info")) {
      return null;
    }
    Intent localIntent;
    if (type.equals("url"))
    {
      localIntent = new Intent("android.intent.action.VIEW", Uri.parse(C2DMReceiver.url));
      // a new task, required when starting an activity from a non-activity context
      localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    else
    {
      // Other types, including play and launch, start from a VIEW intent on text; play and launch
      // then get an explicit component below.
      localIntent = new Intent("android.intent.action.VIEW", Uri.parse(text));
    }
    if ((type.equals("play")) || (type.equals("launch")))
    {
      // setFlags replaces any earlier flags, leaving only FLAG_ACTIVITY_NEW_TASK.
      localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      localIntent.setClassName("com.solsatra.android.GAND.GloftGTHF", "com.solsatra.android.GAND.GloftGTHF.GTRacing");
      if (type.equals("play")) {
        localIntent.putExtra("autoStartGame", true);
      }
    }
    return localIntent;
  }
  
  public static void playNotificationSound(Context context)
  {
    // with no default notification sound configured, nothing plays
    Uri localUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    if (localUri == null) {
      return;
    }
    Ringtone localRingtone = RingtoneManager.getRingtone(context, localUri);
    if (localRingtone != null)
    {
      localRingtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
      localRingtone.play();
    }
  }
  
  /**
   * Sets the context used by the helpers without touching mContextReference.
   */
  public static void setContext(Context context)
  {
    mContext = context;
  }
}
