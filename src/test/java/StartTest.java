import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    // Jobs 1 and 3: splash, trial prompt, main menu, then New game loads the city with the tutorial's first dialog
    @Test
    public void bootsThroughTheTrialPromptToTheMenuAndANewCity() throws Exception {
        Phone.boot();
        assertNotNull(Assets.prompt);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitForFrame(Settings.PAGE_MENU);
        assertEquals(6, Assets.getSoftKey(3));
        Phone.newGame();
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return GameController2.getScreen() == 2 && GameController2.hasDialog();
            }
        });
        assertEquals(20000, Hero.getBudget());
        assertEquals(1, Hero.getLevel());
        assertFalse(GameController.isFinished());
    }
}
