package quabedex.base.misc;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

/**
 * Network helpers.
 */
public class InternetTools {

	/**
	 * True if a GET of the url (through the proxy, if one is given) is answered with HTTP 200
	 * within a few seconds. Used with the server's ping route.
	 */
	public static boolean isReachable(String url, Proxy proxy) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) (proxy == null ? new URL(url).openConnection() : new URL(url).openConnection(proxy));
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setRequestMethod("GET");
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException | ClassCastException e) {
			return false;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
