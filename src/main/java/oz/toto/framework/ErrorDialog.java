/*
 * Shows an alert titled "Error" with a warning icon, the given message and an OK button when run.
 * Because run() builds and shows a dialog, it has to run on the UI thread.
 */
package oz.toto.framework;

import android.app.Activity;
import android.app.AlertDialog;

class ErrorDialog implements Runnable {
    private final Activity activity;
    private final String message;

    ErrorDialog(Activity activity, String message) {
	this.activity = activity;
	this.message = message;
    }

    @Override
	public void run() {
	new AlertDialog.Builder(this.activity)
	    .setIcon(android.R.drawable.ic_dialog_alert)
	    .setTitle("Error")
	    .setMessage(this.message)
	    .setPositiveButton("OK", new NoOpClickListener(this))
	    .show();
    }
}
