package main;

import java.awt.event.KeyEvent;
import java.nio.file.Path;
import common.GameUtil;

/**
 * Drives the game as a player does: keys, 50 ms frames, and the player put beside a target.
 */
final class Play
{
	final GameScreen screen;

	// A new run of the program whose save file lives in home.
	Play(Path home) {
		System.setProperty("user.home", home.toString());
		GameScreen.keyMask = 0;
		GameUtil.score = 0;
		GameUtil.difficulty = 0;
		screen = new GameScreen();
	}

	void press(int code) {
		screen.keyPressed(new KeyEvent(screen, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
	}

	void release(int code) {
		screen.keyReleased(new KeyEvent(screen, KeyEvent.KEY_RELEASED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
	}

	void frames(int n) {
		for (int i = 0; i < n; i++)
			screen.update(50);
	}

	static Actor find(int type) {
		for (int i = 0; i < Actor.actors.length; i++)
			if (Actor.actors[i].type == type)
				return Actor.actors[i];
		return null;
	}

	// Puts the player at (x, y) px, lets the view follow, then walks one step with the arrow.
	void stepAt(int x, int y, int arrow) {
		Actor.player.posX = x << 10;
		Actor.player.posY = y << 10;
		frames(1);
		press(arrow);
		frames(1);
		release(arrow);
	}

	// Stands dx px left of the target (right when negative), faces it and swings once.
	void swingAt(Actor target, int dx) {
		stepAt((target.posX >> 10) - dx, target.posY >> 10, dx > 0 ? KeyEvent.VK_RIGHT : KeyEvent.VK_LEFT);
		press(KeyEvent.VK_SPACE);
		frames(6);
	}

	// Walks up into the arena from y px, just below its entrance.
	void walkIn(int y) {
		stepAt(135, y, KeyEvent.VK_UP);
		press(KeyEvent.VK_UP);
		frames(8);
		release(KeyEvent.VK_UP);
	}

	// Fights the level's boss with swings, at its live pieces first, keeping the player's hp up;
	// then waits out the level's end, when the boss rush goes on to its next level.
	void beatBoss() {
		Actor boss = Actor.mainActor;
		for (int i = 0; i < 400 && boss.hp > 0; i++) {
			Actor.player.hp = Actor.player.maxHp;
			Actor target = boss;
			for (int u = 0; u < Actor.unitCount; u++)
				if (Actor.units[u].alive && Actor.units[u].active)
					target = Actor.units[u];
			swingAt(target, 14);
		}
		frames(40);
	}
}
