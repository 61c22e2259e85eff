/*
 * Keeps up to 46 loaded sound clips in slots chosen by the low 16 bits of a sound id, with the
 * upper 16 bits acting as a priority. Two channels are tracked through shared static ids, one for
 * an effect (sfxId) and one for music (musicId). Effects are requested through queueSound and
 * started by update(), which must run every frame because it also drives queued music, delayed
 * stops and the 500 ms play throttle. A three-entry pool limits live Players, and taking a pool
 * entry closes the Player of the sound that held it.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Sound {
	private byte[] data = null;
	private Player player = null;
	private int soundId = 0;
	private int contentType = -1;
	/**
	 * Raised each time play() gets past its early returns, so the pool can evict the least used
	 * idle sound.
	 */
	private int useCount = 0;
	/**
	 * Bits seen here: 1 dispose after stop, 2 stop on the next update, 8 loop, 32 music, 512
	 * suppresses the automatic loop in setMusic, 1024 ignores the effect priority check.
	 */
	private int flags = 0;
	private static long lastPlayTime = 0;
	private static Sound[] playerPool;
	/**
	 * Only the highest-priority request seen since the last update() is kept here.
	 */
	private static int pendingSoundId = -1;
	private static int pendingFlags = 0;
	private static int sfxId = -1;
	private static int musicId = -1;
	/**
	 * Music that updateMusic() should start or restart once no effect is playing.
	 */
	private static int queuedMusicId = -1;
	private static long lastMusicStopTime = 0;
	/**
	 * Indexed by the value returned from indexForContentType, not by the raw item type.
	 */
	private static final String[] MIME_TYPES = {
		"audio/amr", "audio/midi", "audio/x-tone-seq", "audio/x-wav"};
	private static Sound[] sounds = null;

	static {
		playerPool = new Sound[3];

		for (int i = 0; i < playerPool.length; ++i) {
			playerPool[i] = null;
		}

		// Slot count bounds every index; loadSound with a low 16-bit value of 46 or more throws.
		sounds = new Sound[46];
	}

	private Sound(int soundId, byte[] data, int contentType) throws IOException {
		this.soundId = soundId;
		this.data = data;
		this.contentType = contentType;
	}

	/**
	 * Maps item types 6, 3, 7 and 8 to MIME_TYPES entries 0 to 3; any other type yields -1.
	 */
	private static int indexForContentType(int contentType) {
		if (contentType == 6)
			return 0;
		else if (contentType == 3)
			return 1;
		else if (contentType == 7)
			return 2;
		else if (contentType == 8)
			return 3;
		else
			return -1;
	}

	public static void loadSound(int soundId, ItemTable itemTable, int packageOffset) throws IOException {
		byte[] bytes;
		int index = soundId & 0xffff;
		int pakId = index + packageOffset;

		if ((bytes = itemTable.getBytes(pakId)) != null) {
			int contentType = indexForContentType(itemTable.getType(pakId));
			// An unsupported type clears the slot, so a later queueSound for it does nothing.
			sounds[index] = contentType >= 0 ? new Sound(soundId, bytes, contentType) : null;

			System.out.println("Sound.loadSound() id=" + soundId + ", index="+index+", pakId="+pakId+", contentType=" + contentType + ", " + sounds[index]);
		}
		else {
			System.out.println("Sound.loadSound() id=" + soundId + ", index="+index+", pakId="+pakId+", is not in package!");
		}
	}

	public static void unloadSound(int soundId, boolean forceUnload) {
		int index;

		if ((index = soundId & 0xffff) < sounds.length) {
			if (sounds[index] != null) {
				// A playing sound gets bit 1 instead, and stop() disposes it once it is stopped.
				if (forceUnload || !sounds[index].isPlaying()) {
					sounds[index].dispose();
				}
				else {
					// still playing: dispose once it stops
					sounds[index].flags |= 1;
				}
			}
		}
	}

	private static void startSound(int soundId, int flags) {
		// The request is consumed even when the ItemTable.isEnabled(0) check fails, so it is not
		// retried.
		pendingSoundId = -1;
		pendingFlags = 0;

		if (ItemTable.isEnabled(0)) {
			if (soundId >= 0) {
				int index = soundId & 0xffff;
				if (sounds[index] != null) {
					sounds[index].play(flags);
				}
			}
		}
	}

	public static void queueSound(int index, int flags) {
		Sound sound;

		// the upper 16 bits hold the priority; a higher one replaces the pending sound
		if ((sound = sounds[index & 0xffff]) != null) {
			// For example, pending 0x00010005 is replaced by 0x00020003 because 0x20000 > 0x10000;
			// an equal priority keeps the first request.
			if (pendingSoundId < 0 || (index & ~0xffff) > (pendingSoundId & ~0xffff)) {
				System.out.println("play Sound: " +index);
				pendingSoundId = index;
				pendingFlags = flags;
			}
		}
	}

	private static int getSfxId() {
		return sfxId;
	}

	private static int getMusicId() {
		return musicId;
	}

	public static boolean isSfxPlaying() {
		if (sounds != null) {
			// With no effect, sfxId is -1 and -1 & 0xffff is 65535, which is past the last slot,
			// so this returns false.
			if ((sfxId & 0xffff) > sounds.length - 1) {
				return false;
			}
			else if (sounds[sfxId & 0xffff] != null) {
				return sfxId >= 0 && sounds[sfxId & 0xffff].isPlaying();
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}

	public static boolean isMusicPlaying() {
		return musicId >= 0 && sounds[musicId & 0xffff].isPlaying();
	}

	public static void stopAll() {
		stopSound(getSfxId());
		stopSound(getMusicId());
	}

	private static void stopSound(int index) {
		Sound sound;

		if (index >= 0 && (sound = sounds[index & 0xffff]) != null) {
			sound.stop();
		}
	}

	private void releasePlayer() {
		if (isPlaying()) {
			stop();
		}

		if (player != null) {
			try {
				player.deallocate();
				player.close();
			}
			catch (Exception e) {
			}

			player = null;
		}

		for (int i = 0; i < playerPool.length; ++i) {
			if (playerPool[i] == this) {
				playerPool[i] = null;
			}
		}

	}

	private void dispose() {
		if (soundId == queuedMusicId) {
			queuedMusicId = -1;
		}

		// A sound that ended by itself still owns its id; the freed slot must not be read again.
		if (soundId == sfxId) {
			sfxId = -1;
		}

		if (soundId == musicId) {
			musicId = -1;
		}

		releasePlayer();
		data = null;
		sounds[soundId & 0xffff] = null;
	}

	private void play(int playerFlags) {
		try {
			boolean thisIsMusic = 0 != (playerFlags & 32);
			if (!thisIsMusic) {
				if (isMusicPlaying()) {
					return;
				}

				// An effect is dropped while a current effect of equal or higher priority is
				// playing, unless bit 1024 is set.
				if (0 == (playerFlags & 1024) && sfxId >= 0 && (soundId & ~0xffff) <= (sfxId & ~0xffff) && sounds[sfxId & 0xffff].isPlaying()) {
					return;
				}
			}

			// Any play within 500 ms of the last start or of a frame with sound running is
			// dropped; update() keeps refreshing lastPlayTime while anything plays. A sound that
			// got past the check above while an effect plays cuts that effect off instead.
			if (Screen.frameTime - lastPlayTime < 500L && !isSfxPlaying()) {
				return;
			}

			lastPlayTime = Screen.frameTime;
			flags = playerFlags;

			// Resumes this sound's own Player when it still owns the channel, without re-creating
			// or re-prefetching.
			if (player != null && soundId == (thisIsMusic ? musicId : sfxId)) {
				player.start();
			}
			else {
				if (thisIsMusic) {
					stopSound(musicId);
				}

				stopSound(sfxId);

				if (player == null) {
					// take a free pool slot, or the least used one that is not playing
					int newPlayerIndex = 0;
					// Slot 0 is used when empty; otherwise the first empty slot wins, else an idle
					// slot with a lower useCount than the current pick.
					if (playerPool[0] != null) {
						for (int i = 1; i < playerPool.length; ++i) {
							if (playerPool[i] == null) {
								newPlayerIndex = i;
								break;
							}

							if (playerPool[i].useCount < playerPool[newPlayerIndex].useCount && !playerPool[i].isPlaying()) {
								newPlayerIndex = i;
							}
						}
					}

					// The evicted owner loses its Player and must create a new one when it next
					// plays.
					if (playerPool[newPlayerIndex] != null && playerPool[newPlayerIndex].player != null) {
						try {
							playerPool[newPlayerIndex].player.deallocate();
							playerPool[newPlayerIndex].player.close();
						}
						catch (Exception e) {
						}

						playerPool[newPlayerIndex].player = null;
					}

					player = Manager.createPlayer(new ByteArrayInputStream(data), MIME_TYPES[contentType]);
					playerPool[newPlayerIndex] = this;
				}

				if (thisIsMusic) {
					musicId = soundId;
				}
				else {
					sfxId = soundId;
				}

				if (player != null) {
					// A started Player is deallocated before realize and prefetch run again.
					if (player.getState() == Player.STARTED) {
						player.deallocate();
					}

					player.realize();
					player.prefetch();

					// Busy-waits, yielding, until prefetch reaches PREFETCHED, so start() follows
					// a ready Player.
					while (player.getState() != Player.PREFETCHED) {
						Thread.yield();
					}

					// Bit 8 loops forever (-1); otherwise the clip plays once.
					player.setLoopCount((playerFlags & 8) != 0 ? -1 : 1);
					player.start();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			// A failed start runs the normal stop path so channel ids and pending state are
			// cleared.
			stop();
		}

		++useCount;
	}

	private boolean isPlaying() {
		return player != null && player.getState() == Player.STARTED;
	}

	private void stop() {
		if (player != null) {
			try {
				player.stop();
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			// Music releases its Player and pool slot on stop; effects keep theirs for a quick
			// restart.
			if ((flags & 32) != 0) {
				releasePlayer();
			}
		}

		if ((flags & 1) != 0) {
			// Bit 1 is cleared before dispose(), whose releasePlayer() may call stop() again;
			// without it that call would dispose again.
			flags &= -2;
			dispose();
		}

		if (soundId == sfxId) {
			sfxId = -1;
		}

		if (soundId == pendingSoundId) {
			pendingSoundId = -1;
			pendingFlags = 0;
		}

		if (soundId == musicId) {
			musicId = -1;
			// Starts the 500 ms delay that updateMusic() waits out before starting music again.
			lastMusicStopTime = Screen.frameTime;
		}

	}

	public static void stopMusicWhenDone() {
		if (musicId >= 0) {
			// Bit 2 is acted on by stopIfRequested() from the next update.
			sounds[musicId & 0xffff].flags |= 2;
		}

	}

	private void stopIfRequested() {
		if ((flags & 2) != 0) {
			stop();
			flags &= -3;
		}

	}

	public static void update() {
		updateMusic();

		if (pendingSoundId != -1) {
			startSound(pendingSoundId, pendingFlags);
		}

		if (isSfxPlaying() || isMusicPlaying()) {
			lastPlayTime = Screen.frameTime;
		}

		if (sfxId >= 0 && sounds != null && (sfxId & 0xffff) <= sounds.length - 1) {
			if (sounds[sfxId & 0xffff] != null) {
				sounds[sfxId & 0xffff].stopIfRequested();
			}
		}

	}

	public static void setMusic(int soundId, int flags) {
		if (soundId >= 0) {
			int index = soundId & 0xffff;
			Sound sound;

			if ((sound = sounds[index]) != null) {
				// Music loops by default; passing bit 512 makes it play once.
				if ((flags & 512) == 0) {
					flags |= 8;
				}

				sound.flags = flags | 32 | 16;
				// Clears any earlier stop request left on this sound.
				sound.flags &= -3;
				queuedMusicId = soundId;
			}
			else {
				queuedMusicId = -1;
			}
		}
		else {
			queuedMusicId = -1;
		}

		// Bit 2 in the caller's flags defers stopping the old music to the next update; otherwise
		// it stops at once.
		if (musicId >= 0 && queuedMusicId != musicId) {
			if ((flags & 2) != 0) {
				sounds[musicId & 0xffff].flags |= 2;
			}
			else {
				sounds[musicId & 0xffff].stop();
			}
		}

	}

	private static void updateMusic() {
		if (musicId != -1 || queuedMusicId != -1) {
			if (!isSfxPlaying()) {
				if (!isMusicPlaying()) {
					if (ItemTable.isEnabled(0) && queuedMusicId >= 0) {
						Sound sound = sounds[queuedMusicId & 0xffff];
						if (musicId != queuedMusicId || (sound.flags & 8) != 0) {
							// Only the queued music or looping music is restarted; a one-shot that
							// already played stays stopped.
							if (Screen.frameTime - lastMusicStopTime > 500L) { //do not restart too quickly after a stop
								sound.play(sound.flags);
							}
						}
					}
				}
				else {
					sounds[musicId & 0xffff].stopIfRequested();
					// Refreshed every frame while music plays, so a restart also waits 500 ms
					// after the last frame that had music running.
					lastMusicStopTime = Screen.frameTime;
				}
			}
		}
	}
}
