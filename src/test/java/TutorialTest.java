import static org.junit.Assert.*;

import org.junit.Test;

public class TutorialTest {
    /**
     * 49 is the key code of the '1' key.
     */
    static final int ACTIONS = 49; // the '1' key opens the Actions menu
    /**
     * Test positions are written in map coordinates, and subtracting the origin gives the CityMap
     * indices.
     */
    static final int X = GameData.originX, Y = GameData.originY;

    static void waitState(final int state) throws Exception {
        Phone.waitFor(() -> Tutorial.getState() == state);
    }

    static void actions() throws Exception {
        Phone.key(Phone.FIRE); // closes the step's dialog
        Phone.key(ACTIONS);
        Phone.key(Phone.FIRE); // the item the tutorial preselects
    }

    // Job 4: the tutorial played by keys from its first dialog to its end (state 30)
    @Test
    public void playsTheTutorialByKeysToTheFullGame() throws Exception {
        Phone.bootToMenu();
        Phone.newGame();
        waitState(2);
        Phone.key(Phone.FIRE);
        waitState(3);
        Phone.key(Phone.FIRE);
        waitState(4);
        // State 13 lasts while the City Hall follows the cursor, and one RIGHT then FIRE places
        // it.
        assertEquals(13, GameFlow.getState()); // the City Hall moves with the cursor along the path
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        waitState(5);
        Actor hall = CityMap.getBuildingAt(44 - X, 28 - Y);
        assertEquals(37, hall.getObjectType());
        // The hall found at 44,28 also covers 45,29, so it spans two tiles each way.
        assertEquals(hall, CityMap.getBuildingAt(45 - X, 29 - Y));
        assertEquals(hall, Phone.get(Tutorial.class, "target"));
        assertEquals(20000, Hero.getBudget()); // placed for free, and only once
        GameObjectController objects = ((MapLoader) Phone.get(Game.class, "gameWorld")).getSpriteManager();
        int halls = 0;
        // Every map object is counted, so a second City Hall placed anywhere fails the test.
        for (int i = 0; i < objects.getCount(); i++) {
            halls += objects.get(i).getObjectType() == 37 ? 1 : 0;
        }
        assertEquals(1, halls);

        actions(); // Land
        waitState(7);
        Phone.moveCursorTo(48 - X, 32 - Y);
        Phone.key(Phone.FIRE);
        Phone.moveCursorTo(48 - X, 33 - Y);
        Phone.key(Phone.FIRE);
        waitState(8);
        // The two FIREs cost 2000 in total, from 20000 to 18000, and make 48,33 kind 2.
        assertEquals(18000, Hero.getBudget());
        assertEquals(2, CityMap.getPlots()[48 - X][33 - Y].getKind());

        actions(); // the build shop, houses only
        waitState(10);
        Phone.key(Phone.SOFT_LEFT); // Buy
        waitState(11);
        Phone.moveCursorTo(48 - X, 32 - Y);
        Phone.key(Phone.FIRE);
        // The level-up panel may or may not appear after the house, so both outcomes are waited
        // for.
        Phone.waitFor(() -> Game.getScreen() == 27 || Tutorial.getState() == 12);
        if (Game.getScreen() == 27) {
            Phone.key(Phone.SOFT_LEFT); // the level-up panel
        }
        waitState(12);
        // The cursor was on 48,32, but the house is looked up at 49,33.
        Actor house = CityMap.getBuildingAt(49 - X, 33 - Y);
        assertEquals(0, house.getObjectType());
        assertEquals(3, house.getMode()); // under construction
        // The house costs 3000, from 18000 to 15000.
        assertEquals(15000, Hero.getBudget());

        actions(); // Roads
        waitState(14);
        Phone.moveCursorTo(48 - X, 34 - Y);
        Phone.key(Phone.FIRE);
        Phone.moveCursorTo(47 - X, 34 - Y);
        Phone.key(Phone.FIRE);
        waitState(15);
        // A road plot is kind 1, where bought land is kind 2.
        assertEquals(1, CityMap.getPlots()[47 - X][34 - Y].getKind());

        Phone.key(Phone.FIRE);
        waitState(16);
        Phone.moveCursorTo(48 - X, 33 - Y);
        Phone.key(Phone.FIRE); // the speed-up dialog
        waitState(17);
        // The speed-up price is read before Confirm, as the budget must fall by exactly that
        // amount.
        int price = house.getEarned();
        Phone.key(Phone.SOFT_LEFT); // Confirm
        waitState(18);
        assertEquals(15000 - price, Hero.getBudget());

        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE); // the house: its contracts
        Phone.waitFor(() -> Game.getScreen() == 28);
        Phone.key(Phone.FIRE); // the first contract
        waitState(21);
        assertNotNull(house.findEffect(111));

        actions(); // the build shop, Decorations tab
        waitState(23);
        Phone.key(Phone.RIGHT);
        waitState(24);
        Phone.key(Phone.SOFT_LEFT); // Buy
        waitState(25);
        Phone.moveCursorTo(47 - X, 33 - Y);
        Phone.key(Phone.FIRE);
        waitState(26);
        assertEquals(27, CityMap.getBuildingAt(47 - X, 33 - Y).getObjectType());

        int money = Hero.getBudget();
        Phone.key(Phone.FIRE);
        Phone.moveCursorTo(48 - X, 33 - Y);
        Phone.key(Phone.FIRE); // collects the rent
        waitState(28);
        assertTrue(Hero.getBudget() > money);
        Phone.key(Phone.FIRE);
        waitState(30);

        // the full HUD (money, level, XP) and the Actions menu with its 5 items
        assertEquals(Boolean.TRUE, Phone.get(UiLayout.class, "visible"));
        assertEquals(Hero.getBudget(), ((NumberLabel) Phone.get(UiLayout.class, "upperCounter")).getImageId());
        assertEquals(Hero.getBarValue(), ((NumberLabel) Phone.get(UiLayout.class, "barCounter")).getImageId());
        Phone.key(ACTIONS);
        assertTrue(Game.isMenuActive());
        Phone.key(Phone.LEFT);
        // LEFT from the first item wraps to index 4, the last of the 5 items.
        assertEquals(4, ((Integer) Phone.get(Game.class, "selectedIndex")).intValue());
    }
}
