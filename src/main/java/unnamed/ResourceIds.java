/*
 * Collects constants naming resources: one enemy-list id per level and, for each language, one
 * text id per level. They are static final ints, so the compiler inlines them into the code that
 * reads them, and changing a value needs those users recompiled.
 */
package unnamed;

// Resource ids of each level's enemy list and of its texts in each language
// (language index as in LoadingScreen.setLanguage: 0 en, 1 it, 2 es, 3 nl, 4 fr, 5 pt)
public final class ResourceIds {

    /**
     * These six ids follow no arithmetic pattern, so each level's list must be picked by name
     * rather than computed from the level number.
     */
    public static final int level1Actors = 14338;
    public static final int level2Actors = 15360;
    public static final int level3Actors = 16384;
    public static final int level4Actors = 10240;
    public static final int level5Actors = 8195;
    public static final int level6Actors = 12288;

    /**
     * Within each text group the six ids run consecutively from level 1 to level 6, so level n's
     * id is the level-1 id plus n - 1: 18433 + 2 = 18435 for level 3.
     */
    public static final int level1Text0 = 18433;
    public static final int level2Text0 = 18434;
    public static final int level3Text0 = 18435;
    public static final int level4Text0 = 18436;
    public static final int level5Text0 = 18437;
    public static final int level6Text0 = 18438;

    public static final int level1Text1 = 21505;
    public static final int level2Text1 = 21506;
    public static final int level3Text1 = 21507;
    public static final int level4Text1 = 21508;
    public static final int level5Text1 = 21509;
    public static final int level6Text1 = 21510;

    public static final int level1Text2 = 23553;
    public static final int level2Text2 = 23554;
    public static final int level3Text2 = 23555;
    public static final int level4Text2 = 23556;
    public static final int level5Text2 = 23557;
    public static final int level6Text2 = 23558;

    /**
     * The groups' ids do not ascend in group order: Text4 starts at 19457, below Text3's 20481. A
     * language index therefore cannot be derived by comparing ids.
     */
    public static final int level1Text3 = 20481;
    public static final int level2Text3 = 20482;
    public static final int level3Text3 = 20483;
    public static final int level4Text3 = 20484;
    public static final int level5Text3 = 20485;
    public static final int level6Text3 = 20486;

    public static final int level1Text4 = 19457;
    public static final int level2Text4 = 19458;
    public static final int level3Text4 = 19459;
    public static final int level4Text4 = 19460;
    public static final int level5Text4 = 19461;
    public static final int level6Text4 = 19462;

    public static final int level1Text5 = 22529;
    public static final int level2Text5 = 22530;
    public static final int level3Text5 = 22531;
    public static final int level4Text5 = 22532;
    public static final int level5Text5 = 22533;
    public static final int level6Text5 = 22534;
}
