/*
 * Drives one business through its life in a new city. A house and a shop are built, and time is
 * passed until the shop goes from mode 3 to the finished mode 1 with a road. Placing the house
 * through GameFlow and passing the production time gives the shop effect 113; collecting it by
 * touch pays the shop's income times the house's slot count and leaves effect 108 in its place.
 * The shop's save block, read into a new actor built from the type-17 prototype, must give the
 * same mode, position, progress and limit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ActorTest {
    // A business's life: placed, built in its time, linked to the road, its rent collected
    // through its effect (customers: the tenants of the house beside it), and its save block read back
    @Test
    public void businessIsBuiltLinkedPaysRentAndIsSavedAndRead() throws Exception {
        Phone.newCity();
        final Actor house = Town.build(0, 19, 16);
        Town.closeLevelUp();
        final Actor shop = Town.build(1, 21, 16);
        assertEquals(17, shop.getObjectType());
        assertTrue(shop.getCountdown() > shop.getDuration() - 5000);
        // Stopping 3 seconds short of the end and then passing 4 more shows the shop under
        // construction before and finished after.
        Town.passTime(shop.getCountdown() - 3000);
        assertEquals(3, shop.getMode());
        Town.passTime(4000);
        assertEquals(1, shop.getMode());
        assertEquals(1, house.getMode());
        assertTrue(shop.hasRoad());
        assertFalse(shop.needsRoad());

        Phone.run(new Runnable() {
            public void run() {
                GameFlow.tryPlace(house, false);
            }
        });
        Town.passTime(shop.getProductionTime() + 2000);
        Job rent = shop.findEffect(113);
        assertNotNull(rent);
        final int money = Hero.getBudget();
        // One-element arrays let the anonymous runnables hand results back, since they can only
        // read final locals.
        final boolean[] handled = new boolean[1];
        Phone.run(new Runnable() {
            public void run() {
                handled[0] = shop.handleTouch(0, 0);
            }
        });
        assertTrue(handled[0]);
        assertEquals(money + shop.getIncome() * TrainingScreen.getLevelSlotCount(house), Hero.getBudget());
        assertNull(shop.findEffect(113));
        assertNotNull(shop.findEffect(108));
        assertSame(shop, CityMap.getBuildingOrNull(21, 16));

        Town.passTime(5000);
        final byte[][] block = new byte[1][];
        final int[] progress = new int[1];
        Phone.run(new Runnable() {
            public void run() {
                block[0] = shop.writeState(SerialStream.forWriting()).toByteArray();
                progress[0] = shop.findEffect(108).getProgress();
            }
        });
        Actor copy = Actor.obtain((byte) 5);
        Actor.copyState(BuffManager.findPrototype(17), copy);
        copy.readState(SerialStream.forReading(block[0], 0, block[0].length));
        assertEquals(1, copy.getMode());
        assertEquals(shop.getPosX(), copy.getPosX(), 0f);
        assertEquals(shop.getPosY(), copy.getPosY(), 0f);
        assertTrue(progress[0] >= 5000);
        assertEquals(progress[0], copy.findEffect(108).getProgress());
        assertEquals(shop.findEffect(108).getLimit(), copy.findEffect(108).getLimit());
        // Writing the copy must give the very same bytes, so reading keeps everything the writer
        // puts out.
        assertArrayEquals(block[0], copy.writeState(SerialStream.forWriting()).toByteArray());
    }
}
