/*
 * Drives the MIDlet by key presses from the main menu to the page of further links, then checks
 * that Get asks the phone to open exactly one URL and returns to the menu, while Back opens none.
 */
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class MoreGamesTest {
    // Job 18: the carousel of the JAD's links; Get opens the shown link's URL, Back leaves
    @Test
    public void getOpensTheChosenLinkAndBackLeaves() throws Exception {
        // Registered before booting so the listener catches every URL request; the list fills from
        // the emulator's thread while the test reads it.
        final List<String> urls = Phone.openedUrls();
        Phone.bootToMenu();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitForFrame(Settings.PAGE_MORE);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Assets.getSoftKey(0) == 34;
            }
        });
        // RIGHT moves the carousel one link on, so the URL opened carries id=2.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return urls.size() == 1;
            }
        });
        assertTrue(urls.get(0), urls.get(0).startsWith("http://localhost/games?id=2&aid="));
        Phone.waitForFrame(Settings.PAGE_MENU);

        Phone.key(Phone.FIRE);
        Phone.waitForFrame(Settings.PAGE_MORE);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForFrame(Settings.PAGE_MENU);
        // Still one URL: Back opened nothing.
        assertEquals(1, urls.size());
    }
}
