/*
 * Tracks volume seek bar movement and persists all settings once the user releases the bar, so a
 * drag causes one file write, not one per step.
 */
package solrilix.notification;

import android.widget.SeekBar;

class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
	int progress;
	final MainActivity activity;

	VolumeSeekListener(MainActivity activity) {
		this.activity = activity;
		progress = 0;
	}

	public void onProgressChanged(SeekBar seekBar, int progressValue,
			boolean fromUser) {
		progress = progressValue;
	}

	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		// saveSettings reads the seek bar directly, so the recorded progress value is not needed
		// here.
		MainActivity.saveSettings();
	}
}
