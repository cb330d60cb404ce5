/*
 * Listens to every notification posted on the device and forwards its package, ticker, title and
 * text as a local "Msg" broadcast, which MainActivity's MessageReceiver handles while it is
 * registered. Each field is also written to the log for inspection. Removed notifications are only
 * logged and not forwarded.
 */
package solrilix.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

@TargetApi(18)
public class NotificationService extends NotificationListenerService {
	
	Context appContext ;
	
	@Override
	 public void onCreate() {
	        super.onCreate();
	        appContext = getApplicationContext();
	    }
	

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        final String pack = sbn.getPackageName();
 
        // String.valueOf turns a missing ticker or text into the string "null" rather than null.
        String ticker = String.valueOf(sbn.getNotification().tickerText);
 
        Bundle extras = sbn.getNotification().extras;
        // The title can be null; the receiver pads it, which turns it into the string "null".
        String title = extras.getString(Notification.EXTRA_TITLE);
        CharSequence text =	extras.getCharSequence(Notification.EXTRA_TEXT);
        String notificationText = String.valueOf(text);
 
        Log.i("Package",pack);
        Log.i("Ticker",ticker);
        Log.i("Title",String.valueOf(title));
        Log.i("Text",notificationText);
 
        Intent msgrcv = new Intent("Msg");
        msgrcv.putExtra("package", pack);
        msgrcv.putExtra("ticker", ticker);
        msgrcv.putExtra("title", title);
        msgrcv.putExtra("text", notificationText);
 
        // The broadcast stays inside this app's process, so no other app receives it.
        LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(msgrcv);
 
    }
 
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.i("Msg","Notification Removed");
    }
	 

}
