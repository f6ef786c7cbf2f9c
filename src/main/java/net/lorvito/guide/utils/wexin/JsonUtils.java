package net.lorvito.guide.utils.wexin;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * HTTPS GET against the WeChat web API.
 */
public class JsonUtils {

	/**
	 * Gets the url with Apache HttpClient and returns the body as a JSONObject, or null when the
	 * status is not 200.
	 */
	public static JSONObject initSSLWithHttpClinet(String url) throws ClientProtocolException, IOException, JSONException {
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		HttpResponse response = httpClient.execute(httpGet);
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
			return null;
		String body = EntityUtils.toString(response.getEntity(), "utf-8");
		return new JSONObject(body);
	}
}
