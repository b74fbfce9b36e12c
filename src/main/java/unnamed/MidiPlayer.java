/*
 * Plays one cached MIDI track at a time through a single shared Player. play replaces any current
 * Player with one built from cached data, stop closes it and clears the track state, and pause and
 * resume only stop and restart it. setVolume snaps the level to a step, then restarts the current
 * track to apply it.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer {

	/* ********* Fields ********* */

	private static int[] volumeSteps = new int[] { 0, 25, 50, 75, 100 };
	private static int currentTrack = 0;
	private static int loopCount = 0;
	private static int volume = 100;
	private static Player player = null;

	/* ********* Methods ********* */

	public static void setVolume(int v) {
		if (v < 0) v = 0;
		else if (v > 100) v = 100;

		// Maps 0-100 onto the step table with rounding: v=63 gives 252, remainder 52 exceeds 50,
		// so index 3 and volume 75.
		MidiPlayer.volume = v * (MidiPlayer.volumeSteps.length - 1);

		if ((MidiPlayer.volume % 100) > 50)
			MidiPlayer.volume = (MidiPlayer.volume / 100) + 1;
		else MidiPlayer.volume = MidiPlayer.volume / 100;

		MidiPlayer.volume = MidiPlayer.volumeSteps[MidiPlayer.volume];

		if (MidiPlayer.player == null) {
			return;
		}

		// Saved first because stop zeroes both fields.
		int trackId = MidiPlayer.currentTrack;
		int loopCount = MidiPlayer.loopCount;

		MidiPlayer.stop();
		MidiPlayer.play(trackId, loopCount);
	}

	public static synchronized void play(int trackId, int loopCount) {
		// Skips a restart when the same endlessly looping track is already requested, and skips
		// everything while the engine is paused.
		if (trackId == MidiPlayer.currentTrack
			&& loopCount == MidiPlayer.loopCount
			&& MidiPlayer.loopCount < 0
			|| Engine.paused
		) return;

		MidiPlayer.stop();
		MidiPlayer.currentTrack = trackId;
		MidiPlayer.loopCount = loopCount;

		try {
			Outline midi = (Outline) Cache.getObject(MidiPlayer.currentTrack);
			midi.applyScale(MidiPlayer.volume);

			MidiPlayer.player = Manager.createPlayer(
				new ByteArrayInputStream(midi.data), "audio/midi"
			);

			MidiPlayer.player.realize();
			MidiPlayer.player.prefetch();
			// The loop count is set before start, since the player must not be started yet when it
			// is set.
			MidiPlayer.player.setLoopCount(MidiPlayer.loopCount);
			MidiPlayer.player.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static synchronized void stop() {
		MidiPlayer.currentTrack = MidiPlayer.loopCount = 0;

		if (MidiPlayer.player != null) {
			try {
				MidiPlayer.player.stop();
				MidiPlayer.player.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			MidiPlayer.player = null;
		}
	}

	public static synchronized void pause() {
		try {
			if (MidiPlayer.player != null)
				MidiPlayer.player.stop();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static synchronized void resume() {
		try {
			// Only looping tracks, those with a negative count, are restarted.
			if (MidiPlayer.player != null && MidiPlayer.loopCount < 0)
				MidiPlayer.player.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

}
