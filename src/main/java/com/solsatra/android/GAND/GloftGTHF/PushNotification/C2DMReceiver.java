/*
 * Receives C2DM messages, drops repeated and incomplete ones, and stores the accepted fields in
 * public statics that C2DMAndroidUtils, AlertDialogRunnable and the click listeners read. Each
 * accepted message is saved as the current bundle and plays the notification sound. Depending on
 * the display mode and whether the app is running, the receiver then posts a system notification
 * or leaves hasNotification set for the app to pick up.
 */
package com.solsatra.android.GAND.GloftGTHF.PushNotification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.solsatra.android.GAND.GloftGTHF.R;
import com.google.android.c2dm.C2DMBaseReceiver;

import java.util.Vector;

public class C2DMReceiver
  extends C2DMBaseReceiver
{
  private static String cancelButton;
  private static String display;
  private static String displayOff = "0";
  private static String displayOnLaunch = "1";
  private static String displayAlways = "2";
  public static String text;
  public static String title;
  private static String savedTitle;
  public static String type;
  public static String username;
  public static String body;
  public static String url;
  public static String playButton;
  public static String ignoreButton;
  public static String okButton;
  private static String tag = "C2DMReceiver";
  /**
   * Ids of recent messages, shared by all instances; it holds at most six before being cleared.
   */
  private static Vector receivedIds;
  
  public C2DMReceiver()
  {
    super("pn-sender@mail.example");
    if (receivedIds == null) {
      receivedIds = new Vector();
    }
  }
  
  @Override
  public final void onRegistered() {}
  
  @Override
  public final void onMessage(Context context, Intent intent)
  {
    SharedPreferences localSharedPreferences = Prefs.get(context);
    Bundle localBundle = intent.getExtras();
    if (localBundle != null)
    {
      String id = (String)localBundle.get("id");
      // Seen ids are skipped, and a message without an id stores null, so a later message without
      // an id is dropped as a repeat. Once six ids are held, the next new id clears the list
      // first: after ids 1 to 6, id 7 leaves only [7], so id 1 would be accepted again.
      if (receivedIds.contains(id)) {
        return;
      }
      if (receivedIds.size() > 5) {
        receivedIds.clear();
      }
      receivedIds.add(id);
      // The id is recorded before this check, so messages that arrive while push handling is
      // disabled still count as seen.
      if (!localSharedPreferences.getBoolean("enablePushNotification", true)) {
        return;
      }
      // The title is always the app name; no message field sets it.
      String localTitle = context.getString(R.string.app_name);
      String localMessage = (String)localBundle.get("message");
      String localUsername = (String)localBundle.get("username");
      String localType = (String)localBundle.get("type");
      String localBody = (String)localBundle.get("body");
      String localUrl = (String)localBundle.get("url");
      String localPlayButton = (String)localBundle.get("button_play");
      String localIgnoreButton = (String)localBundle.get("button_ignore");
      String localOkButton = (String)localBundle.get("button_ok");
      String localCancelButton = (String)localBundle.get("button_cancel");
      String localDisplay = (String)localBundle.get("display");
      // A message needs a type, at least one of message, body or url, and at least one of the play
      // or ok button labels.
      if ((localType == null) || ((localMessage == null) && (localBody == null) && (localUrl == null)) || ((localPlayButton == null) && (localOkButton == null))) {
        return;
      }
      C2DMAndroidUtils.hasNotification = true;
      title = localTitle;
      text = localMessage;
      type = localType;
      username = localUsername;
      body = localBody;
      url = localUrl;
      playButton = localPlayButton;
      ignoreButton = localIgnoreButton;
      okButton = localOkButton;
      cancelButton = localCancelButton;
      display = localDisplay;
      // The displayed text is the body, replacing the message field when there is one.
      if (body != null) {
        text = body;
      }
      // For url messages the negative button shows the button_cancel label instead of
      // button_ignore.
      if (type.equals("url")) {
        ignoreButton = cancelButton;
      }
      // A missing or empty display mode counts as "0".
      if ((display == null) || ("".equals(display))) {
        display = displayOff;
      }
      C2DMAndroidUtils.SetBundleData(localBundle);
      C2DMAndroidUtils.playNotificationSound(context);
      // Posts when display is "1", or when the app is not running and display is not "2". With the
      // app running and display "0", nothing is posted and hasNotification stays true; once a
      // notification is posted, hasNotification is cleared.
      if (((!C2DMAndroidUtils.isAppRunning) && (!display.equals(displayAlways))) || (display.equals(displayOnLaunch)))
      {
        Intent localIntent = C2DMAndroidUtils.getLaunchIntent(context, text, type);
        C2DMAndroidUtils.generateNotification(context, text, title, localIntent);
        C2DMAndroidUtils.hasNotification = false;
      }
    }
  }
  
  @Override
  public final void onUnregistered() {}
  
  @Override
  public final void onError() {}
}
