import static org.junit.Assert.*;

import org.junit.Test;

public class OverviewTest {
    // Job 13: a tap on the City Hall opens the city overview (screen 30): title, status text and the four
    // counters (cash, buildings, land and decorations, their total); Back returns to the city
    @Test
    public void theCityHallOpensTheCityOverview() throws Exception {
        Phone.newCity();
        // the cursor starts on the City Hall
        Phone.key(Phone.FIRE);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Game.getScreen() == 30 && MenuScreen.isReady();
            }
        });
        assertEquals(TextStore.getText(235), Phone.get(MenuScreen.class, "title"));
        assertEquals(Hero.getStatusText(), Phone.get(MenuScreen.class, "status"));
        NumberLabel[] counters = (NumberLabel[]) Phone.get(MenuScreen.class, "counters");
        assertEquals(Hero.getBudget(), counters[0].getImageId());
        // A new city has no buildings yet.
        assertEquals(0, counters[1].getImageId());
        // Each land plot adds at least 1000: with 40 plots, 40000 or more.
        assertTrue(counters[2].getImageId() >= CityMap.getPlotCount() * 1000);
        // The fourth counter is the sum of the other three.
        assertEquals(counters[0].getImageId() + counters[1].getImageId() + counters[2].getImageId(),
                counters[3].getImageId());
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Game.getScreen() == 2;
            }
        });
    }
}
