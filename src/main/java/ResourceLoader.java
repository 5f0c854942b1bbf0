/*
 * Loads the game's packed binary resources from the application jar and fills the shared state
 * held by a GameScreen. Most loaders read a length-prefixed record stream through a
 * DataInputStream. Their results go into parallel arrays on the game object, indexed by the id
 * stored in each record. While maps, events and menus are read, the code builds two sets of
 * resource demands: tile images to keep, through buffState.loaded, and animation entries to load,
 * collected in loadedIds. clearLoadedFlags, releaseUnloadedTiles, loadOrzDetail and reloadImages
 * later act on those two sets. Load order matters: loadMap uses the tables filled by loadNpcs,
 * loadFight, loadOrz, loadMonsterZones and loadMenu, and loadSaveData replays loadEvents and
 * loadMap.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Holds no parsed data of its own apart from loadedIds; every loader writes straight into the
 * GameScreen given to the constructor.
 */
public final class ResourceLoader {

	/**
	 * Target of every loader; it must be set before any method runs, because each method
	 * dereferences it without a check.
	 */
	GameScreen game = null;
	/**
	 * Distinct non-negative Integer ids of animation entries that the current content refers to,
	 * added only through addUniqueId. loadOrzDetail uses each value as an index into
	 * battleState.slotCodes, so every id must be below that array's length.
	 */
	Vector loadedIds = new Vector();
	
	public ResourceLoader(GameScreen game)
	{
		this.game = game;
	}
	
	/**
	 * First half of a mark-and-release cycle on tile images. Every flag is cleared, the loaders
	 * set the flags for the images the new content uses, and releaseUnloadedTiles then drops the
	 * rest.
	 */
	public final void clearLoadedFlags()
	{
		int j = game.buffState.picIds.length;
		for(int i=0;i<j;i++)
		{
			game.buffState.loaded[i] = false;
		}
	}
	
	/**
	 * Drops the Image reference for each tile whose loaded flag is still false. Flags and images
	 * share the picIds index, so both arrays must have been sized by loadPicIndex.
	 */
	public final void releaseUnloadedTiles()
	{
		int j = game.buffState.picIds.length;
		for(int i=0;i<j;i++)
		{
			if(!game.buffState.loaded[i])
			{
				game.buffState.images[i] = null;
			}
		}
	}
	
	/**
	 * Reads /Task as a short record count followed by fixed-shape records: eight shorts, then two
	 * texts, each stored as a short length followed by UTF-16 chars. A missing resource or any
	 * read error leaves eventSteps as it was, or only partly filled, because the exception is
	 * swallowed.
	 */
	public final void loadTasks()
	{
		InputStream inputstream = null;
		DataInputStream dis = null;
		try
		{
			inputstream = getClass().getResourceAsStream("/Task");
			if (inputstream != null)
					dis = new DataInputStream(inputstream);
			if(dis!=null)
			{
				// eventSteps is sized from this count, and loadSaveData later reads one status
				// byte per element, so the save layout depends on this task count.
				int size = dis.readShort();
				game.eventSteps = new NamedEntry[size];
				for(int i=0;i<size;i++)
				{
					NamedEntry es = new NamedEntry();
					// Every step starts at -1; loadSaveData overwrites the status from the save
					// record.
					es.status = (byte)-1;
					es.mapId = dis.readShort();
					es.npcIndex = dis.readShort();
					es.lineHeight = dis.readShort();
					es.posX = dis.readShort();
					es.posY = dis.readShort();
					es.byteCount = dis.readShort();
					es.slotIndex = dis.readShort();
					es.charCount = dis.readShort();
					int len = dis.readShort();
					for(int j=0;j<len;j++)
					{
						es.label += dis.readChar();
					}
					len = dis.readShort();
					for(int j=0;j<len;j++)
					{
						es.name += dis.readChar();
					}
					game.eventSteps[i] = es;
				}
				dis.close();
				inputstream.close();
			}
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Reads only the first part of a .map header, up to the second text field, and stores that
	 * text in message2. The fields before it are read and discarded in the same order that loadMap
	 * reads them.
	 */
	public final void readMapHeader(String name)
	{
		DataInputStream dis = null;
		try
		{
			InputStream in = null;
			in = getClass().getResourceAsStream("/"+name+".map");
			if(in!=null)
				dis = new DataInputStream(in);
			if(dis!=null)
			{
				// Skipped in order: map index, title length and chars, width, height and a flag.
				// This must stay in step with loadMap's header parsing, or message2 would be
				// decoded from the wrong bytes.
				dis.readUnsignedShort();
				int len = dis.readByte();
				for (int i = 0; i < len; i++) dis.readChar();
				dis.readUnsignedShort();
				dis.readUnsignedShort();
				dis.readBoolean();
				len = dis.readByte();
				game.message2 = "";
				for (int i = 0; i < len; i++)
					game.message2 = game.message2 + dis.readChar();
				dis.close();
				in.close();
			}
		}catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Rebuilds the entity table (mapData) for the map resource "/"+name+".map". It keeps the
	 * current party members by copying their rows from the old table into new rows after the map's
	 * own entries. Monster-zone entities are inserted between the two groups. Saved per-map
	 * overrides from itemList are applied at the end. Each entity reference registers the tile or
	 * animation resources it needs, so the caller can load or release them afterwards.
	 */
	public final void loadMap(String name)
	{
		parseIntOrDefault(name);
		// Snapshot buffers sized to the party. The loop below fills them from the old table before
		// mapData is replaced, so npcCount must not exceed battle.partySize.
		short oldActor[] = new short[game.battle.partySize];
		short oldOwner[] = new short[game.battle.partySize];
		byte oldKind[] = new byte[game.battle.partySize];
		short oldOldX[] = new short[game.battle.partySize];
		short oldOldY[] = new short[game.battle.partySize];
		short oldOldZ[] = new short[game.battle.partySize];
		byte oldFace[] = new byte[game.battle.partySize];
		short oldValue[] = new short[game.battle.partySize];
		byte oldAttackLevel[] = new byte[game.battle.partySize];
		byte oldSkillLevel[] = new byte[game.battle.partySize];
		boolean oldFlag[] = new boolean[game.battle.partySize];
		short oldPathX[][] = new short[game.battle.partySize][];
		short oldPathY[][] = new short[game.battle.partySize][];
		boolean oldCoord[] = new boolean[game.battle.partySize];
		short oldCoordZ[] = new short[game.battle.partySize];
		int oldState[] = new int[game.battle.partySize];
		// getPartyId(i) gives the row of party member i in the old table. Every per-row field is
		// copied out, because the new ItemTable starts empty.
		if(game.mapData!=null)
		{
			for(int i = 0;i < game.npcCount;i++)
			{
				oldActor[i] = game.mapData.party[i];
				oldOwner[i] = game.mapData.getPartyId(i);
				oldKind[i] = game.mapData.kinds[oldOwner[i]];
				oldOldX[i] = game.mapData.posX[oldOwner[i]];
				oldOldY[i] = game.mapData.posY[oldOwner[i]];
				oldOldZ[i] = game.mapData.posZ[oldOwner[i]];
				oldFace[i] = game.mapData.typeCodes[oldOwner[i]];
				oldValue[i] = game.mapData.targets[oldOwner[i]];
				oldAttackLevel[i] = game.mapData.levels[oldOwner[i]];
				oldSkillLevel[i] = game.mapData.facing[oldOwner[i]];
				oldFlag[i] = game.mapData.disabled[oldOwner[i]];
				oldPathX[i] = game.mapData.extraA[oldOwner[i]];
				oldPathY[i] = game.mapData.extraB[oldOwner[i]];
				oldCoord[i] = game.mapData.deleteAfterPlay[oldOwner[i]];
				oldCoordZ[i] = game.mapData.counts[oldOwner[i]];
				oldState[i] = game.mapData.extraInts[oldOwner[i]];
			}
			// Dropped only when a previous map existed; it is reallocated further down whenever it
			// is null, so every map change gets a fresh table.
			game.tripleTable = null;
		}
		game.mapData = new ItemTable();
		game.cellOrder = new short[0];
		// A new party array is filled with -1, meaning no member; the kind-3 handling below can
		// then put the leader into slot 0.
		if(game.mapData.party==null)
		{
			game.mapData.party = new short[game.battle.partySize];
			GameScreen.fillWithMinusOne(game.mapData.party, (short)-1);
		}
		InputStream inputstream = null;
		DataInputStream dis = null;
		try
		{
			inputstream = getClass().getResourceAsStream("/"+name+".map");
			if (inputstream != null)
					dis = new DataInputStream(inputstream);
			if(dis!=null)
			{
				// Header layout: unsigned map index, byte-length title text, width, height, an
				// ignored flag, then two more byte-length texts and a short. currentIndex set here
				// is the key that the zone filter, fightNpcs and itemList compare against.
				game.dialogItems = new Vector();
				game.currentIndex = dis.readUnsignedShort();
				int len = dis.readByte();
				game.subtitle = "";
				for (int i = 0; i < len; i++)
					game.subtitle = game.subtitle + dis.readChar();
				game.contentWidth = dis.readUnsignedShort();
				game.contentHeight = dis.readUnsignedShort();
				dis.readBoolean();
				len = dis.readByte();
				game.message2 = "";
				for (int i = 0; i < len; i++)
					game.message2 = game.message2 + dis.readChar();
				len = dis.readByte();
				game.title = "";
				for (int i = 0; i < len; i++)
					game.title = game.title + dis.readChar();
				game.selectIndex = dis.readShort();
				game.infoText = game.title;
				// Counts the monster zones loaded by loadMonsterZones whose slotSkip equals this
				// map's index. enemyArray must be non-null here; an exception would be caught only
				// by the outer handler and would leave the map half-built.
				int count = 0;
				for(int i = 0;i < game.enemyArray.length;i++)
				{
					if(game.enemyArray[i].slotSkip==game.currentIndex)
					{
						count++;
					}
				}
				// Matching zones are copied into new MapRegion objects so that edits on this map
				// leave the master list unchanged. With no zones, allyArray and chatMenu are
				// cleared and hasMonsterZones is false.
				if(count>0)
				{
					game.hasMonsterZones = true;
					game.allyArray = null;
					game.allyArray = new MapRegion[count];
					for(int i = 0;i < count;i++)
						game.allyArray[i] = new MapRegion();
					int idx = 0;
					for(int i = 0;i < game.enemyArray.length;i++)
					{
						if(game.enemyArray[i].slotSkip==game.currentIndex)
						{
							GameScreen.copyState(game.enemyArray[i], game.allyArray[idx++]);
						}
					}
					game.chatMenu = null;
					game.chatMenu = new StateHolder(game);
				}
				else
				{
					game.chatMenu = null;
					game.hasMonsterZones = false;
					game.allyArray = null;
				}
				// If the first short is -10, a counted list of shorts follows; it is read only to
				// move past it and is then discarded. After that the real entry count is read as
				// an unsigned short. Any other value is the entry count itself.
				short len2 = dis.readShort();
				int entryCount;
				// -10 marks an optional list of shorts before the entry count
				if (len2 == -10)
				{
					short listLen = dis.readShort();
					Vector v = new Vector();
					for(int i = 0;i < listLen;i++)
					{
						short val = dis.readShort();
						v.addElement(new Integer(val));
					}
					entryCount = dis.readUnsignedShort();
				}
				else
				{
					entryCount = len2;
				}
				
				parseIntOrDefault(name);
				// Rows are needed for the map's own entries, one per zone, and one per possible
				// party member. Example: 40 entries, 3 zones and a party of 4 give 47 rows.
				int total = entryCount + count + game.battle.partySize;
				game.mapData.ids = new short[total];
				game.mapData.kinds = new byte[total];
				game.mapData.posX = new short[total];
				game.mapData.posY = new short[total];
				game.mapData.posZ = new short[total];
				game.mapData.typeCodes = new byte[total];
				game.mapData.targets = new short[total];
				game.mapData.levels = new byte[total];
				game.mapData.facing = new byte[total];
				game.mapData.disabled = new boolean[total];
				game.mapData.extraA = new short[total][];
				game.mapData.extraB = new short[total][];
				game.mapData.deleteAfterPlay = new boolean[total];
				game.mapData.counts = new short[total];
				game.mapData.extraInts = new int[total];
				game.mapData.eventState = new short[total];
		
				// Every id starts at -1, so rows that the file never fills count as empty slots.
				clearShorts(game.mapData.ids, -1);
				game.slotBuffer = new short[total];
				int actorId = -1;
				int fixedId = -1;
				// Entries are stored at their own id rather than at position i, so every id in the
				// file must be below total. actorId tracks the highest id seen; zone and party
				// rows receive ids above it.
				for(int i = 0;i < entryCount;i++)
				{
					short id = (short)dis.readUnsignedShort();
					game.mapData.ids[id] = id;
					if(game.mapData.ids[id]>actorId)
						actorId = game.mapData.ids[id];
					game.mapData.kinds[id] = (byte)dis.readShort();
					game.mapData.posX[id] = dis.readShort();
					game.mapData.posY[id] = dis.readShort();
					game.mapData.posZ[id] = dis.readShort();
					game.mapData.typeCodes[id] = (byte)dis.readShort();
					// Records the position in the file, not the id, of the first entry with a
					// non-zero type code. It becomes firstSprite, which defaults to 0 when no
					// entry qualifies.
					if(game.mapData.typeCodes[id]!=0&&fixedId==-1)
						fixedId = i;
					short value = dis.readShort();
					game.mapData.targets[id] = value;
					game.mapData.levels[id] = (byte)1;
					game.mapData.disabled[id] = false;
					game.mapData.extraA[id] = null;
					game.mapData.extraB[id] = null;
					// The kind says what the entry's target refers to. Kind 1 is a tile image,
					// marked as kept. Kind 2 is an animation id, queued in loadedIds. Kind 3 is an
					// NPC id; its animation ids are queued unless the NPC must be hidden.
					switch(game.mapData.kinds[id])
					{
						case 1:
							game.buffState.loaded[value] = true;
							break;
						case 2:
						case 3:
						{
							boolean needDel = false;
							if(game.mapData.kinds[id]==2)
							{
								addUniqueId(value);
								break;
							}
							// A kind-3 NPC that is already a party member (npcIds) is removed from
							// the map, so it does not appear twice.
							if(game.npcIds != null)
							{
								for(int k = 0;k < game.npcIds.length;k++)
								{
									if (value == game.npcIds[k])
									{
										needDel = true;
										break;
									}
								}
							}
							// An NPC is also removed when fightNpcs holds a record for it whose
							// firstSlot equals this map's index.
							int npcSize = game.fightNpcs.size();
							for(int k = 0;k < npcSize;k++)
							{
								IndexTable ns = (IndexTable)game.fightNpcs.elementAt(k);
								if(value == ns.nextSlot && ns.firstSlot==game.currentIndex)
								{
									needDel = true;
									break;
								}
							}
							if(!needDel)
							{
								// getIds returns the NPC's animation ids; zero entries are skipped
								// because 0 would otherwise be queued as a real id.
								short slotMons[] = game.npcData.getIds(value);
								for(short m:slotMons)
								{
									if(m==0)continue;
									addUniqueId(m);
								}
								break;
							}
							// A removed entry keeps its row, but its id and target are set to -1,
							// its kind to -1 and its type code to 0. This hides it from code that
							// checks these fields, and the itemList pass below skips it because of
							// the zero type code.
							game.mapData.ids[id] = -1;
							game.mapData.targets[id] = -1;
							game.mapData.kinds[id] = -1;
							game.mapData.typeCodes[id] = 0;
							break;
						}
						default:
							break;
					}
					// A kind-3 entry that points at the NPC numbered currentTurn takes the empty
					// leader slot when that NPC's npcData kind is 0. Otherwise the NPC's slotTypes
					// is reset to its layers value.
					if(game.mapData.kinds[id]==3&&game.mapData.targets[id]==game.currentTurn)
					{
						value = game.mapData.targets[id];
						if(game.mapData.party[0]<0&&game.npcData.kinds[value]==0)
						{
							game.mapData.party[0] = game.mapData.ids[id];
							game.craftIndex = 0;
						}
						else
						{
							game.npcData.slotTypes[value] = game.npcData.layers[value];
						}
					}
				}
				// Math.max turns the -1 "none found" value into 0.
				game.mapData.firstSprite = (short)Math.max(0, fixedId);
				// entries for the zones of this map
				int allyIdx = 0;
				// One kind-2 row per matching zone, numbered from the highest file id plus one.
				// Each row targets selectedIndex and sits at the zone's coordinates. Its id is
				// stored back in spriteId so the zone can find its sprite again.
				for(int i = entryCount;i < entryCount+count;i++)
				{
					actorId++;
					game.mapData.ids[actorId] = (short)actorId;
					game.mapData.kinds[actorId] = (byte)2;
					game.mapData.posX[actorId] = game.allyArray[allyIdx].x;
					game.mapData.posY[actorId] = game.allyArray[allyIdx].y;
					game.mapData.posZ[actorId] = game.allyArray[allyIdx].z;
					game.mapData.typeCodes[actorId] = (byte)1;
					game.mapData.targets[actorId] = (short)game.selectedIndex;
					game.mapData.disabled[actorId] = false;
					game.mapData.extraA[actorId] = null;
					game.mapData.extraB[actorId] = null;
					short value = (short)game.selectedIndex;
					addUniqueId(value);
					game.allyArray[allyIdx].spriteId = (short)actorId;
					allyIdx++;
				}
				// re-add the party members kept from the previous map
				int keySlot = entryCount + (count - 1);
				for(int i = 0;i < game.npcCount;i++)
				{
					if(oldActor[i]!=-1)
					{
						actorId++;
						keySlot++;
						// Each kept member gets a fresh id from the actorId sequence and is
						// written at row keySlot; party[i] is updated to the new id. Members whose
						// saved id was -1 are skipped, so the rows stay packed.
						oldActor[i] = (short)actorId;
						game.mapData.party[i] = (short)oldActor[i];
						game.mapData.ids[keySlot] = oldActor[i];
						game.mapData.kinds[keySlot] = oldKind[i];
						game.mapData.posX[keySlot] = oldOldX[i];
						game.mapData.posY[keySlot] = oldOldY[i];
						game.mapData.posZ[keySlot] = oldOldZ[i];
						game.mapData.typeCodes[keySlot] = (byte)2;
						game.mapData.targets[keySlot] = (short)oldValue[i];
						game.mapData.levels[keySlot] = (byte)oldAttackLevel[i];
						game.mapData.facing[keySlot] = (byte)oldSkillLevel[i];
						game.mapData.disabled[keySlot] = oldFlag[i];
						game.mapData.extraA[keySlot] = oldPathX[i];
						game.mapData.extraB[keySlot] = oldPathY[i];
						game.mapData.deleteAfterPlay[keySlot] = oldCoord[i];
						game.mapData.counts[keySlot] = oldCoordZ[i];
						game.mapData.extraInts[keySlot] = oldState[i];
						short slotMons[] = game.npcData.getIds(oldValue[i]);
						for(short m:slotMons)
						{
							if(m==0)continue;
							addUniqueId(m);
						}
					}
				}
				// Allocated as [partySize-1][weightShort][5]. It is rebuilt only when a map change
				// nulled it or on the first load.
				if(game.tripleTable==null)
				{
					game.tripleTable = new short[game.battle.partySize-1][game.weightShort][5];
				}
				// The highest used id and the last party row are passed on, so addNpcSprites can
				// add further rows after them.
				game.addNpcSprites(actorId, keySlot, this);
				game.applyEventSteps();
				// Fixed menu slots that hold non-zero animation ids are queued on every map load,
				// so those animations are kept whatever the map uses.
				int menuId;
				if((menuId = game.menu.indexA[49])!=0)
					addUniqueId(menuId);
				if((menuId = game.menu.indexA[72])!=0)
					addUniqueId(menuId);
				if((menuId = game.menu.indexA[73])!=0)
					addUniqueId(menuId);
				if((menuId = game.menu.indexA[50])!=0)
					addUniqueId(menuId);
				if((menuId = game.menu.indexA[68])!=0)
					addUniqueId(menuId);
				if(game.menu.indexA[67]!=0)
					addUniqueId(game.menu.indexA[67]);
				if(game.menu.indexA[51]!=0)
					addUniqueId(game.menu.indexA[51]);
				if(game.menu.indexA[52]!=0)
					addUniqueId(game.menu.indexA[52]);
				dis.close();
				inputstream.close();
			}
		}catch(Exception e)
		{
			System.out.println("read Map "+e.toString());
		}
		// Applies saved per-map overrides. A record is used only when it belongs to this map
		// (rowIndex), names a row (columnIndex >= 0) and that row's type code is non-zero, which
		// excludes empty and removed rows.
		for(int i=0;i<game.itemList.size();i++)
		{
			ItemRecord ts = (ItemRecord)game.itemList.elementAt(i);
			if(ts==null||ts.columnIndex<0||
				ts.rowIndex!=game.currentIndex||
				game.mapData.typeCodes[ts.columnIndex]==0)continue;
			short slotIndex = ts.columnIndex;
			if(slotIndex<0)continue;
			// A negative state leaves the entity's kind alone; only the position override further
			// down may still apply.
			if(ts.state>=0)
			{
				// A record with a negative level is forced to state 4, which removes the entity,
				// before the state is copied into kinds.
				if(ts.level<0)
				{
					ts.state = (byte)4;
				}
				game.mapData.kinds[slotIndex] = ts.state;
				boolean needMirror = false;
				// State 3 is handled as state 2 with a mirror step. The animation is queued and
				// levels comes from frameCount, but the new level goes to the referenced NPC's
				// slotTypes instead of replacing the row's target. The record is switched back to
				// 3 afterwards, so itemList itself is left unchanged.
				if (ts.state == (byte)3)
				{
					 needMirror = true;
					 ts.state = (byte)2;
				}
				switch(ts.state)
				{
					case 1:
					case 2:
					case 3:
						if(ts.state == 1)
							game.buffState.loaded[ts.level] = true;
						else if(ts.state == 2)
						{
							addUniqueId(ts.level);
						}
						else
						{
							short slotMons[] = game.npcData.getIds(ts.level);
							for(short m:slotMons)
							{
								if(m==0)continue;
								addUniqueId(m);
							}	
						}
						// Example: a mirror record with level 12 on a row whose target is NPC 5
						// sets npcData.slotTypes[5] to 12, and the row's target stays 5.
						if (needMirror)
						{
							short npc = game.mapData.targets[slotIndex];
							game.npcData.slotTypes[npc] = ts.level;
						}
						else
						{
							game.mapData.targets[slotIndex] = ts.level;
						}
						game.mapData.extraA[slotIndex] = null;
						game.mapData.extraB[slotIndex] = null;
						game.mapData.levels[slotIndex] = (byte)1;
						game.mapData.counts[slotIndex] = 1;
						game.mapData.extraInts[slotIndex] = (byte)1;
						// For animation entries, levels is taken from the animation's frame count
						// in battleState. loadOrz must therefore have filled frameCount for every
						// referenced level.
						if (ts.state == (byte)2)
							game.mapData.levels[slotIndex] = game.battleState.frameCount[ts.level];
						if (needMirror)
						{
							ts.state = (byte)3;
						}
						break;
					// Removal: the row keeps its position and kind but gets id and target -1 and
					// is marked disabled.
					case 4:
						game.mapData.ids[slotIndex] = -1;
						game.mapData.targets[slotIndex] = -1;
						game.mapData.extraA[slotIndex] = null;
						game.mapData.extraB[slotIndex] = null;
						game.mapData.disabled[slotIndex] = true;
						break;
					default:
						break;
				}
			}
			// A visible record replaces the entity's coordinates and clears its paths. This
			// applies even when the state branch was skipped.
			if(ts.visible&&game.mapData!=null)
			{
				game.mapData.extraA[slotIndex] = null;
				game.mapData.extraB[slotIndex] = null;
				game.mapData.posX[slotIndex] = ts.startIndex;
				game.mapData.posY[slotIndex] = ts.endIndex;
				game.mapData.posZ[slotIndex] = ts.sizeSlot;
			}
		}
		// Draw order is recomputed after every row change above.
		game.questHandler.sortSprites();
		// Unless the screen is in state 200, progress is driven to completion. The loop steps the
		// progress value and forces a synchronous repaint until currentHp is no longer below hpMax
		// - 10, then restoreFull runs.
		if (game.screenState != 200) {
			game.setLoadProgress(100, 25);
			while (game.currentHp < game.hpMax - 10) {
				game.stepLoadProgress();
				game.animFrame++;
				((Canvas)game.gameCanvas).repaint();
				((Canvas)game.gameCanvas).serviceRepaints();
			}
			game.restoreFull();
		}
		System.currentTimeMillis();
	}

	/**
	 * Restores a game from the selected save record when drawLocked is set; otherwise, or if that
	 * fails to start, it loads the current map fresh. The save is a single DataInputStream, read
	 * in strictly fixed order, so any change to the writer must be mirrored here field by field.
	 * debugPtr records the last section reached and appears in the error message.
	 */
	public final void loadSaveData()
	{
		if(game.finished)return;
		boolean rmsLoaded = false;
		// The message printed here is a Chinese reminder that game data must be reset before the
		// save is read. drawLocked is cleared, so the save path runs only once per request.
		if(game.drawLocked)
		{
			System.out.println("读取进度 !!需要确保游戏数据已经重置！！");
			game.loadRmsData();
			game.drawLocked = false;
			// Records of 4 bytes or fewer are treated as empty. In that case rmsLoaded stays false
			// and the fresh-start path below runs instead.
			if (game.recordSizes[game.critValue] > 4)
			{
				int debugPtr = 0;
				try
				{
					rmsLoaded = true;
					ByteArrayInputStream bais = new ByteArrayInputStream(game.byteTable[game.critValue]);
					DataInputStream dis = new DataInputStream(bais);
					// A leading int and a long are skipped; next come message2 as an int-length
					// text and a counted list of shorts that is also discarded. memberCount is
					// kept to drive the party loops further down.
					dis.readInt();
					dis.readLong();
					int len = dis.readInt();
					game.message2 = "";
					for (int i = 0; i < len; i++)
						game.message2 = game.message2 + dis.readChar();
					short memberCount = dis.readShort();
					for(int i = 0;i < memberCount;i++)
					{
						dis.readShort();
					}
					// Temporary defaults; featureFlags and loadStage are replaced by values read
					// near the end of the record.
					game.featureFlags[0] = true;
					game.featureFlags[1] = false;
					game.loadStage = 0;
					debugPtr = 1;
					short len2 = dis.readShort();
					game.effectIds = new short[len2];
					game.effectValues = new int[len2];
					for(int i = 0;i < len2;i++)
					{
						game.effectIds[i] = dis.readShort();
						game.effectValues[i] = dis.readInt();
					}
					debugPtr = 2;
					len2 = dis.readShort();
					// A chain count of -1 leaves the existing chains untouched. Any other count
					// replaces the table with rows of shorts widened to int.
					if (len2 != -1)
					{
						game.chains = null;
						game.chains = new int[len2][];
						for(int i = 0;i < len2;i++)
						{
							short len3 = dis.readShort();
							game.chains[i] = new int[len3];
							for (int j = 0; j < len3; j++)
								game.chains[i][j] = ((int)dis.readShort());
						}
					}
					// enhancing is switched on when a particular named effect, looked up through
					// indexOfName, has a positive value in the effect list just read.
					if(game.getEffectValue(game.indexOfName("\u795e\u519c\u9504"))>0)
						game.enhancing = true;
					debugPtr = 3;
					// Rebuilds itemList, the per-map override records that loadMap applies, so it
					// must be read before loadMap is called below.
					len2 = dis.readShort();
					game.itemList = new Vector();
					for(int i = 0;i < len2;i++)
					{
						ItemRecord ts = new ItemRecord();
						ts.rowIndex = dis.readShort();
						ts.columnIndex = dis.readShort();
						ts.state = dis.readByte();
						ts.level = dis.readShort();
						ts.visible = dis.readBoolean();
						ts.count = dis.readShort();
						ts.startIndex = dis.readShort();
						ts.endIndex = dis.readShort();
						ts.sizeSlot = dis.readShort();
						game.itemList.addElement(ts);
					}
					debugPtr = 4;
					// One status byte per task step. The count comes from eventSteps, so loadTasks
					// must have run with the same /Task data that the save was written against.
					len = game.eventSteps.length;
					for(int i = 0;i < len;i++)
					{
						game.eventSteps[i].status = dis.readByte();
					}
					// Each record restores one NPC's changed state into npcData and also keeps a
					// copy in an IndexTable. An array is read only when its length is positive;
					// with length 0 or less the NPC's existing array is kept.
					game.fightNpcs.removeAllElements();
					len = dis.readInt();
					debugPtr = 10;
					for(int i = 0;i < len;i++)
					{
						IndexTable ns = new IndexTable();
						short key = dis.readShort();
						ns.nextSlot = key;
						game.npcData.slotTypes[key] = dis.readShort();
						ns.slotType = game.npcData.slotTypes[key];
						short arrLen = dis.readShort();
						if (arrLen > 0)
						{
							game.npcData.equip[key] = new short[arrLen];
							ns.slotIds = new short[arrLen];
							for(int j = 0;(game.npcData.equip[key] != null)&&(j < arrLen);j++)
								ns.slotIds[j] = (game.npcData.equip[key][j] = dis.readShort());
						}
						arrLen = dis.readShort();
						if (arrLen > 0)
						{
							game.npcData.attrIds[key] = new short[arrLen];
							ns.attrIds = new short[arrLen];
							for(int j = 0;(game.npcData.attrIds[key] != null)&&(j < arrLen);j++)
								ns.attrIds[j] = (game.npcData.attrIds[key][j] = dis.readShort());
						}
						arrLen = dis.readShort();
						if (arrLen > 0)
						{
							// The length read here only decides whether the block is present. The
							// arrays are sized by attrNames.length, and that many int pairs are
							// read.
							game.npcData.eventCodes[key] = new int[game.attrNames.length];
							game.npcData.flagSets[key] = new int[game.attrNames.length];
							ns.eventCodes = new int[game.attrNames.length];
							ns.flagSets = new int[game.attrNames.length];
							for(int j = 0;(game.npcData.eventCodes[key] != null)&&(j < game.npcData.eventCodes[key].length);j++)
							{
								ns.eventCodes[j] = (game.npcData.eventCodes[key][j] = dis.readInt());
								ns.flagSets[j] = (game.npcData.flagSets[key][j] = dis.readInt());
							}
						}
						ns.firstSlot = (game.npcData.alphas[key] = dis.readShort());
						ns.caseSlot = (game.npcData.offsets[key] = dis.readShort());
						ns.byteSlot = (game.npcData.prices[key] = dis.readShort());
						ns.trySlot = (game.npcData.costs[key] = dis.readShort());
						game.fightNpcs.addElement(ns);
					}
					// The map to return to is stored by number. craftName gives the same value as
					// text, the form loadMap needs for the resource name.
					game.currentIndex = dis.readShort();
					game.craftName= game.currentIndex+"" ;
					game.clearStack();
					game.stackIndex = 0;
					// Map events are appended to the global ones before the map is built. loadMap
					// then sees the restored itemList and fightNpcs.
					loadEvents(game.currentIndex);
					loadMap(game.craftName);
					debugPtr = 5;
					// Loads each party member's sprite from the save slot's saved NPC id list;
					// memberCount entries are used.
					for(int j = 0;j < memberCount;j++)
					{
						int id = game.savedNpcIds[game.critValue][j];
						game.loadNpcSprite(id, this);
					}
					// The leader's row gets its saved coordinates and type code 2, the same code
					// that loadMap gives kept party rows.
					game.craftIndex = dis.readShort();
					short entity = game.mapData.getPartyId(0);
					game.mapData.posX[entity] = dis.readShort();
					game.mapData.posY[entity] = dis.readShort();
					game.mapData.posZ[entity] = dis.readShort();
					game.mapData.typeCodes[entity] = 2;
					debugPtr = 6;
					// Every member after the first reads one flag and is placed on the previous
					// member's tile, so the whole party starts stacked on the leader's position.
					for(int j = 0;j < memberCount;j++)
					{
						if(j!=0)
						{
							// After the position copy, every member reads its own list of pending
							// level-up values, stored as shorts and widened to int.
							game.flagArray[j] = dis.readBoolean();
							short slotM = game.mapData.getPartyId(j-1);
							short slotN = game.mapData.getPartyId(j);
							game.mapData.posX[slotN] = game.mapData.posX[slotM];
							game.mapData.posY[slotN] = game.mapData.posY[slotM];
							game.mapData.posZ[slotN] = game.mapData.posZ[slotM];
						}
						byte itemLen = dis.readByte();
						game.battle.slotPendingLevelUps[j] = null;
						game.battle.slotPendingLevelUps[j] = new int[itemLen];
						for(int i = 0;i < itemLen;i++)
						{
							game.battle.slotPendingLevelUps[j][i] = ((int)dis.readShort());
						}
						// loadItem(npcId, 3) looks up the map row for the member's NPC, with -1
						// meaning not found. The slot-type adjustment runs only when a row exists.
						int npcId = game.npcIds[j];
						int slotEntity = game.mapData.loadItem(npcId, 3);
						if(slotEntity!=-1)
						{
							game.applyKeyEffect(game.npcData.slotTypes[npcId],npcId,slotEntity);
							boolean needBadgify = false;
							// The adjustment applies when the member's current slot type equals
							// one of its four directional forms (widths, slotRanks, slotFlags,
							// heights) or any value in constShortC or constShortB.
							if(game.npcData.slotTypes[npcId] == game.npcData.heights[npcId]
									||game.npcData.slotTypes[npcId] == game.npcData.slotRanks[npcId]
									||game.npcData.slotTypes[npcId] == game.npcData.slotFlags[npcId]
									||game.npcData.slotTypes[npcId] == game.npcData.widths[npcId]
							)
								needBadgify = true;
							for (int i = 0; i < game.constShortC.length; i++)
							{
								if ( game.npcData.slotTypes[npcId] == game.constShortC[i])
								{
									needBadgify = true;
									break;
								}
							}
							for (int i = 0; i < game.constShortB.length; i++)
							{
								if ( game.npcData.slotTypes[npcId] == game.constShortB[i])
								{
									needBadgify = true;
									break;
								}
							}
							// With the second named effect active, moveSpeed becomes 8 and the
							// slot type switches to the directional form matching facing 2, 4, 6
							// or 8. Otherwise the unit is nudged, its path cleared, its slot type
							// set from layers, healths, speeds or groupIds by facing, and a target
							// scan is run.
							if (needBadgify)
							{
								if( game.getEffectValue(game.indexOfName("汗血宝马"))>0)
								{
									game.forceStop = true;
									game.moveSpeed = 8;
									if( game.mapData.facing[slotEntity]==2)
									{
										game.npcData.slotTypes[npcId] = game.npcData.widths[npcId];
										continue;
									}
									if( game.mapData.facing[slotEntity]==4)
									{
										game.npcData.slotTypes[npcId] = game.npcData.slotRanks[npcId];
										continue;
									}
									if( game.mapData.facing[slotEntity]==6)
									{
										game.npcData.slotTypes[npcId] = game.npcData.slotFlags[npcId];
										continue;
									}
									if( game.mapData.facing[slotEntity]==8)
									{
										game.npcData.slotTypes[npcId] = game.npcData.heights[npcId];
									}
								}
								else{
									// nudgeUnit and unnudgeUnit bracket the change; scanForTarget
									// is given the facing value that was read before the change.
									game.scriptRunner.nudgeUnit(slotEntity);
									game.mapData.extraA[slotEntity] = null;
									game.mapData.extraB[slotEntity] = null;
									byte mode = game.mapData.facing[slotEntity];
									switch (mode) {
									case 2:
										game.npcData.slotTypes[npcId] = game.npcData.layers[npcId];
										break;
									case 4:
										game.npcData.slotTypes[npcId] = game.npcData.healths[npcId];
										break;
									case 6:
										game.npcData.slotTypes[npcId] = game.npcData.speeds[npcId];
										break;
									case 8:
										game.npcData.slotTypes[npcId] = game.npcData.groupIds[npcId];
										break;
									default:
										game.npcData.slotTypes[npcId] = game.npcData.layers[npcId];
									}
									game.scriptRunner.unnudgeUnit(slotEntity);
									game.scriptRunner.scanForTarget(mode);
								}
							}
						}
					}
					debugPtr = 7;
					// The shared byte buffer is grown to the saved length when needed. Bytes
					// already present are copied over, and the saved bytes then overwrite the
					// first bufLen positions.
					int bufLen = dis.readInt();
					if(bufLen>game.byteBuffer.length)
					{
						int oldLen = 0;
						if(game.byteBuffer!=null)
							oldLen = game.byteBuffer.length;
						byte oldB2[] = new byte[oldLen];
						for(int i = 0;i < oldLen;i++)
						{
							oldB2[i] = game.byteBuffer[i];
						}
						game.byteBuffer = new byte[bufLen];
						for(int i = 0;i < oldLen;i++)
						{
							game.byteBuffer[i] = oldB2[i];
						}
						for(int i = oldLen;i < game.byteBuffer.length;i++)
							game.byteBuffer[i] = 0;
					}
					for(int i = 0;i < bufLen;i++)
					{
						game.byteBuffer[i] = dis.readByte();
					}
					debugPtr = 8;
					// One block per battle slot (party plus extra slots): unit id, a current and a
					// maximum value per attribute, a silenced flag, and modifier 5.
					for(int i = 0;(game.battle!=null)&&(i < game.battle.slotUnit.length);i++)
					{
						game.battle.slotUnit[i] = ((int)dis.readShort());
						for(int j=0;j<game.battle.slotValues[i].length;j++)
						{
							game.battle.slotValues[i][j] = dis.readInt();
							game.battle.slotMaxValues[i][j]= dis.readInt();
						}
						game.battle.slotSilenced[i] = dis.readBoolean();
						game.battle.slotMods[i][5] = dis.readInt();
					}
					debugPtr = 9;
					game.difficulty = dis.readShort();
					game.moneyMultiplier = dis.readShort();
					// Attributes are stored only for NPCs of kind 0, in entity order. The writer
					// must use the same kind test and the same attribute count.
					int allLen = game.npcData.entityIds.length;
					int attrLen = game.attrNames.length;
					for(int i = 0;i < allLen;i++)
					{
						if(game.npcData.kinds[i]==0)
							for(int j = 0;j < attrLen;j++)
							{
								game.npcData.attributes[i][j] = dis.readInt();
							}
					}
					// Party rows are reset to level 1 and type code 2 with no path, whatever the
					// map load left there.
					if(game.mapData.party!=null)
					for(int i = 0;i < game.npcCount;i++)
					{
						short slot = game.mapData.getPartyId(i);
						game.mapData.levels[slot] = 1;
						game.mapData.typeCodes[slot] = 2;
						game.mapData.extraA[slot] = null;
						game.mapData.extraB[slot] = null;
					}
					// The flag array is resized to flagCount, so the save must hold exactly
					// flagCount booleans at this point.
					game.featureFlags = new boolean[game.flagCount];
					for(int i=0;i<game.featureFlags.length;i++)
					{
						game.featureFlags[i] = dis.readBoolean();
					}
					game.loadStage = dis.readByte();
					// Passes the row that is 4 rows before the table's end, shifted by npcCount,
					// as both arguments to addNpcSprites.
					int slotForC = game.mapData.ids.length-4+game.npcCount;
					game.addNpcSprites(slotForC, slotForC, this);
					game.questHandler.sortSprites();
				}
				catch (Exception localIOException3)
				{
					System.out.println("readRMS:"+localIOException3.toString()+" debug "+debugPtr);
				}
			}
			// release the raw save records
			for(int i = 0;i<= game.maxSlot;i++)
			{
				game.byteTable[i] = null;
			}
		}
		// Fresh start, or fallback after an empty record: load the current map's events and the
		// map, and add the leader's target as a member when no member is active.
		if(rmsLoaded==false)
		{
			int debugPtr = 0;
			try
			{
				game.craftName= game.currentIndex+"" ;
				game.stackIndex = 0;
				loadEvents(game.currentIndex);
				debugPtr = 1;
				System.gc();
				loadMap(game.craftName);
				debugPtr = 2;
				// countActive() == 0 means the party is empty. The row in party slot 0 supplies
				// the NPC id passed to addMember.
				if(game.countActive()==0)
				{
					short slot = game.mapData.getPartyId(0);
					game.addMember(game.mapData.targets[slot]);
				}
			}catch(Exception e){
				System.out.println("error at loadSave "+e+" "+debugPtr);
			}
		}
		// Runs on every path except the early return when finished is already set.
		game.finish();
	}
	
	/**
	 * Marks a tile image as kept. Negative ids are ignored; the caller must keep other ids within
	 * buffState.loaded.
	 */
	private void markLoaded(short id)
	{
		if(id<0)return;
		game.buffState.loaded[id] = true;
	}

	public final void addId(short id)
	{
		addUniqueId(id);
	}
	
	/**
	 * Adds the id to loadedIds unless it is negative or already present. The check is a linear
	 * scan, so each call costs O(n) in the number of queued ids.
	 */
	public final void addUniqueId(int id)
	{
		if(id<0)return;
		boolean existing = false;
		int size = loadedIds.size();
		for(int i=0;i<size;i++)
		{
			int num = ((Integer)loadedIds.elementAt(i)).intValue();
			if(num==id)
			{
				existing = true;
				break;
			}
		}
		if(!existing)
			loadedIds.addElement(new Integer(id));
	}
	
	/**
	 * Parses an int-length comma-separated text into ints. Only values followed by a comma are
	 * stored: "4,5,6," gives {4,5,6}, while "4,5,6" gives {4,5}. Entries that do not parse become
	 * -1.
	 */
	public final int[] readIntArray(DataInputStream dis)
	{
		int count = 0;
		String id = readUtf(dis);
		int len = id.length();
		for(int i = 0;i < len;i++)
		{
			// indexOf moves i straight to the next comma, and the loop's i++ then steps past it,
			// so count ends up as the number of commas.
			if((i = id.indexOf(",", i))<0)
			{
				break;
			}
			count++;
		}
		// With no comma the result is empty, and the second loop ends at once because indexOf
		// returned -1.
		int[] result = new int[count];
		int idxOld = 0;
		int idxNew = id.indexOf(",");
		for(int i = 0;(i < count);i++)
		{
			if(idxNew<0)
			{
				break;
			}
			// Each field is trimmed before parsing, so " 7 ," gives 7.
			String val = id.substring(idxOld, idxNew).trim();
			idxOld = idxNew + 1;
			idxNew = id.indexOf(",", idxOld);
			result[i] = parseIntOrDefault(val);
		}
		return result;
	}
	
	/**
	 * Same format as readIntArray, with results narrowed to short; values outside the short range
	 * wrap on the cast.
	 */
	public final short[] readShortArray(DataInputStream dis)
	{
		int count = 0;
		String id = readUtf(dis);
		int len = id.length();
		for(int i = 0;i < len;i++)
		{
			if((i = id.indexOf(",", i))<0)
			{
				break;
			}
			count++;
		}
		short[] result = new short[count];
		int idxOld = 0;
		int idxNew = id.indexOf(",");
		for(int i = 0;(i < count);i++)
		{
			if(idxNew<0)
			{
				break;
			}
			String val = id.substring(idxOld, idxNew).trim();
			idxOld = idxNew + 1;
			idxNew = id.indexOf(",", idxOld);
			result[i] = (short)parseIntOrDefault(val);
		}
		return result;
	}
	
	/**
	 * Reads a resource of the form int length followed by UTF-16 chars. Any failure returns
	 * whatever was read before it, possibly an empty string. The finally block closes the data
	 * stream when it was created.
	 */
	public final String readTextFile(String value)
	{
		String strResult = new String();
		DataInputStream dis = null;
		InputStream inputstream = null;
		try
		{
			inputstream = getClass().getResourceAsStream("/"+value);
			dis = new DataInputStream(inputstream);
			int len = dis.readInt();
			for(int i = 0;i < len;i++)
			{
				strResult += dis.readChar();
			}
		} catch (Exception e)
		{
			System.out.println(e.toString());
		} finally
		{
			try
			{
				if (dis != null)
				{
					dis.close();
				}
			} catch (Exception externalEx)
			{
			}
		}
		return strResult;
	}
	
	/**
	 * Picks one tip at random from /Tips into menu.description. The file starts with a count and
	 * an int table. The code skips randomInt(count) ints, reads the int at that position and skips
	 * that many bytes, then reads an int-length text. A failure leaves description partly filled.
	 */
	public final void loadTips()
	{
		InputStream inputstream = null;
		DataInputStream tipsInput = null;
		try
		{
			inputstream = getClass().getResourceAsStream("/Tips");
			tipsInput = new DataInputStream(inputstream);
			int tipsLen = tipsInput.readInt();
			// Each table entry is 4 bytes, so the shift by 2 turns the chosen index into a byte
			// offset. Example: index 3 skips 12 bytes.
			tipsInput.skipBytes(game.randomInt(tipsLen)<<2);
			int len = tipsInput.readInt();
			tipsInput.skipBytes(len);
			len = tipsInput.readInt();
			game.menu.description = "";
			for (int i = 0; i < len; i++)
				game.menu.description = game.menu.description + tipsInput.readChar();
			tipsInput.close();
		} catch (Exception e)
		{
			return;
		}
	}
	
	/**
	 * Reads an int-length text and parses it as an int. A read failure or non-numeric text gives
	 * -1, and so does an empty string.
	 */
	public final int readIntString(DataInputStream dis)
	{
		int id = 0;
		String str = "";
		try
		{
			id = dis.readInt();
			for (int k = 0; k < id; k++)
			{
				str = str + dis.readChar();
			}
		} catch (Exception e)
		{
		}
		return parseIntOrDefault(str);
	}
	
	/**
	 * Shared text reader: an int length followed by that many UTF-16 chars. On error it prints a
	 * message and returns the chars read so far.
	 */
	public static String readUtf(DataInputStream inputStream)
	{
		String strResult = "";
		try
		{
			int tmp = inputStream.readInt();
			for (int i = 0; i < tmp; i++)
			{
				strResult = strResult + inputStream.readChar();
			}
		} catch (Exception e)
		{
			System.out.println("error at readString "+e);
		}
		return strResult;
	}
	/** Loads the picture index table from /Pic. */
	public final boolean loadPicIndex()
	{
		// Already loaded
		if(game.buffState.picIds!=null) return true;
		// Layout of /Pic: an ignored int, the count, then one fixed-size index record per image,
		// giving the offset and size of the image data and its frame and anchor metrics. Every
		// table is indexed by image id, so ids must be below count. The method returns true even
		// when reading fails.
		try
		{
			InputStream inputstream = (InputStream)null;
			DataInputStream tis = null;
			if((inputstream = getClass().getResourceAsStream("/Pic"))!=null) 
				tis = new DataInputStream(inputstream);
			if(tis!=null)
			{
				tis.readInt();
				int count = tis.readInt();
				game.buffState.picIds = new short[count];
				game.buffState.sortedIds = new short[count];
				game.buffState.dataOffsets = new int[count];
				game.buffState.dataSizes = new int[count];
				game.buffState.pixelW = new short[count];
				game.buffState.pixelH = new short[count];
				game.buffState.frameX = new short[count];
				game.buffState.frameY = new short[count];
				game.buffState.anchorX = new short[count];
				game.buffState.anchorY = new short[count];
				game.buffState.extraData = new short[count];
				game.buffState.images = new Image[count];
				game.buffState.loaded = new boolean[count];
				short imageId;
				// sortedIds keeps the ids in file order; reloadImages relies on this to read image
				// data forward through the stream. Every loaded flag starts false.
				for(short i=0;i<count;i++)
				{
					imageId = tis.readShort();
					game.buffState.picIds[imageId] = imageId;
					game.buffState.sortedIds[i] = imageId;
					game.buffState.dataOffsets[imageId] = tis.readInt();
					game.buffState.dataSizes[imageId] = tis.readInt();
					game.buffState.pixelW[imageId] = tis.readShort();
					game.buffState.pixelH[imageId] = tis.readShort();
					game.buffState.frameX[imageId] = tis.readShort();
					game.buffState.frameY[imageId] = tis.readShort();
					game.buffState.anchorX[imageId] = tis.readShort();
					game.buffState.anchorY[imageId] = tis.readShort();
					game.buffState.extraData[imageId] = tis.readShort();
					game.buffState.loaded[imageId] = false;
				}
				tis.close();
			}
		}catch(Exception e)
		{
		}
		return true;
	}
	
	/**
	 * Loads one image on demand from its slice of /Pic. Image 269 is a special case: it is read
	 * from its own PNG resource on every call, even if already present. Other ids return at once
	 * when cached. The result is false only if a failure other than the 269 load occurs.
	 */
	public final boolean loadImage(int imageId)
	{
		if(imageId==269)
		{
			try{
				
				game.buffState.images[imageId] = Image.createImage("/269.png");
			}catch(IOException ex)
			{
				ex.printStackTrace();
			}
			
			return true;
		}
		// A non-null image means it is already decoded; loaded is not re-checked here.
		if(game.buffState.images[imageId] != null)return true;
		boolean result = true;
		DataInputStream dis = null;
		InputStream inputstream = null;
		try
		{
			if((inputstream = getClass().getResourceAsStream("/Pic"))!=null) dis = new DataInputStream(inputstream);
			if (dis != null)
			{
				// dataOffsets are counted from the start of the /Pic stream, so a freshly opened
				// stream can skip straight to the image.
				dis.skipBytes(game.buffState.dataOffsets[imageId]);
				byte[] imgData = (byte[])null;
				try
				{
					imgData = new byte[game.buffState.dataSizes[imageId]];
				}catch(OutOfMemoryError ex)
				{
					System.gc();
					imgData = new byte[game.buffState.dataSizes[imageId]];
				}
				dis.readFully(imgData);
				try
				{
					// The flag is set before decoding, so an image counts as kept even if decoding
					// then throws.
					game.buffState.loaded[imageId] = true;
					game.buffState.images[imageId] = Image.createImage(imgData, 0,game.buffState.dataSizes[imageId]);
				}
				catch(OutOfMemoryError ex) 
				{
					System.gc();
					game.buffState.loaded[imageId] = true;
					game.buffState.images[imageId] = Image.createImage(imgData, 0,game.buffState.dataSizes[imageId]);
				}
			}	
		}catch(Exception e){
			result = false;
		} 
		catch(OutOfMemoryError ex)
		{
			result = false;
		}
		finally
		{
			try
			{
				if (dis != null)
					dis.close();
			} catch (Exception externalEx)
			{
			}
		}
		return result;
	}
	
	/** Reloads all images based on current state of loaded indices */
	public final boolean reloadImages()
	{
		boolean result = true;
		DataInputStream dis = null;
		InputStream inputstream = null;
		try
		{
			inputstream = getClass().getResourceAsStream("/Pic");
			dis = new DataInputStream(inputstream);
			// Current byte position in the open /Pic stream, kept so each image can be reached
			// with a forward skip.
			int pointer = 0;
			short imageId;
			int remaining = game.buffState.picIds.length;
			// First pass: drops every image whose flag is clear, so that memory is free before new
			// images are decoded.
			for(int i = 0;i < remaining;i++)
			{
				imageId = game.buffState.picIds[i];
				if(imageId>=0&&!game.buffState.loaded[i])
					game.buffState.images[i] = null;
			}
			// Walks images in file order. Images already decoded are skipped and unflagged ones
			// dropped. The stream is reopened only when an image lies before the current position.
			for(int index = 0;index < remaining;index++)
			{
				imageId = game.buffState.sortedIds[index];
				if(imageId<0)continue;
				if(!game.buffState.loaded[imageId])
				{
					game.buffState.images[imageId] = null;
					continue;
				}
				if(game.buffState.images[imageId]!=null)
					continue;
				// reopen the stream when the image lies behind the current position
				if(game.buffState.dataOffsets[imageId]<pointer)
				{
					pointer = 0;
					dis.close();
					inputstream = getClass().getResourceAsStream("/Pic");
					dis = new DataInputStream(inputstream);
				}
				// Example: after an image at offset 100 with size 50, pointer is 150; the next
				// image at offset 400 needs a skip of 250.
				dis.skipBytes(game.buffState.dataOffsets[imageId]-pointer);
				byte[] imgData = (byte[])null;
				try
				{
					imgData = new byte[game.buffState.dataSizes[imageId]];
				}catch(OutOfMemoryError ex)
				{
					System.gc();
					imgData = new byte[game.buffState.dataSizes[imageId]];
				}
				dis.readFully(imgData);
				try
				{
					game.buffState.images[imageId] = Image.createImage(imgData, 0,game.buffState.dataSizes[imageId]);
				}
				catch(OutOfMemoryError ex) 
				{
					System.gc();
					game.buffState.images[imageId] = Image.createImage(imgData, 0,game.buffState.dataSizes[imageId]);
				}
				catch(Exception e)
				{
					System.out.println(e.toString());
				}
				// The position moves to the end of the image just read, even when decoding failed,
				// because its bytes were consumed by readFully.
				pointer = game.buffState.dataOffsets[imageId]+game.buffState.dataSizes[imageId];
			}
		}catch(Exception e){
			result = false;
		} 
		catch(OutOfMemoryError ex)
		{
			result = false;
		}
		finally
		{
			try
			{
				if (dis != null)
					dis.close();
			} catch (Exception externalEx)
			{
			}
		}
		try{
			// Image 269 is reloaded from its own PNG after every reload, whatever its loaded flag
			// says.
			game.buffState.images[269] = Image.createImage("/269.png");
		}catch(IOException ex)
		{
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads the animation index /Orz: a short count, then per entry its id, size, frame count,
	 * frame delay and loop count. For the listed stage kinds, the row details of each entry follow
	 * inline. For other stage kinds, only the header is read here and loadOrzDetail fetches rows
	 * later. Returns false on any read failure or out-of-memory.
	 */
	public final boolean loadOrz()
	{
		boolean result = true;
		DataInputStream dis = null;
		InputStream inputstream = null;
		try
		{
			inputstream = getClass().getResourceAsStream("/Orz");
			dis = new DataInputStream(inputstream);
			// Every table is indexed by the entry id read below, so ids must be below len.
			int len = dis.readShort();
			game.battleState.slotCodes = new short[len];
			game.battleState.rowWidths = new short[len];
			game.battleState.heights = new short[len];
			game.battleState.frameCount = new byte[len];
			game.battleState.frameDelays = new short[len];
			game.battleState.loopCounts = new byte[len];
			game.battleState.slotDamageB = new short[len];
			game.battleState.slotSpeedB = new short[len];
			game.battleState.slotRankB = new short[len];
			game.battleState.slotRotationB = new short[len];
			game.battleState.slotStatusB = new short[len];
			game.battleState.rows = new RowTable.Row[len];
			
			byte tp = 0;
			short index = 0;
			short count = 0;
			for(int i=0;i<len;i++)
			{
				index = (short)dis.readShort();
				game.battleState.slotCodes[index] = index;
				game.battleState.rowWidths[index] = dis.readShort();
				game.battleState.heights[index] = dis.readShort();
				game.battleState.frameCount[index] = (byte)dis.readShort();
				game.battleState.frameDelays[index] = dis.readShort();
				game.battleState.loopCounts[index] = (byte)dis.readShort();
				// row details are stored inline for these stage kinds
				if(game.stageType == 0||game.stageType == 2||game.stageType == 10||game.stageType == 9
						||game.stageType == 12||game.stageType == 4||game.stageType == 5||game.stageType == 6
						||game.stageType == 8||game.stageType == 11||game.stageType == 1)
				{
					count = (short)dis.readShort();
					// allocateRows creates the Row object and its per-frame arrays for count
					// frames; the frame loop below fills them.
					game.battleState.allocateRows(index, count);
					game.battleState.slotDamageB[index] = dis.readShort();
					game.battleState.slotSpeedB[index] = dis.readShort();
					game.battleState.slotRankB[index] = dis.readShort();
					game.battleState.slotRotationB[index] = dis.readShort();
					game.battleState.slotStatusB[index] = dis.readShort();
					for(int j=0;j<count;j++)
					{
						tp = (byte)dis.readShort();
						game.battleState.rows[index].kinds[j] = tp;
						game.battleState.rows[index].widths[j] = (short)dis.readShort();
						// Each frame's width field is used as an image id, and its keep flag is
						// cleared; the detail loader sets it again for entries in use.
						// loadPicIndex must therefore run first.
						game.buffState.loaded[game.battleState.rows[index].widths[j]] = false;
						game.battleState.rows[index].heights[j] = (short)dis.readShort();
						game.battleState.rows[index].xs[j] = (short)dis.readShort();
						game.battleState.rows[index].ys[j] = (short)dis.readShort();
						game.battleState.rows[index].spans[j] = (short)dis.readShort();
						game.battleState.rows[index].limits[j] = (short)dis.readShort();
						game.battleState.rows[index].levels[j] = (short)dis.readShort();
						game.battleState.rows[index].selected[j] = dis.readBoolean();
					}
				}
			}
		}catch(Exception e){
			result = false;
			System.out.println(e.toString());
		} 
		catch(OutOfMemoryError ex)
		{
			result = false;
			System.out.println(ex.toString());
		}
		finally
		{
			try
			{
				if (dis != null)
					dis.close();
			} catch (Exception externalEx)
			{
			}
		}
		return result;
	}

	/**
	 * @param tImage whether the details of entries not in use are released on stage kinds 3 and 7
	 */
	public final boolean loadOrzDetail(boolean tImage)
	{
		boolean result = true;
		DataInputStream dis = null;
		InputStream inputstream = null;
		try
		{
			// Entries queued in loadedIds are flagged as needed. Example: with loadedIds {4, 9},
			// only entries 4 and 9 are read from /OrzDet or have their images marked kept.
			boolean[] readFlags = new boolean[game.battleState.slotCodes.length];
			for(int i=0;i<readFlags.length;i++)
				readFlags[i] = false;
			for(int i=0;i<loadedIds.size();i++)
			{
				readFlags[((Integer)loadedIds.elementAt(i)).intValue()] = true;
			}
			int len = game.battleState.slotCodes.length;
			int[] readedIndexs = null;
			inputstream = getClass().getResourceAsStream("/OrzDet");
			if(inputstream!=null)
			{
				dis = new DataInputStream(inputstream);
				readedIndexs = new int[len];
				// /OrzDet starts with one int offset per entry. The table is read once and the
				// stream closed. Each needed entry then reopens the resource and skips to its
				// offset, which is counted from the start of the stream.
				for(int i=0;i<len;i++)
					readedIndexs[i] = dis.readInt();
				dis.close();
			}
			int count = 0;
			short range = 0;
			short index = 0;
			byte tp = 0;
			for(int i=0;i<len;i++)
			{
				if(readFlags[i])
				{
					// Entries whose rows were not yet read are parsed in the same record format
					// that loadOrz uses inline. The image ids of their frames are marked kept.
					if(game.battleState.rows[i]==null)
					{
						inputstream = getClass().getResourceAsStream("/OrzDet");
						dis = new DataInputStream(inputstream);
						dis.skipBytes(readedIndexs[i]);
						index = (short)i;
						count = (short)dis.readShort();
						game.battleState.allocateRows(index, count);
						game.battleState.slotDamageB[index] = dis.readShort();
						game.battleState.slotSpeedB[index] = dis.readShort();
						game.battleState.slotRankB[index] = dis.readShort();
						game.battleState.slotRotationB[index] = dis.readShort();
						game.battleState.slotStatusB[index] = dis.readShort();
						for(int j=0;j<count;j++)
						{
							tp = (byte)dis.readShort();
							game.battleState.rows[index].kinds[j] = tp;
							game.battleState.rows[index].widths[j] = (short)dis.readShort();
							game.buffState.loaded[game.battleState.rows[index].widths[j]] = true;
							game.battleState.rows[index].heights[j] = (short)dis.readShort();
							game.battleState.rows[index].xs[j] = (short)dis.readShort();
							game.battleState.rows[index].ys[j] = (short)dis.readShort();
							game.battleState.rows[index].spans[j] = (short)dis.readShort();
							game.battleState.rows[index].limits[j] = (short)dis.readShort();
							game.battleState.rows[index].levels[j] = (short)dis.readShort();
							game.battleState.rows[index].selected[j] = dis.readBoolean();
						}
						dis.close();
					}
					else
					{
						// Entries whose rows are already present only need their frame images
						// marked kept again.
						range = (short)game.battleState.rows[i].widths.length;
						for(int j=0;j<range;j++)
						{
							game.buffState.loaded[game.battleState.rows[i].widths[j]] = true;
						}
					}
				}
				else
				{
					// On stage kinds 3 and 7, unneeded entries have their rows and extra values
					// released when tImage is set.
					if(tImage&&(game.stageType == 3||game.stageType == 7))
					{
						game.battleState.rows[i] = null;
						game.battleState.slotDamageB[i] = 0;
						game.battleState.slotSpeedB[i] = 0;
						game.battleState.slotRankB[i] = 0;
						game.battleState.slotRotationB[i] = 0;
						game.battleState.slotStatusB[i] = 0;
					}
				}
			}
		}catch(Exception e){
			result = false;
			System.out.println(e.toString());
		}
		catch(OutOfMemoryError ex)
		{
			result = false;
			System.out.println(ex.toString());
		}
		finally
		{
			try
			{
				if (dis != null)
					dis.close();
			} catch (Exception externalEx)
			{
			}
		}
		return result;
	}

	/**
	 * Reads /Npc into a new EntityTable. For each NPC it reads a byte-length name, a fixed series
	 * of byte, int and short fields, a byte-length data block, and a counted list of path,
	 * animation and frame triples. The whole table is replaced. A missing resource leaves npcData
	 * untouched, and read errors are swallowed.
	 */
	public final void loadNpcs()
	{
		new Vector();
		InputStream inputstream = null;
		DataInputStream dis = null;
		try
		{
			inputstream = getClass().getResourceAsStream("/Npc");
			if (inputstream != null)
				dis = new DataInputStream(inputstream);
			if(dis!=null)
			{
				game.npcData = new EntityTable();
				int len = dis.readInt();
				// allocate sizes every per-entity array for len entries; each record then writes
				// at its own index, which must be below len.
				game.npcData.allocate(len);
				for(int i = 0;i < len;i++)
				{
					short index = dis.readShort();
					game.npcData.entityIds[index] = index;
					StringBuffer tmpName = new StringBuffer();
					byte count = dis.readByte();
					for(int j = 0;j < count;j++)
					{
						tmpName.append(dis.readChar());
					}
					game.npcData.names[index] = tmpName.toString();
					game.npcData.parentIds[index] = (short)dis.readByte();
					game.npcData.kinds[index] = dis.readByte();
					game.npcData.activeFlags[index] = dis.readByte();
					game.npcData.timers[index] = dis.readInt();
					game.npcData.rank[index] = dis.readByte();
					game.npcData.slotTypes[index] = dis.readShort();
					game.npcData.layers[index] = dis.readShort();
					game.npcData.groupIds[index] = dis.readShort();
					game.npcData.healths[index] = dis.readShort();
					game.npcData.speeds[index] = dis.readShort();
					game.npcData.bounds[index] = dis.readShort();
					game.npcData.colors[index] = dis.readShort();
					game.npcData.tiles[index] = dis.readShort();
					game.npcData.pageIds[index] = dis.readShort();
					game.npcData.slots[index] = dis.readShort();
					game.npcData.hitBoxes[index] = dis.readShort();
					game.npcData.delays[index] = dis.readShort();
					game.npcData.scores[index] = dis.readShort();
					game.npcData.spriteIds[index] = dis.readShort();
					game.npcData.levels[index] = dis.readShort();
					game.npcData.lifetimes[index] = dis.readShort();
					game.npcData.mapIds[index] = dis.readShort();
					game.npcData.xs[index] = dis.readShort();
					game.npcData.ys[index] = dis.readShort();
					game.npcData.widths[index] = dis.readShort();
					game.npcData.heights[index] = dis.readShort();
					game.npcData.slotRanks[index] = dis.readShort();
					game.npcData.slotFlags[index] = dis.readShort();
					game.npcData.modes[index] = dis.readShort();
					game.npcData.hurtAnim[index] = dis.readShort();
					game.npcData.orders[index] = dis.readShort();
					game.npcData.idleAnim[index] = dis.readShort();
					game.npcData.deadAnim[index] = dis.readShort();
					count = dis.readByte();
					// The block length is a signed byte, so a block longer than 127 bytes would
					// read as negative and make this allocation throw.
					game.npcData.dataBlocks[index] = new byte[count];
					for(int j = 0;j < count;j++)
					{
						game.npcData.dataBlocks[index][j] = dis.readByte();
					}
					game.npcData.counters[index] = dis.readShort();
					// The three per-NPC arrays share the counter as their length and are filled in
					// lockstep, one triple per step.
					game.npcData.paths[index] = new short[game.npcData.counters[index]];
					game.npcData.animData[index] = new int[game.npcData.counters[index]];
					game.npcData.frameData[index] = new int[game.npcData.counters[index]];
					for(int k=0; k < game.npcData.counters[index];k++)
					{
						game.npcData.paths[index][k] = (short)dis.readShort();
						game.npcData.animData[index][k] = (int)dis.readInt();
						game.npcData.frameData[index][k] = (int)dis.readInt();
					}
				}
			}
			if (dis != null)
			{
				dis.close();
			}
		} catch (Exception e)
		{
		}
	}
	
	/**
	 * Creates the battle state once; later calls do nothing while battle is non-null. Per-slot
	 * arrays cover the party plus extra slots. Header values come from /Fight, and the skill
	 * queues and action tables cover the party only.
	 */
	public final void loadFight()
	{
		if(game.battle==null)
		{
			game.battle = new BattleState();
			game.battle.partySize = game.battleSlotCount;
			
	            // extraSlots is read before any assignment here, so it is whatever BattleState
	            // initialises it to.
	            game.battle.slotUnit = new int[game.battle.partySize + game.battle.extraSlots];
	            game.battle.slotAction = new int[game.battle.partySize + game.battle.extraSlots];
	            game.battle.slotSavedAction = new int[game.battle.partySize + game.battle.extraSlots];
	            game.battle.slotTicks = new int[game.battle.partySize + game.battle.extraSlots];
	            game.battle.slotDelay = new int[game.battle.partySize + game.battle.extraSlots];
	            game.battle.slotMaxStep = new int[game.battle.partySize + game.battle.extraSlots];
	            game.battle.slotStep = new int[game.battle.partySize + game.battle.extraSlots];
	            game.battle.posX = new int[game.battle.partySize + game.battle.extraSlots];
	            game.battle.slotY = new int[game.battle.partySize + game.battle.extraSlots];
	            game.battle.slotEffect = new int[game.battle.partySize + game.battle.extraSlots];
	            game.battle.slotActionTimer = new int[game.battle.partySize + game.battle.extraSlots];
	            game.battle.slotRepeat = new int[game.battle.partySize + game.battle.extraSlots];
	            game.battle.slotWait = new int[game.battle.partySize + game.battle.extraSlots];
	            game.battle.slotLimit = new int[game.battle.partySize + game.battle.extraSlots];
	            game.battle.slotTick = new int[game.battle.partySize + game.battle.extraSlots];
	            game.battle.slotMaxActs = new int[game.battle.partySize + game.battle.extraSlots];
	            game.battle.slotActCount = new int[game.battle.partySize + game.battle.extraSlots];
	            game.battle.slotState = new byte[game.battle.partySize + game.battle.extraSlots];
	            game.battle.slotActionsDone = new int[game.battle.partySize + game.battle.extraSlots];
	            game.battle.slotSkillIndex = new int[game.battle.partySize + game.battle.extraSlots];
	            game.battle.slotGroup = new byte[game.battle.partySize + game.battle.extraSlots];
	            game.battle.slotCounter = new byte[game.battle.partySize + game.battle.extraSlots];
	            
	            game.battle.newSkills = new Vector[game.battle.partySize];
	            game.battle.slotPending = new boolean[game.battle.partySize + game.battle.extraSlots];
	            
	            // Slot defaults: no unit, no action, no effect or skill (-1), one tick and a
	            // maximum step of 3.
	            for (int i = 0; i < game.battle.slotUnit.length; i++) {
	                game.battle.slotUnit[i] = -1;
	                game.battle.slotAction[i] = -1;
	                game.battle.slotSavedAction[i] = -1;
	                game.battle.slotTicks[i] = 1;
	                game.battle.slotDelay[i] = 0;
	                game.battle.slotMaxStep[i] = 3;
	                game.battle.slotStep[i] = 0;
	                // Slots are spaced 20 pixels apart from x = 20: slot 0 at 20, slot 1 at 40,
	                // slot 2 at 60, all at y = 50.
	                game.battle.posX[i] = 20 + i * 20;
	                game.battle.slotY[i] = 50;
	                game.battle.slotEffect[i] = -1;
	                game.battle.slotState[i] = 0;
	                game.battle.slotActionsDone[i] = 0;
	                game.battle.slotCounter[i] = 0;
	                game.battle.slotGroup[i] = 0;
	                game.battle.slotSkillIndex[i] = -1;
	                // queues exist only for the first slotCount slots
	                if (i < game.battle.newSkills.length) {
	                    game.battle.newSkills[i] = new Vector();
	                }
	            }
	            
	            game.battle.maxTurns = 99;
	            game.battle.maxRounds = 99;
	            
	            // Two rows of per-member action plans (type, skill, target), all set to -1 so no
	            // action is planned.
	            game.battle.actionTypes2D = new byte[2][game.battle.partySize];
	            game.battle.actionSkills = new short[2][game.battle.partySize];
	            game.battle.actionTargets = new byte[2][game.battle.partySize];
	            for (int i = 0; i < 2; i++) {
	                BattleState.fillBytes(game.battle.actionTypes2D[i], -1);
	                BattleState.fillShorts(game.battle.actionSkills[i], -1);
	                BattleState.fillBytes(game.battle.actionTargets[i], -1);
	            }
	            
	            game.battle.slotPendingLevelUps = new int[game.battle.partySize][];
	            game.battle.skillPairs = new int[game.battle.partySize][];
	            game.battle.slotRetaliate = new boolean[game.battle.partySize + game.battle.extraSlots];
	            game.battle.slotDodged = new boolean[game.battle.partySize + game.battle.extraSlots];
	            game.battle.slotBoosted = new boolean[game.battle.partySize + game.battle.extraSlots];
	            game.battle.slotCritical = new boolean[game.battle.partySize + game.battle.extraSlots];
	            game.battle.slotGuarded = new boolean[game.battle.partySize + game.battle.extraSlots];
	            game.battle.slotSilenced = new boolean[game.battle.partySize + game.battle.extraSlots];
	            game.battle.slotCharged = new boolean[game.battle.partySize + game.battle.extraSlots];
			
	            InputStream inputstream = (InputStream)null;
	            DataInputStream dis = null;
	            try
	            {
	                if ((inputstream = getClass().getResourceAsStream("/Fight")) != null)
	                    dis = new DataInputStream(inputstream);
	                if (dis != null)
	                {
	                	// Header: one ignored int, then thirteen ints in fixed order; the turn and
	                	// round limits read here replace the default of 99.
	                	dis.readInt();
	                	game.battle.bgId = dis.readInt();
	                	game.battle.bgmId = dis.readInt();
	                	game.battle.titleId = dis.readInt();
	                	game.battle.mainSlot = dis.readInt();
	                	game.battle.iconId = dis.readInt();
	                	game.battle.sfxId = dis.readInt();
	                	game.battle.maxTurns = dis.readInt();
	                	game.battle.maxRounds = dis.readInt();
	                	game.battle.menuId = dis.readInt();
	                	game.battle.shopId = dis.readInt();
	                	game.battle.listId = dis.readInt();
	                	game.battle.tileId = dis.readInt();
	                	game.battle.cursorId = dis.readInt();
	                	game.battle.slotBase = new int[game.battle.partySize + game.battle.extraSlots];
	                	game.battle.slotStatusA = new int[game.battle.partySize + game.battle.extraSlots][11];
	                	game.battle.slotMods = new int[game.battle.partySize + game.battle.extraSlots][11];
	                	game.battle.slotValues = new int[game.battle.partySize + game.battle.extraSlots][game.attrNames.length];
	                	game.battle.slotMaxValues = new int[game.battle.partySize + game.battle.extraSlots][game.attrNames.length];
	                	// Attribute tables of kind-0 NPCs and all slot value tables are zeroed, so
	                	// values from an earlier session do not carry into the new battle state.
	                	for (int i = 0; i < game.npcData.entityIds.length; i++) {
	                	    if (game.npcData.kinds[i] == 0) {
	                	        clearInts(game.npcData.attributes[i], 0);
	                	    }
	                	}
	                	for (int i = 0; i < game.battle.slotUnit.length; i++) {
	                	    clearInts(game.battle.slotStatusA[i], 0);
	                	    clearInts(game.battle.slotMods[i], 0);
						clearInts(game.battle.slotValues[i], 0);
						clearInts(game.battle.slotMaxValues[i], 0);
	                	}
	                	// mainSlot indexes battleState, so loadOrz must have run first. The start
	                	// offset is the negative width of that entry.
	                	game.startOffsetX = -game.battleState.rowWidths[game.battle.mainSlot];
	                }
	                if (dis != null)
	                    dis.close();
	            } catch (Exception exception)
	            {
	            }
	        }
	}
	
	/**
	 * Reads /Profession once; it returns early if skillGroups is already set. Each record is
	 * stored at its own id: the name is skipped, then come a counted list of shorts and a speed
	 * value. Last is a pair per attribute, whose first element is an int for attributes 0 and 1
	 * and a short for the rest.
	 */
	public final void loadProfessions()
	{
		if(game.skillGroups!=null)
			return;
		new Vector();
		InputStream inputstream = null;
		DataInputStream dis = null;
		try
		{
			inputstream = getClass().getResourceAsStream("/Profession");
			if (inputstream != null)
				dis = new DataInputStream(inputstream);
			if(dis!=null)
			{
				short len = dis.readShort();
				game.skillGroups = new SearchState[len];
				for(int i = 0;i < len;i++)
				{
					short index = (short)dis.readShort();
					game.skillGroups[index] = new SearchState();
					game.skillGroups[index].currentIndex = (short)index;
					// The profession name is read only to move past it.
					byte slen = dis.readByte();
					for(int j = 0;j < slen;j++)
					{
						dis.readChar();
					}
					short len2 = dis.readShort();
					game.skillGroups[index].path = new int[len2];
					for(int j = 0;j < len2;j++)
					{
						game.skillGroups[index].path[j] = (int)dis.readShort();
					}
					
					game.skillGroups[index].speed = (short)dis.readShort();
					int attrLen = game.attrNames.length;
					game.skillGroups[index].parents = new int[attrLen];
					game.skillGroups[index].visited = new int[attrLen];
					for(int j = 0;j < attrLen;j++)
					{
						// the first two values are stored as ints
						if(j==0||j==1)
							game.skillGroups[index].parents[j] = dis.readInt();
						else game.skillGroups[index].parents[j] = (int)dis.readShort();
						game.skillGroups[index].visited[j] = (int)dis.readShort();
					}
				}
			}
			if (dis != null)
			{
				dis.close();
			}
		} catch (Exception e)
		{
			System.out.println("error at 读职业 readJProfession "+e.toString());
		}
	}
	
	/**
	 * Reads /Skill once into skills, each record at its own id. The fixed fields are mapped as
	 * shown; the skipped short, byte and boolean reads keep the stream aligned. disSkipData then
	 * moves past the variable tail of each record.
	 */
	public final void loadSkills()
	{
		if(game.skills!=null)
			return;
		InputStream inputstream = null;
		DataInputStream dis = null;
		try
		{
			inputstream = getClass().getResourceAsStream("/Skill");
			if (inputstream != null)
				dis = new DataInputStream(inputstream);
			if(dis!=null)
			{
				int len = dis.readInt();
				game.skills = new SkillTable[len];
				for(int i = 0;i < len;i++)
				{
					short index = (short)dis.readShort();
					game.skills[index] = new SkillTable();
					game.skills[index].id = (short)index;
					game.skills[index].headerSkipBytes = (short)dis.readShort();
					byte count = dis.readByte();
					for(int j = 0;j < count;j++)
					{
						game.skills[index].name = game.skills[index].name
							+ dis.readChar();
					}
					dis.readShort();
					game.skills[index].nextSkillId = (short)dis.readShort();
					dis.readShort();
					game.skills[index].targetSide = (byte)dis.readByte();
					game.skills[index].rangeType = (byte)dis.readByte();
					game.skills[index].costType = (byte)dis.readByte();
					game.skills[index].screenAnim = (short)dis.readShort();
					game.skills[index].animationType = (byte)dis.readByte();
					game.skills[index].casterAnim = (short)dis.readShort();
					game.skills[index].cooldownType = (byte)dis.readByte();
					game.skills[index].targetAnim = (short)dis.readShort();
					game.skills[index].flags = (byte)dis.readByte();
					dis.readByte();
					dis.readBoolean();
					game.skills[index].affectsDead = (boolean)dis.readBoolean();
					game.skills[index].isLearned = (boolean)dis.readBoolean();
					game.skills[index].isUnlocked = (boolean)dis.readBoolean();
					game.skills[index].category = (byte)dis.readByte();
					game.skills[index].isActive = (boolean)dis.readBoolean();
					game.skills[index].minLevel = (short)dis.readInt();
					game.skills[index].maxLevel = (short)dis.readInt();
					game.skills[index].isMultiTarget = (boolean)dis.readBoolean();
					game.skills[index].screenEffectId = dis.readInt();
					// The tail must be consumed even though it is not used; otherwise the next
					// record's id would be read from the middle of this one.
					disSkipData(dis);
				}
			}
			if (dis != null)
			{
				dis.close();
			}
		} catch (Exception e)
		{
			System.out.println("error at readJSkill "+e);
		}
	}
	
	/**
	 * Fills the per-item tables of itemInfo from /Item. Their length comes from itemInfo.ids,
	 * which must already be loaded. Records are read in order and stored by position, not by id.
	 */
	public final void loadItems()
	{
		Vector gearIdx = new Vector();
		InputStream inputstream = null;
		DataInputStream dis = null;
		try
		{
			dis = null;
			// Every table is reallocated before the resource is opened, so a missing /Item leaves
			// them allocated but zeroed.
			int len = game.itemInfo.ids.length;
			game.itemInfo.types = new byte[len];
			game.itemInfo.categories = new byte[len];
			game.itemInfo.mData = new byte[len];
			game.itemInfo.mAltData = new byte[len];
			game.itemInfo.rIndex = new int[len];
			game.itemInfo.lIndex = new int[len];
			game.itemInfo.levelCaps = new byte[len];
			game.itemInfo.gData = new byte[len];
			game.itemInfo.flagBytes = new byte[len];
			game.itemInfo.newData = new byte[len][];
			game.itemInfo.currentName = new String();
			new String();
			new String();
			game.itemInfo.keySlots = new short[len];
			if((inputstream = getClass().getResourceAsStream("/Item"))!=null) dis = new DataInputStream(inputstream);
			if (dis != null)
			{
				// Skips a leading table of len ints; records begin right after it.
				dis.skipBytes(len<<2);
				for(int i = 0;i < len;i++)
				{
					dis.readShort();
					game.itemInfo.types[i] = (byte)dis.readByte();
					game.itemInfo.categories[i] = (byte)dis.readByte();
					game.itemInfo.mData[i] = (byte)dis.readByte();
					game.itemInfo.mAltData[i] = (byte)dis.readByte();
					game.itemInfo.rIndex[i] = dis.readInt();
					// An rIndex of 0 is stored as 1.
					if(game.itemInfo.rIndex[i]==0)
						game.itemInfo.rIndex[i] = 1;
					game.itemInfo.lIndex[i] = (int)dis.readInt();
					game.itemInfo.levelCaps[i] = (byte)dis.readByte();
					game.itemInfo.gData[i] = (byte)dis.readByte();
					game.itemInfo.flagBytes[i] = (byte)dis.readByte();
					game.itemInfo.keySlots[i] = (short)dis.readShort();
					byte len2 = (byte)dis.readByte();
					game.itemInfo.newData[i] = new byte[len2];
					for(int j = 0;j < len2;j++)
					{
						game.itemInfo.newData[i][j] = (byte)dis.readByte();
					}
					// keep flagged items ordered by rIndex
					if(game.itemInfo.hasFlag(i, game.itemInfo.TYPE_SEVEN))
					{
						// Finds the first entry with a larger rIndex and inserts before it, so
						// entries with equal rIndex stay in reading order.
						int j=0;
						for(;j<gearIdx.size();j++)
						{
							int idx = ((Integer)gearIdx.elementAt(j)).intValue();
							if(game.itemInfo.rIndex[idx] > game.itemInfo.rIndex[i])
								break;
						}
						gearIdx.insertElementAt(new Integer(game.itemInfo.ids[i]),j);
					}
					// Uses the same tail format as skill records.
					disSkipData(dis);
				}
			}
			if (dis != null)
			{
				dis.close();
			}
		} catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Reads past a variable block without keeping it. The block is: a byte count of shorts, then
	 * two groups of a byte count of records, each record a byte, a short and a byte, with a
	 * boolean added in the second group. Each group is followed by another byte count of shorts. A
	 * final byte count of byte pairs closes the block. val marks the last step reached for the
	 * error message.
	 */
	private static void disSkipData(DataInputStream dis)
	{
		int val = 0;
		try
		{
			// Shifting by 1 turns a count of shorts into bytes. Example: a count of 3 skips 6
			// bytes.
			int skipNum = dis.readByte()<<1;
			dis.skipBytes(skipNum);
			val = 1;
			for(int i = 0;i < 2;i++)
			{
				// A signed byte count; counts of 128 or more read as negative, and the loop then
				// reads no records.
				byte len = (byte)dis.readByte();
				val = 2;
				for(int j = 0;j < len;j++)
				{
					dis.readByte();
					val = 3;
					dis.readShort();
					val = 4;
					dis.readByte();
					val = 5;
					if(i==1)
					{
						dis.readBoolean();
						val = 6;
					}
				}
				skipNum = (byte)dis.readByte()<<1;
				dis.skipBytes(skipNum);
				val = 7;
			}
			// The final count gives byte pairs, so 2 bytes are read per step.
			byte i = (byte)dis.readByte();
			for(int j = 0;j < i;j++)
			{
				dis.readByte();
				dis.readByte();
			}
		}catch(IOException ex)
		{
			System.out.println("error at disSkipData "+ex+" "+val);
		}
	}
	
	/**
	 * Reads /VisMongen once into enemyArray. Records follow each other until the stream ends; the
	 * end-of-stream exception is the normal exit and also closes the stream. A missing resource
	 * gives an empty array. Box sizes come from the animation entry selectedIndex, so loadOrz must
	 * run first.
	 */
	public final void loadMonsterZones()
	{
		if(game.enemyArray!=null)
			return;
		// Width and height of the selectedIndex animation entry. Each zone centre is offset from
		// its x, y by half of these.
		short len = game.battleState.rowWidths[game.selectedIndex];
		short len2 = game.battleState.heights[game.selectedIndex];
		Vector towerHp = new Vector();
		InputStream inputstream = null;
		DataInputStream dis = null;
		try
		{
			if((inputstream = getClass().getResourceAsStream("/VisMongen"))!=null)
				dis = new DataInputStream(inputstream);
			if(dis!=null)
			{
				// read entries until the end of the stream
				while(true)
				{
					MapRegion clip = new MapRegion();
					byte oldLen = dis.readByte();
					String strId = "";
					for(int i = 0;i < oldLen;i++)
					{
						strId = strId + dis.readChar();
					}
					clip.enemyIds = splitShorts(strId,",");
					byte len3 = dis.readByte();
					String strFlag = "";
					for (int i = 0; i < len3; i++)
					{
						strFlag = strFlag + dis.readChar();
					}
					clip.enemyLevels = splitShorts(strFlag,",");
					clip.slotSkip = (short)dis.readShort();
					clip.x = (short)dis.readShort();
					clip.y = (short)dis.readShort();
					clip.z = (short)dis.readShort();
					// Example: x = 100 with a width of 40 gives centerX 120.
					clip.centerX = (short)(clip.x+(len>>1));
					clip.centerY = (short)(clip.y+(len2>>1));
					short mlen[] = new short[2];
					mlen[0] = (short)dis.readShort();
					mlen[1] = (short)dis.readShort();
					clip.roamArea = new short[4];
					// Each box is centred on the zone centre: left = centre - boxWidth/2. Example:
					// centre 120 and box width 60 give a left edge of 90, stored with width 60.
					clip.roamArea[0] = (short)(clip.x+(len>>1)-(mlen[0]>>1));
					clip.roamArea[1] = (short)(clip.y+(len2>>1)-(mlen[1]>>1));
					clip.roamArea[2] = mlen[0];
					clip.roamArea[3] = mlen[1];
					mlen[0] = (short)dis.readShort();
					mlen[1] = (short)dis.readShort();
					clip.boxB = new short[4];
					clip.boxB[0] = (short)(clip.x+(len>>1)-(mlen[0]>>1));
					clip.boxB[1] = (short)(clip.y+(len2>>1)-(mlen[1]>>1));
					clip.boxB[2] = mlen[0];
					clip.boxB[3] = mlen[1];
					clip.minEnemies = (short)dis.readShort();
					clip.maxEnemies = (short)dis.readShort();
					clip.respawnDelay = (short)dis.readShort();
					clip.moveType = (short)dis.readShort();
					clip.requirement = (short)dis.readShort();
					towerHp.addElement(clip);
				}
			}
		} catch (Exception e)
		{
			try
			{
				if (dis != null)
					dis.close();
			} catch (Exception ex) {
			}
		}
		// A zone list that ends with a partial record still keeps every zone completed before it.
		game.enemyArray = new MapRegion[towerHp.size()];
		towerHp.copyInto(game.enemyArray);
	}
	
	/**
	 * Splits the text on the separator and parses each piece with Integer.parseInt, so a
	 * non-numeric piece throws. Example: "3,5" gives {3, 5}. An empty text gives a one-element
	 * array holding 0.
	 */
	private static short[] splitShorts(String s, String separator)
	{
		// This one-element default stays only for an empty input; otherwise the array is resized
		// to the piece count.
		short[] result = new short[1];
		int cnt = 0;
		if(s.length() > 0)
		{
			String stringsS = s;
			while(stringsS.length() > 0)
			{
				int k;
				if((k = stringsS.indexOf(separator))!=-1)
				{
					stringsS = stringsS.substring(k + 1);
					++cnt;
				}
				else
				{
					stringsS = "";
					++cnt;
				}
			}
			result = new short[cnt];
		}
		
		// An empty piece, as in "3,,5" or a trailing comma, makes parseInt throw; in
		// loadMonsterZones that ends the zone list early.
		for(int i = 0; s.length() > 0; ++i)
		{
			int j;
			if((j = s.indexOf(separator))!=-1)
			{
				result[i] = (short)(Integer.parseInt(s.substring(0, j)));
				s = s.substring(j + 1);
			}
			else
			{
				result[i] = (short)(Integer.parseInt(s));
				s = "";
			}
		}
		return result;
	}
	
	/**
	 * Reads /AI once into actionDefs. Each definition has optional blocks, each gated by a boolean
	 * read just before it, for self checks, target checks and a round range. They are followed by
	 * chance, fixed target and mode. Only IOException is caught; a missing resource produces an
	 * empty array.
	 */
	public final void loadAi()
	{
		Vector v = new Vector();
		InputStream inputstream = null;
		DataInputStream dis = null;
		try
		{
			// The early return sits inside the try, so v is discarded and actionDefs stays as
			// loaded.
			if(game.actionDefs!=null)
				return;
			if((inputstream = getClass().getResourceAsStream("/AI"))!=null) dis = new DataInputStream(inputstream);
			if (dis != null)
			{
				byte len = (byte)dis.readByte();
				for(int i = 0;i < len;i++)
				{
					ActionDef ai = new ActionDef();
	            	dis.readByte();
	            	ai.checkSelf = dis.readBoolean();
	            	// The inner blocks (target, effect, condition list) are present only when
	            	// checkSelf is true; the stream holds nothing for them otherwise.
	            	if(ai.checkSelf)
            		{
	            		ai.hasTarget = dis.readBoolean();
	                	if(ai.hasTarget)
	                	{
	                		ai.targetKind = (byte)dis.readByte();
	                		ai.targetParam = (byte)dis.readByte();
            			}
	                	ai.hasEffect = dis.readBoolean();
	                	if(ai.hasEffect)
                		{
	                		ai.effectKind = (byte)dis.readByte();
	                		ai.effectParam = (byte)dis.readByte();
	            		}
	                	ai.hasCondition = dis.readBoolean();
	                	if(ai.hasCondition)
                		{
	                		int sk = dis.readByte();
		                	ai.conditions = new byte[sk];
		            		for(int m=0;m<sk;m++)
		            		{
		            			ai.conditions[m] = (byte)dis.readByte();
		            		}
	            		}
            		}
	            	ai.checkTarget = dis.readBoolean();
	            	if(ai.checkTarget)
            		{
	            		ai.targetSlot = (byte)dis.readByte();
	            		ai.targetHpCheck = dis.readBoolean();
	                	if(ai.targetHpCheck)
                		{
	                		ai.targetHpMin = (byte)dis.readByte();
	                		ai.targetHpMax = (byte)dis.readByte();
	            		}
	                	ai.targetMpCheck = dis.readBoolean();
	                	if(ai.targetMpCheck)
                		{
	                		ai.targetMpMin = (byte)dis.readByte();
	                		ai.targetMpMax = (byte)dis.readByte();
	            		}
	                	ai.targetStatusCheck = dis.readBoolean();
	                	if(ai.targetStatusCheck)
                		{
	                		int sk = dis.readByte();
		                	ai.targetStatuses = new byte[sk];
	                		for(int m=0;m<sk;m++)
	        				{
	                			ai.targetStatuses[m] = (byte)dis.readByte();
	        				}
	            		}
            		}
	            	ai.hasStep = dis.readBoolean();
	            	if(ai.hasStep)
            		{
	            		ai.minRound = (byte)dis.readByte();
	            		ai.maxRound = (byte)dis.readByte();
	            	}
	            	// These three bytes are present in every definition, whatever the optional
	            	// blocks held.
	            	ai.chance = (byte)dis.readByte();
	            	ai.fixedTarget = (byte)dis.readByte();
	            	ai.mode = (byte)dis.readByte();
	            	// Mode 1 adds a flag, and mode 2 adds a flag and a skill id; other modes end
	            	// the record here.
	            	if(ai.mode == 1)
	            	{
	            		ai.flag = dis.readBoolean();
	            	}
	            	else if(ai.mode == 2)
	            	{
	            		ai.flag = dis.readBoolean();
	            		ai.skillId = (short)dis.readShort();
	            	}
		            v.addElement(ai);
				}
			}
			if (dis != null)
			{
				dis.close();
			}
			// Reached only when no read failed; an IOException leaves actionDefs null, so a later
			// call retries.
			game.actionDefs = new ActionDef[v.size()];
			v.copyInto(game.actionDefs);
		} catch (IOException e)
		{
			System.out.println("error at readAI "+e);
		}
	}
	
	/**
	 * Builds the menu settings once from /MenuUI: an int that is overwritten unread, a byte-length
	 * title, three count tables, and three parallel int index tables whose length is given in the
	 * file.
	 */
	public final void loadMenu()
	{
		if(game.menu!=null)
			return;
		game.menu = new ItemSettings();
		InputStream inputstream = null;
		DataInputStream dis = null;
		try
		{
			inputstream = getClass().getResourceAsStream("/MenuUI");
			if (inputstream != null)
					dis = new DataInputStream(inputstream);
			if(dis!=null)
			{
				// The first int is replaced by the index table length before it is used.
				int len = dis.readInt();
				byte byteName = (byte)dis.readByte();
				for(int i = 0;i < byteName;i++)
				{
					game.menu.title = game.menu.title + dis.readChar();
				}
				// The number of triples read comes from the countsA array already in ItemSettings,
				// so that size must match the file.
				for (int i = 0; i < game.menu.countsA.length; i++)
				{
					game.menu.countsA[i] = dis.readInt();
					game.menu.countsB[i] = dis.readInt();
					game.menu.countsC[i] = dis.readInt();
				}
				len = dis.readInt();
				game.menu.indexA = new int[len];
				game.menu.indexB = new int[len];
				game.menu.indexC = new int[len];
				for(int i=0;i<game.menu.indexA.length;i++)
				{
					game.menu.indexA[i] = dis.readInt();
					// Non-zero entries of indexA are animation ids and are queued right away;
					// loadMap queues some of them again on each map.
					if(game.menu.indexA[i]!=0)
						addUniqueId(game.menu.indexA[i]);
					game.menu.indexB[i] = dis.readInt();
					game.menu.indexC[i] = dis.readInt();
				}
				// lineWidth grows by one for each of the two settings that are on.
				if(game.inBattleView)
					game.menu.lineWidth++;
				if(game.vibrateOn)
					game.menu.lineWidth++;
			}
			if (dis != null)
			{
				dis.close();
			}
		} catch (Exception e)
		{
			System.out.println(e.toString());
		}
	}
	
	/**
	 * Loads event records from "/Event"+mapIndex. Index -1 holds the global events: they replace
	 * playerData and fix eventCount. Any other index keeps the first eventCount records and
	 * appends that map's records. Each record has fixed fields, some gated by a preceding count or
	 * sign, then an opcode list ended by -1. Operands are packed by width into parallel arrays.
	 * Last, intPool is rebuilt to map each slotIndex to a position in playerData.
	 */
	public final void loadEvents(int mapIndex)
	{
		Vector vs = new Vector();
		int slotIndex = 0;
		byte debugMode = -1;
		InputStream inputstream = null;
		DataInputStream dis = null;
		try
		{
			inputstream = getClass().getResourceAsStream("/Event"+mapIndex);
			if (inputstream != null)
					dis = new DataInputStream(inputstream);
			if(dis!=null)
			{
				short len = dis.readShort();
				
				// Only the global file carries a buffer length. byteBuffer is resized to that
				// length plus 1 and keeps its previous contents.
				if(mapIndex==-1)
				{
					short craftLen = dis.readShort();
					int oldLen = 0;
					if(game.byteBuffer!=null)
						oldLen = game.byteBuffer.length;
					byte oldB2[] = new byte[oldLen];
					for(int j = 0;j < oldLen;j++)
					{
						oldB2[j] = game.byteBuffer[j];
					}
					game.byteBuffer = new byte[craftLen + 1];
					for(int j = 0;j < oldLen;j++)
					{
						game.byteBuffer[j] = oldB2[j];
					}
					int bufLen = game.byteBuffer.length;
					for(int j = oldLen;j < bufLen;j++)
						game.byteBuffer[j] = 0;
				}
				// slotIndex tracks the largest slot number seen, which sets intPool's size.
				for (int i = 0; i < len; i++)
				{
					PlayerData ts = new PlayerData();
					ts.slotIndex = dis.readShort();
					if(ts.slotIndex>slotIndex)
						slotIndex = ts.slotIndex;
					dis.readShort();
					ts.hp = dis.readShort();
					// The extra short is present only when hp is non-negative; the same
					// sign-gating is used for the counts below.
					if(ts.hp>=0)
						ts.nearNpc = dis.readShort();
					ts.job = dis.readByte();
					ts.attack = dis.readShort();
					ts.defense = dis.readByte();
					// defense is used as a count of the map indexes in skillLevels, which excludes
					// the record from those maps. A negative value means no list.
					if(ts.defense>=0)
					{
						ts.skillLevels = new short[ts.defense];
						for(int j=0;j<ts.defense;j++)
						{
							ts.skillLevels[j] = dis.readShort();
						}
					}
					ts.speed = dis.readByte();
					if(ts.speed>=0)
					{
						ts.luck = new short[ts.speed];
						ts.expTable = new int[ts.speed];
						for(int j=0;j<ts.speed;j++)
						{
							ts.luck[j] = dis.readShort();
							ts.expTable[j] = dis.readInt();
						}
					}
					ts.equipSlot = dis.readByte();
					// equipSlot gives the number of (short, int) pairs; a negative value means the
					// pairs are absent.
					if(ts.equipSlot>=0)
					{
						ts.itemIds = new short[ts.equipSlot];
						ts.itemCounts = new int[ts.equipSlot];
						for(int j=0;j<ts.equipSlot;j++)
						{
							ts.itemIds[j] = dis.readShort();
							ts.itemCounts[j] = dis.readInt();
						}
					}
					ts.keyPress = dis.readByte();
					ts.keySelect = dis.readByte();
					ts.gender = dis.readByte();
					// gender and weaponId are counts of short lists, with the same rule that a
					// negative value means no list.
					if(ts.gender>=0)
					{
						ts.buffIds = new short[ts.gender];
						for(int j=0;j<ts.gender;j++)
						{
							ts.buffIds[j] = dis.readShort();
						}
					}
					ts.weaponId = dis.readByte();
					if(ts.weaponId>=0)
					{
						ts.armorIds = new short[ts.weaponId];
						for(int j=0;j<ts.weaponId;j++)
						{
							ts.armorIds[j] = dis.readShort();
						}
					}
					// The five extra shorts follow only when agility is non-negative.
					ts.agility = dis.readShort();
					if(ts.agility>=0)
					{
						ts.radiusBonus = dis.readShort();
						ts.jobBonus = dis.readShort();
						ts.deathSec = dis.readShort();
						ts.memBonus = dis.readShort();
						ts.stamina = dis.readShort();
					}
					ts.leftNpc = dis.readShort();
					ts.bitRow = dis.readShort();
					ts.bitCol = dis.readShort();
					ts.slotMax = dis.readByte();
					// variable part: opcodes with byte, short, int and text operands
					Vector lf = new Vector();
					Vector intvs = new Vector();
					Vector shortvs = new Vector();
					Vector longvs = new Vector();
					Vector strVs = new Vector();
					// Opcode loop: each byte before the -1 end marker is kept in lf, and its
					// operands are spread over four lists in reading order. The operand walk at
					// the end of this method must step through the same layout.
					while(true)
					{
						byte type;
						// debugMode keeps the last opcode read for the error message.
						debugMode = type = dis.readByte();
						if(type == -1)
							break;
						lf.addElement(new Integer(type));
						switch(type)
						{
							case 0:
							{
								byte b1 = dis.readByte();
								byte b2 = dis.readByte();
								intvs.addElement(new Integer(b1));
								intvs.addElement(new Integer(b2));
								int count = dis.readUnsignedShort();
								shortvs.addElement(new Integer(count));
								for(int k = 0;k < count;k++)
								{
									byte kind = dis.readByte();
									short id = dis.readShort();
									// Operand kind 1 marks a tile image as kept and kind 2 queues
									// an animation id; id 0 is ignored in both cases.
									if(kind==1&&id!=0)
									{
										markLoaded(id);
									}
									else if(kind==2&&id!=0)
									{
										addUniqueId(id);
									}
									intvs.addElement(new Integer(kind));
									shortvs.addElement(new Integer(id));
									byte hasBox = dis.readByte();
									intvs.addElement(new Integer(hasBox));
									// Four shorts and a byte follow only when the box flag is 1.
									if(hasBox==1)
									{
										shortvs.addElement(new Integer(dis.readShort()));
										shortvs.addElement(new Integer(dis.readShort()));
										shortvs.addElement(new Integer(dis.readShort()));
										shortvs.addElement(new Integer(dis.readShort()));
										intvs.addElement(new Integer(dis.readByte()));
									}
									int textLen = dis.readInt();
									StringBuffer text = new StringBuffer();
									for(int n = 0;n < textLen;n++)
										text.append(dis.readChar());
									strVs.addElement(text);
								}
								break;
							}
							case 1:
							{
								byte b1 = dis.readByte();
								byte b2 = dis.readByte();
								short s1 = dis.readShort();
								short s2 = dis.readShort();
								byte b3 = dis.readByte();
								short s3 = dis.readShort();
								byte b4 = dis.readByte();
								// Resources are registered here only when b2 is 0; b3 then says
								// whether s3 is a tile (1) or an animation (2).
								if(b2==0)
								{
									if(b3==1)
										markLoaded(s3);
									else if(b3==2)
										addUniqueId(s3);
								}
								intvs.addElement(new Integer(b1));
								intvs.addElement(new Integer(b2));
								shortvs.addElement(new Integer(s1));
								shortvs.addElement(new Integer(s2));
								intvs.addElement(new Integer(b3));
								shortvs.addElement(new Integer(s3));
								intvs.addElement(new Integer(b4));
								break;
							}
							case 2:
							{
								byte b1 = dis.readByte();
								byte b2 = dis.readByte();
								short s1 = dis.readShort();
								byte b3 = dis.readByte();
								short s2 = dis.readShort();
								byte b4 = dis.readByte();
								if(b2==0)
								{
									if(b3==1)
										markLoaded(s2);
									else if(b3==2)
										addUniqueId(s2);
								}
								intvs.addElement(new Integer(b1));
								intvs.addElement(new Integer(b2));
								shortvs.addElement(new Integer(s1));
								intvs.addElement(new Integer(b3));
								shortvs.addElement(new Integer(s2));
								intvs.addElement(new Integer(b4));
								break;
							}
							case 3:
							{
								shortvs.addElement(new Integer(dis.readShort()));
								shortvs.addElement(new Integer(dis.readShort()));
								shortvs.addElement(new Integer(dis.readShort()));
								shortvs.addElement(new Integer(dis.readShort()));
								intvs.addElement(new Integer(dis.readByte()));
								shortvs.addElement(new Integer(dis.readShort()));
								intvs.addElement(new Integer(dis.readByte()));
								intvs.addElement(new Integer(dis.readByte()));
								intvs.addElement(new Integer(dis.readByte()));
								short s1 = dis.readShort();
								short s2 = dis.readShort();
								short s3 = dis.readShort();
								shortvs.addElement(new Integer(s1));
								shortvs.addElement(new Integer(s2));
								shortvs.addElement(new Integer(s3));
								intvs.addElement(new Integer(dis.readByte()));
								break;
							}
							case 9:
							{
								intvs.addElement(new Integer(dis.readByte()));
								short count = dis.readShort();
								shortvs.addElement(new Integer(count));
								for(int k = 0;k < count;k++)
								{
									intvs.addElement(new Integer(dis.readByte()));
									intvs.addElement(new Integer(dis.readByte()));
									shortvs.addElement(new Integer(dis.readShort()));
									shortvs.addElement(new Integer(dis.readShort()));
								}
								break;
							}
							case 10:
							{
								short count = dis.readShort();
								shortvs.addElement(new Integer(count));
								for(int k = 0;k < count;k++)
								{
									intvs.addElement(new Integer(dis.readByte()));
									shortvs.addElement(new Integer(dis.readShort()));
								}
								break;
							}
							case 13:
							{
								short count = dis.readShort();
								shortvs.addElement(new Integer(count));
								for(int k = 0;k < count;k++)
									shortvs.addElement(new Integer(dis.readShort()));
								break;
							}
							case 15:
							{
								intvs.addElement(new Integer(dis.readByte()));
								longvs.addElement(new Integer(dis.readInt()));
								longvs.addElement(new Integer(dis.readInt()));
								intvs.addElement(new Integer(dis.readByte()));
								intvs.addElement(new Integer(dis.readByte()));
								short count = dis.readShort();
								shortvs.addElement(new Integer(count));
								for(int k = 0;k < count;k++)
								{
									intvs.addElement(new Integer(dis.readByte()));
									short s1 = dis.readShort();
									int v1 = dis.readInt();
									int v2 = dis.readInt();
									shortvs.addElement(new Integer(s1));
									longvs.addElement(new Integer(v1));
									longvs.addElement(new Integer(v2));
								}
								break;
							}
							case 16:
							{
								short count = dis.readShort();
								shortvs.addElement(new Integer(count));
								for(int k = 0;k < count;k++)
								{
									shortvs.addElement(new Integer(dis.readShort()));
									longvs.addElement(new Integer(dis.readInt()));
									shortvs.addElement(new Integer(dis.readShort()));
								}
								break;
							}
							case 17:
							{
								byte len2 = dis.readByte();
								intvs.addElement(new Integer(len2));
								StringBuffer name = new StringBuffer();
								for(int k = 0;k < len2;k++)
									name.append(dis.readChar());
								strVs.addElement(name);
								break;
							}
							case 18:
							{
								short s1 = dis.readShort();
								short s2 = dis.readShort();
								byte flag = dis.readByte();
								shortvs.addElement(new Integer(s1));
								shortvs.addElement(new Integer(s2));
								intvs.addElement(new Integer(flag));
								int[] npcProperty = new int[7];
								if(flag==1)
								{
									for(int k = 0;k < npcProperty.length;k++)
									{
										npcProperty[k] = dis.readShort();
										shortvs.addElement(new Integer(npcProperty[k]));
									}
								}
								break;
							}
							case 19:
							{
								shortvs.addElement(new Integer(dis.readShort()));
								intvs.addElement(new Integer(dis.readByte()));
								break;
							}
							case 20:
							{
								short count = dis.readShort();
								shortvs.addElement(new Integer(count));
								for(int k = 0;k < count;k++)
									shortvs.addElement(new Integer(dis.readShort()));
								break;
							}
							case 21:
							{
								shortvs.addElement(new Integer(dis.readShort()));
								break;
							}
							case 24:
							case 28:
							{
								short s1 = dis.readShort();
								short s2 = dis.readShort();
								shortvs.addElement(new Integer(s1));
								shortvs.addElement(new Integer(s2));
								break;
							}
							case 25:
							{
								int len2 = dis.readInt();
								StringBuffer craftDir = new StringBuffer();
								for(int k = 0;k < len2;k++)
									craftDir.append(dis.readChar());
								strVs.addElement(craftDir);
								break;
							}
							case 26:
							case 27:
							{
								short s1 = dis.readShort();
								shortvs.addElement(new Integer(s1));
								break;
							}
							case 29:
							{
								short slotIndex2 = (short)0;
								short fightRandom = (short)0;
								byte quest = (byte)0;
								int tmp = dis.readInt();
								byte kind = dis.readByte();
								byte flag = dis.readByte();
								if(flag==1)
								{	
									slotIndex2 = dis.readShort();
									fightRandom = dis.readShort();
									quest = dis.readByte();
								}
								int len2 = dis.readInt();
								StringBuffer craftDir = new StringBuffer();
								for(int k = 0;k < len2;k++)
									craftDir.append(dis.readChar());
								longvs.addElement(new Integer(tmp));
								intvs.addElement(new Integer(kind));
								intvs.addElement(new Integer(flag));
								if(flag==1)
								{
									shortvs.addElement(new Integer(slotIndex2));
									shortvs.addElement(new Integer(fightRandom));
									intvs.addElement(new Integer(quest));
								}
								strVs.addElement(craftDir);
								break;
							}
							case 30:
							{
								byte b1 = dis.readByte();
								short cstIndex = dis.readShort();
								short stage = dis.readShort();
								intvs.addElement(new Integer(b1));
								shortvs.addElement(new Integer(cstIndex));
								shortvs.addElement(new Integer(stage));
								break;
							}
							case 31:
							{
								byte flag = dis.readByte();
								short s1 = (short)0, s2 = (short)0, s3 = (short)0, s4 = (short)0;
								int v1 = 0;
								if(flag==1)
								{
									s1 = dis.readShort();
									s2 = dis.readShort();
									s3 = dis.readShort();
									s4 = dis.readShort();
									v1 = dis.readInt();
								}
								intvs.addElement(new Integer(flag));
								if(flag==1)
								{
									shortvs.addElement(new Integer(s1));
									shortvs.addElement(new Integer(s2));
									shortvs.addElement(new Integer(s3));
									shortvs.addElement(new Integer(s4));
									longvs.addElement(new Integer(v1));
								}
								break;
							}
							case 32:
							{
								short craftIndex = dis.readShort();
								String strNpcName = readUtf(dis);
								System.out.println("strNpcName "+strNpcName);
								shortvs.addElement(new Integer(craftIndex));
								System.out.println("npcId "+craftIndex);
								strVs.addElement(new StringBuffer(strNpcName));
								break;
							}
							default:
								break;
						}
					}
					// The lists are copied into fixed arrays on the record. Order within each
					// array follows the order in which operands were read, which later readers
					// rely on.
					int codeSize = lf.size();
					int flagSize = intvs.size();
					int itemSize = shortvs.size();
					int valueSize = longvs.size();
					int noteSize = strVs.size();
					ts.codes = new byte[codeSize];
					ts.questFlags = new byte[flagSize];
					ts.titles = new short[itemSize];
					ts.achievements = new int[valueSize];
					ts.notes = new StringBuffer[noteSize];
					for(int j=0;j<codeSize;j++)
					{
						ts.codes[j] = (byte)((Integer)lf.elementAt(j)).intValue();
					}
					for(int j=0;j<flagSize;j++)
					{
						ts.questFlags[j] = (byte)((Integer)intvs.elementAt(j)).intValue();
					}
					for(int j=0;j<itemSize;j++)
					{
						ts.titles[j] = (short)((Integer)shortvs.elementAt(j)).intValue();
					}
					for(int j=0;j<valueSize;j++)
					{
						ts.achievements[j] = ((Integer)longvs.elementAt(j)).intValue();
					}
					for(int j=0;j<noteSize;j++)
					{
						ts.notes[j] = (StringBuffer)strVs.elementAt(j);
					}
					// A record is kept when each of hp, attack and agility is negative or equals
					// mapIndex, and mapIndex is not in its exclusion list. Example: loading map 7,
					// a record with hp 7, attack -1 and agility -1 is kept unless 7 is in
					// skillLevels.
					if((ts.hp<0||ts.hp==mapIndex)
						&&(ts.attack<0||ts.attack==mapIndex)
						&&(ts.agility<0||ts.agility==mapIndex))
					{
						boolean needAdd = true;
						if(ts.defense>=0)
						for(int j=0;j<ts.defense;j++)
						{
							if(ts.skillLevels[j]==mapIndex)
							{
								needAdd = false;
								break;
							}
						}
						if(needAdd)
						vs.addElement(ts);
					}
				}
			}
			if (dis != null)
			{
				dis.close();
			}
		} catch (Exception e)
		{
			System.out.println("readEvent: "+e.toString()+debugMode);
		}
		// kk is the number of records kept from this file.
		int kk = vs.size();
		// For the global file, playerData becomes exactly these records and eventCount is set to
		// how many there are.
		if(mapIndex==-1)
		{
			game.playerData = new PlayerData[kk];
			vs.copyInto(game.playerData);
			game.eventCount = kk;
		}
		else
		{
			// The first eventCount records are the global ones, and only those are copied, so the
			// previous map's events are dropped. The global records' slot numbers also feed the
			// slotIndex maximum.
			PlayerData[] old = new PlayerData[game.eventCount];
			for(int i=0;i<game.eventCount;i++)
			{
				old[i] = game.playerData[i];
			}
			game.playerData = new PlayerData[kk+game.eventCount];
			for(int i=0;i<game.eventCount;i++)
			{
				game.playerData[i] = old[i];
				if (game.playerData[i].slotIndex > slotIndex)
					slotIndex = game.playerData[i].slotIndex;
			}
			for(int i=game.eventCount;i<game.playerData.length;i++)
			{
				game.playerData[i] = (PlayerData)vs.elementAt(i-game.eventCount);
			}
		}
		kk = game.eventCount;
		// walk the operands of the global events and register referenced resources
		for(int i=0;i<kk;i++)
		{
			PlayerData d = game.playerData[i];
			// k walks questFlags (byte operands) and m walks titles (short operands) of the global
			// events, re-queuing resources for opcodes 1 and 2. The steps in each case must match
			// how many operands the reader stored for that opcode.
			int k = 0;
			int m = 0;
			int ln = d.codes.length;
			for(int j=0;j<ln;j++)
			{
				// A case that ends with break passes through the m++ after the switch, which skips
				// one more short. A case that ends with continue leaves m where the case put it.
				// Example: opcode 1 moves m two shorts onto s3, and the break then steps past it.
				switch(d.codes[j])
				{
					case 0:
					{
						k++;
						k++;
						short len = d.titles[m];
						m++;
						for(int k2=0;k2<len;k2++)
						{
							k++;
							m++;
							if(d.questFlags[k++]==1)
							{
								m+=4;
								k++;
							}
						}
						continue;
					}
					case 1:
					{
						k++;
						boolean needLoad = true;
						// If b2 is 1, nothing is queued for this operation.
						if(d.questFlags[k]==1)
							needLoad = false;
						k++;
						m++;
						m++;
						if(needLoad)
						{
							if(d.questFlags[k]==1)
							{
								markLoaded(d.titles[m]);
							}
							else if(d.questFlags[k]==2)
								addUniqueId(d.titles[m]);
						}
						k++;
						k++;
						break;
					}
					case 2:
					{
						k++;
						boolean needLoad = true;
						if(d.questFlags[k]==1)
							needLoad = false;
						k++;
						m++;
						if(needLoad)
						{
							if(d.questFlags[k]==1)
							{
								markLoaded(d.titles[m]);
							}
							else if(d.questFlags[k]==2)
								addUniqueId(d.titles[m]);
						}
						k++;
						k++;
						break;
					}
					case 3:
					{
						m++;
						m++;
						m++;
						m++;
						k++;
						m++;
						k++;
						k++;
						k++;
						m++;
						m++;
						k++;
						break;
					}
					case 9:
					{
						k++;
						short len = d.titles[m];
						m++;
						for(int k2=0;k2<len;k2++)
						{
							k++;
							k++;
							m++;
							m++;
						}
						continue;
					}
					case 10:
					{
						short len = d.titles[m];
						m++;
						for(int k2=0;k2<len;k2++)
						{
							k++;
							m++;
						}
						continue;
					}
					case 13:
					{
						short len = d.titles[m];
						m++;
						for(int k2=0;k2<len;k2++)
						{
							m++;
						}
						continue;
					}
					case 15:
					{
						k++;
						k++;
						k++;
						short len = d.titles[m];
						m++;
						for(int k2=0;k2<len;k2++)
						{
							k++;
							m++;
						}
						continue;
					}
					case 16:
					{
						short len = d.titles[m];
						m++;
						for(int k2=0;k2<len;k2++)
						{
							m++;
							m++;
						}
						continue;
					}
					case 17:
						k++;
						continue;
					case 18:
						m++;
						if(d.questFlags[k++]==1)
							m+=7;
						break;
					case 19:
						m++;
						k++;
						continue;
					case 20:
					{
						short len = d.titles[m];
						m++;
						for(int index=0;index<len;index++)
						{
							m++;
						}
						continue;
					}
					case 21:
					case 26:
					case 27:
					case 32:
						break;
					case 24:
					case 28:
						m++;
						break;
					case 29:
						k++;
						if(d.questFlags[k++]==1)
						{
							m+=2;
							k++;
						}
						continue;
					case 30:
						k++;
						m++;
						break;
					case 31:
						if(d.questFlags[k++]==1)
							m+=4;
						continue;
					default:
						continue;
				}
				// Shared final step for cases that end with break.
				m++;
			}
		}
		// Two fixed constant ids and id 226 are queued on every call.
		short triggerId = game.constShortB[0];
		addUniqueId(triggerId);
		triggerId = game.constShortC[1];
		addUniqueId(triggerId);
		addUniqueId(226);
		// Example: slot numbers 0, 3 and 7 make intPool length 8, with intPool[7] holding the
		// position of the record for slot 7.
		game.intPool = new int[slotIndex + 1];
		int limit = game.playerData.length;
		for (int i = 0; i < limit; i++)
		{
			game.intPool[game.playerData[i].slotIndex] = i;
		}
	}
	
	/**
	 * Returns -1 for null, empty or non-numeric text.
	 */
	private static int parseIntOrDefault(String value)
	{
		int i = -1;
		try
		{
			i = Integer.parseInt(value);
		} catch (Exception ex) {
		}
		return i;
	}
	
	/**
	 * Zeroes every element; loadFight uses it to reset attribute and slot value tables.
	 */
	private static void clearInts(int[] values, int value)
	{
		for(int i=0;i<values.length;i++)
			values[i] = 0;
	}

	/**
	 * Sets every element to -1, the marker loadMap uses for unused entity rows.
	 */
	private static void clearShorts(short[] values, int value)
	{
		for(int i=0;i<values.length;i++)
			values[i] = -1;
	}
}
