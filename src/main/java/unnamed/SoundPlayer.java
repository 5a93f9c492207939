/*
 * Plays one sound at a time from a table of resource names and MIME types set by setSounds. A
 * single Player is kept: loadPlayer builds it from resource bytes and waits until it is
 * prefetched, play reuses it only for the index that played last and otherwise replaces it, and
 * stopPlayback and the release methods stop or close it. Every method does nothing until setSounds
 * has succeeded, and media errors are swallowed.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
	public final void setSounds(String[] sounds, String[] types) {
		// Both arrays are copied, so later changes by the caller don't reach this player; null or
		// mismatched arrays leave the old state.
		if (sounds != null && types != null && sounds.length == types.length) {
			this.soundNames = new String[sounds.length];
			System.arraycopy(sounds, 0, this.soundNames, 0, sounds.length);
			this.mimeTypes = new String[types.length];
			System.arraycopy(types, 0, this.mimeTypes, 0, types.length);
			this.loaded = true;
		}
	}

	public final void loadPlayer(int index) {
		if (!this.loaded || index < 0 || index >= this.soundNames.length)
			return;

		Player newPlayer = null;
		try {
			// Only one player exists, so loading any index first closes the current one, whatever
			// its index.
			releasePlayer(index);
			String name = this.soundNames[index];
			ByteArrayInputStream stream = new ByteArrayInputStream(GameInput.loadResource(name));
			newPlayer = Manager.createPlayer(stream, this.mimeTypes[index]);
			newPlayer.realize();
			while (newPlayer.getState() != Player.REALIZED) Thread.yield();
			newPlayer.prefetch();
			while (newPlayer.getState() != Player.PREFETCHED) Thread.yield();
			newPlayer.addPlayerListener(this);
			stream.close();
			this.player = newPlayer;
			return;

		} catch (Exception ignored) {
			// On failure the new player is closed and player stays null from the release above.
			if (newPlayer != null)
				newPlayer.close();
		}
	}

	public final void play(int index, boolean loop) {
		if (!this.loaded || !this.soundEnabled)
			return;
		try {
			// A call for the sound already playing does nothing; the same sound when stopped
			// reuses its loaded player after rewinding.
			if (index != this.playingIndex || !isPlaying()) {
				stopPlayback();
				if (this.player == null || index != this.playingIndex)
					loadPlayer(index);
				Player current = this.player;
				VolumeControl defaultControl = (VolumeControl)current.getControl("VolumeControl");
				// Level is set to 50 and then to volume, both on the same control.
				defaultControl.setLevel(50);
				VolumeControl levelControl = (VolumeControl)current.getControl("VolumeControl");
				levelControl.setLevel(volume);
				System.out.println("44444444444444444444444444444444444444444444444444444");
				System.out.println("=====================================soundLevel=" + volume);
				if (loop) {
					// Looping sets bit index in activeMask, cleared by stopPlayback;
					// setLoopCount(255) plays the sound 255 times.
					this.activeMask |= 1 << index;
					current.setLoopCount(255);
				}
				current.setMediaTime(0L);
				current.start();
				while (current.getState() != Player.STARTED) Thread.yield();
				this.playingIndex = index;
				return;
			}

		} catch (Exception ignored) {
		}
	}

	public final void stopPlayback() {
		if (!this.loaded)
			return;
		try {
			if (this.player != null && isPlaying()) {
				this.player.stop();
				// Shift binds tighter than ^, so this clears bit playingIndex; playingIndex itself
				// is kept so play can reuse the loaded player.
				this.activeMask &= (1 << this.playingIndex ^ 0xFFFFFFFF);
			}
		} catch (Exception ignored) {
		}
	}

	public final void releasePlayer(int index) {
		// index only gates the call; the single current player is closed regardless.
		if (!this.loaded || index < 0 || index >= this.soundNames.length)
			return;
		try {
			stopPlayback();
			if (this.player != null) {
				this.player.close();
				this.player = null;
			}
		} catch (Exception ignored) {
		}
	}

	public final void releaseAll() {
		if (!this.loaded)
			return;
		try {
			stopPlayback();
			if (this.player != null) {
				this.player.close();
				this.player = null;
			}
		} catch (Exception ignored) {
		}
	}

	public final boolean isPlaying() {
        if (this.playingIndex != -1 && this.player != null) {
            if (this.player.getState() == Player.STARTED)
                return true;
            return false;
        }
        return false;
    }

	public final void playerUpdate(Player player, String event, Object eventData) {

	}

	private boolean loaded;
	private String[] soundNames;
	private String[] mimeTypes;
	private long activeMask;
	private Player player;
	private int playingIndex = -1;
	public boolean soundEnabled = true;
	public int volume = 50;
}
