/*
 * Plays three building actions with keys in a new city. Fire on the building at 22,13 opens its
 * info dialog, type 3. Fire on the broken building at 20,19 enters state 10, and the left soft key
 * pays its 1500 repair and fixes it. Fire on a house just built enters state 6, whose price is at
 * most half the house price, and confirming finishes the house for no more than that price.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BuildingActionsTest {
    // Job 10: a building's info dialog, the repair of the broken cottage, the speed-up of a construction
    @Test
    public void infoRepairAndSpeedUp() throws Exception {
        Phone.newCity();
        Phone.moveCursorTo(22, 13);
        Phone.key(Phone.FIRE);
        assertSame(CityMap.getBuildingOrNull(22, 13), UiLayout.getCurrentScreen());
        assertEquals(3, ((Integer) Phone.get(UiLayout.class, "dialogType")).intValue());
        Phone.key(Phone.SOFT_LEFT);
        Town.dialogClosed();

        Actor broken = CityMap.getBuildingOrNull(20, 19);
        assertEquals(1500, broken.getRepairCost());
        Phone.moveCursorTo(20, 19);
        Phone.key(Phone.FIRE);
        assertEquals(10, GameFlow.getState());
        Phone.key(Phone.SOFT_LEFT);
        Town.mode(0);
        assertEquals(20000 - 1500, Hero.getBudget());
        assertFalse(broken.isBroken());
        assertEquals(-1, broken.getRepairCost());
        assertNotNull(broken.findEffect(138));

        Actor house = Town.build(0, 19, 16);
        Town.closeLevelUp();
        Phone.key(Phone.FIRE);
        assertEquals(6, GameFlow.getState());
        int price = house.getEarned();
        assertTrue(price > 0 && price <= house.getPrice() / 2);
        int money = Hero.getBudget();
        Phone.key(Phone.SOFT_LEFT);
        Town.mode(0);
        assertTrue(money - Hero.getBudget() > 0 && money - Hero.getBudget() <= price);
        Town.passTime(0);
        assertEquals(1, house.getMode());
        assertNotNull(house.findEffect(138));
    }
}
