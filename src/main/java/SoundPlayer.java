/*
 * Plays one preloaded MIDI clip, held in the owner's DataReader, through a new MMAPI Player
 * created on each start. The owner's activeSound field is shared state: both play methods release
 * whichever instance is stored there before starting, then store this one, and release clears it
 * again. Every playback error is caught and ignored.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Plays a MIDI sound loaded through the owner.  Only one sound is
 * active at a time; starting a sound releases the active one.
 */
public final class SoundPlayer {

	private MainCanvas owner;
	private Player player;
	private int loopCount;
	private DataReader sound;

	protected SoundPlayer(MainCanvas owner, String path) {
		this.owner = owner;
		sound = this.owner.loadSound(path);
	}

	/**
	 * Stores the loop count for later play calls and rewinds to time zero before starting.
	 */
	public void playLooped(int numplays) {
		try {
				loopCount = numplays;
				if(owner.activeSound != null)
					owner.activeSound.release();
				player = Manager.createPlayer(new ByteArrayInputStream(sound.data,0,sound.length),"audio/midi");
				try { player.realize(); } catch(Exception e) { }
				try { player.setLoopCount(loopCount); } catch(Exception e) { }
				try { player.prefetch(); } catch(Exception e) { }
				try { player.setMediaTime(0); } catch(Exception e) { }
				player.start();
				owner.activeSound = this;
		} catch(Exception e) {
		}
	}

	/**
	 * Reuses the loopCount last set by playLooped, and tries each setup step on its own so one
	 * failing step does not stop the start call.
	 */
	public void play() {
		try {
			if(owner.activeSound != null)
				owner.activeSound.release();
			player = Manager.createPlayer(new ByteArrayInputStream(sound.data,0,sound.length),"audio/midi");
			try { player.realize(); } catch(Exception e) { }
			try { player.setLoopCount(loopCount); } catch(Exception e) { }
			try { player.prefetch(); } catch(Exception e) { }
			player.start();
			owner.activeSound = this;
		} catch(Exception e) {
		}
	}

	public void stop() {
		try {
			player.stop();
			player.close();
			player = null;
		} catch(MediaException e) {
		}
	}

	public void release() {
		try {
			if(player != null) {
				player.stop();
				player.close();
			}
			owner.activeSound = null;
			player = null;
		} catch(MediaException e) {
		}
	}

}
