import static org.junit.Assert.*;

import org.junit.Test;

public class CheatTest {
    // Job 20: with a JAD that turns cheats on, '*' switches the time cheat and '#' gives money
    @Test
    public void starAndPoundWorkWhenTheJadTurnsCheatsOn() throws Exception {
        Phone.boot("/cheats.jad");
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitForFrame(Settings.PAGE_MENU);
        Phone.newGame();
        Phone.key(Phone.SOFT_LEFT);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return !GameController2.hasDialog() && Assets.getSoftKey(3) == 9;
            }
        });
        Phone.key(Phone.STAR);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return GameController2.isTimeCheatOn();
            }
        });
        final int money = Hero.getBudget();
        Phone.key(Phone.POUND);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Hero.getBudget() == money + 5000;
            }
        });
    }
}
