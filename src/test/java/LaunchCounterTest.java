import static org.junit.Assert.*;

import org.junit.Test;

public class LaunchCounterTest {
    // The trial's launch counter: each launch (a RatePrompt, as Settings makes one at start) adds one to
    // record "pc" and tells the plays left; a launch over the limit (trial.jad: 2) starts on the expiry screen
    @Test
    public void launchesCountDownToTheExpiryScreen() throws Exception {
        // Booting is itself the first launch, so record "pc" already holds 1.
        Phone.boot("/trial.jad");
        assertEquals(1, Assets.loadRecord("pc")[0]);

        RatePrompt second = new RatePrompt();
        assertEquals(2, Assets.loadRecord("pc")[0]);
        // Within the limit the prompt starts on screen 0.
        assertEquals(0, Phone.get(second, "screen"));
        // Builds the screens whose texts are read next.
        second.buildScreens();
        Object first = ((Renderer[]) Phone.get(second, "screens"))[0];
        assertTrue(((String[]) Phone.get(first, "texts"))[1].endsWith("Plays left: 1"));

        RatePrompt third = new RatePrompt();
        assertEquals(3, Assets.loadRecord("pc")[0]);
        // The third launch is over the limit of 2, so it starts on screen 1.
        assertEquals(1, Phone.get(third, "screen"));
    }
}
