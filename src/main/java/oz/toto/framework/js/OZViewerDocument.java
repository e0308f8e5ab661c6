/*
 * Wraps a viewer document for script calls: each public method looks up the viewer by the stored
 * id through getReportViewer and forwards to a Document_ method of OZReportViewer, returning "",
 * false or 0.0f when no viewer is found. SetChartStyle and both trigger methods run the viewer
 * call inside a WaitableAsyncTask's onPostExecute, then block with syncWait for getTimeout's 10000
 * ms before reading the result. __init__ must run first so documentId names the viewer object.
 */
package oz.toto.framework.js;

import oz.api.OZReportViewer;
import oz.toto.framework.OZTotoObject;
import oz.toto.framework.util.WaitableAsyncTask;

public class OZViewerDocument extends OZTotoObject {

	/**
	 * Runtime object id of the owning OZViewer; 0 until __init__ sets it.
	 */
	int documentId = 0;
	/**
	 * Resolved again on every call rather than cached, so a viewer removed from the runtime sends
	 * later calls down the fallback branch; an object under this id that is not an OZViewer makes
	 * the cast throw.
	 */
	final OZReportViewer getReportViewer(){
		OZViewer documentObj = (OZViewer)__runtime__().getObject(documentId);
		if(documentObj != null)
			return documentObj.reportViewer;
		return null;
	}

	public void __init__(Integer id) {
		__runtime__().getObject(id);
		this.documentId = id;
	}

	public boolean SetChartStyle(String chartName) {
		if(getReportViewer() != null) {
			WaitableAsyncTask task = new WaitableAsyncTask() {
				boolean result = false;
				@Override
				protected void onPostExecute(String[] args) {
					if(getReportViewer()!=null)
						result = getReportViewer().Document_SetChartStyle(args[0]);
					super.setFinish(true);
				}
				@Override
				public boolean getResultBoolean() {
					return result;
				}
			};
			// chartName arrives as args[0] in onPostExecute.
			task.execute(chartName);
			task.syncWait(getTimeout());
			// If onPostExecute has not set result when the wait ends, this reads the initial
			// false.
			return task.getResultBoolean();
		} else
			return false;
	}

	private boolean pingServer(String serverURL) {
		return getReportViewer().Document_PingOZServer(serverURL);
	}

	public boolean PingOZServer(String serverURL, Integer timeout) {
		if(getReportViewer() == null)
			return false;
		// A null timeout selects the viewer overload without one, via pingServer.
		if(timeout == null)
			return pingServer(serverURL);
		else
			return getReportViewer().Document_PingOZServer(serverURL, timeout);
	}

	public String GetGlobal(String globalId, Integer globalScope) {
		if(getReportViewer() != null) {
			Object result = null;
			if(globalScope==null)
				result = getReportViewer().Document_GetGlobal(globalId);
			else
				result = getReportViewer().Document_GetGlobal(globalId, globalScope);

			// A null global comes back as "", the same as a missing viewer.
			if(result == null)
				return "";
			else
				return result.toString();
		} else
			return "";
	}

	public boolean SetGlobal(String globalId, String value, Integer globalScope) {
		if(getReportViewer() != null) {
			if(globalScope==null)
				return getReportViewer().Document_SetGlobal(globalId, value);
			else
				return getReportViewer().Document_SetGlobal(globalId, value, globalScope);
		} else
			return false;
	}

	public String GetTitle() {
		if(getReportViewer() != null)
			return getReportViewer().Document_GetTitle();
		else
			return "";
	}

	public float GetPaperWidth() {
		if(getReportViewer() != null)
			return getReportViewer().Document_GetPaperWidth();
		else
			return 0.0f;
	}

	public float GetPaperHeight() {
		if(getReportViewer() != null)
			return getReportViewer().Document_GetPaperHeight();
		else
			return 0.0f;
	}

	public String TriggerExternalEvent(Object externalEventName, Object param1, Object param2, Object param3) {
		if(getReportViewer() != null) {
			// Arguments are turned into strings on the calling thread and captured as finals for
			// the task.
			final String arg1 = (externalEventName!=null)?externalEventName.toString():null;
			final String arg2 = (param1!=null)?param1.toString():null;
			final String arg3 = (param2!=null)?param2.toString():null;
			final String arg4 = (param3!=null)?param3.toString():null;

			WaitableAsyncTask task = new WaitableAsyncTask() {
				String result = null;

				@Override
				protected void onPostExecute(String[] args) {
					if(getReportViewer()!=null) {
						// The overload is chosen by the last non-null argument, dropping trailing
						// nulls only; for example, (name, "a", null, null) calls the two-argument
						// form, while (null, "x", null, null) passes null and "x".
						if(arg1 == null && arg2 == null && arg3 == null && arg4 == null) {
							result = getReportViewer().Document_TriggerExternalEvent();
						} else if(arg2 == null && arg3 == null && arg4 == null) {
							result = getReportViewer().Document_TriggerExternalEvent(arg1);
						} else if(arg3 == null && arg4 == null) {
							result = getReportViewer().Document_TriggerExternalEvent(arg1, arg2);
						} else if(arg4 == null) {
							result = getReportViewer().Document_TriggerExternalEvent(arg1, arg2, arg3);
						} else {
							result = getReportViewer().Document_TriggerExternalEvent(arg1, arg2, arg3, arg4);
						}
					}
					super.setFinish(true);
				}

				@Override
				public String getResultString() {
					return result;
				}
			};

			task.execute();
			task.syncWait(getTimeout());
			// This is null when the viewer vanished before the task ran, unlike the "" returned
			// when it was absent up front.
			return task.getResultString();
		} else
			return "";
	}

	public String TriggerExternalEventByDocIndex(Object param0, Object param1, Object param2, Object param3, Object param4) {
		if(getReportViewer() != null) {
			int eventIndex = 0;
			try {
				// param0 must render as an int such as "2"; a null, or text like "abc", fails here
				// and surfaces as a RuntimeException carrying only the original message.
				eventIndex = Integer.parseInt(param0.toString());
			} catch(Throwable suppressed) {
				throw new RuntimeException(suppressed.getLocalizedMessage());
			}
			final int docIndex = eventIndex;

			final String arg1 = (param1!=null)?param1.toString():null;
			final String arg2 = (param2!=null)?param2.toString():null;
			final String arg3 = (param3!=null)?param3.toString():null;
			final String arg4 = (param4!=null)?param4.toString():null;

			WaitableAsyncTask task = new WaitableAsyncTask() {
				String result = null;

				@Override
				protected void onPostExecute(String[] args) {
					if (getReportViewer() != null){
						// This uses the same trailing-null overload choice as
						// TriggerExternalEvent, with docIndex always first.
						if (arg1 == null && arg2 == null && arg3 == null && arg4 == null){
							result = getReportViewer().Document_TriggerExternalEventByDocIndex(docIndex);
						} else if(arg2 == null && arg3 == null && arg4 == null){
							result = getReportViewer().Document_TriggerExternalEventByDocIndex(docIndex,arg1);
						} else if(arg3 == null && arg4 == null){
							result = getReportViewer().Document_TriggerExternalEventByDocIndex(docIndex,arg1, arg2);
						} else if(arg4 == null){
							result = getReportViewer().Document_TriggerExternalEventByDocIndex(docIndex, arg1, arg2, arg3);
						} else {
							result = getReportViewer().Document_TriggerExternalEventByDocIndex(docIndex, arg1, arg2, arg3, arg4);
						}
					}
					super.setFinish(true);
				}

				@Override
				public String getResultString() {
					return result;
				}
			};

			task.execute();
			task.syncWait(getTimeout());
			return task.getResultString();
		} else
			return "";
	}
	private long getTimeout(){
		// 10 seconds in milliseconds, used by every syncWait in this class.
		return 10L * 1000;
	}
}
