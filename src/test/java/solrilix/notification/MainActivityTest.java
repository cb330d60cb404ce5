/*
 * Robolectric tests that drive MainActivity through its lifecycle and clicks, then check the
 * settings properties file and the notify log kept in the app cache directory. The helpers build
 * the two file paths, seed them before the activity starts, and read back raw text or a single
 * property afterwards. Each test therefore writes its files first and only then calls
 * setupActivity, which loads them during creation. Vibration is read from the shadow Vibrator,
 * which keeps the last requested duration, so zero means nothing asked to vibrate during the test.
 */
package solrilix.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Prefix the activity puts ahead of the stored log on every start; tests expect it followed
	 * directly by the seeded entries.
	 */
	static final String EXPIRED = "End of test period!\nIf you liked the software update request.\n\n";

	static File file(String name) {
		return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
	}

	static File config() {
		return file("empire.sound.alert.application.config");
	}

	static File log() {
		return file("empire.sound.alert.application.notify_log");
	}

	static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Reloads the whole config file on each call, so it reflects what the activity saved after the
	 * latest click; a key never saved gives null.
	 */
	static String stored(String key) throws IOException {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(config())) {
			properties.load(in);
		}
		return properties.getProperty(key);
	}

	static boolean checked(MainActivity activity, int id) {
		return ((CompoundButton) activity.findViewById(id)).isChecked();
	}

	static String logText(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.textView)).getText().toString();
	}

	/**
	 * Milliseconds of the last vibration requested from the application's Vibrator service, or 0
	 * when none was requested in this test.
	 */
	static long vibrated() {
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class))
				.getMilliseconds();
	}

	@Test
	public void startShowsStoredSettingsAndLogBelowTheExpiryNotice() throws IOException {
		// Only three keys are seeded; the asserts below show that missing flags such as battleend,
		// espionage, message and volume_on come up checked.
		write(config(), "alliance=0\nvibra_on=0\nvolume_bar=20\n");
		write(log(), "first entry\nsecond entry\n");

		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		assertFalse(checked(activity, R.id.checkBox_alliance));
		assertTrue(checked(activity, R.id.checkBox_battleend));
		assertTrue(checked(activity, R.id.checkBox_espionage));
		assertTrue(checked(activity, R.id.checkBox_message));
		assertTrue(checked(activity, R.id.volume_on));
		assertFalse(checked(activity, R.id.vibrate_on));
		assertEquals(20, ((SeekBar) activity.findViewById(R.id.volume_bar)).getProgress());
		assertEquals(EXPIRED + "first entry\nsecond entry\n", logText(activity));
		// The file itself must also begin with the notice and the old entries, so starting
		// rewrites the log with the notice prepended.
		assertTrue(read(log()).startsWith(EXPIRED + "first entry\nsecond entry\n"));
		assertEquals("End of test period!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void checkboxAndToggleClicksSaveTheirFlags() throws IOException {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		// Flags are saved as "1" or "0"; after one click the untouched alliance is also stored as
		// "1", so a click saves every flag, not just the clicked one.
		activity.findViewById(R.id.checkBox_message).performClick();
		assertEquals("0", stored("message"));
		assertEquals("1", stored("alliance"));

		activity.findViewById(R.id.vibrate_on).performClick();
		assertEquals("0", stored("vibra_on"));
	}

	@Test
	public void volumeBarDragEndSavesItsPosition() throws IOException {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		SeekBar bar = activity.findViewById(R.id.volume_bar);

		// setProgress alone does not save; saving is tied to onStopTrackingTouch, which the test
		// calls directly through the shadow's registered listener.
		bar.setProgress(30);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);

		assertEquals("30", stored("volume_bar"));
	}

	@Test
	public void soundTestAlertsTheFirstEnabledTypeWithoutSound() throws IOException {
		// With alliance off, battleend is the first enabled type; the expected 500 ms matches the
		// battle alert in NotificationServiceTest, while alliance vibrates 1000 ms.
		write(config(), "alliance=0\nbattleend=1\nvibra_on=1\n");
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		activity.findViewById(R.id.button_soundtest).performClick();

		assertEquals(500, vibrated());
		// The player staying IDLE shows no sound was started, although volume_on defaults to
		// checked.
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(activity.player).getState());
		assertTrue(logText(activity).startsWith("End of test period!\nYou need update"));
	}

	@Test
	public void soundTestWithEveryTypeOffDoesNothing() throws IOException {
		write(config(), "alliance=0\nbattleend=0\nespionage=0\nmessage=0\nvibra_on=1\n");
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// Captured after start, so the comparison ignores the notice added during creation.
		String before = logText(activity);

		activity.findViewById(R.id.button_soundtest).performClick();

		assertEquals(0, vibrated());
		assertEquals(before, logText(activity));
	}

	@Test
	public void backRebuildsTheScreenWhoseClicksAreSaved() throws IOException {
		write(config(), "message=0\n");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		View back = new View(controller.get());
		back.setId(R.id.button_back);

		// buttonClicked picks its action from the view id, so any View carrying R.id.button_back
		// takes the back path.
		controller.get().buttonClicked(back);
		// Idling the main looper runs the posted work, so the rebuilt views exist before the
		// click.
		shadowOf(Looper.getMainLooper()).idle();
		MainActivity rebuilt = controller.get();
		rebuilt.findViewById(R.id.checkBox_message).performClick();

		// The expected value follows the box's state after the click, so the test only requires
		// that the saved flag matches the rebuilt screen.
		assertEquals(checked(rebuilt, R.id.checkBox_message) ? "1" : "0", stored("message"));
	}

	@Test
	public void clearHistoryEmptiesTheLogOnlyOnYes() throws IOException {
		write(log(), "entry\n");
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		String before = logText(activity);

		// Answering no must leave both the on-screen log and the file untouched.
		answerClearHistory(activity, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(before, logText(activity));
		assertTrue(read(log()).contains("entry"));

		answerClearHistory(activity, DialogInterface.BUTTON_POSITIVE);
		assertEquals("", logText(activity));
		// Trimmed because the cleared file may still hold a line break; the saved log ends with
		// "\r\n", as otherPackagesChangeNothing shows.
		assertEquals("", read(log()).trim());
	}

	/**
	 * Opens the clear-history dialog, presses the given button and idles the looper so the click
	 * handler and dismissal run, then requires the dialog closed for either answer.
	 */
	private static void answerClearHistory(MainActivity activity, int button) {
		activity.findViewById(R.id.button_historyclear).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void stopSavesSettingsAndLogForTheNextStart() throws IOException {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		((CheckBox) activity.findViewById(R.id.checkBox_espionage)).setChecked(false);
		// Views are changed without clicks, so only the stop path can persist these values.
		activity.logView.setText("kept entry");

		// Pause then stop, in Android's order; the settings and the log must be saved by the time
		// onStop returns.
		controller.pause().stop();

		assertEquals("0", stored("espionage"));
		assertTrue(read(log()).startsWith("kept entry"));
		// A fresh activity reads the files written at stop, so the flag and the log survive, again
		// with the notice in front.
		MainActivity next = Robolectric.setupActivity(MainActivity.class);
		assertFalse(checked(next, R.id.checkBox_espionage));
		assertTrue(logText(next).startsWith(EXPIRED + "kept entry"));
	}
}
