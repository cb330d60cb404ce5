/*
 * Robolectric tests of NotificationService, which receives posted notifications, writes them into
 * the running MainActivity's log and vibrates by alert type. post starts the activity once per
 * test, then hands each notification to a newly set up service instance. It then idles the main
 * looper so UI work queued by the service finishes before the checks. Config seeding and the log
 * and vibration reads come from MainActivityTest's helpers.
 */
package solrilix.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solrilix.notification.MainActivityTest.log;
import static solrilix.notification.MainActivityTest.logText;
import static solrilix.notification.MainActivityTest.read;
import static solrilix.notification.MainActivityTest.vibrated;
import static solrilix.notification.MainActivityTest.write;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.io.IOException;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

	/**
	 * Poster package the service reacts to; notifications from any other package leave the log and
	 * the vibrator unchanged.
	 */
	static final String GAME = "air.com.goodgamestudios.empirefourkingdoms";
	/**
	 * Notice placed on top by the alert path; its wording differs from MainActivityTest.EXPIRED,
	 * which start shows.
	 */
	static final String NOTICE = "End of test period!\nYou need update the application, If you liked it.\n\n";

	/**
	 * Created lazily by post unless a test assigns it first, as the recreate test does.
	 */
	private MainActivity activity;

	/** Starts the screen, then posts one notification to the service as Android would. */
	private void post(String pack, String title, String text) {
		if (activity == null)
			activity = Robolectric.setupActivity(MainActivity.class);
		Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "game")
				.setContentTitle(title).setContentText(text).build();
		Robolectric.setupService(NotificationService.class).onNotificationPosted(new StatusBarNotification(
				pack, pack, 1, null, 0, 0, notification, Process.myUserHandle(), null, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The log view after the alert's expiry notice begins with this entry. */
	private void assertLoggedOnTop(String title, String text) throws IOException {
		// Expected entry: notice, a prefix of non-newline characters, ": ", the title, exactly 20
		// spaces, newline, the text, a blank line, then anything older; DOTALL lets ".*" span the
		// older lines.
		Pattern entry = Pattern.compile(Pattern.quote(NOTICE) + "[^\n]+: " + Pattern.quote(title)
				+ " {20}\n" + Pattern.quote(text) + "\n\n.*", Pattern.DOTALL);
		assertTrue(logText(activity), entry.matcher(logText(activity)).matches());
		assertTrue(entry.matcher(read(log())).matches());
	}

	@Test
	public void serviceIsDeclaredForAndroidToBind() {
		// Takes the first service that resolves for the listener action; the manifest must declare
		// it with the bind permission for Android to connect it.
		ServiceInfo service = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(
				new Intent(NotificationListenerService.SERVICE_INTERFACE), 0).get(0).serviceInfo;
		assertEquals(NotificationService.class.getName(), service.name);
		assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, service.permission);
	}

	@Test
	public void gameNotificationsAreLoggedAndVibrateByType() throws IOException {
		// Only vibration is seeded, so every alert type stays enabled by default.
		write(MainActivityTest.config(), "vibra_on=1\n");

		post(GAME, "Your alliance is under attack", "Castle north");
		assertLoggedOnTop("Your alliance is under attack", "Castle north");
		// The shadow keeps only the last duration, so each assert checks the latest post: 1000 for
		// alliance, then 500 for the battle.
		assertEquals(1000, vibrated());

		post(GAME, "A battle was fought!", "You won");
		assertLoggedOnTop("A battle was fought!", "You won");
		assertEquals(500, vibrated());
	}

	@Test
	public void unmatchedTitlesAndDisabledTypesAreLoggedWithoutAlert() throws IOException {
		write(MainActivityTest.config(), "vibra_on=1\nmessage=0\n");

		// A title matching no alert type is still logged but does not vibrate.
		post(GAME, "Event started", "Join now");
		assertLoggedOnTop("Event started", "Join now");
		assertEquals(0, vibrated());

		// With message=0 this message-type title is logged without vibrating.
		post(GAME, "Message received", "Hello");
		assertLoggedOnTop("Message received", "Hello");
		assertEquals(0, vibrated());
	}

	@Test
	public void recreatedScreenAloneTakesNotifications() throws IOException {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity old = controller.get();
		// The recreated instance is assigned so post does not start another; the old screen's text
		// is kept to prove it received nothing.
		activity = controller.recreate().get();
		String before = logText(old);

		post(GAME, "Message received", "Hello");

		assertLoggedOnTop("Message received", "Hello");
		assertEquals(before, logText(old));
	}

	@Test
	public void otherPackagesChangeNothing() throws IOException {
		write(MainActivityTest.config(), "vibra_on=1\n");

		// An alliance-style title from another package must be neither logged nor vibrated.
		post("com.example.chat", "Your alliance is under attack", "Castle north");

		assertEquals(MainActivityTest.EXPIRED, logText(activity));
		// The file holds only the start notice followed by "\r\n", written when the activity
		// started.
		assertEquals(MainActivityTest.EXPIRED + "\r\n", read(log()));
		assertEquals(0, vibrated());
	}
}
