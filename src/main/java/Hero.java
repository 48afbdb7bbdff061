/*
 * Holds the player's progress in static state: money, XP and level, the amount missing on the last
 * failed purchase and a triggered flag. Spending and earning update the progress display, and
 * addXp climbs the LEVEL_XP table, telling the controller with action 1002 when the level rises.
 * save and load write and read money, XP, level and flag in the same order; load also clamps the
 * level and clears the shortfall. The bar getters give the XP range of the current level, and
 * getMarker fetches prototype 38 on first use.
 */
import java.io.EOFException;

public class Hero
{
    private static final int START_MONEY = 20000;
    private static final int PLOT_PRICE = 1000;
    // XP at the start of each level, level 1 first
    private static final int[] LEVEL_XP = {
        0, 10, 30, 60, 100, 160, 240, 340, 460, 600,
        770, 970, 1200, 1460, 1750, 2080, 2450, 2860, 3310, 3800,
        4340, 4930, 5570, 6260, 7000
    };

    private static Game controller;
    private static Actor marker;
    private static int money = START_MONEY;
    private static int xp = 0;
    private static int level = 1;
    /**
     * Cost minus money from the last failed trySpend; 0 after a success, a load or a reset.
     */
    private static int shortfall = 0;
    private static boolean triggered = false;

    public static void init(Game c) {
        controller = c;
        marker = null;
    }

    /**
     * A null prototype is not cached, so later calls try again.
     */
    public static Actor getMarker() {
        if (marker == null) {
            marker = BuffManager.findPrototype(38);
            if (marker != null) {
                marker.setFrozen(true);
            }
        }
        return marker;
    }

    public static int getTileX() {
        return Tutorial.getStartColumn();
    }

    public static int getTileY() {
        return Tutorial.getStartRow();
    }

    public static void setActive(boolean b) {
        if (marker != null) {
            marker.setMode((byte) (b ? 1 : 0));
        }
    }

    /**
     * The field order must match load exactly.
     */
    public static SerialStream save(SerialStream s) {
        s.writeInt(money);
        s.writeInt(xp);
        // Written as a byte; the highest level, 25, fits.
        s.writeByte(level);
        s.writeBoolean(triggered);
        return s;
    }

    public static SerialStream load(SerialStream s) throws EOFException {
        if (s == null) {
            return s;
        }
        money = s.readInt();
        xp = s.readInt();
        level = s.readByte();
        triggered = s.readBoolean();
        // Clamps a stored level to 1..25 so the table lookups stay in range.
        if (level < 1) {
            level = 1;
        } else if (level > LEVEL_XP.length) {
            level = LEVEL_XP.length;
        }
        shortfall = 0;
        return s;
    }

    public static void reset() {
        money = START_MONEY;
        xp = 0;
        level = 1;
        shortfall = 0;
        triggered = false;
    }

    public static int getBudget() {
        return money;
    }

    /**
     * Unlike addMoney, this leaves the progress display unchanged.
     */
    public static void setBudget(int value) {
        money = value;
    }

    public static void addMoney(int amount) {
        money += amount;
        UiLayout.setProgressValue(money);
    }

    /**
     * With 500 money and a cost of 800 this returns false, sets shortfall to 300 and leaves money
     * at 500.
     */
    public static boolean trySpend(int cost) {
        if (money >= cost) {
            money -= cost;
            shortfall = 0;
            UiLayout.setProgressValue(money);
            return true;
        }
        shortfall = cost - money;
        return false;
    }

    public static boolean canAfford(int cost) {
        return money >= cost;
    }

    public static int getLevel() {
        return level;
    }

    public static void addXp(int amount) {
        xp += amount;
        boolean raised = false;
        // Can raise several levels at once: from level 1 with 0 XP, adding 35 passes 10 and 30 but
        // not 60, ending at level 3.
        while (level < LEVEL_XP.length && xp >= LEVEL_XP[level]) {
            level++;
            raised = true;
        }
        if (Game.isStarted()) {
            UiLayout.refreshScoreboard();
        }
        // One notification per call, however many levels were gained.
        if (raised && controller != null) {
            controller.onAction(1002, null);
        }
    }

    public static int getBarValue() {
        return xp;
    }

    /**
     * At level 3 the bar runs from 30 to 60; at the top level min is 0 and max is at least the XP,
     * so the bar shows full.
     */
    public static int getBarMin() {
        if (level >= LEVEL_XP.length) {
            return 0;
        }
        return LEVEL_XP[level - 1];
    }

    public static int getBarMax() {
        if (level >= LEVEL_XP.length) {
            return Math.max(xp, 1);
        }
        return LEVEL_XP[level];
    }

    public static int getPlotPrice() {
        return PLOT_PRICE;
    }

    public static int getShortfall() {
        return shortfall;
    }

    public static boolean isTriggered() {
        return triggered;
    }

    public static void setTriggered(boolean b) {
        triggered = b;
    }

    public static String getStatusText() {
        String text = TextStore.getText(236);
        // Without text 236 the level number is shown alone.
        if (text == null) {
            return String.valueOf(level);
        }
        return UiLayout.replaceTokenInt(text, level);
    }
}
