/*
 * Plays one contract on a house in a new city, through key presses and waits on a running game.
 * The house is built and left past its countdown, then the second slot on screen 28 is paid for.
 * After the contract's duration, one Fire collects money and XP. Effect 138 is present only before
 * a contract and again after collecting.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ContractTest {
    // Job 11: a finished house opens the contract screen; choose the second job, pay, wait, collect money and XP
    @Test
    public void chooseAContractPayWaitAndCollect() throws Exception {
        Phone.newCity();
        Actor house = Town.build(0, 19, 16);
        Town.closeLevelUp();
        Town.passTime(house.getCountdown() + 1000);
        assertNotNull(house.findEffect(138));

        Phone.key(Phone.FIRE);
        Town.screen(28);
        Phone.key(Phone.RIGHT);
        assertEquals(1, TrainingScreen.getSelectedIndex());
        int money = Hero.getBudget();
        Phone.key(Phone.SOFT_LEFT);
        Town.screen(2);
        // The expected price comes from the same cost function the screen uses, for slot 1 at this
        // house's tier.
        assertEquals(money - TrainingScreen.computeSlotCost(1, house.getHouseTier()), Hero.getBudget());
        assertEquals(1, house.getLevel());
        assertEquals(1800000, house.findEffect(111).getLimit());
        assertNull(house.findEffect(138));

        Phone.key(Phone.FIRE);
        assertEquals(1, ((Integer) Phone.get(UiLayout.class, "dialogType")).intValue());
        Phone.key(Phone.SOFT_RIGHT);
        Town.dialogClosed();

        // This waits out the 1800000 limit that effect 111 was just shown to hold, plus a 2000
        // margin.
        Town.passTime(1800000 + 2000);
        assertNotNull(house.findEffect(139));
        money = Hero.getBudget();
        int xp = Hero.getBarValue();
        Phone.key(Phone.FIRE);
        assertEquals(money + 1230, Hero.getBudget());
        assertEquals(xp + 3, Hero.getBarValue());
        assertNotNull(house.findEffect(138));
    }
}
