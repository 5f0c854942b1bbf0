public final class PlayerData {

    public int id;
    byte gender;
    byte level;
    byte job;
    byte weaponId;
    byte equipSlot;
    byte mapId;
    byte expTable;
    byte defense;
    byte skillPoints;
    byte[] skillLevels;
    byte[] skillFlags;
    short hp;
    short mp;
    short attack;

    short exp;

    short[] luck;
    short[] itemIds;
    short[] itemCounts;

    short[] buffIds;
    short[] armorIds;
    short[] extraIds;

    short agility;
    short intelligence;
    short vitality;
    short spirit;
    short charisma;
    short stamina;

    short gold;

    short nameIndex;
    short portraitId;

    boolean isOnline;
    boolean isBlocked;

    short honor;
    short reputation;
    int[] itemValues;
    int[] buffValues;
    int[] notes;
    StringBuffer[] questFlags;

    public PlayerData() {
        job = -1;
        level = 0;
        gender = 0;
        weaponId = 0;
        equipSlot = 0;
        expTable = 0;
        exp = -1;
        gold = -1;
        nameIndex = -1;
        portraitId = -1;
        honor = -1;
        reputation = -1;
        mapId = -1;
        skillLevels = null;
        skillFlags = null;
        extraIds = null;
        notes = null;
        questFlags = null;
        isOnline = false;
        isBlocked = false;
    }
}
