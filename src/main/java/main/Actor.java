/*
 * Runs the per-frame simulation of a tile-based action game. One class stands for the player,
 * enemies, the stage boss and its units, bullets, pickups, effects and map objects, told apart by
 * the type field. Shared static state holds the level's actor array, the fixed pools of bullets,
 * pickups and effects, the tuning tables, and the player's lock-on and aim. init must run first to
 * bind the GameScreen and build the pools; resetLevel then restores each actor from its spawn tile
 * and calls loadStage to set up the boss for the current stage. Each frame updateWorld reads
 * input, dispatches actors by type, resolves player swings against map objects, moves the player,
 * applies collisions, advances bullets, aim and effects, and runs the level-end countdown, with
 * damage reaching takeDamage through tryHit, updateBullet and explodeAt.
 */
package main;

import java.io.DataInputStream;
import common.GameUtil;

/**
 * Represents an entity in the game (player, enemies, projectiles, items, etc.).
 * Contains game state, position, health, and methods for updating AI, movement, and combat.
 * Positions are fixed-point values with 10 fractional bits; one tile is 18 pixels.
 */
public final class Actor
{
	/**
	 * Source of the tile map, tile sets, viewport and UI hooks; set by init and cleared by
	 * releaseAll, so every method that reads it needs init first.
	 */
	private static GameScreen world;
	/**
	 * Milliseconds left before the level-end transition; set to 300 when a boss falls in challenge
	 * mode and counted down in updateWorld.
	 */
	public static int exitCountdown;
	public static boolean levelEnding;
	/**
	 * Quest handed to world.completeQuest when the level ends; -1 means none and is restored
	 * afterwards.
	 */
	public static short pendingLevel;
	/**
	 * Player movement speed per millisecond, fed to scaleVector as dt * baseSpeed; every
	 * constructor resets it to 62.
	 */
	public static int baseSpeed;
	/**
	 * Enemy movement speed, set by the constructor to 62 - 31 = 31; type 5 uses half of it, and
	 * stages 0 and 2 raise it to 31 * 10 / 8 = 38 only while their units update.
	 */
	private static int chargeSpeed;
	/**
	 * Length of a knockback (state 8) in milliseconds.
	 */
	private static int stunDuration;

	/**
	 * Unit step per direction scaled by 1024: 0 up, 1 right, 2 down, 3 left, 4 up-right, 5
	 * down-right, 6 down-left, 7 up-left, with 8 as no motion; the same order directionTo returns.
	 */
	public static final int[] dirDx;
	public static final int[] dirDy;
	/**
	 * Offsets from an actor's feet to where its shots start, one per direction, filled in pixels
	 * by init and then shifted into fixed point.
	 */
	public static int[] dirOffsetX;
	public static int[] dirOffsetY;
	/**
	 * Ammo added by pickup ids 4 to 8, which fill player ammo slots 2 to 6.
	 */
	public static byte[] pickupAmounts;
	/**
	 * Enemy maxHp indexed by [difficulty][type - 1] for types 1 to 4; resetActors reads it and
	 * every constructor rebuilds it.
	 */
	public static short[][] hpTable;
	/**
	 * Makes the type 12 message show once per approach; updateWorld clears it when the player
	 * walks out of melee range.
	 */
	public static boolean messageShown;
	public static short maxAmmo;
	/**
	 * The level's actors; loops over it dereference every entry, so no slot may be null while a
	 * level runs.
	 */
	public static Actor[] actors;
	/**
	 * Set by readState to the actor whose record has type 0.
	 */
	public static Actor player;
	public static Actor target;
	/**
	 * The stage boss (type 18), whose hp is shared by its units; resetLevel restores it from
	 * savedMain when both are set.
	 */
	public static Actor mainActor;
	public static Actor savedMain;
	/**
	 * One bit per stage; in challenge mode a defeated stage's bit is cleared, and the whole mask
	 * is zeroed once no stage is left.
	 */
	public static int unlockedMask;
	/**
	 * Selects the boss setup in loadStage and the behaviour in updateStage; resetActors calls
	 * loadStage only when it is zero or more.
	 */
	public static int stage;
	/**
	 * Copied from units.length by loadStage and used as the unit loop bound in updateStage.
	 */
	public static int unitCount;
	public static Actor[] units;
	/**
	 * A ring of 32 reused bullet actors; bulletIndex is the next slot fireBullet takes, even if
	 * that bullet is still flying.
	 */
	public static Actor[] bullets;
	public static int bulletIndex;
	/**
	 * Per-tile collision bytes: positive tileMap cells index tileFlagsA, negative cells index
	 * tileFlagsB by their absolute value, and cell 0 is never blocked.
	 */
	public static byte[] tileFlagsA;
	public static byte[] tileFlagsB;
	/**
	 * A ring of 8 effect actors; effectIndex is the slot used last, since spawnEffect increments
	 * before writing.
	 */
	public static Actor[] effects;
	public static int effectIndex;
	/**
	 * 64512 is 63 pixels in fixed point: the lock-on range, the aim lead, a bullet's travel
	 * distance and type 1's attack range.
	 */
	public static int sightRange;
	/**
	 * Bullet lifetime in milliseconds; fireBullet doubles it for type 17 shooters.
	 */
	public static int bulletLifetime;
	/**
	 * meleeRange plus 9 pixels: 23040 + 9216 = 32256, which is 31.5 pixels.
	 */
	public static int attackRangeLimit;
	/**
	 * 23040 is 22.5 pixels, the reach of the player's swing on each axis.
	 */
	public static int meleeRange;
	/**
	 * 27 pixels; mediumRange below is 18 pixels, one tile.
	 */
	public static int longRange;
	public static int mediumRange;
	/**
	 * Damage values where 128 is one hp unit, the unit shieldHits counts: entries 0 to 5 are swing
	 * and boss hit strengths indexed by melee weapon, and entries 6 to 10 are bullet damage
	 * indexed by 6 + bullet weapon.
	 */
	public static int[] forceTable;
	/**
	 * Entry 0 is the 200 ms swing, entry 1 the 400 ms ranged cooldown.
	 */
	private static final int[] cooldownTable;
	public static int[] kills;
	/**
	 * While true, player hits cost shieldHits instead of hp.
	 */
	public static boolean shielded;
	/**
	 * When set, the next resetLevel rebuilds the player's loadout from scratch and saves.
	 */
	public static boolean restoreFlag;
	/**
	 * Loaded from saveData[1] by init and decremented on each player death.
	 */
	public static byte lives;
	public static short maxHealth;
	/**
	 * Player's ranged cooldown in milliseconds, reduced each updatePlayer call; a shot needs it at
	 * zero or below.
	 */
	public static int cooldownTimer;
	/**
	 * Picked at random per swing to choose the mirrored swing animation row (+12).
	 */
	public static boolean flip;
	/**
	 * Player spawn tile x, tile y and facing, filled by readState or setLoadout and used by
	 * resetLevel.
	 */
	public static int[] spawnPoint;
	/**
	 * The point player shots fly toward, eased by updateAim.
	 */
	public static int aimX, aimY;
	/**
	 * Nearest enemy in sight that player shots aim at; cleared when it dies, leaves sightRange on
	 * either axis, or the selected slot runs out of ammo.
	 */
	public static Actor lockedTarget;
	public static boolean hasTarget;
	/**
	 * Fixed-point position: posX is the horizontal centre and posY the bottom of the sprite, which
	 * is how updateBullet builds its hit box.
	 */
	public int posX;
	public int posY;
	/**
	 * Fixed-point displacement for this frame, already scaled by dt; resolveCollisions trims it
	 * and adds it to the position.
	 */
	public int velX;
	public int velY;
	/**
	 * Multi-purpose countdown in milliseconds: attack windup, knockback length, boss phase length,
	 * spawner period or effect lifetime depending on the actor.
	 */
	public int timer;
	/**
	 * Facing in the full 0 to 7 range, used for shot and windup animations, while dir is mostly
	 * folded to 0 to 3.
	 */
	public int heading;
	/**
	 * On enemies, squared pixel distance to the player; on the player, the smallest such value
	 * seen this frame, reset to 99999 by handleInput.
	 */
	public int distSq;
	/**
	 * Melee weapon index for swings, ranged weapon while a player shot is pending (see
	 * updatePlayer), and on bullets the index into forceTable[6 + weaponType].
	 */
	public byte weaponType;
	/**
	 * Per-role counter: shots left in a type 1 burst, the boss attack phase, or a unit's signed
	 * speed multiplier in stages 5 and 6.
	 */
	public byte chargeCount;
	/**
	 * Tile coordinates (18-pixel tiles) matching posX and posY.
	 */
	public int tileX;
	public int tileY;
	/**
	 * Tile the actor was loaded at; resetActors puts it back there.
	 */
	public int spawnTileX;
	public int spawnTileY;
	/**
	 * Bullet lifetime in milliseconds, compared with stateTime in updateBullet.
	 */
	public int lifetime;
	/**
	 * Role selector: 0 is the player, 1 to 5 run updateAI, 16 and 17 run updateSpawn, 18 is the
	 * boss, pickups are built as 31 and effects become 32; fireBullet gives a bullet its shooter's
	 * type so hits can tell friend from foe.
	 */
	public int type;
	/**
	 * Direction in the dirDx order; most actors fold diagonals into 0 to 3 before using it as an
	 * animation row.
	 */
	public int dir;
	public int prevDir;
	/**
	 * Values used here: 0 idle, 2 swing or windup, 3 shooting, 4 walking, 5 backing off, 7 dead or
	 * dormant, 8 knocked back.
	 */
	public byte state;
	/**
	 * Computed by updateVisibility and required by most update and collision paths; also toggled
	 * to make the invulnerable player blink.
	 */
	public boolean onScreen;
	public int frame;
	/**
	 * Milliseconds spent in the current state; also the animation clock passed to frameAt.
	 */
	public int stateTime;
	/**
	 * Milliseconds of damage immunity; takeDamage and tryHit ignore the actor while it is above
	 * zero.
	 */
	private int invulnTimer;
	/**
	 * For enemies, cleared once the death animation ends; for the boss, gates whether updateWorld
	 * runs updateStage.
	 */
	public boolean active;
	/**
	 * On pickups the pickup id, on effects the effect kind 0 to 2.
	 */
	public int kind;
	/**
	 * On bullets this is the damage dealt to what they hit.
	 */
	public int hp;
	public int maxHp;
	public boolean alive;
	/**
	 * Level-data bytes stored minus one, so 0 reads as -1. For the player: 0 melee weapon, 1
	 * selected ammo slot (2 to 6), 2 to 6 ammo counts with -1 meaning not owned, 7 bit flags that
	 * objects 6 to 8 and 19 to 22 require.
	 */
	public int[] params;
	/**
	 * Copy of the player's params restored on each resetLevel in challenge mode and after the
	 * stage 3 boss falls.
	 */
	public static int[] savedParams;
	/**
	 * Movement or aim target for enemies and type 17; on bullets the whole displacement from
	 * startX and startY.
	 */
	public int targetX;
	public int targetY;
	/**
	 * Bullet origin; for map actors the loaded position.
	 */
	public int startX;
	public int startY;
	/**
	 * Status effect, -1 for none: 0 costs 64 damage when it expires after 2000 ms, 1 halves dt, 2
	 * freezes movement; 5 is set on death from a frozen state. Bullets carry the status they
	 * inflict.
	 */
	public byte aiMode;
	/**
	 * Milliseconds since aiMode was set; statuses end when it passes 2000.
	 */
	public int modeTimer;
	/**
	 * Set true at the start of updateWorld; any enemy that checks the player's swing clears it,
	 * which skips the map-object interaction pass that frame.
	 */
	private static boolean hitChecked;
	/**
	 * Player facing on spawn, copied into heading by resetLevel.
	 */
	public static int startFacing;
	/**
	 * A 32-entry ring of dropped pickups, with poolIndex as the next slot.
	 */
	public static Actor[] pickups;
	public static int poolIndex;
	/**
	 * Hits the shield absorbs before it drops.
	 */
	public static int shieldHits;
	/**
	 * A 16-slot ring of defeated actors; recentHead is the next write slot and recentCount
	 * saturates at 16.
	 */
	public static Actor[] recentActors;
	public static int recentHead;
	public static int recentCount;
	/**
	 * addExtra pre-increments extraCount, so ids are stored from index 1.
	 */
	public static int extraCount;
	public static int[] extraIds;

	static {
		// -1 means no level completion is pending.
		pendingLevel = -1;
		stunDuration = 400;
		int[] tileSizeXs = new int[5];
		tileSizeXs[0] = -1;
		tileSizeXs[1] = 1;
		tileSizeXs[2] = -2;
		tileSizeXs[3] = 0;
		tileSizeXs[4] = 2;
		int[] tileSizeYs = new int[5];
		tileSizeYs[0] = 1;
		tileSizeYs[1] = 1;
		tileSizeYs[2] = 2;
		tileSizeYs[3] = 2;
		tileSizeYs[4] = 2;
		dirDx = new int[9];
		dirDx[0] = 0; dirDx[1] = 1 << 10;
		dirDx[2] = 0; dirDx[3] = -1 << 10;
		// 723 is 1024 divided by the square root of two, rounded, so diagonal steps have the same
		// length as straight ones.
		dirDx[4] = 723; dirDx[5] = 723; dirDx[6] = -723; dirDx[7] = -723;
		dirDx[8] = 0;
		dirDy = new int[9];
		dirDy[0] = -1024; dirDy[1] = 0;
		dirDy[2] = 1024; dirDy[3] = 0;
		dirDy[4] = -723; dirDy[5] = 723; dirDy[6] = 723; dirDy[7] = -723;
		dirDy[8] = 0;

		// Indexed by pickup id minus 4.
		pickupAmounts = new byte[]{15, 15, 15, 10, 10};
		messageShown = false;
		maxAmmo = 100;
		target = null;
		cooldownTable = new int[]{200, 400};
		shielded = false;
		restoreFlag = false;
		spawnPoint = new int[3];
		poolIndex = 0;
	}


	/**
	 * Binds the GameScreen, loads max health and lives from the save data, and builds the muzzle
	 * offsets and the pickup, effect and bullet pools; must precede resetLevel and updateWorld.
	 */
	public static final void init(GameScreen world) {
		Actor.world = world;
		shielded = false;
		// maxHealth starts at 384, plus the 128 of each max-health pickup counted in saveData[2].
		maxHealth = (short)(384 + (GameUtil.saveData[2] << 7));
		lives = GameUtil.saveData[1];
		kills = new int[5];
		for (int i = 0; i < 5; i++)
			kills[i] = 0;
		// Offsets are written in pixels and shifted into fixed point below; direction 0 starts
		// shots 23 pixels above the feet.
		dirOffsetX = new int[8];
		dirOffsetY = new int[8];
		dirOffsetX[0] = 0; dirOffsetY[0] = -23;
		dirOffsetX[2] = 0; dirOffsetY[2] = 4;
		dirOffsetX[1] = 9; dirOffsetY[1] = -8;
		dirOffsetX[3] = -9; dirOffsetY[3] = -8;
		dirOffsetX[5] = 13; dirOffsetY[5] = 0;
		dirOffsetX[6] = -14; dirOffsetY[6] = 0;
		dirOffsetX[4] = 13; dirOffsetY[4] = -14;
		dirOffsetX[7] = -14; dirOffsetY[7] = -14;
		for (int i = 0; i < 8; i++) {
			dirOffsetX[i] <<= 10;
			dirOffsetY[i] <<= 10;
		}
		// The constructor leaves these alive; resetLevel marks every pickup dead before play.
		pickups = new Actor[32];
		int i = pickups.length;
		while (--i >= 0)
			pickups[i] = new Actor((short)0, (short)0, (byte)31, (byte)0);
		shieldHits = 0;
		effectIndex = 0;
		effects = new Actor[8];
		for (short j = 0; j < effects.length; j++) {
			effects[j] = new Actor(j, (short)0, (byte)0, (byte)0);
			effects[j].alive = false;
			effects[j].kind = 0;
		}
		bullets = new Actor[32];
		for (int k = 0; k < bullets.length; k++) {
			bullets[k] = new Actor((short)k, (short)0, (byte)2, (byte)0);
			bullets[k].alive = false;
			// Bullets start on frame 24.
			bullets[k].frame = 24;
		}
		bulletIndex = 0;
		// Clears the recent-kill ring, which refreshRecent later fills.
		initPools();
	}

	/**
	 * Drops the per-level references; the pools and world stay until releaseAll.
	 */
	public static final void release() {
		savedMain = null;
		mainActor = null;
		if (actors != null)
			for (int i = 0; i < actors.length; i++)
				actors[i] = null;
		actors = null;
		tileFlagsA = null;
		tileFlagsB = null;
		units = null;
	}

	/**
	 * Drops everything init built plus the level data, so init must run again before any update.
	 */
	public static final void releaseAll() {
		if (bullets != null)
			for (int i = 0; i < bullets.length; i++)
				bullets[i] = null;
		bullets = null;
		if (pickups != null) {
			for (int i = 0; i < pickups.length; i++)
				pickups[i] = null;
		}
		pickups = null;
		if (effects != null)
			for (int i = 0; i < effects.length; i++)
				effects[i] = null;
		effects = null;
		dirOffsetX = null;
		dirOffsetY = null;
		world = null;
		release();
	}

	/**
	 * Pixel-space wall test. A tile is split into four 9-pixel quadrants: xOff adds 2 for the
	 * right half and yOff adds 4 for the bottom half, so each flag byte holds two bits per
	 * quadrant and flag (1 or 2) picks one. For px 30, bx is 1 and 30 - 18 = 12 is at least 9, so
	 * the right half is used. Points off the map count as blocked.
	 */
	private static final boolean blockedAt(int flag, int px, int py) {
		int bx = px / 18, by = py / 18;
		int xOff = (px - bx * 18 < 9) ? 0 : 2;
		int yOff = (py - by * 18 < 9) ? 0 : 4;
		if (by >= world.tileMap.length || by < 0)
			return true;
		if (bx >= world.tileMap[0].length || bx < 0)
			return true;
		int cellIdx = world.tileMap[by][bx];
		int mask = flag << (xOff + yOff);
		if (cellIdx > 0) {
			return (tileFlagsA[cellIdx] & mask) != 0;
		} else if (cellIdx < 0) {
			return (tileFlagsB[-cellIdx] & mask) != 0;
		}
		return false;
	}

	// Returns the first blocked half-tile on the line to the player, packed as (x << 15) + y.
	private final int nextTileToward(int flag) {
		// Distances in whole pixels; dist is the rounded length of the line to the player.
		int dx = player.posX - posX >> 10, dy = player.posY - posY >> 10;
		int dist = GameUtil.isqrt(dx * dx + dy * dy);
		int x2 = posX >> 10, y2 = posY >> 10;
		// A wall object (types 19 to 22) across the line returns this actor's own half-tile, which
		// updateAI treats as not seeing the player.
		if (blockedByWall(x2, y2, player.posX >> 10, player.posY >> 10))
			return ((x2 / 9) << 15) + (y2 / 9);
		// Samples every 4 pixels from 1 up to dist; with dist 0 the loop is skipped and the
		// player's half-tile comes back, meaning sight.
		for (int i = 1; i < dist; i += 4) {
			int x3 = (dx * i) / dist + (posX >> 10);
			int y3 = (dy * i) / dist + (posY >> 10);
			if (blockedAt(flag, x3, y3))
				return ((x3 / 9) << 15) + (y3 / 9);
		}
		return ((player.posX >> 10) / 9 << 15) + (player.posY >> 10) / 9;
	}

	/**
	 * Besides setting the instance fields, every construction rewrites the shared tuning values
	 * (speeds, forceTable, hpTable, ranges), so edits to those statics last only until the next
	 * Actor is built.
	 */
	public Actor(short kind, short hp, byte type, byte prevDir) {
		baseSpeed = 62;
		chargeSpeed = baseSpeed - (baseSpeed >> 1);
		forceTable = new int[11];
		forceTable[0] = 128;
		forceTable[1] = 256;
		forceTable[2] = 256;
		forceTable[3] = 192;
		forceTable[4] = 512;
		forceTable[5] = 128;
		forceTable[6] = 64; forceTable[7] = 128; forceTable[8] = 64; forceTable[9] = 0; forceTable[10] = 384;
		sightRange = 64512;
		bulletLifetime = 1700;
		hpTable = new short[3][4];
		hpTable[0][0] = 256;
		hpTable[1][0] = 256;
		hpTable[2][0] = 384;
		hpTable[0][1] = 256;
		hpTable[1][1] = 384;
		hpTable[2][1] = 512;
		hpTable[0][2] = 256;
		hpTable[1][2] = 512;
		hpTable[2][2] = 640;
		hpTable[0][3] = 256;
		hpTable[1][3] = 512;
		hpTable[2][3] = 512;
		meleeRange = 23040;
		longRange = 27648;
		mediumRange = 18432;
		// 9 * 2 * 512 is 9216, nine pixels, making the limit 31.5 pixels.
		attackRangeLimit = meleeRange + 9 * 2 * 512;
		this.hp = hp;
		maxHp = hp;
		this.kind = kind;
		state = 0;
		this.type = type;
		alive = true;
		active = false;
		this.prevDir = prevDir;
		dir = prevDir;
		frame = 0;
		heading = dir;
		distSq = 0;
	}

	/**
	 * Reads one actor record: type, a param count, that many param bytes, then tile x and y. Any
	 * exception, such as end of stream, gives false.
	 */
	public final boolean readState(DataInputStream dis) {
		try {
			dir = GameUtil.random(8);
			type = dis.readByte();
			int t;
			// With a count of zero params keeps its old value, which is null on a fresh actor.
			if ((t = dis.readUnsignedByte()) > 0)
				params = new int[t];
			for (int i = 0; i < t; i++)
				params[i] = dis.readUnsignedByte() - 1;
			tileX = dis.readUnsignedByte();
			tileY = dis.readUnsignedByte();
			spawnTileX = tileX;
			spawnTileY = tileY;
			// x is the tile's centre; y is 13 pixels into the tile.
			posX = (tileX * 9 * 2 + 9) << 10;
			posY = (tileY * 9 * 2 + 7 + 6) << 10;
			startX = posX;
			startY = posY;
			// maxHp is still the value given to the constructor here; resetActors replaces it for
			// enemy types 1 to 4.
			hp = maxHp;
			frame = dir;
			if (type == 0) {
				hp = maxHealth;
				maxHp = maxHealth;
				// The player record's params are replaced by a fresh loadout: melee weapon 0,
				// selected slot 2 and every ammo slot unowned (-1).
				params = new int[8];
				spawnPoint[0] = tileX;
				spawnPoint[1] = tileY;
				startFacing = 0;
				dir = 0;
				hp = maxHealth;
				maxHp = maxHealth;
				weaponType = (byte)params[0];
				params[1] = 2;
				params[6] = -1; params[3] = -1; params[5] = -1; params[4] = -1; params[2] = -1;
				player = this;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Visible means within 9 pixels of the viewport horizontally and 18 pixels vertically;
	 * updateWorld runs enemy AI only for visible actors.
	 */
	public final void updateVisibility() {
		onScreen = posX >> 10 > world.viewX - 9
				&& posX >> 10 < world.viewX + GameUtil.screenWidth + 9
				&& posY >> 10 > world.viewY - 9 * 2
				&& posY >> 10 < world.viewY + GameUtil.screenHeight + 9 * 2;
	}

	/**
	 * Type 1's ranged burst. With weaponType 0 the timer is set to 400 and updateAI fires again at
	 * -400, so shots come 800 ms apart; when chargeCount reaches 0 the next call only reloads
	 * three shots and doubles the timer, so the gap after a burst is 800 + 1200 = 2000 ms.
	 */
	private final void fireShot() {
		timer = cooldownTable[weaponType] << 1;
		stateTime = 0;
		heading = dir = directionTo(player.posX - posX, player.posY - posY);
		velX = 0;
		velY = 0;
		if (chargeCount > 0) {
			// The aim point sits 9 pixels above the target's feet.
			fireBullet(posX + dirOffsetX[heading], posY + dirOffsetY[heading], targetX, targetY - (9 << 10));
			chargeCount--;
		} else {
			chargeCount = 3;
			timer <<= 1;
		}
	}

	/**
	 * Enters windup (state 2). The timer is 3000 ms for type 4, 800 for type 1 and 400 otherwise,
	 * plus 120 for type 3, giving 520.
	 */
	private final void beginWindup() {
		stateTime = 0;
		state = 2;
		timer = (type == 4 ? 1500 : cooldownTable[type == 1 ? 1 : 0]) << 1;
		if (type == 3)
			timer += 120;
		// Type 1 aims 18 pixels above the player's feet; others keep the facing they already have.
		heading = (type != 1) ? dir : directionTo(player.posX - posX, player.posY - posY - 18432);
	}

	/**
	 * Points the velocity at targetX and targetY with speed chargeSpeed per millisecond, halved
	 * for type 5, and sets state 4; callers that want another state overwrite it afterwards.
	 */
	private final void moveToward(int dt) {
		prevDir = dir;
		state = 4;
		int[] vel = GameUtil.scaleVector((targetX - posX) >> 10, (targetY - posY) >> 10,
				dt * (type == 5 ? chargeSpeed >> 1 : chargeSpeed));
		this.velX = vel[0] >> 10;
		this.velY = vel[1] >> 10;
	}

	private final void updateAI(int dt) {
		modeTimer += dt;
		// Dead enemies only run their death clock: after 1200 ms they go to state 7 and stop being
		// updated.
		if (!alive) {
			stateTime += dt;
			if (aiMode != 5 && modeTimer > 600)
				aiMode = -1;
			if (stateTime > 1200) {
				state = 7;
				onScreen = false;
				active = false;
				aiMode = -1;
			}
			return;
		}
		// Status handling: an expiring mode 0 deals 64 damage once, and mode 1 halves dt so the
		// enemy runs at half speed.
		if (aiMode >= 0) {
			if (modeTimer > 2000) {
				if (aiMode == 0) {
					takeDamage(64);
					if (!alive) return;
				}
				aiMode = -1;
			} else if (aiMode == 1)
				dt >>= 1;
		}
		timer -= dt;
		invulnTimer -= dt;
		// The player's swing is resolved from the enemy's side; if it lands, the enemy skips the
		// rest of its frame.
		if (player.state == 2 && state != 8
				&& Math.abs(posX - player.posX) <= meleeRange
				&& Math.abs(posY - player.posY) <= meleeRange) {
			hitChecked = false;
			if (player.timer <= 0 && player.tryHit(this, meleeRange, forceTable[player.weaponType]))
				return;
		}
		// A frozen enemy idles and does nothing else.
		if (aiMode == 2) {
			state = 0;
			return;
		}
		int dx = player.posX - posX, dy = player.posY - posY;
		int dxt = dx >> 10, dyt = dy >> 10;
		boolean inRange = false;
		int ptx = (player.posX >> 10) / 9;
		int pty = (player.posY >> 10) / 9;
		// Sight test: the enemy sees the player when the first blocked half-tile on the line is
		// the player's own.
		int dirResult = nextTileToward(2);
		int ntx = dirResult >> 15, nty = dirResult & 32767;
		if (ptx == ntx && pty == nty) {
			if (type != 18) {
				dir = directionTo(dx, dy);
				// Diagonals fold to sideways facings: 4 and 5 become 1, 6 and 7 become 3.
				dir = (((dir == 6 ? 3 : dir == 4 ? 1 : dir) & 3));
			}
			inRange = true;
		}
		if (type != 18 && state != 5 && state != 8) {
			if (prevDir != dir)
				prevDir = dir;
			stateTime += dt;
			if (state == 0)
				stateTime = 0;
			dir = ((dir == 6 ? 3 : dir == 4 ? 1 : dir) & 3);
			// Type 5 always uses animation row 16; type 2's rows start at 8.
			frame = world.tileSets[type].frameAt(stateTime, type == 5 ? 16 : dir + (type == 2 ? 8 : 0));
		}
		distSq = dxt * dxt + dyt * dyt;
		if (inRange) {
			if (state != 5 && state != 8) {
				targetX = player.posX;
				targetY = player.posY;
			}
			// Lock-on: among visible enemies within sightRange, the one nearest the player becomes
			// lockedTarget, with player.distSq holding the best distance so far this frame.
			int range = sightRange >> 10;
			if (hasTarget && Math.abs(dxt) <= range && Math.abs(dyt) <= range && distSq <= player.distSq) {
				player.distSq = distSq;
				lockedTarget = this;
			}
			// An enemy within attackRangeLimit on both axes drops hasTarget and the lock for the
			// rest of this frame, so updateAim leaves the aim point alone.
			if (Math.abs(dx) < attackRangeLimit && Math.abs(dy) < attackRangeLimit) {
				if (distSq < player.distSq)
					player.distSq = distSq;
				hasTarget = false;
				lockedTarget = null;
			}
		}
		if (type == 18)
			return;
		// Knockback moves the enemy half the remaining distance to its target each frame,
		// independent of dt. When the timer runs out, an enemy whose hp fell during the hit dies
		// now; tryHit kept it alive until this point.
		if (state == 8 && type != 5) {
			prevDir = dir;
			velX = (targetX - posX) >> 1;
			velY = (targetY - posY) >> 1;
			if (timer <= 0) {
				if (hp <= 0)
					alive = false;
				frame = type == 1 ? 24 : type == 3 ? 30 :
						type == 2 ? 29 : type == 4 ? 8 : 0;
				state = 0;
				timer = 0;
			}
			return;
		}
		if (inRange) {
			// Attack range by type: type 1 uses 63 pixels, type 3 27 or 18 pixels by difficulty,
			// types 2 and 4 18 pixels, any other 0.
			int range = type == 1 ? sightRange : type == 3 ? (GameUtil.difficulty != 0 ? longRange : mediumRange)
					: type == 2 ? mediumRange : type == 4 ? mediumRange : 0;
			// Type 5 chases and bites within 18 pixels on both axes. Out of range resets the timer
			// to 600, so the first bite lands 600 ms after closing in and later bites every 1000
			// ms.
			if (type == 5) {
				moveToward(dt);
				if (Math.abs(player.posX - posX) >= 18432 ||
						Math.abs(player.posY - posY) >= 18432) {
					timer = 600;
					return;
				}
				if (timer < 0) {
					player.takeDamage(64);
					timer = 1000;
					return;
				}
			} else if (state != 2 && state != 3) {
				// Backing off (state 5) continues until the timer runs out.
				if (state == 5) {
					moveToward(dt);
					state = 5;
					if (timer <= 0) {
						state = 0;
						timer = 0;
						return;
					}
				} else if (type <= 4) {
					// The approach target moves halfway along the larger axis only. With the
					// player 40 pixels right and 10 below, targetX becomes 20 pixels right while
					// targetY stays on the player.
					dir = ((dir == 6 ? 3 : dir == 4 ? 1 : dir) & 3);
					int dxAbs = Math.abs(dx);
					int dyAbs = Math.abs(dy);
					if (dxAbs < dyAbs)
						targetY = posY + (dy >> 1);
					else
						targetX = posX + (dx >> 1);
					// Outside attack range the enemy keeps moving, and except for type 1 the timer
					// is pinned at 150, so a windup starts 150 ms after the player comes within
					// range.
					if (dxAbs > range || dyAbs > range) {
						if (type != 1)
							timer = 150;
						moveToward(dt);
						return;
					}
					if (timer <= 0) {
						beginWindup();
						return;
					}
				}
			} else {
				// Windup and attack states: type 1 fires its burst, types 2 and 3 strike once the
				// windup timer ends, and type 4 charges.
				if (type != 4) {
					if (type == 1) {
						if (aiMode == 1) {
							if (timer <= -500)
								fireShot();
						} else if (timer <= -400)
							fireShot();
						// During a reload the animation is held at time 256.
						if (chargeCount == 3)
							stateTime = 256;
					} else if (timer <= 0) {
						attackTarget(player, range);
						state = 0;
						frame = world.tileSets[type]
								.frameAt(0, (type == 3 ? 0 : type == 2 ? 8 : 0) + 4 + heading);
						return;
					}
					frame = world.tileSets[type].frameAt(stateTime,
							(type == 1 ? 0 : type == 3 ? 0 : type == 2 ? 8 : 0) + 4 + heading);
					return;
				}
				// Type 4 hits when the player is within range along its facing axis and a quarter
				// of it across, for example 18 by 4.5 pixels when facing sideways. On a hit it
				// heads to twice the offset away and backs off for 300 ms.
				moveToward(dt);
				if (Math.abs(player.posX - posX) < ((dir & 1) != 0 ? range : range >> 2) &&
						Math.abs(player.posY - posY) < ((dir & 1) != 0 ? range >> 2 : range)) {
					player.takeDamage(64);
					timer = 300;
					targetX = posX - (dx << 1);
					targetY = posY - (dy << 1);
					moveToward(dt);
					state = 5;
					return;
				}
			}
		} else
			state = 0;
	}

	/**
	 * Resolves this actor's melee strike on act. A strike needs act within range on both axes and
	 * either close (under 9 pixels on both axes) or roughly faced: with act straight above
	 * (direction 0), facings 0 and 1 both count. Objects 6 to 9 and 19 to 22 report a hit without
	 * damage so updateWorld can handle them.
	 */
	private final boolean tryHit(Actor act, int range, int force) {
		if (act.invulnTimer > 0)
			return false;
		int dx = act.posX - posX;
		int dy = act.posY - posY;
		byte d2 = directionTo(dx >> 10, dy >> 10);
		if (dir != (d2 & 3) && dir != (d2 + 1 & 3) && (Math.abs(dy) >= 9216 || Math.abs(dx) >= 9216)
				|| Math.abs(dx) >= range || Math.abs(dy) >= range)
			return false;
		if ((act.type >= 6 && act.type <= 9) || (act.type >= 19 && act.type <= 22))
			return true;
		// The player turns toward whoever hit it.
		if (act.type == 0) {
			player.dir = directionTo(-(dx >> 10), -(dy >> 10));
			player.dir = (((player.dir == 6 ? 3 : player.dir == 4 ? 1 : player.dir) & 3));
		}
		if (act.aiMode != 2) {
			// Weapon 2 inflicts status 0 and weapon 3 status 1; a frozen target (mode 2) keeps its
			// state and is not knocked back.
			if (weaponType == 2 || weaponType == 3) {
				act.aiMode = weaponType == 2 ? (byte)0 : (byte)1;
				act.modeTimer = 0;
			}
			if (act.type != 0 && act.type != 18)
				act.setStunned();
		}
		int savedFrame = act.frame;
		act.takeDamage(force);
		// A knocked-back enemy that would die is kept alive with 1000 ms of immunity and its old
		// frame; updateAI ends its life when the knockback finishes.
		if (!act.alive && act.state == 8 && act.type != 5 && aiMode != 5) {
			act.alive = true;
			act.invulnTimer = 1000;
			act.frame = savedFrame;
		}
		spawnEffect(0, act.posX, act.posY);
		if (player.alive)
			GameUtil.playSound(4, false);
		return true;
	}

	/**
	 * Types 2 and 3 strike for 128; other types deal 0.
	 */
	private final void attackTarget(Actor act, int range) {
		tryHit(act, range, type == 3 ? 128 :
				type == 2 ? 128 : 0);
	}

	/**
	 * timer holds the period (params[1] * 50 ms). Type 16 stays harmful from timer to 2 * timer
	 * ms and then restarts, while type 17 fires once per period. The warning sound plays within dt
	 * of the period's end.
	 */
	public final void updateSpawn(int dt) {
		if (!active)
			return;
		stateTime += dt;
		if (stateTime > timer) {
			if (type == 16) {
				frame = 55;
				// The harmful area is an 18-pixel square from 9 pixels left of the spawner and
				// from 13.5 pixels above its feet.
				int left = posX - 9216, top = posY - 18432 + 4608;
				if (player.posX > left && player.posX < left + 18432
						&& player.posY > top && player.posY < top + 18432)
					player.takeDamage(64);
			} else {
				if (onScreen && player.alive)
					GameUtil.playSound(5, false);
				fireBullet(posX, posY - (dir == 0 ? 9216 : 0), targetX, targetY);
				stateTime = 0;
			}
			if (stateTime > timer << 1)
				stateTime = 0;
		} else {
			if (onScreen && stateTime > timer - dt)
				GameUtil.playSound(9, false);
			frame = 54;
		}
	}


	/**
	 * Sets up mainActor and its units for the current stage: hp, facing, frame and phase counters.
	 * Expects mainActor to be loaded and the stage to be one of the eight handled below.
	 */
	public static final void loadStage() {
		units = null;
		if (stage == 3) {
			mainActor.maxHp = 2560;
			mainActor.dir = 1;
			mainActor.hp = mainActor.maxHp;
			units = new Actor[0];
			mainActor.frame = 0;
			mainActor.timer = 0;
			mainActor.chargeCount = 0;
			mainActor.weaponType = 0;
			mainActor.invulnTimer = 256;
			// Stage 3 recentres the boss vertically on its spawn tile.
			mainActor.posY = (mainActor.spawnTileY * 9 * 2 + 9) << 10;
		} else if (stage == 1) {
			mainActor.maxHp = 1920;
			mainActor.hp = mainActor.maxHp;
			units = new Actor[0];
			mainActor.dir = 2;
			mainActor.frame = world.iconSet.frameAt(0, mainActor.dir);
		} else if (stage == 6) {
			mainActor.maxHp = 3840;
			mainActor.hp = mainActor.maxHp;
			// Stage 6 builds eight escort units; unit 0 leads with a speed multiplier of 3 and
			// starts 36 pixels below the boss.
			units = new Actor[8];
			mainActor.dir = 0;
			mainActor.frame = world.iconSet.frameAt(0, mainActor.dir);
			for (int i = 0; i < 8; i++) {
				units[i] = new Actor((short)(byte)mainActor.kind, (short)2,
						(byte)mainActor.type, (byte)mainActor.dir);
				units[i].aiMode = -1;
			}
			units[0].dir = 1;
			units[0].chargeCount = 3;
			units[0].frame = world.iconSet.frameAt(0, units[0].dir);
			units[0].posX = mainActor.posX;
			units[0].posY = mainActor.posY + 36864;
			units[0].tileX = (units[0].posX >> 10) / 18;
			units[0].tileY = (units[0].posY >> 10) / 18;
			// Called with dt 0 so the units take their formation positions without moving or
			// attacking.
			mainActor.updateStage(0);
		} else if (stage == 5) {
			mainActor.maxHp = 2560;
			mainActor.hp = mainActor.maxHp;
			// Stage 5 builds eight units at the arena's left edge below the bottom; updateStage
			// sends them across from random edges.
			units = new Actor[8];
			for (int i = 0; i < 8; i++) {
				units[i] = new Actor((short)(byte)mainActor.kind, (short)2,
						(byte)mainActor.type, (byte)mainActor.dir);
				units[i].aiMode = -1;
				GameUtil.setSeed((int)(System.currentTimeMillis() & 16777215L));
				units[i].posX = (world.minX << 10);
				units[i].posY = (world.maxY + GameUtil.spawnOffset << 10);
				units[i].maxHp = mainActor.maxHp;
				units[i].hp = mainActor.maxHp;
				units[i].tileX = units[i].posX >> 10;
				units[i].tileX /= 9 * 2;
				units[i].tileY = units[i].posY >> 10;
				units[i].tileY /= 9 * 2;
			}
			mainActor.dir = units[0].dir;
			mainActor.frame = units[0].frame;
			mainActor.posX = units[0].posX;
			mainActor.posY = units[0].posY;
			mainActor.tileX = units[0].tileX;
			mainActor.tileY = units[0].tileY;
			mainActor.updateStage(0);
		} else if (stage == 0 || stage == 2) {
			GameUtil.setSeed((int)(System.currentTimeMillis() & 16777215L));
			// Boss hp is 10 << 7 = 1280 in stage 0 and 30 << 7 = 3840 in stage 2.
			mainActor.maxHp = (stage == 0 ? 10 : 30) << 7;
			mainActor.hp = mainActor.maxHp;
			units = new Actor[4];
			mainActor.dir = 1;
			mainActor.timer = 0;
			mainActor.invulnTimer = 256;
			mainActor.frame = 4;
			for (int i = 0; i < 4; i++) {
				// Four type 5 units start dormant (state 7); updateStage wakes them.
				units[i] = new Actor((short)(byte)mainActor.kind,
						(short)2, (byte)5, (byte)mainActor.dir);
				units[i].state = 7;
			}
		} else if (stage == 4) {
			mainActor.maxHp = 2560;
			mainActor.hp = mainActor.maxHp;
			units = new Actor[0];
			mainActor.dir = 2;
			mainActor.frame = mainActor.dir;
			mainActor.timer = 0;
			mainActor.chargeCount = 0;
			mainActor.weaponType = 0;
			mainActor.invulnTimer = 256;
		} else if (stage == 7) {
			mainActor.maxHp = 5760;
			mainActor.hp = mainActor.maxHp;
			units = new Actor[0];
			mainActor.dir = 2;
			mainActor.frame = mainActor.dir;
			mainActor.timer = 0;
			mainActor.chargeCount = 0;
			mainActor.weaponType = 0;
			mainActor.invulnTimer = 256;
		}
		for (int i = 0; i < units.length; i++)
			units[i].updateVisibility();
		unitCount = units.length;
	}

	/**
	 * Per-frame boss logic, run on mainActor. It first moves bullets against the units and runs
	 * unit AI, then runs updateAI for the boss itself, then the stage's own phases.
	 */
	private final void updateStage(int dt) {
		int savedChargeSpeed = chargeSpeed;
		// Stages 0 and 2 speed up their units by a quarter and restore the speed afterwards.
		if (stage == 0 || stage == 2)
			chargeSpeed = (savedChargeSpeed * 10) / 8;
		if (dt > 0) {
			int i = bullets.length;
			while (--i >= 0)
				if (bullets[i].alive)
					bullets[i].updateBullet(dt, units);
			for (int i2 = 0; i2 < unitCount; i2++) {
				units[i2].updateVisibility();
				if (units[i2].active && (stage == 0 || stage == 2))
					units[i2].updateAI(dt);
				units[i2].modeTimer += dt;
				if (units[i2].modeTimer > 2000)
					units[i2].aiMode = -1;
			}
		}
		if (stage == 0 || stage == 2)
			chargeSpeed = savedChargeSpeed;
		// In stages 1 and 6 the boss borrows type 3's melee AI for this updateAI call; type goes
		// back to 18 right after.
		if (stage == 1 || stage == 6)
			type = 3;
		if (dt > 0)
			updateAI(dt);
		if (type != 18)
			type = 18;
		if (!mainActor.alive)
			return;
		if (stage == 3) {
			// 9 * 2 * 512 is 9 pixels: the player cannot pass closer than that to the boss's left
			// side.
			if (player.posX < mainActor.posX + 9 * 2 * 512)
				player.posX = (mainActor.posX + 9 * 2 * 512);
			timer -= dt;
			// Stage 3 cycles through chargeCount phases 0 to 4, and after 4 it restarts at 1:
			// wait, quick strike at 9 pixels, long strike at 22 pixels, guard with immunity, rest.
			// Low clock bits add jitter, for example 750 to 1005 ms for the wait.
			if (timer < 0) {
				if (chargeCount == 0) {
					frame = 1;
					timer = 750 + (int)(System.currentTimeMillis() & 255L);
					invulnTimer = 0;
				} else if (chargeCount == 1) {
					frame = 2;
					timer = 200 + (int)(System.currentTimeMillis() & 63L);
					tryHit(player, 9216, forceTable[0]);
					invulnTimer = 0;
				} else if (chargeCount == 2) {
					frame = 3;
					timer = 3000 + (int)(System.currentTimeMillis() & 255L);
					if (!tryHit(player, 22528, forceTable[0]))
						spawnEffect(0, posX + 20480, posY - 9216);
					invulnTimer = 0;
				} else if (chargeCount == 3) {
					frame = 2;
					timer = 175 + (int)(System.currentTimeMillis() & 63L);
					invulnTimer = 9999;
				} else if (chargeCount == 4) {
					frame = 1;
					timer = 400 + (int)(System.currentTimeMillis() & 127L);
					chargeCount = 0;
					invulnTimer = 0;
				}
				chargeCount++;
			}
		} else if (stage == 1) {
			return;
		} else if (stage == 6) {
			// The lead unit slides sideways by chargeCount * dt << 5 per frame; with chargeCount 2
			// and dt 50 that is 3200, about 3.1 pixels.
			units[0].posX += (dt * units[0].chargeCount << 5);
			// Past the arena margin the lead re-enters from a random side at the player's height.
			if (units[0].posX >> 10 < world.minX - GameUtil.marginX ||
					units[0].posX >> 10 > world.maxX + GameUtil.marginX) {
				if ((System.currentTimeMillis() & 1L) != 0L) {
					units[0].chargeCount = 2;
					units[0].dir = 1;
					units[0].posX = (world.minX - GameUtil.marginX << 10);
				} else {
					units[0].chargeCount = -2;
					units[0].dir = 3;
					units[0].posX = (world.maxX + GameUtil.marginX << 10);
				}
				units[0].posY = player.posY;
			}
			units[0].stateTime += dt;
			units[0].frame = world.iconSet.frameAt(units[0].stateTime, units[0].dir);
			for (int i2 = 0; i2 < unitCount; i2++) {
				if (i2 > 0) {
					units[i2].dir = i2 < 4 ? units[0].dir : units[0].dir + 2 & 3;
					// Units 1 to 3 take formation slots from their index bits: x adds column * 18
					// + row * 9 and y adds row * 18, so unit 3 sits 27 pixels right and 18 below
					// the lead. Units 4 to 7 mirror that slot across the arena and face the other
					// way.
					int column = i2 & 3 & 1;
					int row = (i2 & 3 & 2) >> 1;
					int unitX = (units[0].posX >> 10) + (column * 18 + (row * 18 >> 1));
					int unitY = (units[0].posY >> 10) + row * 18;
					if (i2 < 4) {
						units[i2].posX = unitX << 10;
						units[i2].posY = unitY - 9 << 10;
					} else {
						units[i2].posX = (world.maxX - (unitX - world.minX)) << 10;
						units[i2].posY = (unitY + 9 << 10);
					}
				}
				// Each unit's animation clock is offset by i2 * 1337 ms so the formation does not
				// animate in step.
				units[i2].frame = world.iconSet.frameAt(units[0].stateTime + i2 * 1337, units[i2].dir);
				units[i2].tileX = units[i2].posX / 18 >> 10;
				units[i2].tileY = units[i2].posY / 18 >> 10;
				if (dt > 0)
					units[i2].tryHit(player, 9216, forceTable[5]);
			}
		} else if (stage == 5) {
			// Units 0 to 3 that leave the arena margin re-enter from a random edge, crossing the
			// player's row or column (the arena centre while the boss is inactive) at a random
			// offset of -18 to 17 pixels.
			for (int i = 0; i < units.length; i++) {
				if (i < 4 && (units[i].posX >> 10 < world.minX - GameUtil.marginX ||
						units[i].posX >> 10 > world.maxX + GameUtil.marginX ||
						units[i].posY >> 10 < world.minY - GameUtil.marginY ||
						units[i].posY >> 10 > world.maxY + GameUtil.marginY)) {
					units[i].aiMode = -1;
					int off = (GameUtil.random(26 + 10) - 9 * 2 << 10);
					if ((GameUtil.random(7) & 1) == 0) {
						if (!mainActor.active)
							units[i].posY = (world.minY
									+ (world.maxY - world.minY) / 2) << 10;
						else
							units[i].posY = player.posY;
						units[i].posY += off;
						if ((GameUtil.random(3) & 1) == 0) {
							units[i].posX = (world.maxX + 9 * 2 << 10);
							units[i].dir = 3;
							units[i].chargeCount = -2;
						} else {
							units[i].posX = (world.minX - 9 * 2 << 10);
							units[i].dir = 1;
							units[i].chargeCount = 2;
						}
					} else {
						if (!mainActor.active)
							units[i].posX = (world.minX + (world.maxX - world.minX) / 2) << 10;
						else
							units[i].posX = player.posX;
						units[i].posX += off;
						if ((GameUtil.random(3) & 1) == 0) {
							units[i].posY = (world.maxY + 9 * 2 << 10);
							units[i].dir = 0;
							units[i].chargeCount = -2;
						} else {
							units[i].posY = (world.minY - 9 * 2 << 10);
							units[i].dir = 2;
							units[i].chargeCount = 2;
						}
					}
				}
				if (units[i].dir == 0 || units[i].dir == 2) {
					Actor act = units[i];
					act.posY = (int)(act.posY
							+ ((dt * units[i & 3].chargeCount
							+ (System.currentTimeMillis() & 7L)) << 5));
				} else {
					Actor act = units[i];
					act.posX = (int)(act.posX
							+ ((dt * units[i & 3].chargeCount
							+ (System.currentTimeMillis() & 7L)) << 5));
				}
				// Units 4 to 7 trail their lead unit (i & 3) by 9 pixels on each axis.
				if (i > 3) {
					units[i].posX = (units[i & 3].posX + 9216);
					units[i].posY = (units[i & 3].posY + 9216);
				}
				units[i].tileX = units[i].posX / 18 >> 10;
				units[i].tileY = units[i].posY / 18 >> 10;
				units[i].frame = world.iconSet.frameAt(mainActor.stateTime + i * 1337, units[i & 3].dir);
				if (dt > 0) {
					units[i].tryHit(player, 9216, forceTable[0]);
					// When the player's swing lands on a unit, the boss gets 200 ms of immunity;
					// takeDamage checks it for every type 18 actor, so further hits in that time
					// leave the shared hp alone.
					if (units[i].isTouchingPlayer())
						mainActor.invulnTimer = cooldownTable[0];
				}
			}
			mainActor.stateTime += dt;
			mainActor.dir = units[0].dir;
			mainActor.frame = units[0].frame;
			mainActor.posX = units[0].posX;
			mainActor.posY = units[0].posY;
			mainActor.tileX = units[0].tileX;
			mainActor.tileY = units[0].tileY;
		} else if (stage == 0 || stage == 2) {
			// Stages 0 and 2: while the timer is negative, the boss checks whether all four units
			// are down. If so it shows frame 26 and can be hurt; otherwise it stays immune for
			// another 200 ms. Because that first test catches every negative timer, the respawn
			// branch runs only with frame 26 shown, 3000 ms (stage 0) or 4000 ms (stage 2) later.
			mainActor.timer -= dt;
			if (mainActor.timer < 0 && mainActor.frame != 26) {
				int defeated = 0;
				for (int k = 0; k < 4; k++)
					if (units[k].state == 7 || units[k].frame == 0)
						defeated++;
				if (defeated == 4) {
					mainActor.frame = 26;
					mainActor.invulnTimer = 0;
					return;
				}
				mainActor.timer = 200;
				mainActor.invulnTimer = mainActor.timer;
			} else if (mainActor.timer < (stage == 0 ? -3000 : -4000)
					&& mainActor.frame != 25) {
				boolean found = false;
				for (int i = 0; i < units.length; i++) {
					// A unit counts as down in state 7 or on its death frame 0.
					if (units[i].state == 7 || units[i].frame == 0) {
						units[i].aiMode = 4;
						units[i].modeTimer = 1000;
						int left = world.minX + 9 * 2 * 3, right = world.maxX - 9 * 2 * 3;
						int top = world.minY + 9 * 2 * 3, bottom = world.maxY - 9 * 2 * 2;
						// Placement is retried until no other living unit lies within 18 pixels on
						// both axes.
						int trials = 1;
						while (trials > 0) {
							trials = 0;
							units[i].posX = (left + GameUtil.random(right - left)) << 10;
							units[i].posY = (top + GameUtil.random(bottom - top)) << 10;
							for (int i2 = 0; i2 < units.length; i2++) {
								if (i2 != i && units[i2].alive &&
										units[i2].posX > units[i].posX - 18432 &&
										units[i2].posX < units[i].posX + 18432 &&
										units[i2].posY > units[i].posY - 18432 &&
										units[i2].posY < units[i].posY + 18432)
									trials++;
							}
						}
						units[i].tileX = (units[i].posX >> 10) / 18;
						units[i].tileY = (units[i].posY >> 10) / 18;
						units[i].frame = 24 + (i & 1);
						// In stage 2 a unit gets one more hp than the player's current swing
						// deals, so one swing leaves it at 1.
						units[i].maxHp = stage == 0 ? 1
								: (forceTable[player.params[0]] + 1);
						units[i].hp = units[i].maxHp;
						units[i].active = true;
						units[i].alive = true;
						found = true;
					}
				}
				// After reviving units the boss teleports to a random spot with effects at both
				// ends and stays immune for 2000 ms.
				if (found) {
					mainActor.frame = 25;
					mainActor.timer = 2000;
					mainActor.invulnTimer = mainActor.timer;
					spawnEffect(2, mainActor.posX, mainActor.posY);
					int left = world.minX + 9 * 2, right = world.maxX - 9 * 2;
					mainActor.posX = (left
							+ GameUtil.random(right - left)) << 10;
					int top = world.minY + 9 * 2 * 3, bottom = world.maxY - 9 * 2;
					mainActor.posY = (top
							+ GameUtil.random(bottom - top)) << 10;
					mainActor.tileX = mainActor.posX / 18 >> 10;
					mainActor.tileY = mainActor.posY / 18 >> 10;
					spawnEffect(2, mainActor.posX, mainActor.posY);
				}
			}
		} else if (stage == 4 || stage == 7) {
			// Stages 4 and 7 cycle: chargeCount 0 aims a dash lasting 2000 ms, 1 slides, and 2
			// runs on the very next frame because the timer is still negative. It stops the boss
			// and, in stage 7, strikes and blasts 28 pixels ahead; it then rests 2000 ms (stage 4)
			// or 4000 ms (stage 7) before aiming again.
			timer -= dt;
			if (timer < 0) {
				if (chargeCount == 0) {
					dir = directionTo(player.posX - mainActor.posX, player.posY - mainActor.posY);
					frame = dir;
					timer = 2000;
					if (stage == 7)
						invulnTimer = timer;
					int dxAbs = Math.abs(player.posX - mainActor.posX >> 10);
					int dyAbs = Math.abs(player.posY - mainActor.posY >> 10);
					int norm = GameUtil.isqrt(dxAbs * dxAbs + dyAbs * dyAbs);
					// Stage 4 overshoots the player by a quarter of the distance plus 18 pixels.
					if (stage == 4)
						norm += (norm >> 2) + 9 * 2;
					int[] vel = GameUtil.scaleVector((player.posX - mainActor.posX
							>> 10), (player.posY - mainActor.posY >> 10), norm << 4);
					velX = vel[0] >> 10;
					velY = vel[1] >> 10;
				} else if (chargeCount == 2) {
					dir = directionTo(player.posX - mainActor.posX, player.posY - mainActor.posY);
					invulnTimer = 0;
					if (stage == 7) {
						tryHit(player, 36864, forceTable[5]);
						int offX = (dirDx[dir] * 28 >> 10) << 10;
						int offY = (dirDy[dir] * 28 >> 10) << 10;
						// The blast covers 18 pixels on each axis around the point.
						explodeAt(posX + offX, posY + offY, 18432);
						timer = 4000;
						frame = 8 + dir;
					} else
						timer = 2000;
					velX = 0;
					velY = 0;
					chargeCount = -1;
				}
				chargeCount++;
			}
			if (chargeCount == 1) {
				// The slide slows as the timer falls, scaling with timer / 1500, from about 1.33
				// at 2000 down to 0.
				posX += ((velX * timer / 1500 * dt) >> 4);
				posY += ((velY * timer / 1500 * dt) >> 4);
				tryHit(player, 9 * 2 * 512, forceTable[0]);
				// Trail puffs come once per 256 ms window during the first second of the slide;
				// stateTime records that this window already spawned one.
				if (timer > 1000 && (timer & 255) > 127) {
					int offX = (dirDx[dir] * 9 * 2 >> 10) << 9;
					int offY = (dirDy[dir] * 9 * 2 >> 10) << 9;
					if (stateTime != 1)
						spawnEffect(1, posX + offX, posY + offY);
					stateTime = 1;
				} else
					stateTime = 0;
			}
		}
	}

	/**
	 * Same swing check as in updateAI, without the knockback exclusion; returns whether the
	 * player's swing landed on this actor.
	 */
	public final boolean isTouchingPlayer() {
		if (player.state == 2 && Math.abs(posX - player.posX) <= meleeRange && Math.abs(posY - player.posY) <= meleeRange) {
			hitChecked = false;
			if (player.timer <= 0)
				return player.tryHit(this, meleeRange, forceTable[player.weaponType]);
		}
		return false;
	}

	public final void takeDamage(int amount) {
		// Type 18 actors, the boss and its units, share the boss's immunity.
		if (invulnTimer > 0 || (type == 18 && mainActor.invulnTimer > 0))
			return;
		if ((type > 0 && type < 6) || type == 18) {
			// Boss and unit damage comes off the shared mainActor hp.
			if (type == 18)
				mainActor.hp -= amount;
			else {
				hp -= amount;
				invulnTimer = 0;
			}
			if (aiMode == 2) {
				velX = 0;
				velY = 0;
			}
			boolean dead = false;
			if (type == 18 && mainActor.hp <= 0)
				dead = true;
			if (hp <= 0 || dead) {
				frame = type == 1 ? 24 : type == 3 ? 30 :
						type == 2 ? 29 : type == 4 ? 8 : 0;
				// Dying while frozen sets status 5 when frozen for 400 to 1600 ms, and status 1
				// otherwise.
				if (aiMode == 2) {
					if (modeTimer > 400 && modeTimer <= 1600)
						aiMode = 5;
					else
						aiMode = 1;
				} else
					aiMode = -1;
				modeTimer = 0;
				stateTime = 0;
				alive = false;
				// In stages 1 and 6 this can run while updateStage has set the boss's type to 3;
				// switching back to 18 lets the boss-defeat branch below run.
				if ((stage == 1 || stage == 6) && mainActor.active)
					type = 18;
				if (type == 5)
					spawnEffect(1, posX, posY);
				if (this == lockedTarget)
					lockedTarget = null;
				GameUtil.playSound(6, false);
				// Ordinary enemies are logged as recent kills (type 5 excepted) and drop their
				// listed pickups.
				if (type <= 5) {
					if (type != 5)
						recordRecent(this);
					if (params != null) {
						// Drops start at params[1] when params[0] is -1, and at params[2]
						// otherwise; spawnPickup skips negative ids.
						for (int i = params[0] == -1 ? 1 : 2; i < params.length; i++)
							spawnPickup((short)params[i], posX, posY);
					}
				} else if (type == 18) {
					if (stage == 1 || stage == 6)
						mainActor.frame = 30;
					else if (stage == 0 || stage == 2)
						mainActor.frame = 24;
					else if (stage == 3)
						mainActor.frame = 0;
					else if (stage == 5)
						mainActor.frame = 8;
					// In stages 5 and 6 every unit dies with the boss and shows its death frame.
					if (stage == 6 || stage == 5)
						for (int i = 0; i < units.length; i++) {
							units[i].alive = false;
							units[i].frame = mainActor.frame;
						}
					// Story mode records the defeat in saveData[13]; challenge mode clears the
					// stage's unlock bit.
					if (!GameUtil.challengeMode)
						GameUtil.saveData[13] |= (1 << stage);
					else
						unlockedMask &= ~(1 << stage);
					mainActor.alive = false;
					recordRecent(mainActor);
					for (int i = 0; i < effectIndex; i++)
						effects[i].onScreen = false;
					// Story mode advances the quests from the boss's params and, after stage 3,
					// restores the player's loadout. Challenge mode ends the level 300 ms later.
					if (!GameUtil.challengeMode) {
						world.triggerQuest((short)mainActor.params[2], (byte)2);
						world.setPendingQuest(mainActor.params[1]);
						world.closeMenu();
						if (stage == 3) {
							player.params[1] = savedParams[1];
							player.params[6] = savedParams[6];
							player.params[3] = savedParams[3];
							player.params[5] = savedParams[5];
							player.params[4] = savedParams[4];
							player.params[2] = savedParams[2];
							if (!GameUtil.challengeMode)
								savedParams = null;
						}
					} else {
						levelEnding = true;
						exitCountdown = 300;
					}
				}
			}
		} else if (type == 0) {
			if (invulnTimer > 0)
				return;
			// Cheat mode ignores all player damage.
			if (GameUtil.cheatMode)
				return;
			invulnTimer = 1000;
			// While shielded, each hit costs one of shieldHits instead of hp. The 1000 ms
			// invulnerability applies either way.
			if (shielded) {
				if (--shieldHits <= 0) {
					shielded = false;
				}
			} else {
				hp -= amount;
				// The low-health sound plays at one hp unit (128) or less.
				if (hp <= 128 && state != 7)
					GameUtil.playSound(11, false);
			}
			// Death refills hp for the next life, costs one life, and stops updatePlayer through
			// state 7.
			if (hp <= 0) {
				hp = maxHp;
				alive = false;
				state = 7;
				frame = 44;
				stateTime = 0;
				velX = 0;
				velY = 0;
				lives--;
				if (GameUtil.effectsEnabled)
					GameUtil.playSound(10, false);
			}
		}
	}

	private final void updateBullet(int dt, Actor[] otherActs) {
		stateTime += dt;
		// targetX/targetY hold the bullet's whole displacement, and lifetime is in ms. The
		// position is linear in stateTime and reaches the full displacement when stateTime equals
		// lifetime.
		posX = startX + stateTime * targetX / lifetime;
		posY = startY + stateTime * targetY / lifetime;
		updateVisibility();
		// Without an active boss, bullets also die once they leave the view.
		if (mainActor == null) {
			alive = onScreen;
		} else if (!mainActor.active)
			alive = onScreen;
		if (!onScreen)
			return;
		int i = otherActs.length;
		while (--i >= 0) {
			Actor actor;
			if ((actor = otherActs[i]).type <= 5 || actor.type == 18)
				if (actor.alive)
					try {
						// Friend-or-foe rule: a hit needs the bullet or the target to be the
						// player (type 0) and the two types to differ, so enemy bullets only hit
						// the player and player bullets only hit others.
						if ((type <= 0 || actor.type <= 0) && type != actor.type) {
							// The hit box is the target's current frame size from its tile set,
							// centred on posX and rising from posY; any exception in the lookup
							// skips that target.
							int half = (world.tileSets[actor.type].frameWidths[actor.frame] >> 1);
							if (posY < actor.posY
									&& posY > actor.posY - (world.tileSets[actor.type].frameHeights[actor.frame] << 10)
									&& posX < actor.posX + (half << 10)
									&& posX > actor.posX - (half << 10)) {
								actor.takeDamage(hp);
								// Weapon 4 bursts in a 22-pixel square around the target; other
								// weapons pass their status to a surviving target.
								if (weaponType == 4)
									actor.explodeAt(actor.posX, actor.posY, 9 * 2 + 4 << 10);
								else if (actor.alive) {
									actor.aiMode = aiMode;
									actor.modeTimer = 0;
								}
								modeTimer = 0;
								alive = false;
								spawnEffect(0, posX, posY);
								return;
							}
						}
					} catch (Exception e) {
					}
		}
		// Bullets stop at tiles blocked under flag 2 or when their lifetime is over.
		if (blockedAt(2,
				posX >> 10, posY >> 10) || lifetime < stateTime) {
			if (weaponType == 4)
				explodeAt(posX, posY, 9 * 2 + 4 << 10);
			spawnEffect(0, posX, posY);
			alive = false;
		}
	}

	private final void setStunned() {
		// Knockback aims 18 pixels straight away from the player.
		int xNorm = posX - player.posX >> 10, yNorm = posY - player.posY >> 10;
		int[] vel = GameUtil.scaleVector(xNorm, yNorm, 18432);
		targetX = posX + (vel[0] >> 10);
		targetY = posY + (vel[1] >> 10);
		timer = stunDuration;
		state = 8;
		if (type != 5)
			frame = (dir << 1) + (type == 2 ? 12 : 0);
	}

	public final void beginSwing() {
		state = 2;
		// The swing uses the melee weapon from params[0], and its damage is
		// forceTable[weaponType].
		weaponType = (byte)params[0];
		stateTime = 0;
		flip = ((System.currentTimeMillis() & 1L) != 0);
		timer = cooldownTable[0];
		if (player.alive)
			GameUtil.playSound(4, false);
	}

	public final void beginShot() {
		state = 3;
		// Stores the selected slot plus 4, so slot 2 gives 6 and slot 6 gives 10; updatePlayer
		// reads this as a pending shot.
		weaponType = (byte)(5 + params[1] - 1);
		stateTime = 0;
		timer = cooldownTable[1] >> 1;
		cooldownTimer = cooldownTable[1];
		if (lockedTarget != null) {
			heading = directionTo(lockedTarget.posX - posX, lockedTarget.posY - posY);
			dir = (((heading == 6 ? 3 : heading == 4 ? 1 : heading) & 3));
		}
		// One ammo is spent when the shot starts, not when it fires.
		if (params[params[1]] > 0) {
			params[params[1]]--;
			updateHud();
		}
	}

	public final void handleInput(int dt) {
		// Bit 0x40 cycles weapons and is consumed so one press makes one step.
		if ((0x40 & GameScreen.keyMask) != 0) {
			GameScreen.keyMask &= ~0x40;
			cycleWeapon();
		}
		distSq = 99999;
		int dx = 0, dy = 0;
		// Up (1) wins over down (2) and right (4) over left (8).
		if ((1 & GameScreen.keyMask) != 0)
			dy = -10;
		else if ((2 & GameScreen.keyMask) != 0)
			dy = 10;
		if ((4 & GameScreen.keyMask) != 0)
			dx = 10;
		else if ((8 & GameScreen.keyMask) != 0)
			dx = -10;
		if (dx != 0 || dy != 0) {
			int dts = dt;
			if (aiMode == 1)
				dts >>= 1;
			// Speed is dt * baseSpeed, doubled in cheat mode and halved when slowed; a frozen
			// player keeps state 4 but does not move.
			int[] vel = GameUtil.scaleVector(dx, dy, dts * (GameUtil.cheatMode ? baseSpeed << 1 : baseSpeed));
			velX = vel[0] >> 10;
			velY = vel[1] >> 10;
			state = 4;
			if (aiMode == 2) {
				velX = 0;
				velY = 0;
			}
		} else {
			velX = 0;
			velY = 0;
			// Attack (0x10) works only while standing still and not mid-attack: a shot if a lock
			// exists and the cooldown is over, otherwise a swing.
			if ((GameScreen.keyMask & 0x10) != 0 &&
					state != 2 && state != 3) {
				GameScreen.keyMask &= ~0x10;
				if (hasTarget && lockedTarget != null &&
						cooldownTimer <= 0) {
					beginShot();
				} else if (cooldownTimer <= cooldownTimer >> 1) {
					beginSwing();
				}
				velX = 0;
				velY = 0;
			}
		}
	}

	/**
	 * Moves the selected slot through 2 to 6 with wrap-around and stops at the first slot with
	 * ammo; with none left, five steps bring it back to where it started.
	 */
	private final void cycleWeapon() {
		for (int j = 0; j < 5; j++) {
			if (++params[1] > 6)
				params[1] = 2;
			if (params[params[1]] > 0)
				break;
		}
		updateHud();
	}

	public final void updatePlayer(int dt) {
		if (state == 7)
			return;
		modeTimer += dt;
		// Status handling matches updateAI, except that a frozen player skips the whole update.
		if (modeTimer > 2000) {
			if (aiMode == 0)
				takeDamage(64);
			aiMode = -1;
		} else if (aiMode == 2)
			return;
		else if (aiMode == 1)
			dt >>= 1;
		timer -= dt;
		stateTime += dt;
		cooldownTimer -= dt;
		if (state == 4 || state == 0) {
			if (velX == 0 && velY == 0)
				state = 0;
			else {
				state = 4;
				int nextX = posX + velX;
				int nextY = posY + velY;
				// Collects at most one pickup per frame, the first whose squared distance from the
				// next position is under 200 (about 14 pixels).
				int i = pickups.length - 1;
				while (i >= 0) {
					(pickups[i]).updateVisibility();
					if (pickups[i].onScreen &&
							pickups[i].alive) {
						int x = pickups[i].posX - nextX >> 10;
						int y = pickups[i].posY - nextY >> 10;
						int d = x * x + y * y;
						if (d < 200) {
							applyPickup(i, true);
							if (GameUtil.effectsEnabled)
								GameUtil.playSound(8, false);
							break;
						}
					}
					--i;
				}
				world.tickLogic();
			}
		}
		if (state == 4) {
			if (dir != prevDir) {
				prevDir = dir;
				stateTime = 0;
			}
			// Animation rows: 0 to 3 walking, 4 + dir swinging (+12 when flipped), 8 + heading
			// shooting.
			frame = world.tileSets[0].frameAt(stateTime, dir);
		} else if (state == 0) {
			stateTime = 0;
			frame = world.tileSets[0].frameAt(stateTime, dir);
		} else if (state == 2)
			frame = world.tileSets[0].frameAt(stateTime,
					dir + 4 + (flip ? 12 : 0));
		else if (state == 3)
			frame = world.tileSets[0].frameAt(stateTime, heading + 8);
		// timer was already reduced by dt, so timer + dt is its value before this frame, and the
		// attack resolves on the frame after the timer first reaches zero. With dt 50 and the 200
		// ms swing, the timer reads 150, 100, 50, 0, and the swing ends one frame later.
		if (timer + dt > 0)
			return;
		if (state == 3) {
			// beginShot stores the ranged weapon as slot + 4, so values of 6 and up mark a shot
			// not yet fired. Subtracting 6 gives the bullet weapon 0 to 4 and keeps the shot from
			// firing twice.
			if (weaponType >= 6) {
				int shotX = posX + dirOffsetX[dir],
						shotY = posY + dirOffsetY[dir];
				weaponType -= 6;
				fireBullet(shotX, shotY, aimX, aimY);
				state = 0;
				lockedTarget = null;
				// After a shot the next one is allowed 200 ms later.
				cooldownTimer = cooldownTable[1] >> 1;
				// An emptied slot makes the player switch to the next slot with ammo.
				if (params[params[1]] <= 0) {
					cycleWeapon();
					return;
				}
			}
		} else if (state == 2)
			state = 0;
	}

	/**
	 * aimX/aimY ease halfway toward the target each call and are the point player shots aim at.
	 * Without hasTarget they stay put. Without a lock, the target leads 63 px in the facing
	 * direction.
	 */
	public final void updateAim() {
		if (!hasTarget) {
			lockedTarget = null;
			return;
		}
		if (lockedTarget != null && !lockedTarget.alive)
			lockedTarget = null;
		if (lockedTarget != null) {
			targetX = lockedTarget.posX;
			targetY = lockedTarget.posY;
		} else {
			targetX = posX +
					(dir == 1 ? sightRange
							: dir == 3 ? -sightRange : 0);
			// The lead point sits 2176 (2.125 pixels) above the feet, and the easing below lifts
			// the aim a further 4352 (4.25 pixels); from 0 toward 100, aimX goes 50, 75, 87.
			targetY = (posY - 2176)
					+ (dir == 2 ? sightRange
					: dir == 0 ? -sightRange : 0);
		}
		aimX += targetX - aimX >> 1;
		aimY += targetY - aimY - 4352 >> 1;
	}

	/**
	 * Restores every non-player actor for a fresh attempt, clears bullets and non-fixed sprite
	 * solids, and rebuilds the boss stage.
	 */
	private static final void resetActors() {
		for (int i = 0; i < actors.length; i++)
			if (actors[i].type != 0) {
				// Objects 6 to 9, 10 to 15, 19 to 22 and 25 to 30 keep their alive flag, so
				// objects already opened stay open.
				if (!(actors[i].type >= 6 && actors[i].type <= 9)
						&& !(actors[i].type >= 19 && actors[i].type <= 22)
						&& !(actors[i].type >= 10 && actors[i].type <= 15)
						&& !(actors[i].type >= 25 && actors[i].type <= 30))
					actors[i].alive = true;
				actors[i].active = false;
				actors[i].dir = GameUtil.random(8);
				actors[i].frame = actors[i].dir;
				actors[i].tileX = actors[i].spawnTileX;
				actors[i].tileY = actors[i].spawnTileY;
				actors[i].posX = (actors[i].spawnTileX * 9 * 2 + 9) << 10;
				actors[i].posY = (actors[i].spawnTileY * 9 * 2 + 7 + 6) << 10;
				actors[i].aiMode = -1;
				// Enemy types 1 to 4 take maxHp from hpTable by difficulty and type.
				if (actors[i].type != 0 && actors[i].type <= 4)
					actors[i].maxHp = hpTable[GameUtil.difficulty & 3][actors[i].type - 1];
				actors[i].hp = actors[i].maxHp;
				if (actors[i].type == 31) {
					// Type 31 actors get kind and frame 0.
					actors[i].frame = actors[i].kind = actors[i].type - 31;
				} else if (actors[i].type == 5) {
					actors[i].frame = 24;
				} else if ((actors[i].type >= 10 && actors[i].type <= 15)
						|| (actors[i].type >= 25 && actors[i].type <= 30)) {
					switch (actors[i].type) {
						case 10: actors[i].frame = 0; break;
						case 11: actors[i].frame = 1; break;
						case 12: actors[i].frame = 2; break;
						case 13: actors[i].frame = 3; break;
						case 14: actors[i].frame = 4; break;
						case 15: actors[i].frame = 5; break;
						case 25: actors[i].frame = 0; break;
						case 26: actors[i].frame = 2; break;
						case 27: actors[i].frame = 6; break;
						case 28: actors[i].frame = 15; break;
						case 29: actors[i].frame = 19; break;
						case 30: actors[i].frame = 26; break;
					}
					actors[i].posY = (actors[i].spawnTileY * 9 * 2 + 9) << 10;
				} else if (actors[i].type == 24) {
					// In story mode, type 24 is hidden on level 3 once quest 1 has advanced past
					// 1.
					actors[i].frame = 7;
					if (!GameUtil.challengeMode
							&& world.levelId == 3
							&& world.quests[1][0] > 1) {
						actors[i].alive = false;
						actors[i].onScreen = false;
					}
				} else if (actors[i].type >= 6 && actors[i].type <= 9) {
					actors[i].frame = 16 + (actors[i].type - 6);
				} else if (actors[i].type == 1) {
					actors[i].chargeCount = 3;
					actors[i].weaponType = 0;
				} else if (actors[i].type == 23) {
					actors[i].frame = 59;
					// Type 23 is hidden when the player already has melee weapon 4.
					if (player.params[0] == 4)
						actors[i].alive = false;
				} else if (actors[i].type == 16) {
					// The spawner period is params[1] * 50 ms, so params[1] 20 gives 1000 ms.
					actors[i].timer = actors[i].params[1] * 50;
					actors[i].frame = 54;
					actors[i].posY = (actors[i].spawnTileY * 9 * 2 + 9 * 2) << 10;
				} else if (actors[i].type == 17) {
					actors[i].timer = actors[i].params[1] * 50;
					actors[i].weaponType = (byte)actors[i].params[2];
					actors[i].dir = actors[i].params[3];
					actors[i].posY = (actors[i].spawnTileY * 9 * 2 + 9) << 10;
					// Type 17 aims 18 pixels out from itself in its direction.
					actors[i].targetX = actors[i].dir == 1 ? (actors[i].posX + 18432) :
							actors[i].dir == 3 ? (actors[i].posX - 18432) : actors[i].posX;
					actors[i].targetY = actors[i].dir == 0 ? (actors[i].posY - 18432) :
							actors[i].dir == 2 ? (actors[i].posY + 18432) : actors[i].posY;
				} else if (actors[i].type >= 19 && actors[i].type <= 22) {
					actors[i].dir = actors[i].params[0];
					actors[i].frame = 41 + actors[i].dir;
					actors[i].posY += 5120;
				}
			}
		// Sprite solidity is cleared except for sprite kinds 4, 5 and 6.
		for (int i = 0; i < world.solidFlags.length; i++)
			if (world.spriteKinds[i] != 5 && world.spriteKinds[i] != 6)
				if (world.spriteKinds[i] != 4)
					world.solidFlags[i] = false;
		for (int i = 0; i < bullets.length; i++)
			bullets[i].alive = false;
		poolIndex = 0;
		if (stage >= 0)
			loadStage();
	}

	/**
	 * Sets where and facing which way the player appears on the next resetLevel.
	 */
	public static final void setLoadout(int x, int y, int dir) {
		spawnPoint[0] = x;
		spawnPoint[1] = y;
		spawnPoint[2] = dir;
		startFacing = dir;
	}

	/**
	 * Puts the level back to its starting state. resetActors runs first and needs player set; the
	 * player then returns to its spawn tile with 3000 ms of immunity, unless this reset resumes
	 * from pause.
	 */
	public static final void resetLevel() {
		levelEnding = false;
		exitCountdown = 0;
		resetActors();
		world.showTitle = false;
		player.chargeCount = 0;
		player.aiMode = -1;
		player.tileX = spawnPoint[0];
		player.tileY = spawnPoint[1];
		player.posX = (player.tileX * 9 * 2 + 9) << 10;
		player.posY = (player.tileY * 9 * 2 + 9) << 10;
		player.stateTime = 0;
		player.frame = player.dir * 3;
		player.heading = startFacing;
		player.state = 0;
		player.alive = true;
		player.onScreen = true;
		aimX = player.posX;
		aimY = player.posY + dirOffsetY[player.dir];
		cooldownTimer = 0;
		if (!world.paused)
			player.invulnTimer = 3000;
		else
			world.paused = false;
		// Challenge mode restores the saved loadout each time and needs savedParams set.
		if (GameUtil.challengeMode) {
			for (int i = 0; i < 8; i++)
				player.params[i] = savedParams[i];
		} else if (restoreFlag) {
			// A restore gives melee weapon 3 and slot 2, empties every owned ammo slot to 0
			// (unowned stay -1), keeps only flag bit 6, and saves.
			player.params[0] = 3;
			player.params[1] = 2;
			player.params[6] = (player.params[6] >= 0) ? 0 : -1;
			player.params[5] = (player.params[5] >= 0) ? 0 : -1;
			player.params[2] = (player.params[2] >= 0) ? 0 : -1;
			player.params[3] = (player.params[3] >= 0) ? 0 : -1;
			player.params[4] = (player.params[4] >= 0) ? 0 : -1;
			player.params[7] = 0;
			player.params[7] |= 1 << 6;
			restoreFlag = false;
			world.saveState(true);
		}
		world.followCamera = true;
		lockedTarget = null;
		// The boss returns to its saved copy and its stage is rebuilt a second time over the one
		// resetActors made.
		if (mainActor != null && savedMain != null) {
			savedMain.copyTo(mainActor);
			loadStage();
		}
		world.updateViewport();
		updateHud();
		refreshRecent();
		if (world.levelId == 1)
			world.fadeActive = false;
		int i = pickups.length;
		while (--i >= 0)
			pickups[i].alive = false;
		for (int i2 = 0; i2 < effects.length; i2++)
			effects[i2].alive = false;
		GameUtil.resetTiming();
	}

	/**
	 * Launches the next ring bullet from (x, y) toward (tx, ty) and puts the shooter in state 3.
	 * The bullet travels 63 pixels (126 for type 17) over its lifetime, with damage forceTable[6 +
	 * weapon] and the status its weapon inflicts.
	 */
	private final void fireBullet(int x, int y, int tx, int ty) {
		state = 3;
		Actor b = bullets[bulletIndex];
		bulletIndex = bulletIndex == bullets.length - 1 ? 0 : bulletIndex + 1;
		b.alive = true;
		b.type = type;
		b.weaponType = weaponType;
		b.posX = x;
		b.startX = x;
		b.posY = y;
		b.startY = y;
		b.hp = forceTable[6 + weaponType];
		b.stateTime = 0;
		b.lifetime = type == 17 ? bulletLifetime << 1 : bulletLifetime;
		b.dir = directionTo(tx - x, ty - y);
		// Status carried by weapon: 1 gives 0, 2 gives 1, 3 freezes with 2, 4 gives 3, others
		// none.
		b.aiMode = weaponType == 3 ? (byte)2 :
				weaponType == 4 ? (byte)3 :
						weaponType == 2 ? (byte)1 :
								weaponType == 1 ? (byte)0 : (byte)-1;
		int[] vel = GameUtil.scaleVector(tx - x >> 10, ty - y >> 10,
				type == 17 ? sightRange << 1 : sightRange);
		b.targetX = vel[0] >> 10;
		b.targetY = vel[1] >> 10;
		// spawnTileX and spawnTileY keep the displacement shrunk by 9 / 63 (9 / 126 for type 17),
		// a 9-pixel-long copy of its direction.
		b.spawnTileX = (b.targetX * 9 / ((type == 17 ? sightRange << 1
				: sightRange) >> 10));
		b.spawnTileY = (b.targetY * 9 / ((type == 17 ? sightRange << 1
				: sightRange) >> 10));
		if (type != 17 && player.alive)
			GameUtil.playSound(5, false);
	}

	/**
	 * Rebuilds the three HUD labels (lives, ammo in the selected slot, score) by reusing one
	 * buffer; does nothing before init.
	 */
	public static final void updateHud() {
		if (world == null)
			return;
		world.textBuffer.delete(0, world.textBuffer.length());
		world.labels[0] = world.textBuffer.append("x").append(lives).toString();
		world.textBuffer.delete(0, world.textBuffer.length());
		world.labels[1] = world.textBuffer.append("x").append(player.params[player.params[1]]).toString();
		world.textBuffer.delete(0, world.textBuffer.length());
		world.labels[2] = world.textBuffer.append(GameUtil.score).toString();
	}

	/**
	 * Copies the listed fields only; dst keeps its own velocity, timer, invulnTimer, modeTimer,
	 * chargeCount and aiMode. params gets a new array, and a null params leaves dst.params as it
	 * was.
	 */
	public final void copyTo(Actor dst) {
		dst.kind = kind;
		dst.type = type;
		dst.posX = posX;
		dst.posY = posY;
		dst.dir = dir;
		dst.state = state;
		dst.alive = alive;
		dst.active = active;
		dst.stateTime = stateTime;
		dst.hp = hp;
		dst.maxHp = maxHp;
		dst.weaponType = weaponType;
		dst.onScreen = onScreen;
		dst.startX = startX;
		dst.startY = startY;
		dst.targetX = targetX;
		dst.targetY = targetY;
		dst.frame = frame;
		if (params != null) {
			dst.params = new int[params.length];
			System.arraycopy(params, 0, dst.params, 0, params.length);
		}
		dst.prevDir = prevDir;
		dst.tileX = tileX;
		dst.tileY = tileY;
	}

	public static final void initPools() {
		recentActors = new Actor[16];
		recentCount = 0;
		recentHead = 0;
	}

	/**
	 * Only actors below type 10 and the boss are logged; the head wraps with & 15, overwriting the
	 * oldest.
	 */
	public static final void recordRecent(Actor a) {
		if (a.type >= 10 && a.type != 18)
			return;
		recentActors[recentHead] = a;
		recentHead = ++recentHead & 15;
		if (recentCount < 16)
			recentCount++;
	}

	/**
	 * Rebuilds the ring from actors that are dead yet still visible.
	 */
	public static final void refreshRecent() {
		recentHead = 0;
		recentCount = 0;
		for (int i = 0; i < actors.length; i++)
			if (!actors[i].alive && actors[i].onScreen)
				recordRecent(actors[i]);
	}

	/**
	 * Each extra also shows a hint stamped with the current time.
	 */
	public static final void addExtra(int id) {
		if (extraIds == null)
			extraIds = new int[8];
		extraIds[++extraCount] = id;
		world.showHint = true;
		world.hintTime = System.currentTimeMillis();
	}

	// Returns false only when this actor's next position does not touch the other actor's box.
	private final boolean overlapsActor(Actor other) {
		// The mover's box is boxWidth wide, centered on its next x, and boxDepth deep above its
		// next y: 9 px, or 4 for type 5. Offscreen, dead or self actors return true, so callers
		// must filter them.
		int boxDepth = (type == 5) ? 4 : 9;
		int boxWidth = (type == 5) ? 4 : 9;
		int nextX = posX + velX >> 10;
		int nextY = posY + velY >> 10;
		int right = nextX + (boxWidth >> 1);
		int left = nextX - (boxWidth >> 1);
		if (other.onScreen && other.alive && other != this) {
			int otherX = other.posX >> 10;
			int otherY = other.posY >> 10;
			int w = 0, d = 0;
			// Box of the other actor: types 5 to 9, 23 and 24 get 4 by 4, walls 19 to 22 get 18 by
			// 9 or 9 by 18 by direction, types below 5 and 10 to 15 and 25 to 30 get 9 by 9, and
			// any other type keeps a zero-size box at its position.
			if (other.type >= 5 && (other.type < 10 || other.type > 15) &&
					(other.type < 25 || other.type > 30)) {
				if ((other.type >= 5 && other.type <= 9)
						|| other.type == 23 || other.type == 24) {
					otherX -= 2;
					w = 4;
					d = 4;
				} else if (other.type >= 19 && other.type <= 22) {
					if (other.dir < 4) {
						if ((other.dir & 1) == 0) {
							otherX -= 9;
							otherY -= other.dir == 0 ? 9 : 0;
							w = 18;
							d = 9;
						} else {
							otherX -= other.dir == 3 ? 9 : 0;
							w = 9;
							d = 18;
						}
					} else {
						otherX -= 9;
						w = 18;
						d = 9;
					}
				}
			} else {
				otherX -= 4;
				w = 9;
				d = 9;
			}
			// Boxes extend upward from their y, so they overlap unless one lies wholly above the
			// other.
			if (nextY < otherY - d || otherY < nextY - boxDepth)
				return false;
			if (left > otherX + w || right < otherX)
				return false;
		}
		return true;
	}

	/**
	 * Applies the frame's movement for visible, living actors that are walking, backing off or
	 * knocked back, trimming velocity against walls and other actors before adding it to the
	 * position.
	 */
	private static final void resolveCollisions(Actor[] list) {
		for (int i = 0; i < list.length; i++) {
			Actor act;
			if ((act = list[i]).onScreen &&
					act.alive &&
					(act.state == 4 || act.state == 5 || act.state == 8) &&
					(act.type < 6 || act.type == 18)) {
				int boxDepth = (act.type == 5) ? 4 : 9;
				int boxWidth = (act.type == 5) ? 4 : 9;
				int nextX = act.posX + act.velX >> 10;
				int nextY = act.posY + act.velY >> 10;
				int right = nextX + (boxWidth >> 1);
				int left = nextX - (boxWidth >> 1);
				// Moving actors face their velocity, except during knockback.
				if ((act.velX != 0 || act.velY != 0) && act.state != 8) {
					act.dir = directionTo(act.velX, act.velY);
					act.dir = (((act.dir == 6 ? 3 : act.dir == 4 ? 1 : act.dir) & 3));
				}
				if (world.isInView(nextX, nextY)) {
					// Wall sliding: if the full step is blocked, try moving in x only at the
					// current y. If that is blocked, try y only; if both fail, stop. Otherwise
					// drop the y part and slide along x.
					if (act.touchesWall(left, right, nextY, boxDepth)) {
						if (act.touchesWall(left, right, act.posY >> 10, boxDepth)) {
							int curX = act.posX >> 10;
							if (act.touchesWall(curX - (boxWidth >> 1), curX + (boxWidth >> 1), nextY, boxDepth)) {
								act.velX = 0;
								act.velY = 0;
							} else {
								act.velX = 0;
							}
						} else {
							act.velY = 0;
						}
					}
					int savedVelY = act.velY;
					// Against each overlapping actor, first drop the y part, then try y without x,
					// and if both still overlap, stop. Spawners are ignored; type 5 collides only
					// with types 19 and 20 and other type 5 actors.
					for (int k = 0; k < list.length; k++) {
						Actor act2 = list[k];
						if (act != act2 && (act.velX != 0 || act.velY != 0)
								&& act2.onScreen && act2.alive
								&& act2.type != 16 && act2.type != 17
								&& (act.type == 5 && act2.type >= 19 && act2.type <= 20
								|| act.type != 5 && act2.type != 5
								|| act.type == act2.type)
								&& act.overlapsActor(act2)) {
							act.velY = 0;
							if (act.overlapsActor(act2)) {
								act.velX = 0;
								act.velY = savedVelY;
								if (act.overlapsActor(act2))
									act.velY = 0;
							}
						}
					}
					act.posX += act.velX;
					act.posY += act.velY;
					act.tileX = act.posX / 18 >> 10;
					act.tileY = act.posY / 18 >> 10;
				} else {
					act.velX = 0;
					act.velY = 0;
					act.stateTime = 0;
				}
			}
		}
	}

	// Returns true when any corner of the given box hits a blocked tile.
	private final boolean touchesWall(int x0, int x1, int y1, int size) {
		// Flag 1 applies to walkers and flag 2 to type 5; the box is tested at four corners, at
		// the feet and size pixels above them.
		int flag = type == 5 ? 2 : 1;
		if (blockedAt(flag, x0, y1))
			return true;
		if (blockedAt(flag, x1, y1))
			return true;
		if (blockedAt(flag, x0, y1 - size))
			return true;
		if (blockedAt(flag, x1, y1 - size))
			return true;
		return false;
	}

	/**
	 * Tests whether the pixel segment from (x1, y1) to (x2, y2) crosses a visible, living wall
	 * object (types 19 to 22). Each wall spans 18 pixels from (posX - 9, posY - 18), 9 pixels
	 * thick: segments with both ends on one side of the thin band are skipped, and otherwise the
	 * segment's span along the wall must overlap 0 to 18.
	 */
	private static final boolean blockedByWall(int x1, int y1, int x2, int y2) {
		for (int i = 0; i < actors.length; i++) {
			Actor act;
			if ((act = actors[i]).onScreen && act.alive &&
					act.type >= 19 && act.type <= 22) {
				int wallX = (act.posX >> 10) - 9;
				int wallY = (act.posY >> 10) - (9 << 1);
				int min, max;
				if ((act.dir & 1) == 0) {
					min = x1 - wallX;
					max = x2 - wallX;
					if ((y1 < wallY && y2 < wallY) ||
							(y1 > wallY + 9 && y2 > wallY + 9))
						continue;
				} else {
					min = y1 - wallY;
					max = y2 - wallY;
					if ((x1 < wallX && x2 < wallX) ||
							(x1 > wallX + 9 && x2 > wallX + 9))
						continue;
				}
				if (min > max) {
					int tmp = min;
					min = max;
					max = tmp;
				}
				if (max > 0 && min < (9 << 1))
					return true;
			}
		}
		return false;
	}

	/**
	 * Eight-way direction of a vector with y pointing down, comparing 1000 * ym / xm with tan 22.5
	 * degrees (414) and tan 67.5 degrees (2414). (10, 3) gives ratio 300 and direction 1; (10, 10)
	 * gives 1000 and direction 5. A zero vector gives 0. ym * 1000 stays in int range only while
	 * ym is under 2147483 in size, about 2097 pixels in fixed point.
	 */
	public final static byte directionTo(int xm, int ym) {
		if (xm == 0)
			return (ym > 0) ? (byte)2 : (byte)0;
		int ratio = (ym * 1000) / xm;
		if (ym > 0) {
			if (xm > 0) {
				if (ratio < 414)
					return 1;
				if (ratio > 2414)
					return 2;
				return 5;
			} else {
				if (ratio > -414)
					return 3;
				if (ratio < -2414)
					return 2;
				return 6;
			}
		} else {
			if (xm > 0) {
				if (ratio > -414)
					return 1;
				if (ratio < -2414)
					return 0;
				return 4;
			} else {
				if (ratio < 414)
					return 3;
				if (ratio > 2414)
					return 0;
				return 7;
			}
		}
	}

	public static final void updateWorld(int dt) {
		// hasTarget means the selected slot has ammo. It gates lock-on, aim movement and ranged
		// attacks.
		hasTarget = player.params[player.params[1]] > 0;
		hitChecked = true;
		// The lock is dropped when ammo runs out or the target is over 63 pixels away on either
		// axis.
		if (lockedTarget != null && (!hasTarget ||
				Math.abs(lockedTarget.posX - player.posX) > sightRange ||
				Math.abs(lockedTarget.posY - player.posY) > sightRange))
			lockedTarget = null;
		// Input runs first, so this frame's velocities exist before AI, collisions and movement.
		player.handleInput(dt);
		for (int i = 0; i < actors.length; i++) {
			Actor act;
			(act = actors[i]).updateVisibility();
			if (act.type != 0 && act.type <= 5 && act.onScreen)
				act.updateAI(dt);
			else if (act.type == 16 || act.type == 17)
				act.updateSpawn(dt);
			else if (act.type == 18) {
				// A defeated stage 7 boss keeps animating from the wall clock.
				if (stage == 7 && !mainActor.alive) {
					mainActor.frame = world.tileSets[18].frameAt(
							(int)(System.currentTimeMillis() & 16777215L), 0);
					mainActor.active = false;
				} else if (mainActor.active)
					mainActor.updateStage(dt);
				else
					mainActor.onScreen = false;
			} else if (act.type == 12 && lockedTarget == null && act.alive) {
				if (Math.abs(player.posX - act.posX) <= meleeRange &&
						Math.abs(player.posY - act.posY) <= meleeRange) {
					if (!messageShown) {
						messageShown = true;
						player.state = 0;
						world.refreshQuestList();
						world.showMessage(GameUtil.getText(71), 3000);
						world.setState((byte)15);
					}
				} else
					messageShown = false;
			}
		}
		// The interaction pass runs only when no enemy handled the player's swing this frame, and
		// the first object touched ends it.
		if (hitChecked && (player.state == 2 ||
				player.state == 3)) {
			for (int i = 0; i < actors.length; i++) {
				Actor act;
				if (!(act = actors[i]).alive ||
						!act.onScreen) continue;
				if (act.type >= 6 && act.type <= 9) {
					if (player.tryHit(act, meleeRange, 0)) {
						// Objects 6 to 8 need flag bit type - 6 and use it up; type 9 always opens
						// and uses nothing. A missing flag plays a refusal sound and shows text
						// 64.
						if ((player.params[7] & (1 << (act.type - 6))) != 0
								|| act.type == 9) {
							if (act.type != 9)
								player.params[7] ^= (1 << (act.type - 6));
							if (act.type < 22) {
								if (act.params[0] != -1)
									world.triggerQuest((short)act.params[0], (byte)1);
								for (int j = 1; j < act.params.length; j++)
									addExtra(act.params[j]);
							}
							act.alive = false;
							player.dir = directionTo(act.posX - player.posX,
									act.posY - player.posY);
							player.dir = (((player.dir == 6 ? 3 :
									player.dir == 4 ? 1 : player.dir) & 3));
							spawnEffect(1, act.posX, act.posY);
							GameUtil.playSound(7, false);
						} else {
							GameUtil.playSound(13, false);
							world.showText(GameUtil.getText(64));
						}
						player.state = 0;
						player.frame = player.dir * 3;
						break;
					}
				} else if (act.type >= 19 && act.type <= 22) {
					if (act.alive && player.tryHit(act, meleeRange, 0)) {
						// Walls 19 to 22 need flag bits 3 to 6 and use them up.
						if ((player.params[7] & (1 << (3 + act.type - 19))) != 0) {
							player.params[7] ^= (1 << (3 + act.type - 19));
							act.stateTime = 0;
							act.alive = false;
							spawnEffect(1, act.posX, act.posY);
							GameUtil.playSound(7, false);
						} else {
							GameUtil.playSound(13, false);
							world.showText(GameUtil.getText(64));
						}
						player.state = 0;
						player.frame = player.dir * 3;
						break;
					}
				} else if (act.type == 23)
					if (player.tryHit(act, meleeRange, 0)) {
						player.state = 0;
						player.frame = player.dir * 3;
						addExtra(3);
						act.alive = false;
						act.onScreen = false;
						world.triggerQuest((short)act.params[0], (byte)1);
						break;
					}
			}
		}
		player.updatePlayer(dt);
		// Player movement and enemy movement are applied in the same collision pass; units take
		// part only when a boss exists.
		resolveCollisions(actors);
		if (mainActor != null)
			resolveCollisions(units);
		player.invulnTimer -= dt;
		// While immune, the player shows only when the low byte of the timer is above 128, so it
		// blinks about every 128 ms.
		if (player.invulnTimer > 0)
			player.onScreen = (player.invulnTimer & 255) > 128;
		// Bullets are tested against the level's actors here; updateStage tests them against the
		// units.
		int i = bullets.length;
		while (--i >= 0)
			if (bullets[i].alive)
				bullets[i].updateBullet(dt, actors);
		player.updateAim();
		for (i = world.spriteCount; --i >= 0; )
			world.moveSprite(dt, i);
		for (i = effects.length; --i >= 0; ) {
			Actor act;
			if ((act = effects[i]).alive) {
				effects[i].stateTime += dt;
				// An effect's timer is its lifetime: 300, 600 or 1000 ms by kind.
				if (effects[i].stateTime >= effects[i].timer) {
					effects[i].alive = false;
					continue;
				}
				// Kind 0 uses a fixed frame, kind 1 animates from tile set 2, kind 2 from the
				// ground set.
				if (act.kind == 0)
					act.frame = 58;
				else if (act.kind == 1)
					act.frame = world.tileSets[2].frameAt(act.stateTime, 17);
				else if (act.kind == 2)
					act.frame = world.groundSet.frameAt(act.stateTime, 3);
			}
		}
		if (levelEnding) {
			exitCountdown -= dt;
			if (exitCountdown < 0) {
				if (GameUtil.challengeMode) {
					// Challenge mode advances to the next stage whose bit is set in saveData[13];
					// screen state 4 continues, and state 6 ends the run when none is left.
					int nextStage = GameUtil.challengeStage + 1;
					while (nextStage < 8 && (GameUtil.saveData[13] & (1 << nextStage))
							== 0) nextStage++;
					if (nextStage < 8) {
						world.setState((byte)4);
						levelEnding = false;
					} else {
						unlockedMask = 0;
						world.setState((byte)6);
					}
					return;
				} else {
					// Story mode completes the pending quest and switches to screen state 14.
					world.completeQuest(pendingLevel);
					pendingLevel = -1;
					levelEnding = false;
					world.setState((byte)14);
					world.activeQuest = -1;
					GameUtil.playSound(16, false);
				}
			}
		}
	}

	/**
	 * Deals 256 damage to every visible, living actor below type 6 or of type 18 within radius on
	 * both axes, the player included, sparing only the exploding actor.
	 */
	private final void explodeAt(int x, int y, int radius) {
		GameUtil.playSound(2, false);
		int i = actors.length;
		while (--i >= 0) {
			Actor actor;
			if ((actor = actors[i]).onScreen &&
					actor.alive &&
					(actor.type < 6 || actor.type == 18))
				if (Math.abs(actor.posX - x) <= radius &&
						Math.abs(actor.posY - y) <= radius &&
						actor != this)
					actor.takeDamage(256);
		}
		spawnEffect(2, x, y);
	}

	/**
	 * Drops fill pickups as a 32-entry ring, overwriting the oldest. The frame is id + 20,
	 * and negative ids are ignored.
	 */
	public final static void spawnPickup(short id,
												   int x, int y) {
		if (id < 0)
			return;
		pickups[poolIndex].alive = true;
		pickups[poolIndex].onScreen = true;
		pickups[poolIndex].kind = id;
		pickups[poolIndex].posX = x;
		pickups[poolIndex].posY = y;
		pickups[poolIndex].tileX = x >> 10;
		pickups[poolIndex].tileX /= 9 * 2;
		pickups[poolIndex].tileY = y >> 10;
		pickups[poolIndex].tileY /= 9 * 2;
		pickups[poolIndex].frame = id + 20;
		poolIndex = ++poolIndex % pickups.length;
	}

	/**
	 * Grants pickup id type, taken from a pool slot when fromPool is true and used directly
	 * otherwise. Ids 0 to 3 set the melee weapon to id + 1, 4 to 8 add ammo, 14 to 20 set flag
	 * bits 0 to 6, and 9 to 13 give shield, max health, healing, score and a life.
	 */
	public final static void applyPickup(int index, boolean fromPool) {
		int type;
		if (fromPool) {
			pickups[index].alive = false;
			type = pickups[index].kind;
		} else
			type = index;
		if (type >= 0 && type <= 3)
			player.params[0] = type + 1;
		else if (type >= 14 && type <= 20)
			player.params[7] |= (1 << (type - 14));
		else if (type >= 4 && type <= 8) {
			int indx = 2 + (type - 4);
			byte ammo = pickupAmounts[type - 4];
			// An unowned slot (-1) starts from 0, so a first pickup of id 4 gives 15 ammo; counts
			// cap at 150, and a higher slot becomes the selected one.
			if (player.params[indx] < 0)
				player.params[indx] = 0;
			player.params[indx] += ammo;
			if (player.params[indx] > 150)
				player.params[indx] = 150;
			if (indx > player.params[1])
				player.params[1] = indx;
		} else
			switch (type) {
				case 9:
					shielded = true;
					// Shield hits equal hp units of max health, so 384 gives 3.
					shieldHits = player.maxHp >> 7;
					break;
				case 10:
					// Max health grows by one unit, is saved outside demo mode, and refills hp.
					maxHealth += 128;
					player.maxHp = maxHealth;
					if (!GameUtil.demoMode)
						GameUtil.saveData[2]++;
					shieldHits++;
					player.hp = player.maxHp;
					break;
				case 11:
					player.hp += 128;
					if (player.hp > player.maxHp)
						player.hp = player.maxHp;
					break;
				case 12:
					if (!GameUtil.demoMode) {
						GameUtil.score += 100;
						GameUtil.scoreChanged = true;
					}
					break;
				case 13:
					lives++;
					world.showTextId(3);
					break;
			}
		updateHud();
	}

	/**
	 * Starts an effect in the next ring slot, overwriting whatever was there; the increment comes
	 * first, so the first effect after init lands in slot 1.
	 */
	private final static void spawnEffect(int type, int x,
												 int y) {
		effectIndex = ++effectIndex % effects.length;
		Actor act;
		(act = effects[effectIndex]).type = 32;
		act.kind = type;
		act.alive = true;
		act.onScreen = true;
		act.posX = x;
		act.posY = y;
		act.tileY = y >> 10;
		act.tileY /= 9 * 2;
		act.tileX = x >> 10;
		act.tileX /= 9 * 2;
		act.stateTime = 0;
		switch (type) {
			case 0: act.frame = 58;
				act.timer = 300;
				break;
			case 1: act.frame = 26;
				act.timer = 600;
				break;
			case 2: act.frame = world.groundSet.frameAt(0, 3);
				act.timer = 1000;
				break;
		}
	}
}
