/*
 * Dismisses the history-erase confirmation dialog and leaves the log untouched when the user
 * declines.
 */
package solrilix.notification;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	CancelDialogListener(MainActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
