/*
 * Keeps a ten-slot cache of item records read from the "/Item" resource and exposes the requested
 * record through the current fields. loadItem first searches the cached ids. On a miss it seeks
 * into the resource through two relative offsets, parses the record with ItemDetail, stores its
 * arrays in the slot at cursor and advances cursor round-robin, so the oldest fill is overwritten
 * first. The current fields change on every loadItem call.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class ItemCache {

	/**
	 * Number of slots; the constructor allocates every parallel item array with this length.
	 */
	private int cacheSize=10;		//	Cache Size
	/**
	 * Slot the next miss will overwrite; it wraps from cacheSize-1 back to 0.
	 */
	private int cursor=0;			//	Cache Index

	/**
	 * Id held in each slot, -1 until that slot is first filled; the other item arrays share this
	 * index.
	 */
	private short itemIds[];		//	Item Id
	private String itemNames[];
	private byte itemBytes[][];
	private short itemSlots[][];
	private byte itemFlags[][];
	private String itemTitles[];
	private byte itemMeta[][];
	private short itemPairs[][];
	private byte itemExtra[][];
	private boolean itemBools[][];
	private String itemLabels[];
	private byte itemRefs[][];
	private byte itemCodes[][];
	private String itemStrings[][];
	private String itemOptions[][];

	/**
	 * These point at the arrays of the slot chosen by the last loadItem call, by reference rather
	 * than as copies.
	 */
	String currentName;
	byte currentBytes[];
	short currentSlots[];
	byte currentFlags[];
	byte currentMeta[];
	short currentPairs[];
	byte currentExtra[];
	boolean currentBools[];
	byte currentRefs[];
	byte currentCodes[];
	String currentStrings[];
	String currentOptions[];
	byte flagBytes[];

	byte TYPE_NONE=			0x00;
	byte flagRecipe=				0x01;
	byte flagCapped=				0x02;
	byte flagSellable=			0x04;
	byte reviveFlags=			0x05;
	byte TYPE_SEVEN=			0x07;

	byte types[];

	short keySlots[];

	byte categories[];
	byte newData[][];
	byte mData[];
	byte mAltData[];
	int rIndex[];
	int lIndex[];
	byte levelCaps[];
	byte gData[];

	short ids[];
	StringBuffer names[];


	/**
	 * Makes itemID's record current, reading it from the resource only when no slot already holds
	 * that id.
	 */
	public final void loadItem(GameScreen p,int itemID){

		int itemIndex=-1;
		for(int i=0;i<cacheSize;i++){
			if(this.itemIds[i]==itemID){
				itemIndex=i;
				break;
			}

		}

		if(itemIndex==-1){

			try {

				/*	Find	*/
				InputStream inputStream=null;
				DataInputStream dis=null;

				if((inputStream=getClass().getResourceAsStream("/Item"))!=null){
					dis=new DataInputStream(inputStream);
				}

				if(dis!=null){
					int entryPointer;

					// Each id owns a 4-byte entry in a table at the start of the resource, so id
					// 3's entry sits at byte 12.
					entryPointer=itemID<<2;
					itemIndex=cursor;
					dis.skipBytes(entryPointer);
					// The int is an offset from the entry's own start, and 4 is subtracted because
					// readInt already moved past it: id 3 with an int of 40 lands at 12+40 = 52.
					entryPointer=dis.readInt()-4;
					dis.skipBytes(entryPointer);
					// The same pattern with a 2-byte offset: a short of 10 read at 52 moves the
					// stream to 62, where the record body begins.
					entryPointer=dis.readShort()-2;
					dis.skipBytes(entryPointer);

					itemIds[this.cursor]=(short)itemID;

					ItemDetail item;
					item=new ItemDetail(p,dis);

					itemNames[this.cursor]=item.headerName;
					itemBytes[this.cursor]=item.itemIds;
					itemSlots[this.cursor]=item.itemOffsets;
					itemFlags[this.cursor]=item.itemKinds;
					itemTitles[this.cursor]=item.idList;
					itemMeta[this.cursor]=item.slotIds;
					itemPairs[this.cursor]=item.slotOffsets;
					itemExtra[this.cursor]=item.slotKinds;
					itemBools[this.cursor]=item.enabledFlags;
					itemLabels[this.cursor]=item.slotLabelList;
					itemRefs[this.cursor]=item.slotTypes;
					itemCodes[cursor]=item.slotCounts;
					itemStrings[cursor]=item.labels;
					itemOptions[cursor]=item.altLabels;
					item=null;

					// With cacheSize 10, cursor runs 0 to 9 and back to 0, so the eleventh
					// distinct id overwrites slot 0.
					if(this.cursor<this.cacheSize-1){
						this.cursor++;
					}else{
						this.cursor=0;
					}
				}

				if(dis!=null){
					dis.close();
					dis=null;
				}
			}catch(Exception e){
			}
		}

		this.currentName="";
		this.currentBytes=null;
		this.currentSlots=null;
		this.currentFlags=null;
		this.currentMeta=null;
		this.currentPairs=null;
		this.currentExtra=null;
		this.currentBools=null;
		this.currentRefs=null;
		this.currentCodes=null;
		this.currentStrings=null;
		this.currentOptions=null;

		this.currentName=this.itemNames[itemIndex];
		this.currentBytes=this.itemBytes[itemIndex];
		this.currentSlots=this.itemSlots[itemIndex];
		this.currentFlags=this.itemFlags[itemIndex];
		this.currentMeta=this.itemMeta[itemIndex];
		this.currentPairs=this.itemPairs[itemIndex];
		this.currentExtra=this.itemExtra[itemIndex];
		this.currentBools=this.itemBools[itemIndex];
		this.currentRefs=this.itemRefs[itemIndex];
		this.currentCodes=this.itemCodes[itemIndex];
		this.currentStrings=this.itemStrings[itemIndex];
		this.currentOptions=this.itemOptions[itemIndex];

	}

	int primaryId=-1;
	int bonusId=-1;
	int extraId=-1;
	String prefix="";


	public ItemCache(){

		this.cursor=0;
		this.itemIds=new short[this.cacheSize];
		for(int i=0;i<this.cacheSize;i++){
			this.itemIds[i]=-1;
		}
		this.itemNames=new String[this.cacheSize];
		this.itemBytes=new byte[this.cacheSize][];
		this.itemSlots=new short[this.cacheSize][];
		this.itemFlags=new byte[this.cacheSize][];
		this.itemTitles=new String[this.cacheSize];
		this.itemMeta=new byte[this.cacheSize][];
		this.itemPairs=new short[this.cacheSize][];
		this.itemExtra=new byte[this.cacheSize][];
		this.itemBools=new boolean[this.cacheSize][];
		this.itemLabels=new String[this.cacheSize];
		this.itemRefs=new byte[this.cacheSize][];
		this.itemCodes=new byte[this.cacheSize][];
		this.itemStrings=new String[this.cacheSize][];
		this.itemOptions=new String[this.cacheSize][];

	}

	/**
	 * Tests one bit of flagBytes[index], counting from the top bit: flag 0 checks 0x80 and flag 2
	 * checks 128>>2 = 32. Shift binds tighter than &, so the mask is built before the AND.
	 */
	public final boolean hasFlag(int index,byte flag){

		if((128>>flag & this.flagBytes[index])>0){
			return true;
		}else{
			return false;
		}
	}
}
