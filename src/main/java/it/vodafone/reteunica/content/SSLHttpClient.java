/*
 * Builds an Apache HttpClient whose connection manager registers plain HTTP on port 80 and HTTPS
 * on port 443 with the default socket factory. The thread-safe manager lets one client serve
 * concurrent requests. If any step throws, the exception is logged and a DefaultHttpClient built
 * with its own defaults is returned instead.
 */
package it.vodafone.reteunica.content;

import it.vodafone.reteunica.util.Log;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class SSLHttpClient {

  private static final String TAG = "SSLHttpClient";

  public static DefaultHttpClient newSSLHttpClient() {
    try {
      // Default factory: verifies certificates and host names
      SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

      HttpParams params = new BasicHttpParams();
      SchemeRegistry registry = new SchemeRegistry();
      registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
      registry.register(new Scheme("https", sf, 443));

      // The manager gets its own fresh parameter set, separate from the one the client receives.
      ClientConnectionManager ccm = new ThreadSafeClientConnManager(new BasicHttpParams(), registry);

      return new DefaultHttpClient(ccm, params);
    } catch (Exception e) {
      Log.e(TAG, "ECCEZIONE RITORNO UN DefaultHttpClient STANDARD" + e);
      return new DefaultHttpClient();
    }
  }
}
