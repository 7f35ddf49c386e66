/*
 * Negative-button handler for the push alert; it clears both the auto-start request and the
 * pending-notification flag, so the app sees neither afterwards.
 */
package com.solsatra.android.GAND.GloftGTHF.PushNotification;

import android.content.DialogInterface;

final class ResetStatusClickListener
  implements DialogInterface.OnClickListener
{
  ResetStatusClickListener(AlertDialogRunnable alert) {}
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    C2DMAndroidUtils.ResetLaunchStatus();
    C2DMAndroidUtils.ResetNotificationStatus();
  }
}
