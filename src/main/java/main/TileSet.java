package main;

import java.util.Arrays;

/**
 * A set of frames and their animations. The art is blank: a frame is only its size.
 */
public final class TileSet
{
	public int[] frameWidths;
	public int[] frameHeights;
	// Each animation is its ms a frame, then its frames.
	private int[][] anims;

	/**
	 * head is "set name count width height", every frame of that size; each line of animLines is
	 * "ms frame frame ...".
	 */
	public TileSet(String[] head, String[] animLines) {
		int count = Integer.parseInt(head[2]);
		frameWidths = new int[count];
		frameHeights = new int[count];
		Arrays.fill(frameWidths, Integer.parseInt(head[3]));
		Arrays.fill(frameHeights, Integer.parseInt(head[4]));
		anims = new int[animLines.length][];
		for (int i = 0; i < animLines.length; i++) {
			String[] words = animLines[i].trim().split(" +");
			anims[i] = new int[words.length];
			for (int j = 0; j < words.length; j++)
				anims[i][j] = Integer.parseInt(words[j]);
		}
	}

	public final int frameAt(int time, int anim) {
		int[] a = anims[anim];
		return a[1 + (time / a[0]) % (a.length - 1)];
	}
}
