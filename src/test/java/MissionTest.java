import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tests share the one city of city() and run by name: the claim first, then progress, then the
 * last card, which needs the levels reached before.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {
    // A new city with the tutorial done
    @BeforeClass
    public static void city() throws Exception {
        Phone.newCity();
    }

    // Job 12: the missions screen (menu item 4) lists a finished mission first; its reward is claimed and
    // saved; an active mission shows its help, a locked one what unlocks it
    @Test
    public void claimsARewardAndShowsHelpOnTheMissionsScreen() throws Exception {
        // a Townhouse is built (mission 7)
        Phone.run(new Runnable() {
            public void run() {
                MissionManager.onGameEvent(BuffManager.findPrototype(2));
            }
        });
        // 49 is the 1 key, which opens the game menu; four Rights move to item 4, the missions.
        Phone.keys(new int[] {49, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE});
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Game.getScreen() == 26;
            }
        });
        assertEquals(7, card());
        assertEquals(46, Assets.getSoftKey(1));
        int money = Hero.getBudget();
        Phone.key(Phone.FIRE);
        assertEquals(1, MissionManager.getState());
        Phone.key(Phone.SOFT_RIGHT);
        // Mission 7's reward is 35000.
        assertEquals(money + 35000, Hero.getBudget());
        assertTrue(MissionManager.isClaimed(7));
        assertFalse(MissionManager.hasUnclaimedReward());
        // The claim writes the save record.
        assertNotNull(Assets.loadRecord("gamedata"));

        // the first card is now an active mission: its help text
        assertEquals(2, card());
        assertEquals(48, Assets.getSoftKey(1));
        Phone.key(Phone.FIRE);
        assertTrue(Game.hasDialog());
        Phone.key(Phone.SOFT_LEFT);
        assertFalse(Game.hasDialog());
        // the locked missions come last
        while (MissionManager.isAvailable(card())) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.FIRE);
        assertTrue(Game.hasDialog());
        Phone.key(Phone.SOFT_LEFT);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(2, Game.getScreen());
    }

    // Progress: a child mission waits for its parent, a mission for its level; building types without a
    // mission of their own advance none; the city value unlocks the bonus missions at 1M, 5M and 10M
    @Test
    public void missionProgressAndUnlocks() throws Exception {
        Phone.run(new Runnable() {
            public void run() {
                MissionManager.onGameEvent(BuffManager.findPrototype(19));
                MissionManager.onGameEvent(BuffManager.findPrototype(5));
                // Mission 18 is not yet available, so this progress must not complete it.
                MissionManager.updateProgress(18);
            }
        });
        assertFalse(MissionManager.isComplete(2));
        assertFalse(MissionManager.isAvailable(18));
        assertFalse(MissionManager.isComplete(18));
        Phone.run(new Runnable() {
            public void run() {
                MissionManager.onGameEvent(BuffManager.findPrototype(17));
                MissionManager.onGameEvent(BuffManager.findPrototype(3));
            }
        });
        assertTrue(MissionManager.isComplete(2));
        assertTrue(MissionManager.isAvailable(18));
        // Mission 13 waits for a level this city has not reached.
        assertFalse(MissionManager.isAvailable(13));
        assertFalse(MissionManager.isComplete(13));
        Phone.run(new Runnable() {
            public void run() {
                // A bar of 100 gives level 5, still short of what mission 13 needs.
                Hero.addXp(100 - Hero.getBarValue());
                MissionManager.onGameEvent(BuffManager.findPrototype(3));
                // One below 1M, so no value mission yet.
                MissionManager.checkValueMissions(999999);
            }
        });
        assertEquals(5, Hero.getLevel());
        assertFalse(MissionManager.isComplete(13));
        assertFalse(MissionManager.isComplete(38));
        Phone.run(new Runnable() {
            public void run() {
                Hero.addXp(160 - Hero.getBarValue());
                MissionManager.onGameEvent(BuffManager.findPrototype(3));
                // 5M passes the 1M and 5M marks (missions 38, 39) but not 10M (40).
                MissionManager.checkValueMissions(5000000);
            }
        });
        assertEquals(6, Hero.getLevel());
        assertTrue(MissionManager.isComplete(13));
        assertTrue(MissionManager.isComplete(38));
        assertTrue(MissionManager.isComplete(39));
        assertFalse(MissionManager.isComplete(40));
    }

    // With every mission finished, the reward of the last card is claimed: the cursor goes to the card that
    // is now last, and the screen still shows it
    @Test
    public void theLastCardsRewardIsClaimed() throws Exception {
        // The live counter array: writing each mission's target, raw[i][3], on the event thread
        // finishes every mission.
        final int[] counters = (int[]) Phone.get(MissionManager.class, "counterList");
        Phone.run(new Runnable() {
            public void run() {
                for (int i = 0; i < counters.length; i++) {
                    counters[i] = MissionManager.raw[i][3];
                }
            }
        });
        // Lets the level-up panel of the earlier levels come up before the screen is checked.
        Thread.sleep(1000);
        if (Game.getScreen() != 2) {
            Town.closeLevelUp(); // the level-up panel of the levels reached above
        }
        Phone.keys(new int[] {49, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE});
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Game.getScreen() == 26;
            }
        });
        // card(1) is -1 once no card lies right of the shown one.
        while (card(1) != -1) {
            Phone.key(Phone.RIGHT);
        }
        int last = card();
        Phone.key(Phone.FIRE);
        Phone.key(Phone.SOFT_RIGHT);
        assertTrue(MissionManager.isClaimed(last));
        assertEquals(-1, card(1));
        assertFalse(MissionManager.isClaimed(card()));
        assertEquals(46, Assets.getSoftKey(1));
    }

    // The mission on the shown card
    private static int card() throws Exception {
        return card(0);
    }

    // The mission on the card d places right of the shown one (-1: none)
    private static int card(int d) throws Exception {
        int box = ((Integer) Phone.get(MissionManager.class, "boxId")).intValue();
        return ((int[]) Phone.get(MissionManager.class, "btnToItem"))[box + d];
    }
}
