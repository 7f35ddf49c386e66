/*
 * Runnable that builds and shows an alert dialog on C2DMAndroidUtils.mContext from the message
 * fields C2DMReceiver last stored.
 */
package com.solsatra.android.GAND.GloftGTHF.PushNotification;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class AlertDialogRunnable
  implements Runnable
{
  @Override
  public final void run()
  {
    try
    {
      AlertDialog localAlertDialog = new AlertDialog.Builder(C2DMAndroidUtils.mContext).create();
      localAlertDialog.setTitle(C2DMReceiver.title);
      localAlertDialog.setMessage(C2DMReceiver.body);
      // The positive button shows the play label for play messages and the ok label otherwise.
      localAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, C2DMReceiver.type.equals("play") ? C2DMReceiver.playButton : C2DMReceiver.okButton, new PlayOrUrlClickListener(this));
      // Only play and url messages get a second, negative button.
      if ((C2DMReceiver.type.equals("play")) || (C2DMReceiver.type.equals("url"))) {
        localAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, C2DMReceiver.ignoreButton, new ResetStatusClickListener(this));
      }
      // Any exception, such as a null type field or context, leaves no dialog shown.
      localAlertDialog.show();
      return;
    }
    catch (Exception localException) {}
  }
}
