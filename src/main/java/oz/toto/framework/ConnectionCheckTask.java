package oz.toto.framework;

import android.os.AsyncTask;

class ConnectionCheckTask extends AsyncTask<String, Integer, Boolean> {
    final ManifestLoader checker;

    ConnectionCheckTask(ManifestLoader checker) {
        super();
        this.checker = checker;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Any exception from selectManifest counts as false, so finishLoad always gets a definite
        // result.
        boolean result = false;

        try {
            result = this.checker.selectManifest();
        }
        catch (Exception ex) {
            // Treated as failure
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // onPostExecute runs on the UI thread, so finishLoad is called there.
        this.checker.webView.finishLoad(result);
    }
}
