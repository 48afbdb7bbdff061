import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the binary resources of src/main/resources/r/ (file name = resource id, in the big-endian formats the game reads).
 * Run from the repository root: java tools/ResourceMaker.java
 * The art is placeholder: every sprite frame is one flat-colour fill rectangle, except the digit fonts.
 */
public class ResourceMaker {
    static final String OUT = "src/main/resources/r/";

    /** Command table 655440: {command, type}. Label text id = 450 + command; type 2 = back. */
    static final int[][] COMMANDS = {
        {0, 0}, {1, 0}, {2, 0}, {5, 2}, {6, 0}, {7, 2}, {9, 0}, {11, 2}, {20, 0}, {22, 0}, {24, 0}, {34, 0},
        {41, 0}, {42, 0}, {43, 0}, {44, 0}, {46, 0}, {47, 2}, {48, 0},
    };

    /** Link table 65548: {labelTextId, titleTextId} per "more games" link (no images). */
    static final int[][] LINKS = {{294, 46}, {295, 46}, {296, 46}};

    // Pivot: where the drawing point lies in the sprite box. Boxes: none, 9-slice middle column, 9-slice middle cell.
    static final int TL = 0, CENTRE = 1, BOTTOM = 2;
    static final int NONE = 0, SLICE = 1, SLICE2 = 2;

    /** One-frame sprites: {id, width, height, ARGB, pivot, boxes}. */
    static final int[][] PLAIN = {
        // map
        {131113, 16, 16, 0xFF6E6456, TL, NONE},     // locked area fill tile
        {131226, 16, 16, 0xFFB0E0B0, TL, NONE},     // overlay (loaded only)
        {131148, 32, 32, 0xFF4CA040, TL, NONE},     // background: grass
        {131213, 24, 24, 0xFF9FC8E0, TL, SLICE2},   // range box / land sign area
        // HUD
        {131260, 16, 16, 0xFFFFC020, CENTRE, NONE}, // coin
        {131242, 16, 16, 0xFFB070F0, CENTRE, NONE}, // XP
        {131177, 24, 16, 0xFF203050, TL, SLICE},    // money counter back
        {131239, 24, 16, 0xFF203050, TL, SLICE},    // XP bar back
        {131143, 24, 16, 0xFF9050D0, TL, SLICE},    // XP bar fill
        {131247, 20, 20, 0xFFE08030, CENTRE, NONE}, // action bar icons 0-4
        {131096, 20, 20, 0xFF30B0B0, CENTRE, NONE},
        {131262, 20, 20, 0xFFD04040, CENTRE, NONE},
        {131102, 20, 20, 0xFF9050D0, CENTRE, NONE},
        {131196, 20, 20, 0xFFF0D040, CENTRE, NONE},
        // dialogs
        {131199, 24, 24, 0xFF1C2E5A, TL, SLICE2},   // dialog frame
        {131303, 24, 12, 0xFF404040, TL, SLICE},    // timer bar
        {131234, 24, 12, 0xFF40C040, TL, SLICE},    // timer fill
        {131155, 24, 20, 0xFFE8E0C0, TL, SLICE},    // row backs
        {131253, 24, 20, 0xFFD0E8C0, TL, SLICE},
        {131231, 24, 20, 0xFFC8D8F0, TL, SLICE},
        {131181, 24, 20, 0xFFE8D0D0, TL, SLICE},
        {131264, 32, 32, 0xFF8B5A2B, TL, NONE},     // dialog icon / reward door
        {131210, 16, 16, 0xFFE0E0E0, TL, NONE},     // clock
        {131173, 10, 10, 0xFFF0F0F0, CENTRE, NONE}, // arrows left/right/up/down
        {131126, 10, 10, 0xFFF0F0F0, CENTRE, NONE},
        {131109, 10, 10, 0xFFF0F0F0, CENTRE, NONE},
        {131278, 10, 10, 0xFFF0F0F0, CENTRE, NONE},
        // dialog row icons and contract rank icons
        {131127, 16, 16, 0xFF4080C0, TL, NONE},
        {131088, 16, 16, 0xFFA060E0, TL, NONE},
        {131188, 16, 16, 0xFFE0B030, TL, NONE},
        {131115, 16, 16, 0xFF50A0A0, TL, NONE},
        {131285, 16, 16, 0xFF60B060, TL, NONE},
        {131165, 16, 16, 0xFFC06060, TL, NONE},
        {131258, 16, 16, 0xFF6060C0, TL, NONE},
        {131243, 16, 16, 0xFFC0A060, TL, NONE},
        {131172, 16, 16, 0xFF60A0C0, TL, NONE},
        {131296, 16, 16, 0xFFA0C060, TL, NONE},
        {131122, 16, 16, 0xFFC060A0, TL, NONE},
        {131309, 16, 16, 0xFF808080, TL, NONE},
        {131221, 16, 16, 0xFF8C5A32, TL, NONE},
        {131141, 16, 16, 0xFF9C6A3C, TL, NONE},
        {131194, 16, 16, 0xFFAC7A46, TL, NONE},
        {131179, 16, 16, 0xFFA8A8B0, TL, NONE},
        {131132, 16, 16, 0xFFB8B8C0, TL, NONE},
        {131224, 16, 16, 0xFFC8C8D0, TL, NONE},
        {131090, 16, 16, 0xFFD0A830, TL, NONE},
        {131245, 16, 16, 0xFFE0B838, TL, NONE},
        {131198, 16, 16, 0xFFF0C840, TL, NONE},
        // contract panels (size of 131252)
        {131225, 160, 150, 0xFFE0D8B8, TL, NONE},
        {131203, 160, 150, 0xFFD8E0B8, TL, NONE},
        {131215, 160, 150, 0xFFD0D8E8, TL, NONE},
        {131149, 160, 150, 0xFFE8D8D0, TL, NONE},
        // shop
        {131150, 32, 24, 0xFF305080, TL, NONE},     // tab cell
        {131223, 32, 24, 0xFF5080C0, TL, NONE},     // selected tab cell
        {131180, 120, 144, 0xFF606060, TL, SLICE},  // panel of an item not for sale
        {131183, 24, 24, 0xFF203048, TL, SLICE2},   // backdrop
        {131270, 24, 14, 0xFF2A4A6A, TL, SLICE},    // footer
        {131263, 24, 24, 0xFF707070, TL, NONE},     // lock
        {131114, 24, 20, 0xFF2F5FA0, TL, SLICE},    // button
        {131158, 10, 10, 0xFFA0A0A0, TL, NONE},     // footprint mark
        {131314, 20, 20, 0xFFB04030, TL, NONE},     // tab icons 0-3, normal
        {131313, 20, 20, 0xFF3060B0, TL, NONE},
        {131312, 20, 20, 0xFF30A040, TL, NONE},
        {131315, 20, 20, 0xFF8040A0, TL, NONE},
        {131318, 20, 20, 0xFFE07060, TL, NONE},     // tab icons 0-3, selected
        {131316, 20, 20, 0xFF6090E0, TL, NONE},
        {131317, 20, 20, 0xFF60D070, TL, NONE},
        {131319, 20, 20, 0xFFB070D0, TL, NONE},
        // city overview
        {131107, 16, 16, 0xFF4080C0, CENTRE, NONE},
        {131175, 16, 16, 0xFFE0B030, CENTRE, NONE},
        {131135, 16, 16, 0xFF50B050, CENTRE, NONE},
        {131281, 16, 16, 0xFFA060E0, CENTRE, NONE},
        // mission cards: locked, done (131187 has its own boxes below)
        {131124, 120, 140, 0xFF5A5A5A, TL, SLICE},
        {131257, 120, 140, 0xFF2A8A4A, TL, SLICE},
        // menu page bars of FrameData: title bar (left, right, middle) and cursor (left, right, middle)
        {131082, 4, 20, 0xFF3A64B4, TL, NONE},
        {131084, 4, 20, 0xFF3A64B4, TL, NONE},
        {131083, 8, 20, 0xFF0B2850, TL, NONE},
        {131085, 4, 16, 0xFFE0B040, TL, NONE},
        {131087, 4, 16, 0xFFE0B040, TL, NONE},
        {131086, 8, 16, 0xFFFFE680, TL, NONE},
    };

    /** Sprites with boxes of their own: {id, width, height, ARGB, box id, x, y, w, h, box id, ...} (top-left pivot). */
    static final int[][] BOXED = {
        // caption / ribbon: 0 middle column, 2 top text line, 3 bottom text line, 4 side padding
        {131164, 48, 36, 0xFFB03030, 0, 16, 0, 16, 36, 2, 8, 2, 32, 16, 3, 8, 18, 32, 16, 4, 0, 0, 8, 36},
        // shop panel: 0 middle column, 2 title area, 3 text inset
        {131151, 120, 144, 0xFF3A6090, 0, 40, 0, 40, 144, 2, 0, 0, 120, 20, 3, 0, 0, 8, 144},
        // active mission card: 0 middle column, 2 bottom (button) area, 3 first text line, 4 padding
        {131187, 120, 140, 0xFF2A6A9A, 0, 40, 0, 40, 140, 2, 8, 100, 104, 32, 3, 8, 8, 104, 16, 4, 8, 0, 8, 140},
        // contract panel: 0 title height (y), 1 footer top (y), 2-5 column offsets (x)
        {131252, 160, 150, 0xFFE0E0C8, 0, 0, 24, 160, 1, 1, 0, 120, 160, 30,
            2, 8, 0, 1, 1, 3, 8, 0, 1, 1, 4, 8, 0, 1, 1, 5, 8, 0, 1, 1},
    };

    /** Dialog border pieces: {id, w, h, pivotX, pivotY}; each piece lies outside the inner rectangle. */
    static final int[][] BORDER = {
        {131327, 8, 4, 0, 4}, {131322, 8, 4, 0, 0}, {131324, 4, 8, 4, 0}, {131328, 4, 8, 0, 0},
        {131326, 4, 4, 4, 4}, {131325, 4, 4, 0, 4}, {131323, 4, 4, 4, 0}, {131321, 4, 4, 0, 0},
    };

    /** Tutorial pointers (arrows pointing down at their pivot). */
    static final int[] POINTERS = {131204, 131163, 131134, 131249, 131184};

    /** Map terrain sheets, one frame per GameData.get*Frame value: ground 131273 (water, sand), detail 131256
     * (rock, flowers), trees 131117 (tree, pine). Grass is the background tile 131148. */
    static final int[] GROUND = {0xFF3A78C8, 0xFFD8C890};
    static final int[] DETAIL = {0xFF808080, 0xFFD070A0};
    static final int[] TREES = {0xFF1E6B1E, 0xFF145014};

    /** Footprints {w, h} in tiles of object types 0-37 (copied from GameData.sizes; the camera anchor 38 has no body). */
    static final int[][] SIZES = {
        {2, 2}, {2, 2}, {2, 2}, {2, 2}, {3, 2}, {2, 2}, {2, 3}, {2, 2}, {2, 3}, {3, 2},
        {2, 3}, {3, 3}, {3, 2}, {3, 2}, {3, 3}, {3, 3}, {4, 3},
        {2, 2}, {2, 2}, {2, 2}, {2, 2}, {2, 3}, {3, 2}, {3, 3}, {3, 3}, {3, 3}, {4, 3},
        {1, 1}, {1, 1}, {1, 1}, {2, 2}, {1, 1}, {2, 2}, {3, 3},
        {2, 2}, {3, 2}, {3, 3},
        {2, 2},
    };

    /** Job effect sprites 132200 + i (GameData.buffSpriteIds): {i, ARGB, one-shot (1) or still icon (0)}. */
    static final int[][] JOBS = {
        {6, 0xFFFFD040, 0}, {7, 0xFFFFD040, 0}, {8, 0xFFFFD040, 0}, {9, 0xFFFFD040, 0}, {10, 0xFFFFD040, 0},
        {11, 0xFFFFD040, 0}, {12, 0xFFFFD040, 0}, {13, 0xFFFFD040, 0}, {14, 0xFFFFD040, 0}, {15, 0xFFFFD040, 0},
        {19, 0xFFFFFFFF, 1}, {20, 0xFFA09070, 1}, {21, 0xFFFFC020, 1}, {25, 0xFF40D040, 1},
        {26, 0xFF909090, 0}, {31, 0xFF4090FF, 0}, {32, 0xFFFFC020, 0}, {33, 0xFFE04040, 0},
    };

    /** 3x5 pixel font of the digit sprites, rows separated by '/'; null = blank glyph. */
    static final String[] GLYPHS = new String[30];
    static {
        String[] digits = {"###/#.#/#.#/#.#/###", ".#./##./.#./.#./###", "###/..#/###/#../###", "###/..#/.##/..#/###",
            "#.#/#.#/###/..#/..#", "###/#../###/..#/###", "###/#../###/#.#/###", "###/..#/..#/.#./.#.",
            "###/#.#/###/#.#/###", "###/#.#/###/..#/###"};
        System.arraycopy(digits, 0, GLYPHS, 0, 10);
        GLYPHS[10] = ".../.../###/.../...";  // -
        GLYPHS[11] = ".../.#./###/.#./...";  // +
        GLYPHS[13] = ".../#.#/.#./#.#/...";  // x
        GLYPHS[14] = "./#/./#/.";            // :
        GLYPHS[15] = ".##/#../.#./..#/##.";  // $ (lead symbol)
        GLYPHS[17] = "#.#/..#/.#./#../#.#";  // %
        GLYPHS[18] = "./././#/#";            // ,
        GLYPHS[19] = "././././#";            // .
        GLYPHS[22] = GLYPHS[15];             // $ (trailing symbol)
        GLYPHS[27] = "#.#/#.#/##./#.#/#.#";  // K
        GLYPHS[28] = "#.#/###/###/#.#/#.#";  // M
        GLYPHS[29] = "##./#.#/##./#.#/##.";  // B
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(OUT);
        dir.mkdirs();
        for (File f : dir.listFiles()) {
            if (f.getName().matches("[0-9]+")) {
                f.delete();
            }
        }
        commandTable();
        linkTable();
        save(655390, new byte[0]);
        arrow(65546, true);
        arrow(65547, false);
        ByteArrayOutputStream flow = new ByteArrayOutputStream();
        writeMenuFlow(new DataOutputStream(flow));
        save(65536, flow.toByteArray());

        for (int[] s : PLAIN) {
            plain(s[0], s[1], s[2], s[3], s[4], s[5]);
        }
        for (int[] s : BOXED) {
            Frame f = new Frame(0, s[1], s[2]).fill(s[3], 0, 0, s[1], s[2]);
            for (int k = 4; k < s.length; k += 5) {
                f.box(s[k], s[k + 1], s[k + 2], s[k + 3], s[k + 4]);
            }
            anim(s[0], false, 0, 0, s[1], s[2], f);
        }
        for (int[] s : BORDER) {
            anim(s[0], false, s[3], s[4], s[1], s[2], new Frame(0, s[1], s[2]).fill(0xFFC8A040, -s[3], -s[4], s[1], s[2]));
        }
        for (int id : POINTERS) {
            anim(id, true, 6, 16, 12, 16, new Frame(300, 12, 16).fill(0xFFFF8000, -6, -16, 12, 14),
                new Frame(300, 12, 16).fill(0xFFFF8000, -6, -14, 12, 14));
        }
        // HUD buttons (0 normal, 1 selected); selected glows of the two buttons
        anim(131101, false, 14, 14, 28, 28, new Frame(1, 28, 28).fill(0xFF2F5FA0, -14, -14, 28, 28),
            new Frame(1, 28, 28).fill(0xFF6F9FE0, -14, -14, 28, 28));
        anim(131310, true, 10, 10, 20, 20, new Frame(200, 20, 20).fill(0xFFFFE080, -10, -10, 20, 20),
            new Frame(200, 20, 20).fill(0xFFFFC020, -8, -8, 16, 16));
        anim(131311, true, 10, 10, 20, 20, new Frame(200, 20, 20).fill(0xFFD0A0FF, -10, -10, 20, 20),
            new Frame(200, 20, 20).fill(0xFFB070F0, -8, -8, 16, 16));
        // action bar: selected and dimmed cells mark the cell with a strip under the icon
        anim(131274, false, 14, 14, 28, 28, new Frame(0, 28, 28).fill(0xFFFFE040, -14, 10, 28, 4));
        anim(131186, false, 14, 14, 28, 28, new Frame(0, 28, 28).fill(0xFF404040, -14, 10, 28, 4));
        // reward marker over the 5th cell (box 0 = its height)
        anim(131104, true, 0, 0, 12, 12, new Frame(250, 12, 12).box(0, 0, 0, 12, 12).fill(0xFFFF4040, 0, 0, 12, 12),
            new Frame(250, 12, 12).box(0, 0, 0, 12, 12).fill(0xFFFF4040, 2, 2, 8, 8));
        // banner back: 0 normal, 1 pressed (its length is the flash time); box 0 = middle column and height
        anim(131121, false, 0, 0, 24, 16, new Frame(150, 24, 16).box(0, 8, 0, 8, 16).fill(0xFF2F5FA0, 0, 0, 24, 16),
            new Frame(150, 24, 16).box(0, 8, 0, 8, 16).fill(0xFF80B0FF, 0, 0, 24, 16));
        // reward screen waiting animation
        anim(131120, true, 0, 0, 24, 24, new Frame(300, 24, 24).fill(0xFFD0D0D0, 0, 0, 24, 24),
            new Frame(300, 24, 24).fill(0xFFA0A0A0, 4, 4, 16, 16));
        // footprint highlight: a bar along the top edge of the (stretched) box
        anim(131118, false, 0, 0, 24, 24, new Frame(0, 24, 24).box(0, 8, 8, 8, 8).fill(0xFFFFD700, 0, 0, 24, 4));
        // buildable cell: a bar along the top edge, so that a building being placed over it stays visible
        anim(131142, false, 0, 0, 16, 16, new Frame(0, 16, 16).fill(0xFF9BE09B, 0, 0, 16, 4));
        // map cursor: a dot in the middle of the cell under the focus point
        anim(131283, false, 8, 8, 16, 16, new Frame(0, 16, 16).fill(0xFFFFFF00, -4, -4, 8, 8));
        // body of transient effect actors and default job sprite
        anim(131240, true, 4, 4, 8, 8, new Frame(150, 8, 8).fill(0xFFFFFFFF, -4, -4, 8, 8),
            new Frame(150, 8, 8).fill(0xFFFFFFA0, -2, -2, 4, 4));

        tiles(131286, 49, 0xFF8C8C8C);  // road auto-tiles
        tiles(131272, 49, 0xFF9C8A50);  // land auto-tiles
        sheet(131273, GROUND);
        sheet(131256, DETAIL);
        sheet(131117, TREES);

        digits(131208, 2, 0xFFFFE040);
        digits(131174, 2, 0xFFFFFFFF);
        digits(131288, 3, 0xFFFFA020);

        // building bodies 132000+t and shop pictures 132100+t
        for (int t = 0; t < SIZES.length; t++) {
            int c = typeColour(t);
            int w = SIZES[t][0] * 16, h = SIZES[t][1] * 16;
            anim(132000 + t, false, 0, 0, w, h, new Frame(0, w, h).fill(c, 0, 0, w, h));
            if (t <= 36) {
                anim(132100 + t, false, 0, 0, 32, 32, new Frame(0, 32, 32).fill(c, 0, 0, 32, 32));
            }
        }
        // job effect sprites: one-shot effects grow and fade in 4 x 150 ms, icons stand still
        for (int[] j : JOBS) {
            if (j[2] == 1) {
                anim(132200 + j[0], false, 8, 8, 16, 16, new Frame(150, 16, 16).fill(j[1], -3, -3, 6, 6),
                    new Frame(150, 16, 16).fill(j[1], -5, -5, 10, 10), new Frame(150, 16, 16).fill(j[1], -8, -8, 16, 16),
                    new Frame(150, 16, 16).fill(j[1], -4, -4, 8, 8));
            } else {
                anim(132200 + j[0], false, 6, 6, 12, 12, new Frame(0, 12, 12).fill(j[1], -6, -6, 12, 12));
            }
        }
    }

    // Menu flow 65536 (read by AnimationPlayer); frame and event numbers are Settings.PAGE_*, LINK_* and EVENT_*.
    static void writeMenuFlow(DataOutputStream out) throws IOException {
        // event -> frame: MENU, NEW, CONTINUE, HELP, MORE, BUY, EXIT, START, RESUME, DELETE, QUIT
        int[] eventTargets = { 0, 6, 7, 4, 1, -1, 2, 5, 5, 3, -1 };
        // frame -> area (0 menus, 1 game): page MENU; parts MORE, QUIT, DELETE, HELP, GAME; links NEW, CONTINUE
        int[] areas = { 0, 0, 0, 0, 0, 1, -1, -1 };
        int pages = 1;
        int parts = 5;
        // main menu rows: text id, event (rows 1 and 4 are hidden by Settings when unavailable)
        int[][] rows = { { 401, 1 }, { 402, 2 }, { 403, 3 }, { 404, 4 }, { 44, 5 }, { 405, 6 } };
        // links: event if Settings.isAvailable, event if not
        int[][] links = { { 9, 7 }, { 8, 0 } };

        int frames = areas.length;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream rec = new DataOutputStream(body);
        int[] offsets = new int[frames];
        int start = 2 + 2 * eventTargets.length + 1 + 3 + 3 * frames + 1;

        // The main menu page
        offsets[0] = start + rec.size();
        rec.writeByte(rows.length);
        rec.writeByte(0);
        rec.writeByte(0);
        rec.writeByte(0);
        rec.writeInt(400);
        rec.writeInt(-1);
        rec.writeByte(0);
        rec.writeByte(1);
        rec.writeByte(-1);
        rec.writeByte(255);
        rec.writeByte(6);
        rec.writeByte(6);
        for (int i = 0; i < rows.length; i++) {
            rec.writeByte(0);
            rec.writeInt(rows[i][0]);
            for (int j = 0; j < 3; j++) {
                rec.writeInt(-1);
                rec.writeByte(0);
            }
            rec.writeByte(rows[i][1]);
        }
        // Parts: no branches
        for (int i = pages; i < pages + parts; i++) {
            offsets[i] = start + rec.size();
            rec.writeByte(0);
        }
        for (int i = 0; i < links.length; i++) {
            offsets[pages + parts + i] = start + rec.size();
            rec.writeByte(links[i][0]);
            rec.writeByte(links[i][1]);
        }

        out.writeByte(eventTargets.length);
        out.writeByte(0);
        for (int i = 0; i < eventTargets.length; i++) {
            out.writeShort(eventTargets[i]);
        }
        out.writeByte(2);
        out.writeByte(pages);
        out.writeByte(parts);
        out.writeByte(links.length);
        for (int i = 0; i < frames; i++) {
            out.writeByte(areas[i]);
        }
        for (int i = 0; i < frames; i++) {
            out.writeShort(offsets[i]);
        }
        out.writeByte(0);
        body.writeTo(out);
    }

    static void commandTable() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int[] c : COMMANDS) {
            out.writeByte(c[0]);
            out.writeInt(450 + c[0]);
            out.writeByte(0);
            out.writeInt(-1);
            out.writeByte(c[1]);
        }
        save(655440, bytes.toByteArray());
    }

    static void linkTable() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(LINKS.length);
        for (int[] l : LINKS) {
            out.writeInt(l[0]);
            out.writeInt(l[1]);
            out.writeInt(-1);
            out.writeInt(-1);
        }
        save(65548, bytes.toByteArray());
    }

    /** PNG arrow of the link carousel (AdLinks needs both when there is more than one link). */
    static void arrow(int id, boolean left) throws IOException {
        BufferedImage img = new BufferedImage(8, 15, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 15; y++) {
            int len = 8 - Math.abs(7 - y);
            for (int x = 0; x < len; x++) {
                img.setRGB(left ? 7 - x : x, y, 0xFFFFFFFF);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        save(id, bytes.toByteArray());
    }

    static void plain(int id, int w, int h, int argb, int pivot, int boxes) throws IOException {
        int px = pivot == TL ? 0 : w / 2;
        int py = pivot == CENTRE ? h / 2 : pivot == BOTTOM ? h : 0;
        Frame f = new Frame(0, w, h).fill(argb, -px, -py, w, h);
        if (boxes == SLICE) {
            f.box(0, w / 3 - px, -py, w - 2 * (w / 3), h);
        } else if (boxes == SLICE2) {
            f.box(0, w / 3 - px, h / 3 - py, w - 2 * (w / 3), h - 2 * (h / 3));
        }
        anim(id, false, px, py, w, h, f);
    }

    /** 16x16 tiles, all frames showing frame 0; frames are picked with resetTo, so each lasts 1 ms. */
    static void tiles(int id, int count, int argb) throws IOException {
        Frame[] frames = new Frame[count];
        frames[0] = new Frame(1, 16, 16).fill(argb, 0, 0, 16, 16);
        for (int i = 1; i < count; i++) {
            frames[i] = new Frame(1, 16, 16);
            frames[i].ref = 0;
        }
        anim(id, false, 0, 0, 16, 16, frames);
    }

    static void sheet(int id, int[] colours) throws IOException {
        Frame[] frames = new Frame[colours.length];
        for (int i = 0; i < colours.length; i++) {
            frames[i] = new Frame(1, 16, 16).fill(colours[i], 0, 0, 16, 16);
        }
        anim(id, false, 0, 0, 16, 16, frames);
    }

    /** Digit font: 30 glyph frames, box 0 = advance width and line height (NumberLayout). */
    static void digits(int id, int scale, int argb) throws IOException {
        Frame[] frames = new Frame[GLYPHS.length];
        int h = 5 * scale;
        for (int i = 0; i < frames.length; i++) {
            String[] rows = GLYPHS[i] == null ? null : GLYPHS[i].split("/");
            int advance = ((rows == null ? 2 : rows[0].length()) + 1) * scale;
            frames[i] = new Frame(1, advance, h).box(0, 0, 0, advance, h);
            if (rows != null) {
                glyph(frames[i], rows, scale, argb);
            }
        }
        anim(id, false, 0, 0, 4 * scale, h, frames);
    }

    /** Covers the '#' cells with rectangles: runs of a row, merged with the same run of the rows above. */
    static void glyph(Frame f, String[] rows, int scale, int argb) {
        List<int[]> open = new ArrayList<>();
        List<int[]> rects = new ArrayList<>();
        for (int r = 0; r <= rows.length; r++) {
            List<int[]> next = new ArrayList<>();
            String row = r < rows.length ? rows[r] + "." : "";
            for (int c = 0; c < row.length(); c++) {
                if (row.charAt(c) != '#') {
                    continue;
                }
                int end = c;
                while (row.charAt(end) == '#') {
                    end++;
                }
                int[] rect = null;
                for (int[] o : open) {
                    if (o[0] == c && o[1] == end) {
                        rect = o;
                    }
                }
                if (rect == null) {
                    rect = new int[] {c, end, r, r};
                } else {
                    open.remove(rect);
                }
                rect[3] = r + 1;
                next.add(rect);
                c = end;
            }
            rects.addAll(open);
            open = next;
        }
        for (int[] q : rects) {
            f.fill(argb, q[0] * scale, q[2] * scale, (q[1] - q[0]) * scale, (q[3] - q[2]) * scale);
        }
    }

    /** Colour of object type t by shop group: houses, businesses, decorations, community, City Hall, anchor. */
    static int typeColour(int t) {
        int[] starts = {0, 17, 27, 34, 37, 38};
        int[] colours = {0xFFB05A3C, 0xFF3C6EB4, 0xFF3CA050, 0xFF8C50B4, 0xFFD2AA32, 0xFF808080};
        int g = starts.length - 1;
        while (t < starts[g]) {
            g--;
        }
        int step = ((t - starts[g]) % 5 - 2) * 14;
        int c = colours[g];
        int argb = 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int v = Math.max(0, Math.min(255, (c >> shift & 255) + step));
            argb |= v << shift;
        }
        return argb;
    }

    static class Frame {
        int len, w, h, ref = 255;
        List<int[]> boxes = new ArrayList<>();
        List<int[]> ops = new ArrayList<>();

        Frame(int len, int w, int h) {
            this.len = len;
            this.w = w;
            this.h = h;
        }

        Frame box(int id, int x, int y, int w, int h) {
            boxes.add(new int[] {id, x, y, w, h});
            return this;
        }

        Frame fill(int argb, int x, int y, int w, int h) {
            ops.add(new int[] {argb, x, y, w, h});
            return this;
        }
    }

    /**
     * Animation, as class Animation reads it. The pivot lies (px, py) from the top-left corner of the w x h sprite box;
     * box and op coordinates are relative to the pivot. Frame length 0 = forever.
     */
    static void anim(int id, boolean looped, int px, int py, int w, int h, Frame... frames) throws IOException {
        boolean compact = s8(px) && s8(py) && u8(w) && u8(h);
        boolean byteLengths = true;
        for (Frame f : frames) {
            byteLengths &= u8(f.len);
            compact &= u8(f.w) && u8(f.h);
            for (int[] b : f.boxes) {
                compact &= s8(b[1]) && s8(b[2]) && u8(b[3]) && u8(b[4]);
            }
            for (int[] o : f.ops) {
                compact &= s8(o[1]) && s8(o[2]) && u8(o[3]) && u8(o[4]);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte((compact ? 0 : 1) | (byteLengths ? 0 : 2));
        out.writeByte(frames.length);
        out.writeBoolean(looped);
        out.writeBoolean(false);
        w(out, compact, px);
        w(out, compact, py);
        w(out, compact, w);
        w(out, compact, h);
        out.writeByte(0);
        for (Frame f : frames) {
            out.writeByte(f.ref);
        }
        for (Frame f : frames) {
            if (byteLengths) {
                out.writeByte(f.len);
            } else {
                out.writeShort(f.len);
            }
        }
        out.writeBoolean(false);
        for (Frame f : frames) {
            if (f.ref != 255) {
                continue;
            }
            w(out, compact, f.w);
            w(out, compact, f.h);
            out.writeByte(f.boxes.size());
            for (int[] b : f.boxes) {
                out.writeByte(b[0]);
                for (int k = 1; k < 5; k++) {
                    w(out, compact, b[k]);
                }
            }
            out.writeShort(f.ops.size());
            for (int[] o : f.ops) {
                out.writeByte(2);
                out.writeInt(o[0]);
                for (int k = 1; k < 5; k++) {
                    w(out, compact, o[k]);
                }
            }
        }
        save(id, bytes.toByteArray());
    }

    static boolean s8(int v) {
        return v >= -128 && v <= 127;
    }

    static boolean u8(int v) {
        return v >= 0 && v <= 255;
    }

    static void w(DataOutputStream out, boolean compact, int v) throws IOException {
        if (compact) {
            out.writeByte(v);
        } else {
            out.writeShort(v);
        }
    }

    static void save(int id, byte[] data) throws IOException {
        File file = new File(OUT + id);
        if (file.exists()) {
            throw new IOException("resource " + id + " written twice");
        }
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }
}
