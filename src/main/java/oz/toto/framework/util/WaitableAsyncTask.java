/*
 * An AsyncTask whose background step returns its arguments unchanged, plus a volatile finished
 * flag that callers set through setFinish. syncWait polls that flag every 10 ms until it is set or
 * the timeout passes. The getResult methods return fixed defaults.
 */
package oz.toto.framework.util;

import android.os.AsyncTask;

public class WaitableAsyncTask extends AsyncTask<String, Void, String[]> {
	private volatile boolean finished = false;
	
	@Override
	protected void onPreExecute() {
		finished = false;
	}

	@Override
	protected String[] doInBackground(String... args) {
		return args;
	}
	
	public boolean isFinish() {
		return finished;
	}
	
	public void setFinish(boolean finished) {
		this.finished = finished;
	}
	
	public boolean syncWait(long timeout) {
		long st = System.currentTimeMillis();
		while ( true ) {
			try {
				if ( isFinish() ) break;
				
				// A timeout of zero or less waits with no limit; the method returns true once the
				// flag is set, false when the timeout has elapsed first.
				if ( timeout > 0 ) {
					if ( System.currentTimeMillis() - st > timeout ) return false;
				}
				
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	
	
	public String getResultString() { return ""; }
	public float getResultFloat() { return -1; }
	public int getResultInt() { return -1; }
	public boolean getResultBoolean() { return false; }
	public Object getResultObject() { return null; }
	
}
