/*
 * Dialog button handler whose click does nothing; it holds an ErrorDialog reference that it never
 * reads.
 */
package oz.toto.framework;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
    final ErrorDialog dialogRunnable;

    NoOpClickListener(ErrorDialog dialogRunnable) {
        this.dialogRunnable = dialogRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
