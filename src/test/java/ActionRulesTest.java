import static org.junit.Assert.*;

import org.junit.Test;

// The rules under building actions, contracts and levels, on the game's own classes without a phone
public class ActionRulesTest {
    // Income = job income x house tier % x (1 + rent bonus); start cost = job base x tier %
    @Test
    public void contractIncomeAndCost() {
        assertEquals(350, TrainingScreen.computeIncome(0, 0, 0));
        assertEquals(3444, TrainingScreen.computeIncome(1, 2, 0));
        // A rent bonus of 2500 adds a quarter: 3444 * 1.25 = 4305.
        assertEquals(4305, TrainingScreen.computeIncome(1, 2, 2500));
        assertEquals(90, TrainingScreen.computeSlotCost(0, 0));
        assertEquals(9000, TrainingScreen.computeSlotCost(8, 16));
        assertEquals(180000, TrainingScreen.getLevelMillisValue(0));
        assertEquals(50, TrainingScreen.getLevelXpValue(8));
    }

    // Finishing now costs half the price for the whole time, less as the work goes on, rounded up;
    // the price stands still while it is blocked (the dialog is open); no repair price unless broken
    @Test
    public void speedUpPrice() {
        Actor a = Actor.obtain((byte) 5);
        a.setPrice(3000);
        a.setDuration(30000);
        a.startConstruction();
        // Half of 3000, with all 30000 ms still to go.
        assertEquals(1500, a.getEarned());
        a.tick(15000);
        assertEquals(750, a.getEarned());
        a.setBlocked(true);
        a.tick(10000);
        // The time ran while blocked, but the price held still.
        assertEquals(750, a.getEarned());
        a.setBlocked(false);
        a.tick(1);
        // Once unblocked, the price catches up on all 25000 ms: 1500 * 5000 / 30000 = 250.
        assertEquals(250, a.getEarned());
        a.tick(5000);
        assertEquals(1, a.getMode());
        assertEquals(0, a.getEarned());
        assertEquals(-1, a.getRepairCost());
    }

    // Level n starts at its XP threshold; several levels can be passed at once; 25 is the last
    @Test
    public void levelThresholds() {
        Hero.reset();
        Hero.addXp(9);
        // 9 XP is still below the level-2 threshold of 10.
        assertEquals(1, Hero.getLevel());
        Hero.addXp(1);
        assertEquals(2, Hero.getLevel());
        assertEquals(10, Hero.getBarMin());
        assertEquals(30, Hero.getBarMax());
        // 160 XP in all crosses several thresholds in one call, up to level 6.
        Hero.addXp(150);
        assertEquals(6, Hero.getLevel());
        assertEquals(240, Hero.getBarMax());
        Hero.addXp(100000);
        assertEquals(25, Hero.getLevel());
    }
}
