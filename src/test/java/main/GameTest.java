package main;

import static java.awt.event.KeyEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import common.GameUtil;

class GameTest
{
	@TempDir
	Path home;
	Play play;

	@BeforeEach
	void start() {
		play = new Play(home);
		play.press(VK_ENTER);
	}

	// Takes the enemies of the other types out of the level, so that one type at a time is met.
	static void keepOnly(int type) {
		for (int i = 0; i < Actor.actors.length; i++)
			if (Actor.actors[i].type >= 1 && Actor.actors[i].type <= 5 && Actor.actors[i].type != type)
				Actor.actors[i].alive = false;
	}

	@Test
	void enterStartsLevelZeroAtTheSpawnWithTheHud() {
		assertEquals(1, play.screen.state);
		assertEquals(0, play.screen.levelId);
		// The spawn is tile (7, 42), standing 9 px into the tile.
		assertEquals(7 * 18 + 9, Actor.player.posX >> 10);
		assertEquals(42 * 18 + 9, Actor.player.posY >> 10);
		assertArrayEquals(new String[]{"x3", "x-1", "0"}, play.screen.labels);
	}

	@Test
	void arrowsWalkWallsAndActorsStopAndTheViewFollows() {
		int y = Actor.player.posY, viewY = play.screen.viewY;
		play.press(VK_UP);
		play.frames(40);
		play.release(VK_UP);
		assertTrue(Actor.player.posY < y - (60 << 10));
		assertTrue(play.screen.viewY < viewY);
		play.press(VK_LEFT);
		play.frames(60);
		// The wall column 0 ends at 18 px; the player is 9 px wide.
		assertTrue(Math.abs((Actor.player.posX >> 10) - 22) <= 1, "x " + (Actor.player.posX >> 10));
		play.release(VK_LEFT);
		Actor stone = Play.find(30);
		play.stepAt((stone.posX >> 10) - 30, stone.posY >> 10, VK_RIGHT);
		play.press(VK_RIGHT);
		play.frames(20);
		int gap = (stone.posX - Actor.player.posX) >> 10;
		assertTrue(gap >= 8 && gap <= 12, "gap " + gap);
	}

	@Test
	void aSwingKnocksBackHurtsAndKillsWithDrops() {
		keepOnly(3);
		Actor enemy = Play.find(3);
		play.swingAt(enemy, 14);
		assertEquals(enemy.maxHp - 128, enemy.hp);
		assertEquals(8, enemy.state);
		assertTrue(enemy.posX - Actor.player.posX > 14 << 10);
		for (int i = 0; i < 20 && enemy.hp > 0; i++) {
			play.frames(10);
			play.swingAt(enemy, 14);
		}
		play.frames(20);
		assertFalse(enemy.alive);
		int drops = 0;
		for (Actor d : Actor.pickups)
			if (d.alive)
				drops++;
		assertEquals(enemy.params.length - 1, drops);
	}

	@Test
	void walkingOverDropsAppliesThemToTheHud() {
		int x = Actor.player.posX, y = Actor.player.posY;
		// Ammo for slot 2, then score, on the way up.
		Actor.spawnPickup((short)4, x, y - (10 << 10));
		Actor.spawnPickup((short)12, x, y - (30 << 10));
		play.press(VK_UP);
		play.frames(12);
		assertEquals(15, Actor.player.params[2]);
		assertArrayEquals(new String[]{"x3", "x15", "100"}, play.screen.labels);
	}

	@Test
	void withAmmoAnEnemyIsLockedAndShotAndXStepsToTheNextSlot() {
		keepOnly(1);
		Actor enemy = Play.find(1);
		Actor.applyPickup(4, false);
		Actor.applyPickup(6, false);
		assertEquals(4, Actor.player.params[1]);
		play.press(VK_X);
		play.frames(1);
		assertEquals(2, Actor.player.params[1]);
		// Door 20, in the enemy's column, moved up across the sight line hides the enemy, though
		// door 19, first in the list, lies off that line.
		Actor door = Play.find(20);
		int doorY = door.posY;
		door.posY = enemy.posY + (30 << 10);
		// From 80 px below, out of sight range, the view takes the door in first.
		play.stepAt(enemy.posX >> 10, (enemy.posY >> 10) + 80, VK_UP);
		play.stepAt(enemy.posX >> 10, (enemy.posY >> 10) + 45, VK_UP);
		assertNull(Actor.lockedTarget);
		door.posY = doorY;
		// 45 px below the enemy: past the 31.5 px melee zone, inside the 63 px sight.
		play.stepAt(enemy.posX >> 10, (enemy.posY >> 10) + 45, VK_UP);
		assertSame(enemy, Actor.lockedTarget);
		play.press(VK_SPACE);
		play.frames(1);
		assertEquals(14, Actor.player.params[2]);
		assertEquals("x14", play.screen.labels[1]);
		for (int i = 0; i < 40 && enemy.hp == enemy.maxHp; i++)
			play.frames(1);
		assertEquals(enemy.maxHp - 64, enemy.hp);
	}

	@Test
	void bulletWeaponsOneToFourLeaveTheirStatus() {
		keepOnly(2);
		Actor enemy = Play.find(2);
		// Slots 3 to 5 hold bullet weapons 1 to 3: poison (0), slow (1) and freeze (2).
		for (int slot = 3; slot <= 6; slot++) {
			Actor.applyPickup(slot + 2, false);
			Actor.player.params[1] = slot;
			enemy.hp = enemy.maxHp = 1000;
			enemy.posY = enemy.startY;
			play.stepAt(enemy.posX >> 10, (enemy.posY >> 10) + 45, VK_UP);
			play.press(VK_SPACE);
			for (int i = 0; i < 40 && enemy.hp == 1000; i++)
				play.frames(1);
			if (slot < 6)
				assertEquals(slot - 3, enemy.aiMode, "slot " + slot);
			else
				assertEquals(1000 - 384, enemy.hp);
			play.frames(50);
		}
		// 58 px off on both axes, a weapon 4 shot at the still type 1 enemy ends its 63 px flight
		// short of it, and the blast reaches it.
		keepOnly(1);
		Actor far = Play.find(1);
		far.alive = true;
		far.hp = far.maxHp = 1000;
		Actor.player.params[1] = 6;
		play.stepAt((far.posX >> 10) + 58, (far.posY >> 10) - 58, VK_DOWN);
		assertSame(far, Actor.lockedTarget);
		play.press(VK_SPACE);
		play.frames(40);
		assertEquals(1000 - 256, far.hp);
	}

	@Test
	void enemiesOfEveryTypeHurtThePlayerWhoBlinks() {
		// A start gives 3 s of invulnerability.
		play.frames(61);
		for (int type = 1; type <= 5; type++) {
			for (int i = 0; i < Actor.actors.length; i++)
				if (Actor.actors[i].type >= 1 && Actor.actors[i].type <= 5)
					Actor.actors[i].alive = Actor.actors[i].type == type;
			Actor enemy = Play.find(type);
			int hp = Actor.player.hp = Actor.player.maxHp;
			play.stepAt(enemy.posX >> 10, (enemy.posY >> 10) + 14, VK_UP);
			for (int i = 0; i < 100 && Actor.player.hp == hp; i++)
				play.frames(1);
			assertTrue(Actor.player.hp < hp, "type " + type);
			boolean shown = false, hidden = false;
			for (int i = 0; i < 10; i++) {
				play.frames(1);
				shown |= Actor.player.onScreen;
				hidden |= !Actor.player.onScreen;
			}
			assertTrue(shown && hidden, "type " + type);
			play.frames(30);
		}
	}

	@Test
	void trapsHurtThePlayer() {
		keepOnly(0);
		play.frames(61);
		Actor spikes = Play.find(16), gun = Play.find(17);
		int hp = Actor.player.hp;
		play.stepAt((spikes.posX >> 10) + 3, (spikes.posY >> 10) - 2, VK_LEFT);
		for (int i = 0; i < 60 && Actor.player.hp == hp; i++)
			play.frames(1);
		assertEquals(hp - 64, Actor.player.hp);
		play.frames(30);
		// The gun shoots left along its row.
		play.stepAt((gun.posX >> 10) - 40, (gun.posY >> 10) + 10, VK_LEFT);
		for (int i = 0; i < 80 && Actor.player.hp == hp - 64; i++)
			play.frames(1);
		assertEquals(hp - 128, Actor.player.hp);
	}

	@Test
	void chestsAndDoorsOpenWithTheirKeysExtrasShowAndTypeTwentyThreeGivesItsExtra() {
		keepOnly(0);
		Actor chest = Play.find(6), door = Play.find(19);
		play.swingAt(chest, 14);
		assertTrue(chest.alive);
		assertEquals(GameUtil.getText(64), play.screen.message);
		// Pickup 14 is chest 6's key.
		Actor.applyPickup(14, false);
		play.swingAt(chest, 14);
		assertFalse(chest.alive);
		assertEquals(0, Actor.player.params[7]);
		assertTrue(play.screen.showHint);
		assertEquals(2, Actor.extraIds[Actor.extraCount]);
		// Chest 9 needs no key: it starts quest 16 and gives extras 0 and 1.
		play.swingAt(Play.find(9), 14);
		assertEquals(1, play.screen.quests[16][0]);
		assertEquals(16, play.screen.activeQuest);
		assertEquals(3, Actor.extraCount);
		play.swingAt(door, -14);
		assertTrue(door.alive);
		Actor.applyPickup(17, false);
		play.swingAt(door, -14);
		assertFalse(door.alive);
		play.swingAt(Play.find(23), 14);
		assertEquals(3, Actor.extraIds[Actor.extraCount]);
		assertEquals(1, play.screen.quests[17][0]);
		// Each hint shows for about 2 s, then the next older one.
		play.screen.hintTime -= 2001;
		play.frames(1);
		assertEquals(3, Actor.extraCount);
	}

	@Test
	void theNpcShowsItsMessageOverTheQuestListAndEnterReturnsToPlay() {
		keepOnly(0);
		Actor npc = Play.find(12);
		play.screen.triggerQuest((short)16, (byte)1);
		play.stepAt((npc.posX >> 10) - 24, npc.posY >> 10, VK_RIGHT);
		play.frames(1);
		assertEquals(15, play.screen.state);
		assertEquals(GameUtil.getText(71), play.screen.message);
		assertEquals(GameUtil.getText(32) + ": " + GameUtil.getText(15), play.screen.questLines.get(0));
		play.press(VK_ENTER);
		assertEquals(1, play.screen.state);
		assertNull(play.screen.message);
	}

	@Test
	void deathCostsALifeAndRespawnsAndGameOverContinuesWithTheResetLoadout() {
		keepOnly(0);
		Actor.applyPickup(4, false);
		Actor.applyPickup(0, false);
		for (int life = 2; life >= -1; life--) {
			play.stepAt(100, 700, VK_UP);
			play.frames(60);
			Actor.player.takeDamage(1000);
			assertEquals(7, Actor.player.state);
			assertEquals(life, Actor.lives);
			// An arrow held and Space tapped while dead neither move nor attack, and the
			// respawn or game over still comes a second later.
			int y = Actor.player.posY;
			play.press(VK_UP);
			play.press(VK_SPACE);
			play.frames(20);
			assertEquals(7, Actor.player.state);
			assertEquals(y, Actor.player.posY);
			play.frames(1);
			play.release(VK_UP);
			assertEquals(life, Actor.lives);
			assertEquals(life >= 0, Actor.player.alive);
		}
		assertEquals(2, play.screen.state);
		play.press(VK_ENTER);
		assertEquals(1, play.screen.state);
		assertEquals(3, Actor.lives);
		assertTrue(Actor.player.alive);
		assertEquals(7 * 18 + 9, Actor.player.posX >> 10);
		// Melee weapon 3, owned slots empty, unowned ones still -1, and key bit 6.
		assertArrayEquals(new int[]{3, 2, 0, -1, -1, -1, -1, 64}, Actor.player.params);
	}

	@Test
	void pPausesAndPAgainResumes() {
		play.press(VK_P);
		assertTrue(play.screen.paused);
		int y = Actor.player.posY;
		play.press(VK_UP);
		play.frames(10);
		assertEquals(y, Actor.player.posY);
		play.press(VK_P);
		assertFalse(play.screen.paused);
		play.frames(10);
		assertTrue(Actor.player.posY < y);
	}

	@Test
	void theDifficultyChosenOnTheTitleSetsEnemiesHp() {
		int[] hp = {256, 512, 640};
		for (int d = 0; d < 3; d++) {
			Play again = new Play(home);
			again.press(VK_1 + d);
			again.press(VK_ENTER);
			assertEquals(hp[d], Play.find(3).maxHp);
		}
	}

	@Test
	void theStageZeroBossWakesInItsArenaAndIsBeatenAndTheLevelEnds() {
		keepOnly(0);
		// The arena ends at y 234 px.
		play.walkIn(250);
		assertTrue(Actor.mainActor.active);
		play.beatBoss();
		assertFalse(Actor.mainActor.alive);
		assertEquals(14, play.screen.state);
		assertEquals(1, GameUtil.saveData[13]);
		assertEquals(2, play.screen.quests[0][0]);
		assertEquals(2, play.screen.quests[8][0]);
	}

	@Test
	void progressSurvivesARestart() {
		Actor.applyPickup(10, false);
		Actor.applyPickup(5, false);
		keepOnly(0);
		play.stepAt(135, 230, VK_UP);
		play.beatBoss();
		Play again = new Play(home);
		assertArrayEquals(new byte[]{0, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0}, GameUtil.saveData);
		assertEquals(2, again.screen.quests[8][0]);
		again.press(VK_ENTER);
		assertEquals(1, again.screen.levelId);
		assertEquals(384 + 128, Actor.player.maxHp);
		assertEquals(15, Actor.player.params[3]);
	}
}
