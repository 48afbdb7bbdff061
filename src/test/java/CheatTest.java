import static org.junit.Assert.*;

import org.junit.Test;

public class CheatTest {
    // Job 20: with a JAD that turns cheats on, '*' switches the time cheat and '#' gives money,
    // each with its message on the map
    @Test
    public void starAndPoundWorkWhenTheJadTurnsCheatsOn() throws Exception {
        Phone.boot("/cheats.jad");
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitForFrame(Settings.PAGE_MENU);
        Phone.newGame();
        Phone.key(Phone.SOFT_LEFT);
        Phone.key(Phone.SOFT_LEFT);
        // Keys are sent only once no dialog is open and soft key 3 shows 9.
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return !Game.hasDialog() && Assets.getSoftKey(3) == 9;
            }
        });
        Phone.key(Phone.STAR);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Game.isTimeCheatOn();
            }
        });
        assertMessage(1);
        final int money = Hero.getBudget();
        Phone.key(Phone.POUND);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                // '#' adds exactly 5000.
                return Hero.getBudget() == money + 5000;
            }
        });
        // the XP brings the level-up panel; the message waits behind it for the map
        assertEquals(27, Game.getScreen());
        Thread.sleep(2500);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(2, Game.getScreen());
        // The money message (0) shows only after the level-up panel is closed.
        assertMessage(0);
    }

    // The message the city paints over the map: 0 money, 1 time cheat on
    static void assertMessage(int index) throws Exception {
        assertEquals(Boolean.TRUE, Phone.get(Game.class, "cheatMessageVisible"));
        assertEquals(index, ((Integer) Phone.get(Game.class, "cheatMessageIndex")).intValue());
    }
}
