/*
 * Plays one looping MIDI track at a time, chosen by trackId and loaded as a class resource.
 * Callers do not touch the player directly. They raise the pendingStart or pendingStop flags
 * through requestPlayback and requestStop, and applyPlayback later acts on those flags and clears
 * them. A volume of zero turns any start request into a stop. The shared listener pauses and
 * resumes the player when the device reports it lost or regained the audio device.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {

	private static Player player = null;
	public static boolean trackChanged = false;
	public static byte volume = 0;

	public static byte previousTrack;
	public static byte trackId;

	public static boolean pendingStart = false;
	public static boolean pendingStop = false;

	/**
	 * Keeps the outgoing id in previousTrack, which setTrack does not do, so a caller can switch
	 * back later.
	 */
	public static void switchTrack(int track) {
		previousTrack = trackId;
		trackId = (byte) track;
		trackChanged = true;
	}

	public static void setTrack(int track) {
		trackId = (byte) track;
		trackChanged = true;
	}

	public static void requestPlayback() {
		schedulePlayback();
	}

	/**
	 * Only flags a stop when volume is nonzero; with volume 0 a stop was already requested through
	 * schedulePlayback.
	 */
	public static void requestStop() {
		if (volume != 0) {
			pendingStop = true;
		}
	}

	private static void schedulePlayback() {
		if (volume == 0) {
			pendingStop = true;
		} else
			pendingStart = true;
	}

	/**
	 * A stop wins over a start: if both flags are set, only the stop runs and pendingStart stays
	 * set, so the start happens on the next call.
	 */
	public static void applyPlayback() {
		if (pendingStop) {
			stopPlayer();
			pendingStop = false;
		} else if (pendingStart) {
			// An existing player only gets its volume updated, so a new trackId needs stopPlayer
			// first before it can take effect.
			if (player == null)
				try {
					// For example, trackId 3 gives the path "/l/3.mid".
					String path = new StringBuffer().append("/l/")
							.append(trackId).append(".mid").toString();
					InputStream stream;
					player = Manager.createPlayer(stream = MusicPlayer.class
							.getResourceAsStream(path),
							"audio/midi");
					player.addPlayerListener(playerListener);
					player.realize();
					player.prefetch();
					player.setLoopCount(-1);
					// volume is scaled by 20, so a volume of 5 gives level 100, the top of the
					// VolumeControl range.
					setVolume(volume * 20);
					player.start();
					stream.close();
				} catch (Exception e) {
					// Any failure, such as a missing resource, closes whatever part of the player
					// was already built.
					stopPlayer();
				}
			else
				setVolume(volume * 20);

			pendingStart = false;
		}
	}

	private static void setVolume(int level) {
		try {
			if (player != null) {
				VolumeControl volumeControl = (VolumeControl) player
						.getControl("VolumeControl");
				if (volumeControl != null) {
					volumeControl.setLevel(level);
					volumeControl.setMute(false);
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Detaches the listener before closing and nulls the field, so the next applyPlayback start
	 * builds a fresh player.
	 */
	static void stopPlayer() {
		if (player == null)
			return;
		try {
			if (player.getState() == Player.STARTED)
				player.stop();
			player.removePlayerListener(playerListener);
			player.close();
			player = null;
		} catch (Exception e) {
		}
	}

	// pauses playback while the audio device is taken away and resumes when it returns
	private static PlayerListener playerListener = new PlayerListener() {
		public final void playerUpdate(Player source, String event, Object eventData) {
			// Device events are ignored while the volume is zero.
			if (volume == 0)
				return;
			if (event == PlayerListener.DEVICE_UNAVAILABLE) {
				try {
					source.stop();
					return;
				} catch (Exception e) {
					return;
				}
			}
			if (event == PlayerListener.DEVICE_AVAILABLE) {
				try {
					source.start();
					return;
				} catch (Exception e) {
					return;
				}
			}
		}
	};
}
