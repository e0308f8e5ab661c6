/*
 * Sends one binary POST request and streams its reply, driven step by step by the caller.
 * OpenRequest creates the client and HttpPost, and SetRequestHeader adds headers. SendRequest or
 * SendRequestFile posts the body, QueryStatusCode and getBytes read the outcome, and CloseInput
 * releases the stream, request and connection manager. The client, request, response and stream
 * stay in fields between these calls, and PosterHttpClient reads timeout and verifyHostname from
 * this object.
 */
package oz.toto.framework;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

import oz.util.IHttpRequestPoster;

public class HttpTotoRequestPoster implements IHttpRequestPoster {
	int timeout = -1;
	private HttpClient client = null;
	HttpPost post = null;
	HttpResponse response = null;
	private InputStream inputStream = null;
	boolean verifyHostname = false;

	private HttpClient createClient() {
		return new PosterHttpClient(this);
	}

	public int getBytes(byte[] buf, int bufLength) {
		if(inputStream == null) return -1;
		try {
			return inputStream.read(buf, 0, bufLength);
		} catch(Exception e) {
			Log.d("OZViewer", "HttpRequestPoster : error getInputStream", e);
			return -1;
		}
	}

	public void CloseInput() {
		try {
			if(inputStream != null) inputStream.close();
		} catch(IOException e) {
			Log.d("OZViewer", "HttpRequestPoster : error input close", e);
		} finally {
			if (post != null) post.abort();
			if (client != null) client.getConnectionManager().shutdown();
		}
	}

	public boolean OpenRequest(String url, boolean verifyHostname) {
		if(OZTotoWebView.getDebugMode()) {
			System.out.println("OZ OpenRequest=" + url);
		}

		client = null;
		this.verifyHostname = verifyHostname;
		try {
			// A missing or non-numeric OZ_HTTP_REQUEST_TIMEOUT system property gives -1, which
			// sets no socket timeout on either the request or the client.
			try {
				timeout = Integer.parseInt(System.getProperty("OZ_HTTP_REQUEST_TIMEOUT"));
			} catch(Throwable err) {
				timeout = -1;
			}
			// timeout and verifyHostname are assigned first because PosterHttpClient reads them
			// when it builds its params and connection manager.
			client = createClient();
			post = new HttpPost(url);
			if(timeout > 0) {
				post.getParams().setIntParameter("http.socket.timeout", timeout);
			}
			return true;
		} catch(Throwable err) {
			return false;
		}
	}

	/**
	 * The method name is ignored, since requests are always POST; the result only tells whether
	 * OpenRequest created a client.
	 */
	public boolean SetRequestMethod(String method) {
		if(client == null) return false;
		return true;
	}
	
	public boolean SetRequestHeader(String name, String value) {
		if(post != null) {
			post.setHeader(name, value);
			return true;
		} else {
			return false;
		}
	}
	
	public int QueryStatusCode() {
		if(response != null) {
			return response.getStatusLine().getStatusCode();
		} else {
			return HttpStatus.SC_INTERNAL_SERVER_ERROR;
		}
	}

	public boolean SendRequest(byte[] buf, int bufLength) {
		try {
			if(post == null) return false;

			// Only the first bufLength bytes are sent. A bufLength above buf.length pads with zero
			// bytes, and a negative one throws inside the try and returns false.
			ByteArrayEntity entity = new ByteArrayEntity(Arrays.copyOf(buf, bufLength));
			post.setEntity(entity);

			response = client.execute(post);
			final int statusCode = response.getStatusLine().getStatusCode();
			// A non-200 reply still stays in response, so QueryStatusCode reports the real status
			// even though no new stream is opened.
			if (statusCode != HttpStatus.SC_OK) return false;

			inputStream = response.getEntity().getContent();
			return true;

		} catch(Exception e) {
			// A socket timeout is rethrown as a RuntimeException with message "timeout" rather
			// than returning false, so it reaches the caller.
			if(e instanceof SocketTimeoutException) {
				throw new RuntimeException("timeout");
			}
			Log.d("OZViewer", "HttpRequestPoster : error SendRequest", e);
			return false;
		}
	}

	public boolean SendRequestFile(String fileName) {
		byte[] buf = null;
		try {
			buf = readAll(new FileInputStream(fileName));
		} catch (Exception e) {
			return false;
		}
		if (buf == null) return false;

		return SendRequest(buf, buf.length);
	}

	/**
	 * Reads the stream to its end in 10000-byte chunks; any read error yields null, which
	 * SendRequestFile turns into false.
	 */
	private byte[] readAll(InputStream is) {
		BufferedInputStream in = new BufferedInputStream(is);
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		byte[] buf = new byte[10000];
		int sizeRead = 0;
		try {
			while((sizeRead = in.read(buf)) >= 0) os.write(buf, 0, sizeRead);
			in.close();
		} catch (Throwable e) {
			return null;
		}

		return os.toByteArray();
	}
}
