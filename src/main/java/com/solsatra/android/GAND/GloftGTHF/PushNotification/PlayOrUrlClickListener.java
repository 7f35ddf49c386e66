/*
 * Positive-button handler for the push alert: it clears the pending-notification flag, then for
 * play messages sets autoStartGame so LaunchGamebyNotification reports 1, and for url messages
 * opens C2DMReceiver.url.
 */
package com.solsatra.android.GAND.GloftGTHF.PushNotification;

import android.content.DialogInterface;

final class PlayOrUrlClickListener
  implements DialogInterface.OnClickListener
{
  PlayOrUrlClickListener(AlertDialogRunnable alert) {}
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    C2DMAndroidUtils.ResetNotificationStatus();
    if (C2DMReceiver.type.equals("play")) {
      C2DMAndroidUtils.autoStartGame = true;
    } else if (C2DMReceiver.type.equals("url")) {
      C2DMAndroidUtils.OpenBrowser(C2DMReceiver.url);
    }
  }
}
