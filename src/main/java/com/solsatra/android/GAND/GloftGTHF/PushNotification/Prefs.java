package com.solsatra.android.GAND.GloftGTHF.PushNotification;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs
{
  /**
   * All push settings share the private "GLPN" preferences file.
   */
  public static SharedPreferences get(Context context)
  {
    return context.getSharedPreferences("GLPN", Context.MODE_PRIVATE);
  }
}
