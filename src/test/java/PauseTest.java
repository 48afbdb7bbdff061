import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest {
    // Job 17: hiding the MIDlet stops the game, showing it goes on; the in-game soft key leads to the menus,
    // where Continue resumes the game. Job 20: the build's JAD keeps the cheat keys off.
    @Test
    public void pausesResumesAndGoesToTheMenusAndBack() throws Exception {
        Phone.bootToMenu();
        Phone.newGame();
        Phone.key(Phone.SOFT_LEFT);
        // Two left soft keys clear the tutorial dialogs; the wait below confirms none is left.
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return !Game.hasDialog() && Assets.getSoftKey(3) == 9;
            }
        });
        final Object game = Phone.get(Settings.class, "controller");

        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        midlet.pauseApp();
        // Lets the frame under way finish before the ticks are read.
        Thread.sleep(300);
        final Object ticks = Phone.get(game, "screenTicks");
        Thread.sleep(500);
        // No tick in 500 ms while paused.
        assertEquals(ticks, Phone.get(game, "screenTicks"));
        midlet.startApp();
        Phone.waitFor(new Phone.Check() {
            public boolean done() throws Exception {
                return !ticks.equals(Phone.get(game, "screenTicks"));
            }
        });
        assertEquals(2, Game.getScreen());

        int money = Hero.getBudget();
        // The cheat keys # and *: with this JAD neither changes money nor the time cheat.
        Phone.key(Phone.POUND);
        Phone.key(Phone.STAR);
        assertEquals(money, Hero.getBudget());
        assertFalse(Game.isTimeCheatOn());

        // The Menu soft key (screen 16) goes to the main menu, whose second row is now Continue
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForFrame(Settings.PAGE_MENU);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitForFrame(Settings.PAGE_GAME);
        // Continue keeps the same controller, not a new game.
        assertSame(game, Phone.get(Settings.class, "controller"));
        assertEquals(2, Game.getScreen());
        assertEquals(money, Hero.getBudget());
    }
}
