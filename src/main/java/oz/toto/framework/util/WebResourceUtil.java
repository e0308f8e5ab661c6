/*
 * Static helpers for the viewer's files, assets and network. dataDir is shared static state that
 * initDataDir fills once from the app's data directory, also recording the app version. The
 * directory and cache helpers build paths from dataDir and the current URL, so they rely on
 * initDataDir running first. The remaining helpers open bundled script assets, download a URL with
 * 5-second timeouts, read a stream fully, strip density suffixes from paths and check
 * connectivity.
 */
package oz.toto.framework.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import oz.toto.framework.ManifestLoader;
import oz.toto.framework.OZTotoWebView;
import oz.toto.framework.ViewerEnvironment;
import oz.toto.framework.js.Version;

public class WebResourceUtil {
	/**
	 * Stays null until initDataDir; becomes "/sdcard" when the view has no activity.
	 */
	public static String dataDir = null;
	/**
	 * Set by initPackageName and returned by getPackageName2.
	 */
	static String packageName;
	

	/**
	 * Only null and "" count as empty; whitespace does not.
	 */
	public static boolean isEmpty(String value) {
		if ( value == null || "".equals(value) ) return true;
		return false;
	}
	
	public static void initDataDir(OZTotoWebView webView) {
		if ( isEmpty(dataDir) ) {
			resolveDataDir(webView);
		}
	}
	
	private static String resolveDataDir(OZTotoWebView webView) {
		// Checked again so that once dataDir is set, later calls return it unchanged.
		if ( isEmpty(dataDir) ) {
			if ( webView.getActivity() == null ) {
				dataDir = "/sdcard";
			} else {
				PackageManager pm = webView.getActivity().getPackageManager();
				
				// falls back to the package name when the package info can't be read
				String dir = webView.getActivity().getPackageName();
				try {
					PackageInfo pi = pm.getPackageInfo(dir, 0);
					// On success the app's own data directory replaces the package name as dir.
					dir = pi.applicationInfo.dataDir;
					
					Version.AppVersion = pi.versionName;
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
				dataDir = dir;
			}
		}
		return dataDir;
	}
	
	
	public static String getAppRootDir() {
		// Joins dataDir with the sanitized current URL; the sanitizing itself is done by
		// ManifestLoader.
		return dataDir + "/" + ManifestLoader.sanitizeDomain(ViewerEnvironment.getCurrentUrl());
	}
	
	public static String getProjectDir() {
		// The project folder name is the shared object stored under the current URL.
		return dataDir + "/" + (String)ViewerEnvironment.sharedObjects.get(ViewerEnvironment.getCurrentUrl());
	}
	
	
	public static String getStorageDir() {
		String path = getProjectDir() + "/storage";
		// mkdirs also creates missing parents, and the path is returned whether or not creation
		// succeeds.
		new File(path).mkdirs();
		
		return path;
	}

	public static String getExportDir() {
		String path = getProjectDir() + "/export";
		new File(path).mkdirs();
		
		return path;
	}
	
	/**
	 * Returns null if the asset can't be opened; shouldInterceptRequest checks for that.
	 */
	public static InputStream openFrameworkScript(Activity activity) {
		try {
			return activity.getResources().getAssets().open("totoresource/oztotoframework.js");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static InputStream openVersionScript(Context context) {
		try {
			return context.getResources().getAssets().open("totoresource/toto.version.js");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Maps a resource path to a file under dataDir/toto/<sanitized domain>/cache, returning its
	 * absolute path only if the file exists and stays inside that folder.
	 */
	public static String getCachedFilePath(String resourcePath) {
		String sanitizedDomain = ManifestLoader.sanitizeDomain( ViewerEnvironment.getCurrentUrl() );
		File cacheDir = new File(dataDir + "/toto/" + sanitizedDomain + "/cache");
		File file = new File(dataDir + "/toto/" + sanitizedDomain + "/cache/" + resourcePath);
		try {
			// Canonical paths resolve "..", so "../x" lands outside the cache and gives null; the
			// trailing separator keeps a sibling such as "cache2" from passing the prefix test.
			String basePath = cacheDir.getCanonicalPath() + File.separator;
			if ( !file.getCanonicalPath().startsWith(basePath) ) return null;
		} catch (IOException e) {
			return null;
		}
		if ( file.exists() ) return file.getAbsolutePath();
		return null;
	}
	
	public static byte[] downloadUrl(String url) {
		try {
			HttpGet get = new HttpGet(url);
			BasicHttpParams timeoutParameters = new BasicHttpParams();
			// Connecting and reading each time out after 5000 ms.
			HttpConnectionParams.setConnectionTimeout(timeoutParameters, 5000);
			HttpConnectionParams.setSoTimeout(timeoutParameters, 5000);
			DefaultHttpClient client = new DefaultHttpClient(timeoutParameters);
			HttpResponse response = client.execute(get);
			int statusCode = response.getStatusLine().getStatusCode();
			
			// Any status other than 200 gives null, as does any exception below.
			if ( statusCode != HttpStatus.SC_OK ) return null;
			return readAllBytes(response.getEntity().getContent());
		} catch ( Exception e ) {
			System.out.println("url error :" + url + ", msg :" + e.getLocalizedMessage());
			e.printStackTrace();
		}
		return null;
	}
	
    /**
     * Reads the stream in 10000-byte chunks until read returns -1, returning all bytes, or null on
     * any error; is is closed on every path.
     */
    public static byte[] readAllBytes(InputStream is) {
        BufferedInputStream bis = new BufferedInputStream(is);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        byte[] c = new byte[10000];
        int len;
        try {
			while ( (len = bis.read(c)) >= 0 )
				baos.write(c, 0, len);
			bis.close();
		} catch (Throwable e) {
			return null;
		} finally {
			try { if ( is != null ) is.close(); } catch (Exception e) {}
		}
		return baos.toByteArray();
	}
	
	public static String stripDensitySuffix(String path) {
		if ( ViewerEnvironment.scaledDensity <= 1.5 ) 
			return path.replace("@1.5", "").replace("@2x", "");
		return path;
	}
	
	
	/**
	 * True if the mobile, Wi-Fi or WiMAX network is connected; a network type the system doesn't
	 * report counts as disconnected.
	 */
	public static boolean isNetworkAvailable(Context context) {
	    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    NetworkInfo wimaxNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
	    
	    boolean isWimaxConnected = false;
	    if ( wimaxNetwork != null ) isWimaxConnected = wimaxNetwork.isConnected();
	    boolean isWifiConnected = false;
	    if ( wifiNetwork != null ) isWifiConnected = wifiNetwork.isConnected();

	    if (mobileNetwork != null) {
	    	if ( mobileNetwork.isConnected() || isWifiConnected || isWimaxConnected ) return true;
	    } else if ( isWifiConnected || isWimaxConnected ) return true;
	    
		return false;
	}
	
	
	
	public static void initPackageName(OZTotoWebView webView) {
		// Requires the view to have an activity.
		packageName = webView.getActivity().getPackageName();
	}
	
	public static String getPackageName2() {
		return packageName;
	}
	
}
