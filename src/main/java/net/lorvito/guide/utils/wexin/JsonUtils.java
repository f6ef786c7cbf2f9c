package net.lorvito.guide.utils.wexin;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * HTTPS GET against the WeChat web API.
 */
public class JsonUtils {

	/**
	 * Gets the url with Apache HttpClient over an https scheme on port 443 and returns the body as
	 * a JSONObject, or null when the status is not 200.
	 */
	public static JSONObject initSSLWithHttpClinet(String url) throws ClientProtocolException, IOException, JSONException {
		HttpParams params = new BasicHttpParams();
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
		HttpClient httpClient = new DefaultHttpClient(manager, params);
		HttpResponse response = httpClient.execute(new HttpGet(url));
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			return null;
		String body = EntityUtils.toString(response.getEntity(), "utf-8");
		return new JSONObject(body);
	}
}
