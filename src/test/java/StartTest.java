import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    // Job 1: the MIDlet boots to the trial prompt, whose OK leads to the main menu
    @Test
    public void bootsThroughTheTrialPromptToTheMainMenu() throws Exception {
        Phone.boot();
        // The prompt is already set when boot returns, and the left soft key is its OK.
        assertNotNull(Assets.prompt);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitForFrame(Settings.PAGE_MENU);
        assertEquals(6, Assets.getSoftKey(3));
    }
}
