import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
    // Job 2: the main menu's rows, soft keys and back; Buy opens the trial's buy screen; Exit asks, then ends
    @Test
    public void menuRowsSoftKeysBackBuyAndExit() throws Exception {
        Phone.bootToMenu();
        // No save and no game: Continue is hidden, so the second row is Help (the instructions dialog 42)
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitForFrame(Settings.PAGE_HELP);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Game.getScreen() == 42 && Assets.getSoftKey(3) == 5;
            }
        });
        // Its text is taller than its box: each Down scrolls it, until the last row ends at the box's bottom
        FrameData help = (FrameData) Phone.get(Game.class, "dialog");
        int end = ((int[]) Phone.get(help, "rowTops"))[4];
        int last = -1;
        // Stops once a Down no longer moves the text; last then holds the largest scroll.
        while (scroll(help) > last) {
            last = scroll(help);
            Phone.key(Phone.DOWN);
        }
        // The largest scroll shows the last row ending at the box's bottom: with end 300 and
        // height 120 it is 180.
        assertEquals(end - help.getHeight(), last);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForFrame(Settings.PAGE_MENU);

        // Help, More games, Buy: the trial's buy screen, whose Back returns to the menu
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor(new Phone.Check() {
            public boolean done() throws Exception {
                // Waits until the buy screen has set its soft keys, so the Back below is not lost.
                return ((int[][]) Phone.get(Assets.class, "softKeys"))[1][3] == 5;
            }
        });
        assertEquals(2, Phone.get(Assets.prompt, "screen"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(new Phone.Check() {
            public boolean done() throws Exception {
                return Phone.get(Assets.class, "promptActive").equals(Boolean.FALSE);
            }
        });

        // Exit (right soft key): the quit dialog 43; Cancel returns, Confirm ends the MIDlet
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForFrame(Settings.PAGE_QUIT);
        assertEquals(43, Game.getScreen());
        // On the quit dialog the right soft key cancels and the left confirms.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForFrame(Settings.PAGE_MENU);
        assertFalse(Phone.ended());
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForFrame(Settings.PAGE_QUIT);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Phone.ended();
            }
        });
    }

    static int scroll(FrameData f) throws Exception {
        return ((Integer) Phone.get(f, "scroll")).intValue();
    }
}
