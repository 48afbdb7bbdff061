import static org.junit.Assert.*;

import org.junit.Test;

public class HeroTest {
    // Money: spending beyond the budget fails and keeps the shortfall; the Hero block of the save reads back
    @Test
    public void moneyRulesAndTheSaveBlock() throws Exception {
        Hero.reset();
        // 20001 against a budget of 20000: nothing is spent and the shortfall is 1.
        assertFalse(Hero.trySpend(20001));
        assertEquals(20000, Hero.getBudget());
        assertEquals(1, Hero.getShortfall());
        assertTrue(Hero.trySpend(20000));
        assertEquals(0, Hero.getBudget());
        Hero.addMoney(1234);
        Hero.setTriggered(true);
        // Five XP past the bar's top crosses one threshold: level 2, with the value 5 over the new
        // bar minimum.
        Hero.addXp(Hero.getBarMax() + 5);

        SerialStream out = SerialStream.forWriting();
        Hero.save(out);
        byte[] block = out.toByteArray();
        // Reset before the load, so the values read back come from the block alone.
        Hero.reset();
        Hero.load(SerialStream.forReading(block, 0, block.length));
        assertEquals(1234, Hero.getBudget());
        assertTrue(Hero.isTriggered());
        assertEquals(2, Hero.getLevel());
        assertEquals(Hero.getBarMin() + 5, Hero.getBarValue());
    }

    // XP across the next threshold raises the level and opens the level-up panel (screen 27)
    @Test
    public void xpAcrossAThresholdRaisesTheLevel() throws Exception {
        Phone.bootToMenu();
        Phone.newGame();
        Phone.waitFor(() -> Game.getScreen() == 2);
        Hero.addXp(Hero.getBarMax() - 1);
        assertEquals(1, Hero.getLevel());
        Hero.addXp(1);
        assertEquals(2, Hero.getLevel());
        // Landing exactly on the threshold leaves the value at the new bar minimum.
        assertEquals(Hero.getBarValue(), Hero.getBarMin());
        Phone.waitFor(() -> Game.getScreen() == 27);
        // The left soft key closes the level-up panel and returns to the city.
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Game.getScreen() == 2);
    }
}
