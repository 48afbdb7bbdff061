import static org.junit.Assert.*;

import org.junit.Test;

public class LandscapeTest {
    static void waitDialog() throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Game.hasDialog();
            }
        });
    }

    // Job 21: on a 320x240 screen the menus, the city, its dialogs and the build shop take the landscape layout
    @Test
    public void wideScreenPlaysTheTutorialToTheShopInLandscape() throws Exception {
        // A resizable device set to 320x240 gives the wide screen.
        Phone.bootToMenuOn("--resizableDevice", "320", "240");
        assertEquals(320, Assets.getScreenWidth());
        Phone.newGame();
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Game.getScreen() == 2 && Game.hasDialog();
            }
        });
        assertTrue(Game.isLandscape());
        FrameData dialog = (FrameData) Phone.get(Game.class, "dialog");
        int x = ((Integer) Phone.get(Game.class, "dialogX")).intValue();
        int y = ((Integer) Phone.get(Game.class, "dialogY")).intValue();
        // The dialog lies wholly inside the screen, with room on every side.
        assertTrue(x > 0 && x + dialog.getWidth() < 320 && y > 0 && y + dialog.getHeight() < 240);
        // the tutorial: City Hall two tiles right, two plots of land, then the build shop
        Phone.keys(new int[] {53, 53, 54, 54, 53});
        waitDialog();
        Phone.keys(new int[] {53, 49, 53, 54, 54, 54, 56, 56, 56, 56, 53, 56, 53});
        waitDialog();
        Phone.keys(new int[] {53, 49, 53});
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                // The layout fields are read only once the shop screen is up and reports ready.
                return Game.getScreen() == 29 && ShopScreen.isReady();
            }
        });
        // tabs in a column left of the panel; the side HUD's room kept on the right
        int panelX = ((Integer) Phone.get(ShopScreen.class, "panelX")).intValue();
        int panelW = ((Integer) Phone.get(ShopScreen.class, "panelWidth")).intValue();
        assertTrue(((Integer) Phone.get(ShopScreen.class, "itemX")).intValue() < panelX);
        // The right bound of sprite 131101 is the room the side HUD keeps at the right edge.
        assertTrue(panelX + panelW + UiLayout.getSprite(131101).getRightBound() < 320);
    }
}
