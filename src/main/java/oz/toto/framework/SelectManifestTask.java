/*
 * Runs loader.selectManifest off the UI thread and then reports the outcome to the loader's web
 * view through finishLoad. The String arguments given to execute are ignored, and no progress is
 * ever published.
 */
package oz.toto.framework;

import android.os.AsyncTask;

class SelectManifestTask extends AsyncTask<String, Integer, Boolean> {
    final ManifestLoader loader;

    SelectManifestTask(ManifestLoader loader) {
        super();
        this.loader = loader;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Any exception from selectManifest counts as false, so finishLoad always gets a definite
        // result.
        boolean result = false;

        try {
            result = this.loader.selectManifest();
        }
        catch (Exception ex) {
            // Treated as failure
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // onPostExecute runs on the UI thread, so finishLoad is called there.
        this.loader.webView.finishLoad(result);
    }
}
