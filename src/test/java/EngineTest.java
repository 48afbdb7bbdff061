import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

// The engine part's rules (Assets, FrameData, ClipCanvas, NumberLayout, NumberLabel, AnimationPlayer, the shipped
// sprites), on the phone booted to the main menu
public class EngineTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.bootToMenu();
    }

    // Assets: resources, texts with format, records, soft keys and their types, key codes
    @Test
    public void assetsServeResourcesTextsRecordsSoftKeysAndKeyCodes() throws Exception {
        // Resource 131073 is not shipped, so both the raw load and the bitmap come back null.
        assertNull(Assets.loadResource(131073));
        assertNull(FrameCache.createBitmap(131073)); // no font atlas: DCmDollars falls back to the system font
        assertEquals(2, new Sprite(131101).getFrameCount());

        assertEquals("It does not fit here! It needs 2 x 3 land plots inside the city.",
                UiLayout.formatText(TextStore.getText(207), new String[] {"2", "3"}));
        assertEquals("Reach level 4 to unlock this goal.", UiLayout.replaceToken(TextStore.getText(133), "4"));
        // A format string with nothing to fill keeps its tokens, so "%U" and "{2}" come back as
        // given.
        assertEquals("Level %U {2}", UiLayout.formatText("Level %U {2}", new String[] {"x"}));

        assertNull(Assets.loadRecord("gamedata"));
        Assets.saveRecord("gamedata", new byte[] {1, 2, 3}, 3);
        // The last argument is the byte count, so this save keeps only 4 and 5 and replaces the
        // whole earlier record.
        Assets.saveRecord("gamedata", new byte[] {4, 5, 6}, 2);
        assertArrayEquals(new byte[] {4, 5}, Assets.loadRecord("gamedata"));

        // a back-type command (5) given at the left shows on the right
        assertEquals(2, Assets.getType(5));
        Assets.clearSoftKeys();
        Assets.setSoftKey(5, 0);
        Assets.setSoftKey(22, 1);
        assertEquals(-1, Assets.getSoftKey(0));
        assertEquals(22, Assets.getSoftKey(1));
        assertEquals(5, Assets.getSoftKey(3));
        // A later command given at the same slot replaces what the clear left there (-1).
        Assets.setSoftKey(20, 0);
        assertEquals(20, Assets.getSoftKey(0));
        Assets.clearSoftKeys();
        // Clearing also empties slot 3, where the back-type command was moved.
        assertEquals(-1, Assets.getSoftKey(3));

        Canvas c = (Canvas) Display.getDisplay(GameMidlet.getInstance()).getCurrent();
        int[] actions = {Canvas.UP, Canvas.LEFT, Canvas.FIRE, Canvas.RIGHT, Canvas.DOWN};
        for (int i = 0; i < actions.length; i++) {
            // The device codes of the five directions map to the numeric keypad codes 50, 52, 53,
            // 54 and 56.
            assertEquals(new int[] {50, 52, 53, 54, 56}[i], Assets.getKeyCode(c.getKeyCode(actions[i])));
        }
        // Codes that are already keypad codes pass through unchanged.
        assertEquals(56, Assets.getKeyCode(56));
        assertEquals(49, Assets.getKeyCode(49));
    }

    // FrameData: a page as AnimationPlayer builds it, then keys and commands through getRow
    @Test
    public void framePageMovesTheCursorAndReportsChoices() throws Exception {
        FrameData page = new FrameData();
        page.drawAt(1, 3, 0);
        page.drawText("Main menu", null, 0);
        page.setPosition(20, 0);
        page.setPosition(5, 1);
        page.drawOptions(0, 1, "New game", null, 7);
        // A row with -1 and no text is empty; the cursor steps over it.
        page.drawOptions(1, -1, null, null, -1);
        page.drawOptions(2, 1, "Help", null, 9);
        page.setSize(176, 220);
        page.seek(0);
        // Refresh publishes the page's commands as soft keys; command 5, given at position 1,
        // reads back at slot 3.
        page.refresh();
        assertEquals(20, Assets.getSoftKey(0));
        assertEquals(5, Assets.getSoftKey(3));

        Canvas c = (Canvas) Display.getDisplay(GameMidlet.getInstance()).getCurrent();
        page.setRow(c.getKeyCode(Canvas.DOWN), 0);
        assertEquals(2, page.getPosition()); // the empty row is skipped
        // Moving the cursor alone reports no choice.
        assertNull(page.getRow(50));
        page.setRow(53, 0);
        // Fire on the Help row reports {1, 9}; a choice is read once, so the next getRow is null
        // again.
        assertArrayEquals(new int[] {1, 9}, page.getRow(50));
        assertNull(page.getRow(50));
        page.setRow(56, 0);
        assertEquals(0, page.getPosition()); // wraps
        // Code 42 is no command on this page, so nothing is reported.
        page.setRow(42, 3);
        assertNull(page.getRow(50));
        page.setRow(5, 3);
        assertArrayEquals(new int[] {0, 5}, page.getRow(50));

        BitmapFont font = DCmDollars.getSubLabel();
        // The escaped \n forces a break, and a word wider than the width gets a line of its own,
        // unbroken.
        String[] lines = FrameData.wrapText("one two\\nthree averyveryverylongwordindeed",
                font, font.stringWidth("one two three"));
        assertEquals(Arrays.asList("one two", "three", "averyveryverylongwordindeed"), Arrays.asList(lines));
    }

    // Every shipped sprite loads through Sprite and Animation with the frames and boxes its callers read
    @Test
    public void everyShippedSpriteHasItsFramesAndBoxes() throws Exception {
        // The resource directory is found through resource 65536, which sits in it.
        File dir = new File(Assets.class.getResource("/r/65536").toURI()).getParentFile();
        int count = 0;
        for (String name : dir.list()) {
            if (name.startsWith("13")) {
                Sprite s = new Sprite(Integer.parseInt(name));
                assertTrue(name, s.getFrameCount() >= 1 && s.getRightBound() > 0 && s.getBottomBound() > 0);
                count++;
            }
        }
        // Keeps the loop from passing with no files read, as with a wrong or empty directory.
        assertTrue(count > 150);

        // The first number is the sprite id, the rest are the part indices its callers read.
        int[][] boxes = {{131104, 0}, {131164, 2, 3, 4}, {131151, 2, 3}, {131187, 2, 3, 4}, {131252, 0, 1}};
        for (int[] b : boxes) {
            Sprite s = new Sprite(b[0]);
            for (int i = 1; i < b.length; i++) {
                assertNotNull(b[0] + " box " + b[i], s.getPart(b[i]));
            }
        }
        for (int id : new int[] {131174, 131208, 131288}) {
            Sprite s = new Sprite(id);
            assertEquals(30, s.getFrameCount());
            for (int f = 0; f < 30; f++) {
                // Part 0 must exist with a width in every one of the 30 frames, not only the
                // first.
                s.resetTo(f);
                assertTrue(id + " frame " + f, s.getPart(0) != null && s.getPart(0).getWidth() > 0);
            }
        }
        assertTrue(new Sprite(131286).getFrameCount() >= 49 && new Sprite(131272).getFrameCount() >= 49);
        assertEquals(2, new Sprite(131121).getFrameCount());

        // the sprites GameData names: building bodies, shop pictures, job effects
        GameData.loadStage11();
        GameData.beginStatsLoad();
        GameData.onBuffsAllocated();
        int[][] named = {GameData.frameIds, GameData.spriteIds, GameData.buffSpriteIds};
        for (int[] ids : named) {
            for (int id : ids) {
                // -1 marks no sprite and needs no file.
                assertTrue(id + " shipped", id == -1 || new File(dir, "" + id).exists());
            }
        }
    }

    // ClipCanvas: a resource image asked for as mutable can be drawn on
    @Test
    public void clipCanvasFromAResourceKeepsItsMutableFlag() throws Exception {
        // Flag 0 gives an image with no graphics; flag 1 asks for a mutable one.
        assertNull(new ClipCanvas(65546, (byte) 0).getGraphics());
        ClipCanvas c = new ClipCanvas(65546, (byte) 1);
        assertTrue(c.isMutable());
        assertNotNull(c.getGraphics());
        // The mutable copy keeps the size of the image loaded the plain way.
        assertEquals(new ClipCanvas(65546).getWidth(), c.getWidth());
    }

    // NumberLayout: the glyphs an amount and a duration are written with, read left to right
    @Test
    public void numbersKeepTheirDigitsAndFields() throws Exception {
        final NumberLayout digits = new NumberLayout(131208, true);
        final String[] shown = new String[4];
        Phone.run(new Runnable() {
            public void run() {
                // The flag is static, so it is cleared in finally and cannot carry into later
                // tests.
                NumberLayout.setDryRun(true);
                try {
                    digits.encodeLargeNumber(1234);
                    // Large numbers land in the static secondaryOps, durations in this layout's
                    // primaryOps.
                    shown[0] = glyphs("secondaryOps", null);
                    digits.encodeLargeNumber(-1234);
                    shown[1] = glyphs("secondaryOps", null);
                    digits.encodeDuration(3665, 0, 0, 0);
                    shown[2] = glyphs("primaryOps", digits);
                    digits.encodeDuration(3605, 0, 0, 0);
                    shown[3] = glyphs("primaryOps", digits);
                } finally {
                    NumberLayout.setDryRun(false);
                }
            }
        });
        // 1234 shows as $1.23K, and -1234 gets the minus sign before the dollar.
        assertEquals("$1.23K", shown[0]);
        assertEquals("-$1.23K", shown[1]);
        // 3665 seconds is 1 h 1 min 5 s: 1:01:05.
        assertEquals("1:01:05", shown[2]);
        assertEquals("1:00:05", shown[3]); // one hour and five seconds
    }

    // the ops NumberLayout stored (rightmost first), as the glyphs they show
    static String glyphs(String field, NumberLayout layout) {
        try {
            int[] ops = (int[]) (layout == null ? Phone.get(NumberLayout.class, field) : Phone.get(layout, field));
            StringBuffer s = new StringBuffer();
            // The list ends at 268435456; ops are stored rightmost first, so each glyph goes in at
            // the front.
            for (int i = 0; ops[i] != 268435456; i++) {
                s.insert(0, "0123456789-+??:$??,.???????KMB".charAt(ops[i]));
            }
            return s.toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // NumberLabel: a label drawing an op list (mode 5) that has none draws nothing
    @Test
    public void opListLabelWithoutAListDrawsNothing() throws Exception {
        // Starts at -1 so that a draw that never ran fails the assertion.
        final int[] width = {-1};
        Phone.run(new Runnable() {
            public void run() {
                NumberLabel label = new NumberLabel();
                label.setRenderer(new NumberLayout(131208, true));
                label.setMode(5);
                width[0] = label.draw(Assets.getCanvas(), 0, 0);
            }
        });
        assertEquals(0, width[0]);
    }

    // AnimationPlayer: a back on the main menu, whose history is empty, leaves it empty: Help then opens and
    // its back returns to the menu
    @Test
    public void backOnTheFirstPageKeepsTheHistory() throws Exception {
        final Object player = Phone.get(GameMidlet.getInstance(), "scene");
        final Method switchFrame = AnimationPlayer.class.getDeclaredMethod("switchFrame", int.class);
        switchFrame.setAccessible(true);
        Phone.run(new Runnable() {
            public void run() {
                try {
                    // Called on the scene object itself by reflection, since switchFrame is not
                    // public.
                    switchFrame.invoke(player, new Integer(-3));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        Phone.waitForFrame(Settings.PAGE_MENU);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitForFrame(Settings.PAGE_HELP);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForFrame(Settings.PAGE_MENU);
        // Puts the menu cursor back where the DOWN above moved it from.
        Phone.key(Phone.UP);
    }
}
