package a.a.c;

import a.a.c.a.VolumeControl;
import android.media.MediaDataSource;
import android.media.MediaPlayer;

/**
 * Plays one sound's bytes through Android's MediaPlayer (J2ME Player). The states are J2ME's:
 * 100 unrealized, 200 realized, 300 prefetched, 400 started, 0 closed. It is its own volume
 * control and has no other control.
 */
public class Player implements Controllable, VolumeControl {

	private final MediaPlayer player = new MediaPlayer();
	private final byte[] data;
	private int state = 100;
	/** Times to play on start; -1 is forever. */
	private int loops = 1;
	private int playsLeft;
	private int level = 100;

	Player(byte[] data) {
		this.data = data;
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Plays again until the loop count is used up, then rests at the start.
				if (--playsLeft > 0) {
					mp.start();
				} else {
					state = 300;
				}
			}
		});
	}

	/**
	 * Prefetches: hands the bytes to the media player and prepares it. Bytes it cannot play leave
	 * the player silent.
	 */
	public void prefetch() {
		try {
			player.setDataSource(new Bytes(data));
			player.prepare();
			state = 300;
		} catch (Exception e) {
			state = 200;
		}
	}

	public void start() {
		if (state == 300) {
			playsLeft = loops;
			player.start();
			state = 400;
		}
	}

	/** Pauses; start goes on from here. */
	public void stop() {
		if (state == 400) {
			player.pause();
			state = 300;
		}
	}

	/** Releases the prepared sound. */
	public void deallocate() {
		player.reset();
		state = 200;
	}

	public void close() {
		player.release();
		state = 0;
	}

	public int getState() {
		return state;
	}

	/** Sets how many times start plays the sound; -1 is forever. */
	public void setLoopCount(int count) {
		loops = count;
		player.setLooping(count == -1);
	}

	/** Moves to a time in microseconds. */
	public void setMediaTime(long time) {
		if (state >= 300) {
			player.seekTo((int) (time / 1000));
		}
	}

	/** The time played, in microseconds. */
	public long getMediaTime() {
		return player.getCurrentPosition() * 1000L;
	}

	@Override
	public Object getControl(String name) {
		return "VolumeControl".equals(name) ? this : null;
	}

	@Override
	public void setLevel(int level) {
		this.level = level;
		player.setVolume(level / 100f, level / 100f);
	}

	@Override
	public int getLevel() {
		return level;
	}

	/** The sound's bytes as a media source. */
	private static final class Bytes extends MediaDataSource {

		private final byte[] data;

		Bytes(byte[] data) {
			this.data = data;
		}

		@Override
		public int readAt(long position, byte[] buffer, int offset, int size) {
			if (position >= data.length) {
				return -1;
			}
			int n = Math.min(size, data.length - (int) position);
			System.arraycopy(data, (int) position, buffer, offset, n);
			return n;
		}

		@Override
		public long getSize() {
			return data.length;
		}

		@Override
		public void close() {
		}
	}
}
