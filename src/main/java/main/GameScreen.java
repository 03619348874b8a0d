/*
 * Runs the game in a Swing window, loads the levels and keeps the save file. main starts a Timer
 * that calls update(dt) and then repaint about every 50 ms; update hands the frame to
 * Actor.updateWorld and then runs the camera, hints, fade and death clock. Key presses set bits in
 * the static keyMask, which the world update reads, and on the non-play screens they switch state.
 * The panel shares GameUtil.saveData and Actor's static world with the Actor code. loadFrames must
 * run before drawing, and Actor.init before loadLevel when a game starts.
 */
package main;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;
import common.GameUtil;

/**
 * The window, the loop and the level: loads the frame sets and the levels, keeps the quests and
 * the save file, turns keys into keyMask and draws every actor as a blank box of its frame's
 * size.
 */
public final class GameScreen extends JPanel implements KeyListener
{
	/**
	 * Bits: 1 up, 2 down, 4 right, 8 left, 0x10 Space, 0x40 X. keyReleased clears only the four
	 * arrow bits.
	 */
	public static int keyMask;
	/**
	 * Indexed [row][column]. A positive value c looks up tileFlagsA[c], a negative one
	 * tileFlagsB[-c], and 0 is an empty tile.
	 */
	public byte[][] tileMap;
	public int viewX, viewY;
	public TileSet[] tileSets;
	public TileSet iconSet, groundSet;
	/**
	 * The arena's bounds in pixels, inclusive, compared against the player's posX >> 10 and posY
	 * >> 10 in tickLogic.
	 */
	public int minX, maxX, minY, maxY;
	// [id][0] is the status: 0 unknown, 1 started, 2 done. Quests 0 to 7 are the kills of stages 0
	// to 7, 8 to 15 the ends of levels 0 to 7, 16 and up those of chests and type 23; text.txt
	// names 24.
	public int[][] quests = new int[24][1];
	/**
	 * -1 until a quest is started.
	 */
	public int activeQuest = -1;
	public int levelId;
	public boolean[] solidFlags;
	public byte[] spriteKinds;
	public int spriteCount;
	public boolean showTitle, paused, followCamera, fadeActive, showHint;
	public long hintTime;
	public StringBuffer textBuffer = new StringBuffer();
	public String[] labels = new String[3];

	// The screen: 0 title, 1 play, 2 game over, 4 next boss rush stage, 6 boss rush over, 14 level
	// complete, 15 quest list.
	int state;
	/**
	 * The level that Enter on the title loads; it is saved as one byte.
	 */
	private int levelReached;
	/**
	 * The player's eight params, or null until a save with the loadout. Each loadLevel copies it
	 * over the player's params.
	 */
	private int[] loadout;
	/**
	 * Parallel arrays, one slot per ground sprite of the level, sized in loadLevel.
	 */
	private int[] spriteX, spriteY, spriteTime, spriteFrames;
	String message;
	private int messageTime;
	ArrayList<String> questLines = new ArrayList<String>();
	private int deadTime;
	private int fadeTime;

	/**
	 * loadSave runs before toTitle because the title's boss-rush line depends on saveData[13].
	 */
	public GameScreen() {
		// The view is drawn at twice its size.
		setPreferredSize(new Dimension(GameUtil.screenWidth * 2, GameUtil.screenHeight * 2));
		setFocusable(true);
		addKeyListener(this);
		loadFrames();
		loadSave();
		toTitle();
	}

	public static void main(String[] args) {
		JFrame frame = new JFrame(GameUtil.getText(0));
		GameScreen screen = new GameScreen();
		frame.add(screen);
		frame.pack();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
		screen.requestFocusInWindow();
		// About 50 ms a frame; dt is capped at 100 ms so that a stall does not jump.
		new Timer(50, e -> {
			long now = System.currentTimeMillis();
			// A 300 ms stall gives a dt of 100.
			int dt = (int)Math.min(now - GameUtil.lastTick, 100);
			GameUtil.lastTick = now;
			screen.update(dt);
			screen.repaint();
		}).start();
	}

	/**
	 * Lines starting with # are skipped, and lines starting with a digit are animations for the
	 * pending set. Any other line first stores the pending set under its name (head[1]). It then
	 * starts a new set, picks the icon or ground set by name, or fills tileSets in order. So an
	 * icon or ground line can name the set just above it.
	 */
	private void loadFrames() {
		HashMap<String, TileSet> sets = new HashMap<String, TileSet>();
		String[] head = null;
		ArrayList<String> anims = new ArrayList<String>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				getClass().getResourceAsStream("/frames.txt"), "UTF-8"))) {
			for (String line; (line = in.readLine()) != null; ) {
				if (line.startsWith("#"))
					continue;
				String[] words = line.split(" ");
				if (Character.isDigit(line.charAt(0))) {
					anims.add(line);
					continue;
				}
				if (head != null)
					sets.put(head[1], new TileSet(head, anims.toArray(new String[0])));
				head = null;
				anims.clear();
				if (words[0].equals("set"))
					head = words;
				else if (words[0].equals("icon"))
					iconSet = sets.get(words[1]);
				else if (words[0].equals("ground"))
					groundSet = sets.get(words[1]);
				else {
					// tileSets is indexed by actor type in drawActor.
					tileSets = new TileSet[words.length - 1];
					for (int i = 1; i < words.length; i++)
						tileSets[i - 1] = sets.get(words[i]);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("frames.txt", e);
		}
	}

	private static File saveFile() {
		return new File(System.getProperty("user.home"), ".program.sav");
	}

	/**
	 * Layout: 16 bytes of saveData, one status byte per quest, levelReached, a flag, then eight
	 * ints when the flag is set. If the file is missing or short, reading stops at the exception
	 * and keeps what was read so far.
	 */
	private void loadSave() {
		GameUtil.saveData = new byte[16];
		// Three lives on a new save.
		GameUtil.saveData[1] = 3;
		try (DataInputStream in = new DataInputStream(new FileInputStream(saveFile()))) {
			in.readFully(GameUtil.saveData);
			for (int i = 0; i < quests.length; i++)
				quests[i][0] = in.readByte();
			levelReached = in.readByte();
			if (in.readBoolean()) {
				loadout = new int[8];
				for (int i = 0; i < 8; i++)
					loadout[i] = in.readInt();
			}
		} catch (IOException e) {
			// No save yet: a new game.
		}
	}

	/**
	 * Lives go into saveData[1] before writing. An older loadout is still written when withLoadout
	 * is false.
	 */
	public void saveState(boolean withLoadout) {
		GameUtil.saveData[1] = Actor.lives;
		if (withLoadout)
			loadout = Actor.player.params.clone();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(saveFile()))) {
			out.write(GameUtil.saveData);
			for (int i = 0; i < quests.length; i++)
				out.writeByte(quests[i][0]);
			out.writeByte(levelReached);
			out.writeBoolean(loadout != null);
			for (int i = 0; loadout != null && i < 8; i++)
				out.writeInt(loadout[i]);
		} catch (IOException e) {
			// The progress stays for this run only.
		}
	}

	/**
	 * Layout: width byte, height byte, the rows, two flag tables each led by a length byte, four
	 * arena shorts, the sprites (kind, x, y, solid), then the actors. Actor.release runs first so
	 * the previous level's actors are dropped before the new ones are read.
	 */
	public void loadLevel(int n) {
		Actor.release();
		try (DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/levels/" + n + ".bin"))) {
			int w = in.readUnsignedByte();
			tileMap = new byte[in.readUnsignedByte()][w];
			for (int y = 0; y < tileMap.length; y++)
				in.readFully(tileMap[y]);
			Actor.tileFlagsA = new byte[in.readUnsignedByte()];
			in.readFully(Actor.tileFlagsA);
			Actor.tileFlagsB = new byte[in.readUnsignedByte()];
			in.readFully(Actor.tileFlagsB);
			minX = in.readShort();
			maxX = in.readShort();
			minY = in.readShort();
			maxY = in.readShort();
			spriteCount = in.readUnsignedByte();
			spriteKinds = new byte[spriteCount];
			solidFlags = new boolean[spriteCount];
			spriteX = new int[spriteCount];
			spriteY = new int[spriteCount];
			spriteTime = new int[spriteCount];
			spriteFrames = new int[spriteCount];
			for (int i = 0; i < spriteCount; i++) {
				spriteKinds[i] = in.readByte();
				spriteX[i] = in.readShort();
				spriteY[i] = in.readShort();
				solidFlags[i] = in.readBoolean();
			}
			Actor.actors = new Actor[in.readUnsignedByte()];
			for (int i = 0; i < Actor.actors.length; i++) {
				Actor.actors[i] = new Actor((short)i, in.readShort(), (byte)0, (byte)0);
				Actor.actors[i].readState(in);
				// If several type 18 actors are read, the last one becomes mainActor.
				if (Actor.actors[i].type == 18)
					Actor.mainActor = Actor.actors[i];
			}
		} catch (IOException e) {
			throw new IllegalStateException("level " + n, e);
		}
		// Stays -1 on a level with no type 18 actor; otherwise savedMain keeps a copy of its
		// starting state.
		Actor.stage = -1;
		if (Actor.mainActor != null) {
			Actor.savedMain = new Actor((short)0, (short)0, (byte)0, (byte)0);
			Actor.mainActor.copyTo(Actor.savedMain);
			Actor.stage = Actor.mainActor.params[0];
		}
		if (loadout != null)
			System.arraycopy(loadout, 0, Actor.player.params, 0, 8);
		levelId = n;
		state = 1;
		fadeActive = true;
		fadeTime = 0;
		deadTime = 0;
		// Runs last, after the map, actors and loadout are all in place.
		Actor.resetLevel();
	}

	private void toTitle() {
		Actor.releaseAll();
		GameUtil.challengeMode = false;
		state = 0;
		showTitle = true;
	}

	/**
	 * Does nothing on the other screens or while paused.
	 */
	void update(int dt) {
		if (state != 1 || paused)
			return;
		if (messageTime > 0 && (messageTime -= dt) <= 0)
			message = null;
		// A dead player takes no keys: held arrows (bits 1 to 8) wait for the respawn, taps
		// are dropped.
		int keys = keyMask;
		boolean dead = Actor.player.state == 7;
		if (dead)
			keyMask = 0;
		Actor.updateWorld(dt);
		if (dead)
			keyMask = keys & 15;
		// The world update may have changed the screen, for example through setState.
		if (state != 1)
			return;
		if (followCamera)
			updateViewport();
		// Each extra's name shows for about 2 s, the newest first.
		if (showHint && System.currentTimeMillis() - hintTime > 2000) {
			hintTime = System.currentTimeMillis();
			if (--Actor.extraCount <= 0) {
				Actor.extraCount = 0;
				showHint = false;
			}
		}
		// The level fades in over half a second.
		if (fadeActive && (fadeTime += dt) > 500)
			fadeActive = false;
		// About a second after a death: the respawn, or game over with no life left.
		if (Actor.player.state == 7 && (deadTime += dt) > 1000) {
			deadTime = 0;
			if (Actor.lives >= 0)
				Actor.resetLevel();
			else
				state = 2;
		}
	}

	/**
	 * Arrows, Space and X set their bits on every screen. The other keys act by state.
	 */
	public void keyPressed(KeyEvent e) {
		int k = e.getKeyCode();
		if (k == KeyEvent.VK_UP)
			keyMask |= 1;
		else if (k == KeyEvent.VK_DOWN)
			keyMask |= 2;
		else if (k == KeyEvent.VK_RIGHT)
			keyMask |= 4;
		else if (k == KeyEvent.VK_LEFT)
			keyMask |= 8;
		else if (k == KeyEvent.VK_SPACE)
			keyMask |= 0x10;
		else if (k == KeyEvent.VK_X)
			keyMask |= 0x40;
		else if (state == 0) {
			if (k >= KeyEvent.VK_1 && k <= KeyEvent.VK_3)
				GameUtil.difficulty = k - KeyEvent.VK_1;
			else if (k == KeyEvent.VK_ENTER) {
				Actor.init(this);
				loadLevel(levelReached);
			} else if (k == KeyEvent.VK_C && GameUtil.saveData[13] != 0) {
				// The boss rush plays each beaten stage with the saved loadout, the lowest first.
				GameUtil.challengeMode = true;
				Actor.unlockedMask = GameUtil.saveData[13];
				Actor.savedParams = loadout;
				// For example, saveData[13] = 0b0110 starts at stage 1.
				GameUtil.challengeStage = Integer.numberOfTrailingZeros(GameUtil.saveData[13]);
				Actor.init(this);
				loadLevel(GameUtil.challengeStage);
			}
		} else if (state == 1 && k == KeyEvent.VK_P) {
			// A second P hands over to Actor.resetLevel rather than clearing paused here.
			if (paused)
				Actor.resetLevel();
			else
				paused = true;
		} else if (k == KeyEvent.VK_ENTER) {
			if (state == 15)
				closeMenu();
			else if (state == 14 && levelId < 7)
				loadLevel(levelId + 1);
			else if (state == 14 || state == 6)
				toTitle();
			else if (state == 2) {
				// Continue: three lives and the reset loadout.
				Actor.lives = 3;
				Actor.restoreFlag = true;
				state = 1;
				Actor.resetLevel();
			}
		}
	}

	public void keyReleased(KeyEvent e) {
		int k = e.getKeyCode();
		if (k == KeyEvent.VK_UP)
			keyMask &= ~1;
		else if (k == KeyEvent.VK_DOWN)
			keyMask &= ~2;
		else if (k == KeyEvent.VK_RIGHT)
			keyMask &= ~4;
		else if (k == KeyEvent.VK_LEFT)
			keyMask &= ~8;
	}

	public void keyTyped(KeyEvent e) {
	}

	public boolean isInView(int x, int y) {
		return x >= viewX && x < viewX + GameUtil.screenWidth
				&& y >= viewY && y < viewY + GameUtil.screenHeight;
	}

	/**
	 * Centers on the player and clamps to the map. A 30-tile map is 540 px wide, so viewX stays in
	 * 0 to 300, and a player at x 100 gives -20, clamped to 0. On a map narrower than the view,
	 * min goes negative and max makes it 0.
	 */
	public void updateViewport() {
		// One tile is 18 px.
		viewX = Math.max(0, Math.min((Actor.player.posX >> 10) - GameUtil.screenWidth / 2,
				tileMap[0].length * 18 - GameUtil.screenWidth));
		viewY = Math.max(0, Math.min((Actor.player.posY >> 10) - GameUtil.screenHeight / 2,
				tileMap.length * 18 - GameUtil.screenHeight));
		// Traps start once the view reaches them.
		for (int i = 0; i < Actor.actors.length; i++)
			if ((Actor.actors[i].type == 16 || Actor.actors[i].type == 17) && Actor.actors[i].onScreen)
				Actor.actors[i].active = true;
	}

	/**
	 * Wakes the boss once, the first call with the player inside the inclusive arena bounds. The
	 * !boss.active test keeps setLoadout and the stage 3 params copy from running again.
	 */
	public void tickLogic() {
		Actor p = Actor.player, boss = Actor.mainActor;
		int x = p.posX >> 10, y = p.posY >> 10;
		if (boss != null && boss.alive && !boss.active
				&& x >= minX && x <= maxX && y >= minY && y <= maxY) {
			boss.active = true;
			Actor.setLoadout(p.tileX, p.tileY, p.dir);
			if (Actor.stage == 3 && !GameUtil.challengeMode)
				Actor.savedParams = p.params.clone();
		}
	}

	public void moveSprite(int dt, int i) {
		spriteTime[i] += dt;
		// frameAt gives a[1 + (time / ms) % frames]. For the line "100 4 5 6" at 250 ms, 250 / 100
		// = 2, and 2 % 3 = 2, which picks a[3] = 6.
		spriteFrames[i] = groundSet.frameAt(spriteTime[i], spriteKinds[i]);
	}

	/**
	 * A status never goes down, so a done quest stays 2. A status of 1 still makes the quest the
	 * active one.
	 */
	public void triggerQuest(short id, byte status) {
		if (quests[id][0] < status)
			quests[id][0] = status;
		if (status == 1)
			activeQuest = id;
	}

	/**
	 * Also saves the player's current params as the loadout.
	 */
	public void completeQuest(int id) {
		quests[id][0] = 2;
		saveState(true);
	}

	public void refreshQuestList() {
		questLines.clear();
		// Quest names start at text 16; 15 and 65 are the words started and done.
		for (int i = 0; i < quests.length; i++)
			if (quests[i][0] > 0)
				questLines.add(GameUtil.getText(16 + i) + ": " + GameUtil.getText(quests[i][0] == 1 ? 15 : 65));
	}

	public void setPendingQuest(int q) {
		Actor.pendingLevel = (short)q;
		Actor.levelEnding = true;
		// The level ends about 1.5 s after the kill.
		Actor.exitCountdown = 1500;
	}

	/**
	 * For state 4, steps to the next higher bit of saveData[13] and loads that level, which sets
	 * state back to 1. With bits 0b1010 and stage 1, bit 2 is skipped and level 3 loads.
	 */
	public void setState(byte s) {
		state = s;
		if (s == 4) {
			do
				GameUtil.challengeStage++;
			while ((GameUtil.saveData[13] & 1 << GameUtil.challengeStage) == 0);
			loadLevel(GameUtil.challengeStage);
		} else if (s == 14) {
			// Levels 0 to 7; the last one stays the level reached.
			levelReached = Math.min(levelId + 1, 7);
			saveState(true);
		}
	}

	/**
	 * Leaves the quest list for play; on other screens it only clears the message.
	 */
	public void closeMenu() {
		message = null;
		if (state == 15)
			state = 1;
	}

	/**
	 * update counts messageTime down and clears the message, but only while playing and not
	 * paused.
	 */
	public void showMessage(String text, int ms) {
		message = text;
		messageTime = ms;
	}

	public void showText(String text) {
		showMessage(text, 2000);
	}

	public void showTextId(int id) {
		showText(GameUtil.getText(id));
	}

	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D)g0;
		// Scales the 240x320 view to the panel's size.
		g.scale(getWidth() / (double)GameUtil.screenWidth, getHeight() / (double)GameUtil.screenHeight);
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		if (state == 0) {
			drawLines(g, 100, GameUtil.getText(0), "", GameUtil.getText(1), GameUtil.getText(4),
					GameUtil.getText(5) + GameUtil.getText(6 + GameUtil.difficulty),
					GameUtil.saveData[13] != 0 ? GameUtil.getText(2) : "", "", GameUtil.getText(68));
			return;
		}
		drawWorld(g);
		g.setColor(Color.WHITE);
		g.drawString(labels[0], 4, 12);
		g.drawString(labels[1], 50, 12);
		g.drawString(labels[2], 200, 12);
		// The player's hp bar.
		g.setColor(Color.RED);
		// At 60 px for full hp: 192 of 384 draws 30 px, and negative hp draws nothing.
		g.fillRect(100, 4, 60 * Math.max(0, Actor.player.hp) / Actor.player.maxHp, 6);
		if (fadeActive) {
			// Alpha goes from 255 to 0 over the fade; at 250 ms it is 127.
			g.setColor(new Color(0, 0, 0, 255 * Math.max(0, 500 - fadeTime) / 500));
			g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
		}
		if (state == 15) {
			drawLines(g, 80, GameUtil.getText(13));
			drawLines(g, 94, questLines.toArray(new String[0]));
		} else if (state != 1)
			drawLines(g, 140, GameUtil.getText(state == 14 ? 9 : state == 2 ? 10 : 12));
		else if (paused)
			drawLines(g, 140, GameUtil.getText(14), GameUtil.getText(67));
		if (state != 1)
			drawLines(g, 300, GameUtil.getText(11));
		// A message hides the extra's name until it expires.
		if (message != null)
			drawLines(g, 40, message);
		else if (showHint && Actor.extraCount > 0)
			// Extra names start at text 40.
			drawLines(g, 40, GameUtil.getText(40 + Actor.extraIds[Actor.extraCount]));
	}

	/**
	 * After the translate, everything is drawn in world pixels. A tile is filled only when its
	 * flag is non-zero: gray for positive codes, blue for negative ones.
	 */
	private void drawWorld(Graphics2D g) {
		g.translate(-viewX, -viewY);
		g.setColor(new Color(40, 90, 40));
		g.fillRect(viewX, viewY, GameUtil.screenWidth, GameUtil.screenHeight);
		for (int y = 0; y < tileMap.length; y++)
			for (int x = 0; x < tileMap[y].length; x++) {
				int c = tileMap[y][x];
				if (c != 0 && (c > 0 ? Actor.tileFlagsA[c] : Actor.tileFlagsB[-c]) != 0) {
					g.setColor(c > 0 ? Color.DARK_GRAY : Color.BLUE);
					g.fillRect(x * 18, y * 18, 18, 18);
				}
			}
		g.setColor(Color.LIGHT_GRAY);
		for (int i = 0; i < spriteCount; i++) {
			// Sprites and actors are anchored at their bottom center: the box spans x - w/2 and
			// rises h above y.
			int w = groundSet.frameWidths[spriteFrames[i]], h = groundSet.frameHeights[spriteFrames[i]];
			if (solidFlags[i])
				g.fillRect(spriteX[i] - w / 2, spriteY[i] - h, w, h);
			else
				g.drawRect(spriteX[i] - w / 2, spriteY[i] - h, w, h);
		}
		for (int i = 0; i < Actor.actors.length; i++)
			drawActor(g, Actor.actors[i]);
		// Units are drawn only while mainActor is active.
		for (int i = 0; Actor.mainActor != null && Actor.mainActor.active && i < Actor.unitCount; i++)
			drawActor(g, Actor.units[i]);
		for (int i = 0; i < Actor.bullets.length; i++) {
			drawActor(g, Actor.bullets[i]);
			drawActor(g, Actor.pickups[i]);
		}
		for (int i = 0; i < Actor.effects.length; i++)
			drawActor(g, Actor.effects[i]);
		if (Actor.lockedTarget != null) {
			g.setColor(Color.YELLOW);
			g.drawOval((Actor.lockedTarget.posX >> 10) - 12, (Actor.lockedTarget.posY >> 10) - 20, 24, 24);
		}
		g.translate(viewX, viewY);
	}

	private void drawActor(Graphics2D g, Actor a) {
		if (!a.alive || !a.onScreen)
			return;
		int w = tileSets[a.type].frameWidths[a.frame], h = tileSets[a.type].frameHeights[a.frame];
		// The hue is (type * 7 + kind % 8) / 40, so type 3 with kind 2 gives 23/40.
		g.setColor(Color.getHSBColor((a.type * 7 + a.kind % 8) / 40f, 0.7f, 1f));
		g.fillRect((a.posX >> 10) - w / 2, (a.posY >> 10) - h, w, h);
	}

	/**
	 * Centers each line, steps 14 px per line, and puts a translucent box behind the text.
	 */
	private void drawLines(Graphics2D g, int y, String... lines) {
		for (int i = 0; i < lines.length; i++) {
			g.setColor(new Color(0, 0, 0, 160));
			int w = g.getFontMetrics().stringWidth(lines[i]);
			g.fillRect((GameUtil.screenWidth - w) / 2 - 2, y + i * 14 - 11, w + 4, 14);
			g.setColor(Color.WHITE);
			g.drawString(lines[i], (GameUtil.screenWidth - w) / 2, y + i * 14);
		}
	}
}
