import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class TrialTest {
    // Job 19: when the play time (trial.jad: 3 s) is over, the expiry screen offers the buy link or exit;
    // the buy link opens the JAD's URL and ends the MIDlet
    @Test
    public void playTimeOverShowsTheExpiryScreenWithTheBuyLink() throws Exception {
        // The list is taken before boot and read only after the MIDlet has ended.
        final List<String> urls = Phone.openedUrls();
        Phone.boot("/trial.jad");
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitForFrame(Settings.PAGE_MENU);
        Phone.key(Phone.FIRE);
        Phone.waitForFrame(Settings.PAGE_GAME);
        // The array is fetched once, so the check below sees new soft keys only if this same array
        // is updated in place.
        final int[][] softKeys = (int[][]) Phone.get(Assets.class, "softKeys");
        Phone.waitFor(new Phone.Check() {
            public boolean done() throws Exception {
                // promptActive alone is not enough, as the expiry screen is marked by soft key
                // slot 3 of row 1 being 6.
                return Phone.get(Assets.class, "promptActive").equals(Boolean.TRUE) && softKeys[1][3] == 6;
            }
        });
        assertEquals(1, Phone.get(Assets.prompt, "screen"));
        // Slot 0 of row 1, under the left soft key, is 24, the buy link.
        assertEquals(24, softKeys[1][0]);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Phone.ended();
            }
        });
        // The buy URL comes from trial.jad.
        assertEquals("http://localhost/buy", urls.get(0));
    }
}
