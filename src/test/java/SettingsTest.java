import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SettingsTest {
    // New game reaches the city, a saved game comes back through Continue, Exit ends the MIDlet
    // after the quit dialog
    @Test
    public void newGameThenExitThenContinueBringsTheCityBack() throws Exception {
        Phone.bootToMenu();
        // No save exists before the new game, so the Continue row used after the relaunch can only
        // come from the save made in this test.
        assertNull(Assets.loadRecord("gamedata"));
        Phone.newGame();
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Game.getScreen() == 2 && Tutorial.getState() == 2;
            }
        });
        // the tutorial: two dialogs, the City Hall built where it is shown, the land dialog
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Tutorial.getState() == 5 && Game.hasDialog();
            }
        });
        // The land dialog's soft key moves the tutorial to step 6 before key() returns, as the
        // assertion right after reads it without waiting.
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(6, Tutorial.getState());

        // the in-game soft key leaves for the menus, and the city is saved
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForFrame(Settings.PAGE_MENU);
        // By the time the menu frame shows, the city is already stored under "gamedata".
        assertTrue(Assets.loadRecord("gamedata").length > 0);

        // From the menu, this key opens screen 43, the quit dialog, and its left soft key ends the
        // MIDlet.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Game.getScreen() == 43;
            }
        });
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return MIDletBridge.getMIDletContext().isLauncher();
            }
        });

        // started again: Continue (the second row, shown as a save exists) loads the city at the tutorial
        // step it was left on
        Phone.relaunch();
        // The first prompt after the relaunch is closed by its OK.
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(new Phone.Check() {
            public boolean done() throws Exception {
                // After the relaunch, state is read by class name through Phone.cls, not through
                // the static accessors used before it.
                return Phone.get(Phone.cls("AnimationPlayer"), "activeFrame").equals(new Integer(Settings.PAGE_MENU))
                        && Phone.get(Phone.cls("Assets"), "promptActive").equals(Boolean.FALSE);
            }
        });
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor(new Phone.Check() {
            public boolean done() throws Exception {
                return Phone.get(Phone.cls("Game"), "started").equals(Boolean.TRUE)
                        && ((Integer) Phone.get(Phone.cls("Game"), "screen")).intValue() == 2;
            }
        });
        // Saved at step 6, the tutorial comes back at step 5, the step whose land dialog was open.
        assertEquals(Byte.valueOf((byte) 5), Phone.get(Phone.cls("Tutorial"), "state"));
    }
}
