/*
 * Erases the alert history when the user confirms: it empties the on-screen log, writes that empty
 * text to the log file, then closes the dialog.
 */
package solrilix.notification;

import android.content.DialogInterface;

class ClearHistoryListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	ClearHistoryListener(MainActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int id) {
		activity.logView.setText("");
		// Saving here matters because onStart rebuilds the view from the file, so without it the
		// erased log would come back.
		activity.saveLog();
		dialog.cancel();
	}
}
