import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Both tests share one city, and name order runs the sign purchase first; the group test needs
 * area 43 already bought.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LandAreaTest {
    @BeforeClass
    public static void city() throws Exception {
        Phone.newCity();
    }

    // Job 15: the cursor on the for-sale sign of area 43, fire shows its price, fire buys it: the money goes,
    // the sign goes and the area is no longer locked
    @Test
    public void aForSaleSignSellsItsArea() throws Exception {
        Phone.run(new Runnable() {
            public void run() {
                Hero.setBudget(5000000);
            }
        });
        // Twelve UP and five RIGHT take the start cursor onto the sign of area 43.
        for (int i = 0; i < 12; i++) {
            Phone.key(Phone.UP);
        }
        for (int i = 0; i < 5; i++) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.FIRE);
        assertEquals(9, GameFlow.getState());
        assertFalse(SignBoard.isSigned(43));
        Phone.key(Phone.FIRE);
        assertTrue(SignBoard.isSigned(43));
        // Area 43 costs 4000000: 5000000 - 4000000 = 1000000.
        assertEquals(1000000, Hero.getBudget());
        assertEquals(0, GameFlow.getState());
        assertFalse(sign(43).isActive());
        assertFalse(CityMap.isButtonEnabled(28, 4));
    }

    // Areas are sold in groups of four, each dearer than the one before; the signs of the next group carry
    // the lock marker until the group before is bought; without the money nothing is bought
    @Test
    public void areasUnlockInGroupsAtRisingPrices() throws Exception {
        assertTrue(SignBoard.hasFreeSlot(44));
        assertNotNull(sign(44).findEffect(133));
        // Area 43 cost 4000000, so the group's prices rise 4M, 6M, 7M, 9M in purchase order.
        int[] prices = {6000000, 7000000, 9000000};
        for (int i = 0; i < 3; i++) {
            // One short of the price: nothing is bought and the shortfall is 1.
            buy(40 + i, prices[i] - 1);
            assertFalse(SignBoard.isSigned(40 + i));
            assertEquals(1, GameFlow.shortfall);
            buy(40 + i, prices[i]);
            assertTrue(SignBoard.isSigned(40 + i));
            assertEquals(0, Hero.getBudget());
            // Area 44 stays marked until all four of areas 40 to 43 are bought.
            assertEquals(i < 2, SignBoard.hasFreeSlot(44));
        }
        assertNull(sign(44).findEffect(133));
        assertTrue(SignBoard.hasFreeSlot(48));
    }

    // The tap on a sign (GameFlow.selectSign, as TouchController does), then fire with that much money
    private static void buy(final int area, final int money) throws Exception {
        Phone.run(new Runnable() {
            public void run() {
                Hero.setBudget(money);
                GameFlow.selectSign(area);
            }
        });
        Phone.key(Phone.FIRE);
        // Fire may leave a dialog open; the left soft key closes it so the next buy starts from
        // the city.
        if (Game.hasDialog()) {
            Phone.key(Phone.SOFT_LEFT);
        }
    }

    private static Actor sign(int area) throws Exception {
        // Signs are found in the map by the object id of their area.
        return ((MapLoader) Phone.get(Game.class, "gameWorld")).getSprite(SignBoard.toObjectId(area));
    }
}
