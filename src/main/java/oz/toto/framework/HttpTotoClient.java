/*
 * Fetches viewer resources and text responses over HTTP. Download opens a byte stream, from a
 * cached local file when WebResourceUtil has one for the resource, otherwise from an
 * HttpURLConnection. readBytes then drains that stream until close releases it. DoGet and DoPost
 * instead run a single request through a TotoHttpClient, store the body or an error text in
 * responseBody, and shut the client down before returning. GetResponseBodyAsString reads that
 * field afterwards, and each call overwrites the shared fields.
 */
package oz.toto.framework;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

import oz.toto.framework.util.WebResourceUtil;
import oz.util.HttpClientResponse;
import oz.util.IHttpClient;

public class HttpTotoClient implements IHttpClient {
	private HttpURLConnection connection = null;
	private InputStream inputStream = null;
	/**
	 * Socket timeout in milliseconds for DoGet and DoPost; Download uses its own 3500 ms connect
	 * timeout instead.
	 */
	int timeout = 5000;
	private String responseBody = "";	

	public void close() {
		if(connection != null) connection.disconnect();
		if(inputStream != null) {
			try {
				inputStream.close();
			} catch (Exception e) {
			}
		}
	}

	public int readBytes(byte[] buffer) {
		// -999 stands for both "no stream open" and a read failure, which keeps it apart from the
		// -1 that InputStream.read returns at end of stream.
		if (inputStream == null) return -999;
		try {
			return inputStream.read(buffer, 0, buffer.length);
		} catch (IOException e) {
			Log.e("OZViewer", "readByte error : " + e.getLocalizedMessage(), e);
			return -999;
		}
	}

	public boolean Download(String url) {
		if(WebResourceUtil.isEmpty(ViewerEnvironment.getCurrentUrl())) return false;

		// The resource id is the part of url after the current viewer URL, without the query: with
		// current URL "base/" and url "base/img/a.png?v=2" it becomes "img/a.png". A '?' at index
		// 0 is kept, because plidx must be above zero.
		final String reqtarget = url.substring(ViewerEnvironment.getCurrentUrl().length());
		String resid = reqtarget;
		int plidx = resid.indexOf("?");
		if(plidx > 0) {
			resid = resid.substring(0, plidx);
		}

		// Serve the resource from a local file when one is available
		String localPath = WebResourceUtil.getCachedFilePath(resid);
		if(!WebResourceUtil.isEmpty(localPath)) {
			try {
				if(OZTotoWebView.getDebugMode()) {
					System.out.println("OZ LocalPath=" + localPath);
				}
				// A cached path whose file is missing makes Download fail at once instead of
				// trying the network.
				inputStream = new FileInputStream(localPath);
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			}
		}

		try {
			connection = (HttpURLConnection)(new URL(url).openConnection());
			if(connection == null) return false;
			connection.setConnectTimeout(3500);
			connection.setUseCaches(false);

			// Only status 200 exposes the stream; any other status returns false and leaves the
			// connection for close to disconnect.
			if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inputStream = connection.getInputStream();
				return true;
			}
			return false;
		} catch (Exception e) {
			Log.d("OZViewer", "error download", e);
			return false;
		}
	}

	public boolean DoGet(String url) {
		HttpClient client = createClient();
		HttpGet get = null;
		try {

			get = new HttpGet(url);
			get.getParams().setIntParameter("http.socket.timeout", timeout);

			HttpClientResponse response = new HttpClientResponse(client.execute(get));

			// The body is read into responseBody here, before the finally block aborts the request
			// and shuts the connection manager down.
			return processResponse(response);

		} catch(Throwable e) {
			// On any failure, timeouts included, responseBody holds the exception message, which
			// may be null, instead of a body.
			responseBody = e.getLocalizedMessage();
			return false;
		} finally {
			if(get != null) get.abort();
			if(client != null) client.getConnectionManager().shutdown();
		}
	}

	public boolean DoPost(String url, String param) {
		HttpClient client = createClient();
		HttpPost post = null;
		try {
			List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();

			post = new HttpPost(url);
			post.getParams().setIntParameter("http.socket.timeout", timeout);

			// param is split like a query string, so "a=1&b=2" gives the pairs (a,1) and (b,2).
			// Pieces with no '=' or a leading '=' are dropped, and a value keeps any later '='.
			// Values are taken as given, so UrlEncodedFormEntity encodes them again and a "%20" in
			// param is sent as "%2520".
			if(param != null && !"".equals(param)) {
				String[] additionalParam = param.split("&");
				for (int i = 0; i < additionalParam.length; i++) {
					int ix = additionalParam[i].indexOf('=');
					if (ix <= 0) continue;
					String key = additionalParam[i].substring(0, ix);
					String value = additionalParam[i].substring(ix + 1);
					nameValuePairs.add(new BasicNameValuePair(key, value));
				}
			}

			post.setHeader("Content-Type","application/x-www-form-urlencoded");
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));

			HttpClientResponse response = new HttpClientResponse(client.execute(post));
			return processResponse(response);

		} catch(Throwable e) {
			responseBody = e.getLocalizedMessage();
			return false;
		} finally {
			if(post != null) post.abort();
			if(client != null) client.getConnectionManager().shutdown();
		}
	}

	public String GetResponseBodyAsString() {
		return responseBody;
	}
	
	private HttpClient createClient() {
		return new TotoHttpClient(this);
	}
	
	/**
	 * On a non-200 status responseBody gets every response header as a "Name: value" line, then ";
	 * Error Message=" and the body.
	 */
	private boolean processResponse(HttpClientResponse response) {
		if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
			responseBody = response.getResponseBodyAsString();
			return true;
		} else {
			Header[] headers = response.getResponseHeaders();

			StringBuffer sb = new StringBuffer();
			for(Header h : headers) {
				sb.append(h.getName() + ": " + h.getValue() + "\n");
			}
			responseBody = sb.toString() + "; Error Message=" + response.getResponseBodyAsString();
			return false;
		}
	}
}
