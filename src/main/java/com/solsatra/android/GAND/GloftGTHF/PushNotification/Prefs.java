package com.solsatra.android.GAND.GloftGTHF.PushNotification;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs
{
  /**
   * All push settings share the "GLPN" preferences file; mode 0 is MODE_PRIVATE.
   */
  public static SharedPreferences get(Context paramContext)
  {
    return paramContext.getSharedPreferences("GLPN", 0);
  }
}
