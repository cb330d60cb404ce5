/*
 * Shows a running log of notifications from one app and lets the user pick which alert types sound
 * or vibrate, and how loud. Settings are kept as "1"/"0" strings in a Properties file in the cache
 * directory. The static saveSettings writes them from the static control fields, and it runs on
 * every checkbox, toggle or seek-bar change. MessageReceiver is registered in onCreate and removed
 * in onDestroy. It prepends each matching notification to logView and calls playAlert, which
 * rereads the settings file before choosing tone, volume and vibration. onCreate must run before
 * anything else, since it sets the static context, file and view fields that every other method
 * reads.
 */
package solrilix.notification;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Calendar;
import java.util.Properties;

public class MainActivity extends Activity {

	/**
	 * These are static so the static saveSettings, also called from VolumeSeekListener, can read
	 * them; each onCreate rebinds them to the current views.
	 */
	private static CheckBox allianceBox;
	private static CheckBox battleEndBox;
	private static CheckBox espionageBox;
	private static CheckBox messageBox;
	private static ToggleButton volumeOn;
	private static ToggleButton vibraOn;
	private static SeekBar volumeBar;
	/**
	 * Computed in onStart from the clock; when false, playAlert plays no sound and every alert
	 * prepends an end-of-test note to the log.
	 */
	private boolean trialValid;
	TextView logView;
	private ScrollView logScroll;

	private int counter;

	/**
	 * Absolute path of the log file in the cache directory, set in onCreate and used by saveLog
	 * and loadLog.
	 */
	private String logPath;

	private float volume;

	static Context appContext;

	/**
	 * A single player is reused for every alert; playAlert resets it before each use and onDestroy
	 * releases it.
	 */
	MediaPlayer player = new MediaPlayer();

	private BroadcastReceiver messageReceiver = new MessageReceiver(this);

	private static File configFile;
	/**
	 * Shared in-memory copy of the config file; getProperty fallbacks supply defaults for keys the
	 * file lacks.
	 */
	static Properties settings;

	/**
	 * Rejects names containing a separator so the resulting file always sits directly inside the
	 * given directory.
	 */
	private File makeFile(String path, String fileName) {
		if (fileName.indexOf(File.separatorChar) >= 0)
			throw new IllegalArgumentException("File " + fileName
					+ " contains a path separator");
		return new File(path, fileName);
	}

	/**
	 * Callers cast the result to String, which holds because both choices they pass are strings.
	 */
	public static Object pick(boolean cond, Object a, Object b) {
		if (cond)
			return (a);
		return (b);
	}

	/**
	 * Encodes each checkbox and toggle as "1" or "0" and the seek bar progress as a decimal
	 * string, then overwrites the config file. A write error is only printed, so the new values
	 * then exist only in memory.
	 */
	public static void saveSettings() {

		settings.setProperty("alliance", (String) pick(allianceBox.isChecked(),
				"1", "0"));
		settings.setProperty("battleend",
				(String) pick(battleEndBox.isChecked(), "1", "0"));
		settings.setProperty("espionage",
				(String) pick(espionageBox.isChecked(), "1", "0"));
		settings.setProperty("message",
				(String) pick(messageBox.isChecked(), "1", "0"));
		settings.setProperty("volume_on",
				(String) pick(volumeOn.isChecked(), "1", "0"));
		settings.setProperty("volume_bar",
				String.valueOf(volumeBar.getProgress()));
		settings.setProperty("vibra_on",
				(String) pick(vibraOn.isChecked(), "1", "0"));
	    
        try {
            FileOutputStream outStream = new FileOutputStream(configFile);
			settings.store(outStream,null);
            outStream.close();
        } catch (IOException e) {
        	e.printStackTrace();
        }
	
	}

	/**
	 * Rereads the settings on every call, so it always uses the latest saved choices. A type it
	 * does not recognise, such as "nohandled", leaves type_checked false, so nothing sounds or
	 * vibrates.
	 */
	final void playAlert(String type) throws IOException {

		String toneString = "tingpopuppixels";
		Boolean type_checked = false;
		loadSettings();
		boolean volume_on = (settings.getProperty("volume_on", "1"))
				.equals("1") && trialValid;
		// The volume curve is logarithmic over progress 0 to 49. At 49 the value is 1 - ln1/ln50 =
		// 1; at 25 it is 1 - ln25/ln50 ≈ 0.18; at 0 it is 1 - 1 = 0.
		volume = (float) (1 - (Math.log(50 - Integer.parseInt(settings
				.getProperty("volume_bar", "49"))) / Math.log(50)));

		if (type.equals("alliance")) {
			toneString = "velvet_alert_descending";
			type_checked = (settings.getProperty("alliance", "1"))
					.equals("1");
		} else if (type.equals("battleend")) {
			toneString = "storedoorchime";
			type_checked = (settings.getProperty("battleend", "1"))
					.equals("1");
		} else if (type.equals("espionage")) {
			toneString = "shipbell";
			type_checked = (settings.getProperty("espionage", "1")).equals(
					"1");
		} else if (type.equals("message")) {
			toneString = "tingpopuppixels";
			type_checked = (settings.getProperty("message", "1"))
					.equals("1");
		}

		// An expired trial adds the note to the log on every alert, not just once.
		if (trialValid)
			;
		else {
			logView.setText("End of test period!"
					+ "\n" + "You need update the application, If you liked it."
					+ "\n\n" + logView.getText());
			saveLog();

		}

		if (type_checked == true) {

			if (volume_on) {
				// HERE IS THE CODE TO PLAY THE MUSIC

				String address = "android.resource://" + getPackageName()
						+ "/raw/" + toneString;
				Uri myUri = Uri.parse(address);

				// Reset returns the reused player to its idle state, the only state in which
				// setDataSource is accepted after a previous alert.
				player.reset();
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setDataSource(appContext, myUri);
				player.setVolume(volume, volume);
				// prepare is synchronous, so the calling thread blocks until the raw resource is
				// loaded.
				player.prepare();
				player.start();
			}

			// Vibration does not depend on trialValid or volume_on, only on the vibra_on setting.
			if ((settings.getProperty("vibra_on", "0")).equals("1")) {
				Vibrator v = (Vibrator) appContext
						.getSystemService(Context.VIBRATOR_SERVICE);

				// Alliance alerts vibrate for 1000 ms; all other checked types vibrate for 500 ms.
				if (type.equals("alliance"))
					v.vibrate(1000);
				else
					v.vibrate(500);
			}
		}
	}

	/**
	 * Replaces the log file with the full current text of logView, encoded as UTF-8 and followed
	 * by CRLF.
	 */
	final void saveLog() {

		File file = new File(logPath);

		// Delete also fails when the file does not exist yet, for example on the first save, so
		// the toast can appear even though nothing is wrong.
		if (!file.delete()) {
			Toast.makeText(
					appContext,
					"I cannot delete view file.",
					Toast.LENGTH_LONG).show();
		}

		Writer file_out = null;

		try {
			file_out = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file), "UTF8"));
			file_out.append(logView.getText().toString()).append("\r\n");
			file_out.flush();
			file_out.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rebuilds logView line by line from the log file; if the file is missing or unreadable, the
	 * view stays empty and only a message is printed.
	 */
	private void loadLog() {

		String line;
		logView.setText("");

		File file = new File(logPath);

		BufferedReader reader;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF8"));
			while ((line = reader.readLine()) != null) {
				logView.append(line);
				logView.append("\n");

			}

			reader.close();

		} catch (UnsupportedEncodingException e) {
			System.out.println(e.getMessage());
		} catch (IOException e) {
			System.out.println(e.getMessage());
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Properties.load merges file entries into the existing map; if the file is missing (first
	 * run), the error is printed and the old values remain.
	 */
	public void loadSettings() {
		try {
			FileInputStream inStream = new FileInputStream(configFile);
			settings.load(inStream);
			inStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void buttonClicked(View v) throws IOException {
		switch (v.getId()) {
		case R.id.button_back:
			// A fresh main screen binds the fields and controls to its new views.
			recreate();
			break;
		// The sound test plays only the first enabled type in the order alliance, battleend,
		// espionage, message; if all are off, nothing plays.
		case R.id.button_soundtest:
			loadSettings();
			if ((settings.getProperty("alliance", "1"))
					.equals("1"))
				playAlert("alliance");
			else if ((settings.getProperty("battleend", "1"))
					.equals("1"))
				playAlert("battleend");
			else if ((settings.getProperty("espionage", "1"))
					.equals("1"))
				playAlert("espionage");
			else if ((settings.getProperty("message", "1"))
					.equals("1"))
				playAlert("message");
			break;
		// Yes erases the history through ClearHistoryListener; No only closes the dialog.
		case R.id.button_historyclear:
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);
			alertDialogBuilder.setTitle("History delete dialog");
			alertDialogBuilder.setMessage("Do you want to erase history table ?");
			alertDialogBuilder.setPositiveButton("Yes",
					new ClearHistoryListener(this));
			alertDialogBuilder.setNegativeButton("No", new CancelDialogListener(
					this));
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();

			break;

		}
	}

	/**
	 * Every toggle or checkbox click writes all settings, not just the one that changed.
	 */
	public void onClick_ToggleButton(View v) {
		saveSettings();
	}

	public void onClick_checkbox(View v) {
		saveSettings();
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		appContext = getApplicationContext();

		// Stored in the cache directory, so the system may delete the log along with the config.
		logPath = appContext.getCacheDir().getAbsolutePath()
				+ "//empire.sound.alert.application.notify_log";

		configFile = this.makeFile(appContext.getCacheDir()
				.getAbsolutePath(), "empire.sound.alert.application.config");

		settings = new Properties();

		counter = 0;

		logView = findViewById(R.id.textView);
		logScroll = findViewById(R.id.ScrollView_one);

		// Listens for the "Msg" action that NotificationService broadcasts, so alerts arrive only
		// while this activity is alive.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				messageReceiver, new IntentFilter("Msg"));

		allianceBox = findViewById(R.id.checkBox_alliance);
		battleEndBox = findViewById(R.id.checkBox_battleend);
		espionageBox = findViewById(R.id.checkBox_espionage);
		messageBox = findViewById(R.id.checkBox_message);
		volumeOn = findViewById(R.id.volume_on);
		vibraOn = findViewById(R.id.vibrate_on);
		volumeBar = findViewById(R.id.volume_bar);

		volumeBar.setOnSeekBarChangeListener(new VolumeSeekListener(this));
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public void onStart() {
		super.onStart();

		// Restores the controls from the saved file. A missing key turns its control on, and the
		// volume defaults to 50.
		loadSettings();
		vibraOn.setChecked((settings.getProperty("vibra_on", "1"))
				.equals("1"));
		allianceBox.setChecked((settings.getProperty("alliance", "1"))
				.equals("1"));
		battleEndBox.setChecked((settings.getProperty("battleend", "1"))
				.equals("1"));
		espionageBox.setChecked((settings.getProperty("espionage", "1"))
				.equals("1"));
		messageBox.setChecked((settings.getProperty("message", "1"))
				.equals("1"));
		volumeOn.setChecked((settings.getProperty("volume_on", "1"))
				.equals("1"));
		volumeBar.setProgress(Integer.parseInt(settings.getProperty(
				"volume_bar", "50")));

		// END BETA

		Calendar endBetaTime = Calendar.getInstance();
		// Calendar months are zero-based, and set() here changes only the date, keeping the
		// current time of day.
		endBetaTime.set(2016, 7, 15);
		java.util.Calendar now = java.util.Calendar.getInstance();

		// Calendar.compareTo returns 1 only when now is later, so the trial stays valid up to and
		// including the end moment.
		trialValid= ((now.compareTo(endBetaTime))!=1);

		// The log is loaded before the end-of-test note is prepended, so the note lands on top of
		// the saved history.
		loadLog();

		if (trialValid)
			;
		else {
			logView.setText("End of test period!" + "\n"
					+ "If you liked the software update request." + "\n\n"
					+ logView.getText());
			saveLog();
			Toast.makeText(appContext, "End of test period!",
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Settings and log are both saved whenever the activity leaves the screen.
		saveSettings();
		saveLog();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
		player.release();
		super.onDestroy();
	}

}
