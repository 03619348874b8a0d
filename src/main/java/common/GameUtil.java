package common;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

/**
 * Shared state and helpers: the save data, the view size, the rules' switches, random numbers,
 * fixed-point vectors, sounds, the text lines and the frame clock.
 */
public final class GameUtil
{
	// [1] lives at a start, [2] max-health pickups taken, [13] bit s once stage s's boss is beaten.
	public static byte[] saveData = new byte[16];
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public static int difficulty;
	public static boolean challengeMode;
	public static int challengeStage;
	public static boolean cheatMode;
	public static boolean demoMode;
	public static boolean effectsEnabled = true;
	// Bosses' pieces may leave the arena by two tiles; stage 5's start three tiles below it, so
	// they come back on the first update.
	public static int marginX = 36;
	public static int marginY = 36;
	public static int spawnOffset = 54;
	public static int score;
	public static boolean scoreChanged;
	// The time of the last frame, in ms; the loop's dt is measured from it.
	public static long lastTick = System.currentTimeMillis();

	private static Random generator = new Random();
	private static String[] texts;
	// One clip a sound id; the ids in use run up to 16.
	private static Clip[] clips = new Clip[17];
	private static boolean noAudio;

	public static final int random(int n) {
		return generator.nextInt(n);
	}

	public static final void setSeed(int seed) {
		generator.setSeed(seed);
	}

	public static final int isqrt(int n) {
		int r = (int)Math.sqrt(n);
		while (r * r > n)
			r--;
		while ((r + 1) * (r + 1) <= n)
			r++;
		return r;
	}

	/**
	 * The vector (x, y) at length len, times 1024: callers shift the result right by 10. Long
	 * arithmetic keeps len up to 129024 (twice sightRange) in range.
	 */
	public static final int[] scaleVector(int x, int y, int len) {
		double norm = Math.sqrt((double)x * x + (double)y * y);
		if (norm == 0)
			return new int[]{0, 0};
		return new int[]{(int)(((long)x * len << 10) / norm), (int)(((long)y * len << 10) / norm)};
	}

	public static final void playSound(int id, boolean loop) {
		if (noAudio)
			return;
		try {
			if (clips[id] == null) {
				clips[id] = AudioSystem.getClip();
				clips[id].open(AudioSystem.getAudioInputStream(
						GameUtil.class.getResource("/sounds/" + id + ".wav")));
			}
			clips[id].stop();
			clips[id].setFramePosition(0);
			if (loop)
				clips[id].loop(Clip.LOOP_CONTINUOUSLY);
			else
				clips[id].start();
		} catch (Exception e) {
			// No audio line on this machine: the game stays silent.
			noAudio = true;
		}
	}

	public static final String getText(int id) {
		if (texts == null) {
			ArrayList<String> lines = new ArrayList<String>();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(
					GameUtil.class.getResourceAsStream("/text.txt"), "UTF-8"))) {
				for (String line; (line = in.readLine()) != null; )
					lines.add(line);
			} catch (Exception e) {
				throw new IllegalStateException("text.txt", e);
			}
			texts = lines.toArray(new String[0]);
		}
		return texts[id];
	}

	public static final void resetTiming() {
		lastTick = System.currentTimeMillis();
	}
}
