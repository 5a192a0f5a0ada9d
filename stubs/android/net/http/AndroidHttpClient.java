/*
 * Stand-in for Android's AndroidHttpClient, which android-all 15 no longer holds. It hands on to
 * Apache HttpClient 4.5 with a client that honours the JVM's proxy settings (http.proxyHost,
 * http.proxyPort), as Android's own client does.
 */
package android.net.http;

import java.io.IOException;
import java.net.ProxySelector;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient {
    private final DefaultHttpClient delegate;

    private AndroidHttpClient(String userAgent) {
        SchemeRegistry schemes = new SchemeRegistry();
        // Only plain http on port 80 is registered, so https requests have no scheme, unlike
        // Android's client, which also registers https on port 443.
        schemes.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        delegate = new DefaultHttpClient(new BasicClientConnectionManager(schemes));
        delegate.setRoutePlanner(new ProxySelectorRoutePlanner(schemes, ProxySelector.getDefault()));
        HttpProtocolParams.setUserAgent(delegate.getParams(), userAgent);
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpParams getParams() {
        return delegate.getParams();
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return delegate.execute(request);
    }

    public void close() {
        delegate.getConnectionManager().shutdown();
    }
}
