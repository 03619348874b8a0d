/*
 * Tests each of the seven boss stages, moving on to the next level, the boss rush and a level
 * gate, by driving the game through a Play harness rooted in a temporary home directory. A typical
 * test calls enter to build a fresh Play, load a level and walk in until the boss wakes, then
 * checks that stage's behaviour, then calls beat. Game state lives in static fields of Actor and
 * GameUtil, so each run starts by building a new Play, and enter must run before beat because beat
 * uses the play field.
 */
package main;

import static java.awt.event.KeyEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import common.GameUtil;

class StagesTest
{
	/**
	 * JUnit supplies a new empty directory to each test as the game's home.
	 */
	@TempDir
	Path home;
	Play play;

	// Starts the game, loads level n and walks into its arena, which wakes the boss.
	Actor enter(int n) {
		play = new Play(home);
		play.press(VK_ENTER);
		play.screen.loadLevel(n);
		assertEquals(n, Actor.stage);
		assertFalse(Actor.mainActor.active);
		// The arena ends at y 234 px; the entrance is below it.
		play.walkIn(250);
		assertTrue(Actor.mainActor.active);
		return Actor.mainActor;
	}

	// Beats the boss with swings; the level then ends with its quests done.
	void beat(int n) {
		play.beatBoss();
		assertFalse(Actor.mainActor.alive, "stage " + n);
		assertEquals(14, play.screen.state);
		// Quest slots n and 8 + n both reach 2 once stage n is beaten.
		assertEquals(2, play.screen.quests[n][0]);
		assertEquals(2, play.screen.quests[8 + n][0]);
		// Bit n of save byte 13 records stage n as beaten; for n = 4 the mask is 16.
		assertTrue((GameUtil.saveData[13] & 1 << n) != 0);
	}

	@Test
	void stageOneFightsAsAKnockedBackBrawler() {
		Actor boss = enter(1);
		play.swingAt(boss, 14);
		assertEquals(8, boss.state);
		assertEquals(1920 - 128, boss.hp);
		beat(1);
	}

	@Test
	void stageTwoHidesBehindPiecesThatTakeTwoSwings() {
		Actor boss = enter(2);
		// Waits up to 200 frames for the first piece to appear.
		for (int i = 0; i < 200 && !Actor.units[0].active; i++)
			play.frames(1);
		// One more than the 128 of melee weapon 0.
		assertEquals(129, Actor.units[0].maxHp);
		boss.takeDamage(128);
		// The boss still has 3840 hp after a 128 hit, so the standing pieces shield it.
		assertEquals(3840, boss.hp);
		beat(2);
	}

	@Test
	void stageThreeKeepsThePlayerToItsRightAndGuardsInPhaseThree() {
		Actor boss = enter(3);
		play.stepAt((boss.posX >> 10) - 20, boss.posY >> 10, VK_RIGHT);
		// Positions are fixed point with 10 fraction bits, so 9 << 10 means 9 px right of the
		// boss.
		assertTrue(Actor.player.posX >= boss.posX + (9 << 10));
		for (int i = 0; i < 400 && boss.chargeCount != 4; i++)
			play.frames(1);
		boss.takeDamage(128);
		assertEquals(2560, boss.hp);
		beat(3);
	}

	@Test
	void stageFourChargesAtThePlayer() {
		Actor boss = enter(4);
		int gap = Math.abs(Actor.player.posY - boss.posY);
		play.frames(20);
		// Within 20 frames the vertical gap must shrink by more than 40 px.
		assertTrue(Math.abs(Actor.player.posY - boss.posY) < gap - (40 << 10));
		beat(4);
	}

	@Test
	void stageFivePiecesComeBackFromTheEdgesAndShareTheBossHp() {
		Actor boss = enter(5);
		for (int i = 0; i < 4; i++) {
			int x = Actor.units[i].posX >> 10, y = Actor.units[i].posY >> 10;
			assertTrue(x >= play.screen.minX - 36 && x <= play.screen.maxX + 36
					&& y >= play.screen.minY - 36 && y <= play.screen.maxY + 36, "piece " + i);
		}
		// Swings at piece 1 until the boss loses hp, which shows the pieces share it.
		for (int i = 0; i < 60 && boss.hp == 2560; i++)
			play.swingAt(Actor.units[1], 14);
		assertTrue(boss.hp < 2560);
		beat(5);
	}

	@Test
	void stageSixSweepsItsLeadPieceAcrossAtThePlayersHeight() {
		enter(6);
		for (int i = 0; i < 100; i++) {
			// Refilling hp each frame keeps the player alive for all 100 frames.
			Actor.player.hp = Actor.player.maxHp;
			play.frames(1);
		}
		assertEquals(Actor.player.posY, Actor.units[0].posY);
		beat(6);
	}

	@Test
	void stageSevenIsGuardedWhileChargingAndItsLandingHurts() {
		Actor boss = enter(7);
		for (int i = 0; i < 40 && boss.chargeCount != 1; i++)
			play.frames(1);
		boss.takeDamage(128);
		assertEquals(5760, boss.hp);
		int hp = Actor.player.hp;
		for (int i = 0; i < 400 && Actor.player.hp == hp; i++)
			play.frames(1);
		assertTrue(Actor.player.hp < hp);
		beat(7);
	}

	@Test
	void levelCompleteLeadsToTheNextLevelWithTheLoadoutAndTheLastToTheTitle() {
		enter(6);
		Actor.applyPickup(4, false);
		beat(6);
		play.press(VK_ENTER);
		assertEquals(7, play.screen.levelId);
		assertEquals(1, play.screen.state);
		// The pickup's value 15 carries over into level 7.
		assertEquals(15, Actor.player.params[2]);
		play.walkIn(250);
		beat(7);
		play.press(VK_ENTER);
		assertEquals(0, play.screen.state);
	}

	@Test
	void theBossRushPlaysEachBeatenStageThenEnds() {
		enter(1);
		beat(1);
		enter(4);
		beat(4);
		play = new Play(home);
		// Only stages 1 and 4 were beaten, so the rush plays those two in order.
		play.press(VK_C);
		assertTrue(GameUtil.challengeMode);
		assertEquals(1, play.screen.levelId);
		play.walkIn(250);
		play.beatBoss();
		assertEquals(4, play.screen.levelId);
		assertEquals(1, play.screen.state);
		play.walkIn(250);
		play.beatBoss();
		assertEquals(6, play.screen.state);
		play.press(VK_ENTER);
		assertEquals(0, play.screen.state);
		assertFalse(GameUtil.challengeMode);
	}

	@Test
	void levelThreesGateStandsUntilQuestOneIsDone() {
		play = new Play(home);
		play.press(VK_ENTER);
		play.screen.loadLevel(3);
		assertTrue(Play.find(24).alive);
		enter(1);
		beat(1);
		play.screen.loadLevel(3);
		assertFalse(Play.find(24).alive);
	}
}
