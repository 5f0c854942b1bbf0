/**
 * A mutable record of per-player values whose fields other code reads and writes directly; it has
 * no methods. The constructor sets job, keyPress, keySelect, slotMax, leftNpc, bitRow,
 * configSlotCount and bitCol to -1 instead of Java's default 0. Gender, weaponId and equipSlot
 * start at 0, five array fields start null, and both flags start false.
 */
public final class PlayerData {

    public int slotIndex;
    byte gender;
    byte keyPress;
    byte job;
    byte weaponId;
    byte equipSlot;
    byte slotMax;
    byte keySelect;
    byte defense;
    byte speed;
    short[] skillLevels;
    byte[] codes;
    short hp;
    short nearNpc;
    short attack;

    short leftNpc;

    short[] luck;
    short[] itemIds;
    int[] itemCounts;

    short[] buffIds;
    short[] armorIds;
    short[] titles;

    short agility;
    short radiusBonus;
    short jobBonus;
    short deathSec;
    short memBonus;
    short stamina;


    short bitRow;
    short configSlotCount;

    boolean isOnline;
    boolean isBlocked;

    short bitCol;
    int[] achievements;
    int[] expTable;
    StringBuffer[] notes;
    byte[] questFlags;

    public PlayerData() {
        job = -1;
        keyPress = -1;
        gender = 0;
        weaponId = 0;
        equipSlot = 0;
        keySelect = -1;
        leftNpc = -1;
        bitRow = -1;
        configSlotCount = -1;
        bitCol = -1;
        slotMax = -1;
        skillLevels = null;
        codes = null;
        titles = null;
        notes = null;
        questFlags = null;
        isOnline = false;
        isBlocked = false;
    }
}
