// The objects of the current map (GameScreen.mapData), filled by ResourceLoader.loadMap.
// A unit's id is its index; boxes are int[6] {x1, y1, x2, y2, z, depth} in map pixels.
public final class ItemTable {
	short[] ids;			// unit id (= index), -1 = removed
	byte[] kinds;			// 1 picture, 2 animation, 3 npc (-1 none)
	short[] targets;		// picture id / Orz animation id / npc id, by kind
	short[] posX;
	short[] posY;
	short[] posZ;			// height above ground (drawn at y - posZ)
	byte[] typeCodes;		// layer: 0 = background (baked into the back buffer), 1 roaming monster, 2 party
	byte[] levels;			// current animation frame, from 1
	byte[] facing;			// 2 up, 4 left, 6 right, 8 down
	short[] counts;			// loops played of the current animation
	int[] extraInts;		// time (ms) the current frame was shown
	boolean[] disabled;		// removed (not drawn, no collision test)
	boolean[] deleteAfterPlay;	// remove the unit when its animation has played out
	short[][] extraA;		// cached collision box of the shown animation/picture, relative (null = rebuild)
	short[][] extraB;		// cached whole-sprite box, relative (null = rebuild)
	short[] eventState;		// Orz animation drawn over the unit (quest marker; 253 while touched), <= 0 none
	short[] party;			// unit of each party slot, -1 empty
	short firstSprite;		// index of the first unit that is not background
	short count;			// number of units the back buffer scans (must be ids.length; nobody sets it yet)

	final short getPartyId(int slot) {
		return party[slot];
	}

	// the unit showing npc/animation/picture id of the given kind, or -1
	final int loadItem(int id, int kind) {
		// The first match in index order wins, so a second unit with the same kind and id is never
		// returned.
		for (int i = 0; i < kinds.length; i++) {
			if (kinds[i] == kind && targets[i] == id)
				return i;
		}
		return -1;
	}

	final void setPosition(int unit, int x, int y, int z) {
		posX[unit] = (short) x;
		posY[unit] = (short) y;
		posZ[unit] = (short) z;
	}

	// picture id (kind 1) or Orz animation id (kinds 2, 3) the unit shows now, -1 if none
	private int shownId(GameScreen game, int unit) {
		// Out-of-range, removed (id -1) and target-less units all count as showing nothing, so
		// every size and box getter below returns 0 or null for them.
		if (unit < 0 || unit >= ids.length || ids[unit] < 0 || targets[unit] < 0)
			return -1;
		switch (kinds[unit]) {
		case 1:
		case 2:
			return targets[unit];
		case 3:
			// An npc shows the animation given by its slot type, not its own id.
			return game.npcData.slotTypes[targets[unit]];
		default:
			return -1;
		}
	}

	final int getWidthOf(GameScreen game, int unit) {
		int id = shownId(game, unit);
		if (id < 0)
			return 0;
		return kinds[unit] == 1 ? game.buffState.pixelW[id] : game.battleState.rowWidths[id];
	}

	final int getHeightOf(GameScreen game, int unit) {
		int id = shownId(game, unit);
		if (id < 0)
			return 0;
		return kinds[unit] == 1 ? game.buffState.pixelH[id] : game.battleState.heights[id];
	}

	// collision box {x, y, x + w, y + h, 0, depth} of the shown picture/animation, relative to the unit
	private short[] collisionBox(GameScreen game, int unit) {
		int id = shownId(game, unit);
		if (id < 0)
			return null;
		if (kinds[unit] != 1)
			return game.battleState.getRowValues(id);
		ImageData pics = game.buffState;
		short[] box = new short[6];
		box[0] = pics.frameX[id];
		box[1] = pics.frameY[id];
		// The anchor is added as a width and height: frameX 4, anchorX 10 gives x1 4 and x2 14.
		box[2] = (short) (box[0] + pics.anchorX[id]);
		box[3] = (short) (box[1] + pics.anchorY[id]);
		// Pictures keep z offset 0; only the depth is copied.
		box[5] = pics.extraData[id];
		return box;
	}

	final void rebuildCollisionBox(GameScreen game, int unit) {
		extraA[unit] = collisionBox(game, unit);
	}

	final void rebuildSpriteBox(GameScreen game, int unit) {
		short[] box = collisionBox(game, unit);
		if (box != null) {
			// The whole-sprite box starts at the unit's own position and keeps only the depth of
			// the collision box, e.g. a 32x48 picture gives {0, 0, 32, 48, 0, depth}.
			short[] whole = new short[6];
			whole[2] = (short) getWidthOf(game, unit);
			whole[3] = (short) getHeightOf(game, unit);
			whole[5] = box[5];
			box = whole;
		}
		extraB[unit] = box;
	}

	private int[] place(short[] box, int unit) {
		if (box == null)
			return null;
		int[] rect = new int[6];
		// Summed as int, so a short position plus offset cannot wrap, e.g. 30000 + 5000 stays
		// 35000.
		rect[0] = posX[unit] + box[0];
		rect[1] = posY[unit] + box[1];
		rect[2] = posX[unit] + box[2];
		rect[3] = posY[unit] + box[3];
		rect[4] = posZ[unit] + box[4];
		rect[5] = box[5];
		return rect;
	}

	// collision box (may be empty: x1 == x2 and y1 == y2), null if the unit shows nothing
	final int[] getSpriteRect(GameScreen game, int unit) {
		if (shownId(game, unit) < 0)
			return null;
		// The cache is only valid for the id shown when it was built; set extraA or extraB to null
		// when a unit's target or kind changes.
		if (extraA[unit] == null)
			rebuildCollisionBox(game, unit);
		return place(extraA[unit], unit);
	}

	// box of the whole sprite, null if the unit shows nothing
	final int[] getBodyRect(GameScreen game, int unit) {
		if (shownId(game, unit) < 0)
			return null;
		if (extraB[unit] == null)
			rebuildSpriteBox(game, unit);
		return place(extraB[unit], unit);
	}
}
