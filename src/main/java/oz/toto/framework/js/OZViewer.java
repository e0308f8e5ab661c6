/*
 * Drives an embedded report viewer from page script and records viewers in the web view's
 * viewerList map, keyed by runtime id. createViewer connects a view host, disposes any earlier
 * viewer and registers the new one through setReportViewer. The report commands post their work to
 * the host activity's UI thread and forward to reportViewer only when it is non-null. Disposal
 * clears the map entry and disconnects the host, and findViewHost looks the host up through the
 * runtime id the map holds. The export helpers resolve file names under the export directory and
 * refuse names that resolve outside it.
 */
package oz.toto.framework.js;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

import oz.api.OZReportAPI;
import oz.api.OZReportViewer;
import oz.toto.framework.IOZTotoWebViewHostClient;
import oz.toto.framework.OZTotoObject;
import oz.toto.framework.OZTotoRuntime;
import oz.toto.framework.OZTotoWebView;
import oz.toto.framework.OZTotoWebViewHost;
import oz.toto.framework.ViewerEventListener;
import oz.toto.framework.util.WebResourceUtil;

@SuppressWarnings("unused")
public class OZViewer extends OZTotoObject implements IOZTotoWebViewHostClient
{
	/**
	 * Set when createViewer connects and cleared when the host reports disconnection. findViewHost
	 * falls back to it only while viewerList is null.
	 */
	OZTotoWebViewHost	viewHost = null;
	OZReportViewer		reportViewer = null;
	/**
	 * Holds the last separator given to CreateReport; a null argument is replaced by a newline
	 * when the report is created.
	 */
	String				lineSeparator;


	
	@Override
	public 
	void onWebViewHostDisconnected(OZTotoWebViewHost webViewHost) 
	{
		viewHost = null;
	}

	@Override
	public 
	void onWebViewHostVisibleChanged(OZTotoWebViewHost webViewHost, boolean visible) 
	{

	}

	public	
	void createViewer(String width, String position, String title, String licenseKey, String options)
	{
		getHostActivity().runOnUiThread(new Runnable() { public void run() {

			viewHost = __runtime__().getWebView().getViewHost();
			ViewGroup contentView = viewHost.connect(OZViewer.this,position);

			// reportViewerDispose(true) handles any viewer registered earlier, dispatching close,
			// before the new viewer is created and stored.
			reportViewerDispose(true);
			OZReportViewer reportViewer = OZReportAPI.createViewer(contentView,new ViewerEventListener(OZViewer.this),title, licenseKey);			
			setReportViewer(reportViewer);
		}});
	}

	private
	void setReportViewer(OZReportViewer viewer)
	{	
		// A non-null viewer is stored under the current runtime id and replaces any entry for that
		// id. A null viewer disconnects the host found by findViewHost and leaves the map
		// untouched.
		reportViewer = viewer;
		if (__runtime__().getWebView().viewerList == null)
		{
			__runtime__().getWebView().viewerList = new HashMap<>();
		}
		if (reportViewer != null)
		{
			__runtime__().getWebView().viewerList.put(__runtime__().__id__(), reportViewer);
		}
		if (reportViewer == null)
		{
			OZTotoWebViewHost host = findViewHost();
			if (host != null)
			{
				host.disconnect();
			}
		}
	}

	final 
	OZTotoWebViewHost findViewHost()
	{
		// Without a map, the field set in createViewer is used. Otherwise the first key the map
		// yields names a runtime whose web view supplies the host. An empty map, or a key for
		// which getRuntime returns no runtime, gives null.
		if (__runtime__().getWebView().viewerList == null)
		{
			return viewHost;
		}

		final Integer key;
		Set<Integer> keySet = __runtime__().getWebView().viewerList.keySet();
		OZTotoWebViewHost host = null;
		if (keySet.isEmpty() == false)
		{
			key = keySet.iterator().next();
			final OZTotoRuntime runtime = OZTotoRuntime.getRuntime(key);
			if (runtime instanceof OZTotoRuntime)
			{
				host = runtime.getWebView().getViewHost();
			}
		}
		return host;
	}

	public
	void reportViewerDispose(final boolean isDispatchClose)
	{
		getHostActivity().runOnUiThread(new Runnable() { public void run() {
		// Only the first key of the map is examined. If the current runtime id is smaller, at most
		// the close event is sent. Otherwise the viewer is disposed, the host is disconnected
		// through setReportViewer(null), and the entry is removed before close is dispatched.
		if (__runtime__().getWebView().viewerList == null)
		{
			return;
		}

		OZReportViewer reportViewer = null;
		int key = -1;
		Set<Integer> keySet = __runtime__().getWebView().viewerList.keySet();
		if (keySet.isEmpty() == false)
		{
			final Integer runtimeId = keySet.iterator().next();
			final Object object = __runtime__().getWebView().viewerList.get(runtimeId);
			// the viewer belongs to a newer runtime: leave it alone
			if (__runtime__().__id__() < runtimeId.intValue())
			{
				if (isDispatchClose)
				{
					dispatchEvent("close", null);
				}
				return;
			}
			if (object instanceof OZReportViewer)
			{
				reportViewer = (OZReportViewer)object;
				key = runtimeId.intValue();
			}
		}
		if (reportViewer != null)
		{
			reportViewer.dispose();
			setReportViewer(null);
			__runtime__().getWebView().viewerList.remove(Integer.valueOf(key));
			if (isDispatchClose)
			{
				dispatchEvent("close", null);
			}
		}
		}});
	}
	
	public
	void setVisible(final Boolean visible)
	{
		getHostActivity().runOnUiThread(new Runnable() { public void run() {
			
			final OZTotoWebViewHost host = findViewHost();
			if (host == null)
			{
				return;
			}

			// In debug mode a missing viewer is only logged, and the visibility change still goes
			// to the host.
			if (OZTotoWebView.getDebugMode() && reportViewer==null) 
			{
				System.out.println("OZViewer is null.");
			}			
			if (host != null)
			{
				host.setVisible(visible);
			}
		}});
	}
	
	public
	boolean isVisible()
	{
		// Runs on the calling thread and reports false when no host can be found.
		final OZTotoWebViewHost host = findViewHost();
		if (host == null)
		{
			return false;
		}		
		return host.isVisible();		
	}
	
	public
	void updateLayout()
	{
		if (__runtime__().getWebView() != null)
		{
			getHostActivity().runOnUiThread(new Runnable() { public void run() {
				__runtime__().getWebView().updateLayout();
			}});
		}
	}

	public
	String getExportPath()
	{
		String dirPath = WebResourceUtil.getExportDir();

		File dirFile = new File(dirPath);
		// A path that exists but is not a directory gives null. A missing directory still yields
		// its absolute path.
		if (dirFile.exists() && dirFile.isDirectory() == false)
		{
			return null;	
		}
		dirPath = dirFile.getAbsolutePath();
		return dirPath;
	}

	public
	JSONObject getExportData(String file)
	{
		JSONObject data = null;
		String dirPathTmp = WebResourceUtil.getExportDir();

		//check directory
		File dirFile = new File(dirPathTmp + "/");
		if (dirFile.exists() == false || dirFile.isDirectory() == false)
		{
			return null;	
		}

		//check file
		File file_data = resolveExportFile(dirPathTmp, file);
		// A name that is null, resolves outside the export directory or names no existing file
		// gives null. Otherwise the result carries only the file name as given.
		if (file_data == null || file_data.exists() == false)
		{
			return null;
		}

		//get data
		try
		{
			data = new JSONObject();
			data.put("filename", file);

		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		return data;
	}

	public
	void removeExportData(String file)
	{
		String dirPath = WebResourceUtil.getExportDir();
		File file_data = resolveExportFile(dirPath, file);
		if (file_data != null && file_data.exists())
		{
			// The result of delete is ignored, so a failed removal goes unreported.
			file_data.delete();
		}
	}

	static
	File resolveExportFile(String dirPath, String file)
	{
		if (file == null)
		{
			return null;
		}
		try
		{
			// Both paths are canonicalized, so ".." segments and symbolic links are resolved
			// before the prefix test. Appending a separator to the base stops a sibling such as
			// "exports2" from matching "exports". With base /data/exports, "../x" resolves to
			// /data/x and yields null.
			final File base = new File(dirPath + "/").getCanonicalFile();
			final File target = new File(dirPath + "/" + file).getCanonicalFile();
			String basePath = base.getPath();
			if (basePath.endsWith(File.separator) == false)
			{
				basePath = basePath + File.separator;
			}
			return target.getPath().startsWith(basePath) ? target : null;
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public
	void Dispose()
	{
		if (getHostActivity() != null)
		{
			getHostActivity().runOnUiThread(new Runnable() { public void run() {
				// Acts on this object's own viewer and removes the entry under the current runtime
				// id, without dispatching close.
				if (reportViewer != null)
				{
					reportViewer.dispose();
					OZTotoWebViewHost host = findViewHost();
					if (host != null)
					{
						host.disconnect();
					}
					setReportViewer(null);
					__runtime__().getWebView().viewerList.remove(__runtime__().__id__());
				}
			}});
		}
	}

	public
	void CreateReport(final String name,String lineSeparator)
	{
		this.lineSeparator = lineSeparator;
		if (getHostActivity() != null)
		{ 
			getHostActivity().runOnUiThread(new Runnable() { 
				public void run() { 
					if (reportViewer != null)
					{
						// This reads the parameter, which shadows the field, so a null argument
						// sets the field to a newline before CreateReportEx is called.
						if(lineSeparator==null)
						{
							OZViewer.this.lineSeparator = "\n";
						}
						reportViewer.CreateReportEx(name,OZViewer.this.lineSeparator);
					}
				}
			});
		}
	}

	public 
	void NewReport(final String title,final String fonts)
	{
		if (getHostActivity() != null)
		{
			getHostActivity().runOnUiThread(new Runnable() { public void run() {
				if (reportViewer != null)
				{
					reportViewer.NewReport(title,fonts);
				}
			}});
		}
	}

	private 
	void reBindReport(final Integer sessionId, final String src,final String ext) 
	{
		if (getHostActivity() != null) 
		{
			getHostActivity().runOnUiThread(new Runnable() { public void run() {
				if (reportViewer != null) 
				{
					reportViewer.ReBind(sessionId, src, ext);
				}
			}});
		}
	}		

	public 
	void ReBind(final Integer sessionId, final String src, final String ext,final String id, final Boolean showMsg) 
	{
		// With no id, the three-argument ReBind is reached through reBindReport.
		if (id == null) 
		{
			reBindReport(sessionId, src, ext);
			return;
		}		
		if (getHostActivity() != null) 
		{
			getHostActivity().runOnUiThread(new Runnable() { public void run() {
				if (reportViewer != null) 
				{
					// When id is given, showMsg false or missing picks the four-argument overload.
					// True passes the flag on.
					if (showMsg == null || showMsg == false) 
					{
						reportViewer.ReBind(sessionId, src, ext, id);
					}
					else
					{
						reportViewer.ReBind(sessionId, src, ext, id, showMsg.booleanValue());
					}
                }
			}});
		}
	}	

	public
	void GetInformation(final String name, final String callbackId) 
	{
		if (reportViewer == null) 
		{
			return;
		}
		getHostActivity().runOnUiThread(new Runnable() { public void run() {
			// The viewer is checked again inside the Runnable because it may be cleared before the
			// posted work runs. The result reaches script through applyAsyncReturn under
			// callbackId.
			if (reportViewer == null) 
			{
				return;
			}
			final String information = reportViewer.GetInformation(name);
			__runtime__().getFramework().applyAsyncReturn(callbackId, information);
		}});
	}	

	public
	void Script(final String command) 
	{
		if (reportViewer == null) 
		{
			return;
		}
		getHostActivity().runOnUiThread(new Runnable() { public void run() {
			if (reportViewer == null) 
			{
				return;
			}
			reportViewer.Script(command);
		}});
	}	

	public
	void ScriptEx(final String command, final String type, final String value, final String callbackId) 
	{
		if (reportViewer == null) 
		{
			return;
		}
		getHostActivity().runOnUiThread(new Runnable() { public void run() {
			if (reportViewer == null) 
			{
				return;
			}
			// The int returned by ScriptEx is passed back to script under callbackId.
			final int supported = reportViewer.ScriptEx(command,type,value);
			__runtime__().getFramework().applyAsyncReturn(callbackId, supported);
		}});
	}	

	public 
	void setHelpURL(final String url)
	{
		if (getHostActivity() != null)
		{
			getHostActivity().runOnUiThread(new Runnable() { public void run() {
				if (reportViewer != null)
				{
					reportViewer.setHelpURL(url);
				}
			}});
		}
	}

	public
	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		// Called directly rather than posted, and ignored when no viewer exists.
		if (reportViewer != null)
		{
			reportViewer.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	@Override public
	void __final__()
	{
		getHostActivity().runOnUiThread(new Runnable() { public void run() {
			// Disposes without dispatching a close event.
			reportViewerDispose(false);
		}});		
	}	

	private Activity getHostActivity()
	{
		return __runtime__().getWebView().getActivity();
	}
}
