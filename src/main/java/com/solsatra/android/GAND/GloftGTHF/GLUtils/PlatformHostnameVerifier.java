/*
 * Delegates each hostname check to the platform's default HTTPS hostname verifier, captured once
 * at construction, and rejects every hostname when the platform supplies no default verifier.
 */
package com.solsatra.android.GAND.GloftGTHF.GLUtils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class PlatformHostnameVerifier
  implements HostnameVerifier
{
  private HTTP http;
  private final HostnameVerifier platformVerifier;
  
  PlatformHostnameVerifier(HTTP http)
  {
    this.http = http;
    this.platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
  }
  
  @Override
  public final boolean verify(String hostname, SSLSession session)
  {
    return (this.platformVerifier != null) && this.platformVerifier.verify(hostname, session);
  }
}
