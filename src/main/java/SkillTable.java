/*
 * Holds one skill's attributes and loads its details on demand from the bundled "/Skill" resource.
 * The constructor sets ids, animation fields and maxLevel to -1 and the names to empty. prepare
 * skips headerSkipBytes bytes into the resource, lets ItemDetail parse the record into flags, slot
 * type and count arrays and two label arrays, and then derives bonusValue from them.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class SkillTable {

    boolean affectsDead;
    boolean isLearned;
    boolean isMultiTarget;
    boolean isActive;
    int screenEffectId;
    /**
     * Set by prepare to the value paired with a final type-25 entry, or 0 otherwise.
     */
    int bonusValue;
    short nextSkillId;
    
    String name;
    
    byte[] typeArray;
    byte[] valueArray;
    
    byte targetSide; // 目标类型
    byte rangeType; // 范围类型
    byte costType; // 消耗类型
    byte animationType; // 动画类型
    byte cooldownType; // 冷却类型
    byte flags; // 标志
    byte category; // 分类
    
    boolean isUnlocked; // 是否解锁
    
    short id; // 首个技能ID
    short screenAnim; // 前置技能ID
    short casterAnim; // 效果ID
    short targetAnim; // 图标ID
    
    short maxLevel; // 最大等级
    short minLevel; // 最小等级
    
    /**
     * Stays empty until prepare stores the parsed header name; once it is non-empty, prepare does
     * nothing.
     */
    String loadedName;
    
    String[] costs;
    String[] effectValues;
    
    /**
     * Offset of this skill's record within "/Skill"; it must be set before prepare, which skips
     * this many bytes.
     */
    short headerSkipBytes;
    
    boolean[] targetBased; // 状态

    public SkillTable() {
        id = -1;
        name = new String();
        nextSkillId = 1;
        targetSide = 0;
        rangeType = 0;
        costType = 0;
        screenAnim = -1;
        animationType = 0;
        casterAnim = -1;
        cooldownType = 0;
        targetAnim = -1;
        flags = 0;
        affectsDead = false;
        category = 0;
        isActive = false;
        maxLevel = -1;
        minLevel = 0;
        isMultiTarget = false;
        screenEffectId = 0;
        bonusValue = 0;
        isLearned = false;
        loadedName = new String();
        costs = null;
        effectValues = null;
    }

    /**
     * 从技能文件(Skill)中加载技能
     */
    public final void prepare(GameScreen display) {
        // The load runs only while loadedName is empty, so a failed load, or one with an empty
        // name, is tried again on the next call.
        if (loadedName.equals("")) {
            try {
                DataInputStream stream = null;
                InputStream inputStream;
                if ((inputStream = getClass().getResourceAsStream("/Skill")) != null) {
                	// 读取Skill文件(文件开头有头文件)
                    stream = new DataInputStream(inputStream);
                }

                if (stream != null) {
                    stream.skipBytes(headerSkipBytes);
                    ItemDetail detail = new ItemDetail(display, stream);
                    loadedName = detail.headerName;
                    targetBased = detail.enabledFlags;
                    typeArray = detail.slotTypes;
                    valueArray = detail.slotCounts;
                    costs = detail.labels;
                    effectValues = detail.altLabels;
                    // For example, typeArray {3, 25} with valueArray {0, 7} gives bonusValue 7; an
                    // empty array or a final type other than 25 gives 0.
                    if (typeArray.length > 0) {
                        if (typeArray[typeArray.length - 1] == 25) bonusValue = valueArray[typeArray.length - 1];
                        else bonusValue = 0;
                    } else bonusValue = 0;
                }
                if (stream != null) stream.close();
            } catch (Exception e) {
                return;
            }
            return;
        }
    }
}
