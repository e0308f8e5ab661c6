/*
 * Dialog button handler that closes the dialog it was clicked on; the stored interface is kept but
 * never read.
 */
package oz.toto.framework;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final OZTotoInterface totoInterface;

    DismissClickListener(OZTotoInterface totoInterface) {
        this.totoInterface = totoInterface;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
