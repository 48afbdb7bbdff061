/**
 * Static game tables: the city map, the object types and the job templates.
 * Each table is created by its load hook and dropped by its free hook.
 */
public class GameData {
    /**
     * Width of the map in tiles; every string in the map rows holds this many characters, and
     * tileMap is sized from it.
     */
    public static final int mapWidth = 48;
    /**
     * Height of the map in tiles, equal to the number of map rows.
     */
    public static final int mapHeight = 40;

    // The areas, signs and preset objects are given in absolute tiles
    public static final int originX = 20;
    public static final int originY = 12;

    /**
     * Tile ids indexed [y][x]: 0 for '.', '#' and '=' (indexOf gives -1), 1 water and 2 sand from
     * phase 0, then 3 rock, 4 flowers, 5 tree and 6 pine from phase 5, each being the index in
     * TILE_CHARS plus one.
     */
    public static byte[][] tileMap;
    /**
     * One rectangle {x, y, width, height} in absolute tiles per locked area, filled by
     * prepareObjects.
     */
    public static byte[][] buttonRects;

    public static byte[] objectTypes;
    public static int[][] sizes;
    public static int[] prices;
    public static int[] levelsNeeded;
    public static int[] nameTexts;
    public static int[] cooldowns;
    public static int[] incomes;
    public static int[] houseTiers;
    public static int[] ranges;
    public static int[] areaRadii;
    public static int[] durations;
    public static int[] frameIds;
    public static int[] lastFrameIds;
    public static int[] xpGained;
    public static int[] spriteIds;

    /**
     * One sign position {x, y} in absolute tiles per locked area; kept only from initData until
     * onStarted.
     */
    public static byte[][] staticObjects;
    /**
     * Parallel arrays: entry i of placedTypes, placedPositions and placedValues describe the same
     * preset object.
     */
    public static byte[] placedTypes;
    public static byte[][] placedPositions;
    public static int[] placedValues;

    /**
     * Job tables indexed by job minus 107, so index 0 is job 107 and index 34 is job 141.
     */
    public static int[] buffLevels;
    public static int[] buffLimits;
    public static int[] buffNextIds;
    public static int[] buffEndIds;
    public static int[] buffDrawIds;
    public static int[] buffSpriteIds;
    public static byte[] buffGroups;

    // '~' water, ':' sand, 'o' rock, '*' flowers, 'T' tree, 'P' pine; '#' road plot, '=' land plot
    private static final String TILE_CHARS = "~:o*TP";
    private static String[] rows;

    // Locked areas 40..63 as 8x8 blocks {column, row}, in groups of four
    private static final byte[] AREAS = {
        4, 1, 4, 2, 4, 3, 3, 0,  1, 1, 1, 2, 1, 3, 2, 0,  2, 4, 3, 4, 4, 0, 4, 4,
        5, 1, 5, 2, 5, 3, 5, 0,  0, 1, 0, 2, 0, 3, 0, 0,  1, 0, 1, 4, 0, 4, 5, 4
    };

    /**
     * Row-major lookup: the row (y) comes first, so swapping the arguments reads the wrong tile.
     */
    public static int getTileId(int x, int y) {
        return tileMap[y][x];
    }

    /**
     * Reads the raw map rows, so it works only after prepareTerrain and before prepareDecorations
     * sets them to null; '#' gives 1, '=' gives 2 and every other character 0.
     */
    public static int getPlotType(int x, int y) {
        char c = rows[y].charAt(x);
        if (c == '#') {
            return 1;
        }
        if (c == '=') {
            return 2;
        }
        return 0;
    }

    /**
     * Maps water (1) to 0 and rock (3) to 1; any other tile gives -1.
     */
    public static int getObstacleIndex(int tile) {
        if (tile == 1) {
            return 0;
        }
        if (tile == 3) {
            return 1;
        }
        return -1;
    }

    /**
     * Maps tree (5) to 0 and pine (6) to 1; any other tile gives -1.
     */
    public static int getFeatureIndex(int tile) {
        if (tile == 5 || tile == 6) {
            return tile - 5;
        }
        return -1;
    }

    /**
     * Maps sand (2) to 0 and flowers (4) to 1; any other tile gives -1.
     */
    public static int getDecorationIndex(byte tile) {
        if (tile == 2) {
            return 0;
        }
        if (tile == 4) {
            return 1;
        }
        return -1;
    }

    /**
     * Frame offset for water (1 gives 0) and sand (2 gives 1), -1 otherwise.
     */
    public static int getGroundFrame(byte tile) {
        if (tile == 1 || tile == 2) {
            return tile - 1;
        }
        return -1;
    }

    /**
     * Frame offset for rock (3 gives 0) and flowers (4 gives 1), -1 otherwise.
     */
    public static int getDetailFrame(byte tile) {
        if (tile == 3 || tile == 4) {
            return tile - 3;
        }
        return -1;
    }

    /**
     * Same mapping as getFeatureIndex: tree 0, pine 1, -1 otherwise.
     */
    public static int getTreeFrame(byte tile) {
        if (tile == 5 || tile == 6) {
            return tile - 5;
        }
        return -1;
    }

    // Phase 0: the rows of the map (read up to phase 5) and the ground tiles
    public static void prepareTerrain() {
        // Forty rows of 48 characters; the rows are kept so that getPlotType and
        // prepareDecorations can read them later.
        rows = new String[] {
            "T.PPPT.T.PT..P*................P.....T*..o..o.o.",
            "..TT....P.T.T.P.........P.........TT.......oTo..",
            "......T.PT.....*................P.*....o.*......",
            "TTT..P..P...T.P......................*....ooo...",
            "..PP..T.T..TTTT..P..PT..P...P.P.....o.....T.....",
            "...T....T...TT.T......PP..P...PTP.......T.o.....",
            ".PTT..T....P..............**........o.o.ooT.....",
            "TP.T.PT....T.T...*......T...*T*..........o..oT..",
            "..TT...T.....P..TP............PT......o.......*T",
            "....P..T..P..T..T..............T.....oo.o......o",
            "...P.....P..........*................*..........",
            "..T.....P...T..............*....T.......*.......",
            "..P.......TP.....................T.......T......",
            "P....T..P........................*..............",
            "......*..T.......======.....====......T.........",
            ".....*.....*.....======.....====............*...",
            "..........T......==========.====................",
            ".......*.......T.==========.====T........TT.....",
            "..............T.################........*...*.T.",
            "..........*...T...=======.#............T........",
            ".......T..........=======.#..=..................",
            "...T....T*....*...........#..=......*......T....",
            "........T.................#.......T...........T.",
            "..T.......................#..................T..",
            "..........................#.....................",
            "..........................#........T............",
            "..........................#.....................",
            "T...............################.......*..T.....",
            "................................................",
            "T...........*......*.........T.....TT...........",
            ".......................*......*....*......T.....",
            "......T........TT*.............T................",
            "............*...*.T..................T..........",
            "........::::::::................................",
            ":::::...~~~~~~~~....:::::.....:::::.....:::::...",
            "~~~~~:::~~~~~~~~::::~~~~~:::::~~~~~:::::~~~~~:::",
            "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~",
            "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~",
            "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~",
            "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~"
        };
        // A fresh array starts at 0, so '.', '#' and '=' need no write.
        tileMap = new byte[mapHeight][mapWidth];
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                int t = TILE_CHARS.indexOf(rows[y].charAt(x));
                // Only water and sand are placed in this phase; the higher indices wait for
                // prepareDecorations.
                if (t == 0 || t == 1) {
                    tileMap[y][x] = (byte) (t + 1);
                }
            }
        }
    }

    // Phase 4: the locked areas
    public static void prepareObjects() {
        // AREAS holds 48 values, so there are 24 areas, one per pair.
        buttonRects = new byte[AREAS.length / 2][];
        for (int i = 0; i < buttonRects.length; i++) {
            // Each block is 8 tiles wide, shifted by the origin; the first pair {4, 1} gives
            // {4*8+20, 1*8+12, 8, 8} = {52, 20, 8, 8}.
            buttonRects[i] = new byte[] {(byte) (AREAS[i * 2] * 8 + originX), (byte) (AREAS[i * 2 + 1] * 8 + originY), 8, 8};
        }
    }

    // Phase 5: rocks, flowers and trees; the map rows are no longer needed
    public static void prepareDecorations() {
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                int t = TILE_CHARS.indexOf(rows[y].charAt(x));
                // Indices 2..5 (rock, flowers, tree, pine) become tiles 3..6, completing the work
                // prepareTerrain left.
                if (t > 1) {
                    tileMap[y][x] = (byte) (t + 1);
                }
            }
        }
        // After this, getPlotType throws on every call, because it reads the rows.
        rows = null;
    }

    public static void loadObjectTypes() {
        // 39 entries, one per type 0..38, each holding its own index.
        objectTypes = new byte[39];
        for (int t = 0; t < objectTypes.length; t++) {
            objectTypes[t] = (byte) t;
        }
    }

    public static void freeObjectTypes() {
        objectTypes = null;
    }

    // Footprint {w, h} in tiles
    public static void loadStage1() {
        // Indexed by object type 0..37: 0..16 are the houses that have a tier, 17..26 the
        // businesses that have a production time, 27..36 the types that have a rent bonus, and 37
        // the City Hall; type 16 needs 4x3 tiles.
        sizes = new int[][] {
            {2, 2}, {2, 2}, {2, 2}, {2, 2}, {3, 2}, {2, 2}, {2, 3}, {2, 2}, {2, 3}, {3, 2},
            {2, 3}, {3, 3}, {3, 2}, {3, 2}, {3, 3}, {3, 3}, {4, 3},
            {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 3}, {3, 2}, {3, 3}, {3, 3}, {3, 3}, {4, 3},
            {1, 1}, {1, 1}, {1, 1}, {2, 2}, {1, 1}, {2, 2}, {3, 3},
            {2, 2}, {3, 2}, {3, 3},
            {2, 2}
        };
    }

    public static void unloadStage1() {
        sizes = null;
    }

    // Price
    public static void loadStage2() {
        // Same type order as sizes; the last entry, type 37, costs 0.
        prices = new int[] {
            3000, 6000, 10000, 18000, 25000, 32000, 45000, 60000, 110000, 160000,
            200000, 280000, 350000, 450000, 700000, 1200000, 2000000,
            5000, 9000, 16000, 24000, 40000, 65000, 120000, 220000, 400000, 800000,
            500, 800, 1500, 6000, 4000, 12000, 60000,
            25000, 90000, 250000,
            0
        };
    }

    public static void unloadStage2() {
        prices = null;
    }

    // Player level needed
    public static void loadStage3() {
        // A type is offered once the player has reached this level; e.g. type 16 needs level 25,
        // which is the last level in Hero.
        levelsNeeded = new int[] {
            1, 1, 1, 6, 8, 9, 11, 12, 14, 15, 17, 19, 20, 22, 23, 24, 25,
            1, 1, 4, 7, 10, 13, 16, 19, 22, 25,
            1, 1, 2, 5, 3, 8, 15,
            3, 9, 16,
            1
        };
    }

    public static void unloadStage3() {
        levelsNeeded = null;
    }

    // Name text id
    public static void loadStage4() {
        nameTexts = new int[38];
        for (int t = 0; t < nameTexts.length; t++) {
            // Type t uses text id 500 + t, e.g. type 37 uses 537.
            nameTexts[t] = 500 + t;
        }
    }

    public static void unloadStage4() {
        nameTexts = null;
    }

    // Production time of a business (s), 0 = none
    public static void loadStage5() {
        cooldowns = new int[38];
        // Copies ten times into types 17..26; all other types stay 0, meaning no production, e.g.
        // type 17 takes 120 s and type 26 takes 43200 s.
        System.arraycopy(new int[] {120, 300, 600, 900, 1800, 3600, 7200, 14400, 28800, 43200}, 0, cooldowns, 17, 10);
    }

    public static void unloadStage5() {
        cooldowns = null;
    }

    // Income per inhabitant of a business
    public static void loadStage6() {
        incomes = new int[38];
        // Only types 17..26 earn; e.g. type 17 earns 8 per inhabitant and type 26 earns 800.
        System.arraycopy(new int[] {8, 15, 25, 35, 60, 100, 180, 300, 500, 800}, 0, incomes, 17, 10);
    }

    public static void unloadStage6() {
        incomes = null;
    }

    // House tier: the row of TrainingScreen.slotData
    public static void loadStage7() {
        // Only the 17 house types 0..16 have a tier, each equal to its type.
        houseTiers = new int[17];
        for (int t = 0; t < houseTiers.length; t++) {
            houseTiers[t] = t;
        }
    }

    public static void unloadStage7() {
        houseTiers = null;
    }

    // Range in tiles of businesses and decorations
    public static void loadStage8() {
        // 34 entries, so types 0..33: houses have 0, businesses 3..5 and types 27..33 between 2
        // and 4.
        ranges = new int[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            3, 3, 3, 3, 4, 4, 4, 5, 5, 5,
            2, 2, 2, 3, 2, 3, 4
        };
    }

    public static void unloadStage8() {
        ranges = null;
    }

    // Rent bonus x100 of decorations (local) and community buildings (global)
    public static void loadStage9() {
        // 37 entries covering types 0..36; only types 27..36 get a non-zero value, starting with
        // 300 for type 27.
        areaRadii = new int[37];
        System.arraycopy(new int[] {300, 400, 500, 800, 600, 1000, 2000, 300, 600, 1000}, 0, areaRadii, 27, 10);
    }

    public static void unloadStage9() {
        areaRadii = null;
    }

    // Construction time (s)
    public static void loadStage10() {
        // Same type order as sizes; type 37 takes 0 s.
        durations = new int[] {
            30, 60, 180, 600, 900, 1200, 1800, 2700, 3600, 5400,
            7200, 10800, 14400, 18000, 25200, 36000, 43200,
            60, 120, 300, 600, 1200, 2400, 3600, 7200, 10800, 14400,
            10, 20, 30, 120, 60, 300, 900,
            900, 3600, 7200,
            0
        };
    }

    public static void unloadStage10() {
        durations = null;
    }

    // Building bodies
    public static void loadStage11() {
        frameIds = new int[38];
        for (int t = 0; t < frameIds.length; t++) {
            // Type t uses frame id 132000 + t.
            frameIds[t] = 132000 + t;
        }
        // Both fields share one array, so a write through either is seen through the other;
        // unloadStage11 clears both.
        lastFrameIds = frameIds;
    }

    public static void unloadStage11() {
        frameIds = null;
        lastFrameIds = null;
    }

    // XP gained when built
    public static void loadStage12() {
        // Same type order as sizes; type 37 gives no XP.
        xpGained = new int[] {
            10, 15, 25, 40, 50, 60, 80, 100, 140, 180, 220, 280, 330, 400, 500, 700, 900,
            12, 18, 30, 45, 70, 100, 160, 240, 350, 550,
            2, 3, 5, 15, 10, 25, 80,
            60, 150, 300,
            0
        };
    }

    public static void unloadStage12() {
        xpGained = null;
    }

    // Sign of each locked area, at the middle of the area
    public static void loadStaticObjects() {
        staticObjects = new byte[AREAS.length / 2][];
        for (int i = 0; i < staticObjects.length; i++) {
            // Adding 4 to the 8x8 block start puts the sign in the middle; the first area gives
            // {4*8+4+20, 1*8+4+12} = {56, 24}.
            staticObjects[i] = new byte[] {(byte) (AREAS[i * 2] * 8 + 4 + originX), (byte) (AREAS[i * 2 + 1] * 8 + 4 + originY)};
        }
    }

    public static void freeStaticObjects() {
        staticObjects = null;
    }

    // The City Hall (moved into place by the tutorial), a fountain, two trees and a broken cottage;
    // a placed value of 1 marks a broken building
    public static void loadPlacedObjects() {
        // Types in order: City Hall 37, fountain 30, two trees 29, cottage 0.
        placedTypes = new byte[] {37, 30, 29, 29, 0};
        // Absolute tiles; e.g. the cottage at index 4 stands at {40, 31}.
        placedPositions = new byte[][] {{43, 28}, {48, 23}, {42, 25}, {47, 25}, {40, 31}};
        // Only the cottage, at index 4, is marked broken.
        placedValues = new int[] {0, 0, 0, 0, 1};
    }

    public static void freePlacedObjects() {
        placedTypes = null;
        placedPositions = null;
        placedValues = null;
    }

    // Jobs 107..141
    public static void onBuffsAllocated() {
        // 35 entries, one per job 107..141; job 125 (index 18) is the only one after job 112 with
        // level 0.
        buffLevels = new int[] {
            0, 0, 0, 0, 0, 0,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
        };
        buffLimits = new int[] {
            1, 0, 0, 0, 0, 1,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 200, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1500, 1500, 0, 0, 0, 0
        };
        // Only jobs 107..112 have an entry; job 112 leads on to job 112's successor id 112 and the
        // others to -1.
        buffNextIds = new int[] {
            -1, -1, -1, -1, -1, 112
        };
        // -1 means no end job; jobs 113..122 all end at 113 and job 125 ends at 105.
        buffEndIds = new int[] {
            113, 108, -1, -1, 111, -1,
            113, 113, 113, 113, 113, 113, 113, 113, 113, 113, -1, -1, 105, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, 139, -1, -1
        };
        buffDrawIds = new int[] {
            -1, -1, -1, -1, -1, -1,
            102, 102, 102, 102, 102, 102, 102, 102, 102, 102, -1, -1, 125, 102, 102, 102, -1, -1,
            131, 102, 102, 103, 135, 136, 137, 102, 102, 102, 141
        };
        // Must run after buffDrawIds is filled, since it reads it.
        buffSpriteIds = new int[35];
        for (int i = 0; i < buffSpriteIds.length; i++) {
            // Only jobs drawn with 102 get a sprite id; e.g. index 6 (job 113) gets 132206, and
            // index 0 gets -1.
            buffSpriteIds[i] = buffDrawIds[i] == 102 ? 132200 + i : -1;
        }
        // All 35 groups start at 0.
        buffGroups = new byte[35];
    }

    /**
     * Releases all seven job tables filled by onBuffsAllocated.
     */
    public static void onSkillsCreated() {
        buffLevels = null;
        buffLimits = null;
        buffNextIds = null;
        buffEndIds = null;
        buffDrawIds = null;
        buffSpriteIds = null;
        buffGroups = null;
    }

    public static void onObjectSetCreated() {
        loadObjectTypes();
    }

    public static void onObjectSetLoaded() {
        freeObjectTypes();
    }

    /**
     * Signs stay loaded until onStarted frees them.
     */
    public static void initData() {
        loadStaticObjects();
    }

    /**
     * Preset objects stay loaded until onStarted frees them.
     */
    public static void initLevels() {
        loadPlacedObjects();
    }

    public static void onStarted() {
        freeStaticObjects();
        freePlacedObjects();
    }

    // Shop pictures of object types 0..36
    public static void beginStatsLoad() {
        // 37 entries, so type 37 has no shop picture; type t uses 132100 + t.
        spriteIds = new int[37];
        for (int t = 0; t < spriteIds.length; t++) {
            spriteIds[t] = 132100 + t;
        }
    }

    public static void endStatsLoad() {
        spriteIds = null;
    }
}
