/*
 * Receives notification details broadcast locally, keeps only those from one app package, and
 * classifies each by the start of its title into one of four alert types. Every accepted
 * notification is timestamped, prepended to the activity's log, and saved. playAlert then runs,
 * even for unmatched titles.
 */
package solrilix.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

class MessageReceiver extends BroadcastReceiver {

	final MainActivity activity;

	MessageReceiver(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String title = intent.getStringExtra("title");
		String packageName = intent.getStringExtra("package");

		String rest = intent.getStringExtra("text");

		String type = "nohandled";

		// Padding with twenty spaces lets substring(0, 20) succeed on short titles; a null title
		// becomes "null" plus padding and matches no type.
		title += "                    " ;
		
		if (packageName.equals("air.com.goodgamestudios.empirefourkingdoms")) {

			if (title.substring(0, 20).equals("Your alliance is und"))
				type = "alliance";
			else if (title.substring(0, 20).equals("A battle was fought!"))
				type = "battleend";
			else if (title.substring(0, 18).equals("You're under attac"))
				type = "espionage";
			else if (title.substring(0, 16).equals("Message received"))
				type = "message";

			// The timestamp uses the device locale's short date and time format.
			String logTime = DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.SHORT, Locale.getDefault()).format(new Date());
			activity.logView.setText(logTime + ": " + title + "\n" + rest
					+ "\n\n" + activity.logView.getText());
			activity.saveLog();

			try {
				activity.playAlert(type);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
