// A roaming-monster zone. GameScreen.enemyArray holds the templates read by ResourceLoader.loadMonsterZones
// (/VisMongen); GameScreen.allyArray holds the live zones of the current map (GameScreen.copyState + loadMap).
public final class MapRegion {
	// template, from /VisMongen
	short[] enemyIds;		// npc ids that can be met
	short[] enemyLevels;		// level of each of them
	short slotSkip;			// map id the zone belongs to
	short x;			// monster position (moves at run time)
	short y;
	short z;
	short centerX;			// centre of the monster sprite at the start position
	short centerY;
	short[] roamArea;		// {x, y, w, h}: where the monster walks
	short[] boxB;			// {x, y, w, h}: alert area, the leader inside it starts a chase
	short minEnemies;		// enemies per battle, min .. max
	short maxEnemies;
	short respawnDelay;		// ms until the monster comes back after a battle; 0 = never
	short moveType;			// 1 = stands still
	short requirement;		// passed to GameScreen.meetsRequirement before a chase

	// run time (live zones)
	short spriteId;			// map unit showing the monster (set by loadMap)
	boolean spawned;		// on the map; false after its battle until respawn
	boolean chasing;
	boolean pickNewDirection;
	short cooldown;			// ticks before it can start a battle
	short direction;		// 0 none, 1 up, 2 down, 3 left, 4 right
	short stepsLeft;
	short blockedDirection;
	short speed;
	long lastTime;			// respawn clock: time of the battle, then += 100 per tick
	long respawnTime;		// lastTime + respawnDelay
}
