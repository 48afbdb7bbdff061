import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The tests share one city and run by name; the Continue test runs last since it ends the MIDlet
 * and relaunches it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    // A new city with the tutorial done
    @BeforeClass
    public static void city() throws Exception {
        Phone.newCity();
    }

    // The record "gamedata" holds the blocks that Settings.persist writes (hero, time, missions, tutorial,
    // plot grid, ...) in order, and nothing after them
    @Test
    public void blocksOfTheSaveRecord() throws Exception {
        Phone.run(new Runnable() {
            public void run() {
                // On the event thread, so the save does not race a frame.
                Settings.persist();
            }
        });
        byte[] b = Assets.loadRecord("gamedata");
        SerialStream s = SerialStream.forReading(b, 0, b.length);
        // Hero
        assertEquals(Hero.getBudget(), s.readInt());
        assertEquals(Hero.getBarValue(), s.readInt());
        assertEquals(Hero.getLevel(), s.readByte());
        s.readBoolean();
        // time
        long time = ((long) s.readInt() << 32) | (s.readInt() & 0xffffffffL);
        assertTrue(Math.abs(System.currentTimeMillis() - time) < 60000);
        // missions
        assertEquals(MissionManager.raw.length, s.readInt());
        for (int i = 0; i < MissionManager.raw.length; i++) {
            assertEquals(0, s.readInt());
            s.readBoolean();
            s.readBoolean();
        }
        // Then 5 + 3 ints, all -1 here.
        for (int i = 0; i < 5 + 3; i++) {
            assertEquals(-1, s.readInt());
        }
        // tutorial
        assertEquals(30, s.readByte());
        for (int i = 0; i < 4; i++) {
            s.readBoolean();
        }
        // plot grid
        assertEquals(GameData.mapHeight, s.readByte());
        assertEquals(GameData.mapWidth, s.readByte());
        assertEquals(CityMap.getPlotCount(), s.readInt());
        int plots = s.readInt();
        int roads = 0;
        // Each record: x, y, a road flag, two ints; a road has kind 1, land kind 2.
        for (int i = 0; i < plots; i++) {
            int x = s.readByte();
            int y = s.readByte();
            boolean road = s.readBoolean();
            assertEquals(road ? 1 : 2, CityMap.getPlots()[x][y].getKind());
            roads += road ? 1 : 0;
            s.readInt();
            s.readInt();
        }
        // Roads are records but not in the plot count: 10 land plots and 4 roads make 14.
        assertEquals(plots, CityMap.getPlotCount() + roads);
        // signs
        for (int i = 0; i < 1 + 24; i++) {
            assertEquals(0, s.readByte());
        }
        // objects
        int n = s.readInt();
        for (int i = 0; i < n; i++) {
            // Each object is matched by its saved id to the world's; after its fields come 8 ints,
            // a flag and a job list of four fields each.
            Actor a = ((MapLoader) Phone.get(Game.class, "gameWorld")).getSpriteManager().findById(s.readInt());
            assertEquals(a.isFrozen(), s.readBoolean());
            assertEquals(a.getObjectType(), s.readInt());
            assertEquals(a.getMode(), s.readByte());
            assertEquals(a.isActive(), s.readBoolean());
            for (int k = 0; k < 8; k++) {
                s.readInt();
            }
            s.readBoolean();
            for (int jobs = s.readInt(); jobs > 0; jobs--) {
                s.readInt();
                s.readBoolean();
                s.readInt();
                s.readInt();
            }
        }
        assertTrue(n > 0);
        // EOFException here shows nothing follows the last block.
        try {
            s.readByte();
            fail("bytes after the last block");
        } catch (java.io.EOFException e) {
        }
    }

    // Loading the objects block: an object the world no longer holds is read past, so the one saved after it
    // gets its own state back
    @Test
    public void blocksOfAnObjectGoneFromTheWorldAreReadPast() throws Exception {
        final MapLoader world = (MapLoader) Phone.get(Game.class, "gameWorld");
        final Object[] read = new Object[3];
        Phone.run(new Runnable() {
            public void run() {
                // the first two objects the map placed (frozen) are saved, the world then holds the second alone
                GameObjectController all = world.getSpriteManager();
                GameObjectController saved = new GameObjectController();
                // Up to two interactive, frozen objects, in the world's order.
                for (int i = 0; i < all.getCount() && saved.getCount() < 2; i++) {
                    if (all.get(i).isInteractive() && all.get(i).isFrozen()) {
                        saved.add(all.get(i), world);
                    }
                }
                Actor kept = saved.get(1);
                GameObjectController loaded = new GameObjectController();
                // loaded holds only the second one, so the first block has no object to land in.
                loaded.add(kept, world);
                byte[] b = saved.save(SerialStream.forWriting()).toByteArray();
                float x = kept.getPosX();
                // Moved 16 so the test can see whether the load puts it back.
                kept.setPosition(x + 16, kept.getPosY());
                try {
                    SerialStream s = loaded.load(SerialStream.forReading(b, 0, b.length), world);
                    read[0] = new Float(x);
                    read[1] = new Float(kept.getPosX());
                    // Must hit the end: the load read exactly the saved bytes.
                    s.readByte();
                } catch (java.io.EOFException e) {
                    read[2] = "end";
                } finally {
                    kept.setPosition(x, kept.getPosY());
                }
            }
        });
        assertNotNull(read[0]);
        assertEquals(read[0], read[1]);
        assertEquals("end", read[2]);
    }

    // Job 16: the city is saved when it is left; after Exit and a new start, Continue brings back the money,
    // level, missions, tutorial, roads and plots, a bought area and a building with the time spent away on its
    // construction; New game asks before it deletes the save
    @Test
    public void continueRestoresTheCityThenNewGameDeletesIt() throws Exception {
        // a Cafe on the land plot left of the City Hall (mission 8)
        Phone.keys(new int[] {Phone.LEFT, Phone.LEFT, Phone.FIRE});
        waitForScreen(29);
        Phone.keys(new int[] {Phone.RIGHT, Phone.DOWN, Phone.SOFT_LEFT, Phone.SOFT_LEFT});
        // The Cafe raises the level to 2, so the level-up panel (screen 27) comes; the left soft
        // key closes it.
        waitForScreen(27);
        Phone.key(Phone.SOFT_LEFT);
        // a road three tiles above it (menu item 2)
        Phone.keys(new int[] {49, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.UP, Phone.UP, Phone.UP});
        Phone.keys(new int[] {Phone.SOFT_LEFT, Phone.SOFT_RIGHT});
        assertEquals(1, CityMap.getPlots()[21][13].getKind());
        // land area 40, bought at its sign
        Phone.run(new Runnable() {
            public void run() {
                // Money enough for the area, so the FIRE below buys it.
                Hero.addMoney(4000000);
                GameFlow.selectSign(40);
            }
        });
        Phone.key(Phone.FIRE);
        assertTrue(SignBoard.isSigned(40));
        final Actor cafe = CityMap.getBuildingAt(21, 16);
        assertEquals(18, cafe.getObjectType());
        assertEquals(3, cafe.getMode());
        int money = Hero.getBudget();
        int xp = Hero.getBarValue();
        int plots = CityMap.getPlotCount();
        assertEquals(2, Hero.getLevel());
        assertTrue(MissionManager.isComplete(8));

        long left = System.currentTimeMillis();
        int countdown = cafe.getCountdown();
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForFrame(Settings.PAGE_MENU);
        Phone.key(Phone.SOFT_RIGHT);
        waitForScreen(43);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return MIDletBridge.getMIDletContext().isLauncher();
            }
        });
        // Away at least 3 s, more than the 2 s tolerance below, so time spent away must show.
        Thread.sleep(3000);

        Phone.relaunch();
        Phone.key(Phone.SOFT_LEFT);
        waitForMenu();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor(new Phone.Check() {
            public boolean done() throws Exception {
                return get("Game", "started").equals(Boolean.TRUE)
                        && get("Game", "screen").equals(new Integer(2));
            }
        });
        Thread.sleep(500);
        // From here the relaunched classes are read by name; the classes this test links to are
        // the old ones.
        Object built = ((Object[][]) get("CityMap", "buildings"))[21][16];
        long away = System.currentTimeMillis() - left;
        assertEquals(new Integer(money), get("Hero", "money"));
        assertEquals(new Integer(xp), get("Hero", "xp"));
        assertEquals(new Integer(2), get("Hero", "level"));
        assertEquals(Byte.valueOf((byte) 30), get("Tutorial", "state"));
        assertEquals(1, ((int[]) get("MissionManager", "counterList"))[9]);
        assertEquals(new Integer(plots), get("CityMap", "plotCount"));
        assertEquals(Byte.valueOf((byte) 1), field(((Object[][]) get("CityMap", "plots"))[21][13], "kind"));
        assertEquals(1, ((byte[]) get("SignBoard", "flags"))[0]);
        assertEquals(new Integer(18), field(built, "objectType"));
        assertEquals(Byte.valueOf((byte) 3), field(built, "mode"));
        int passed = countdown - ((Integer) field(built, "countdown")).intValue();
        // the construction went on for the time the MIDlet was away (3 s and more), not only while it ran
        assertTrue(passed + " of " + away, passed > away - 2000 && passed < away + 500);

        // back to the menus (on the Continue row); New game asks (screen 44), then deletes the save and starts a new city
        Phone.key(Phone.SOFT_RIGHT);
        waitForMenu();
        // From the Continue row up to New game.
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.waitFor(new Phone.Check() {
            public boolean done() throws Exception {
                return get("Game", "screen").equals(new Integer(44));
            }
        });
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor(new Phone.Check() {
            public boolean done() throws Exception {
                return get("Game", "started").equals(Boolean.TRUE);
            }
        });
        byte[] save = (byte[]) Phone.cls("Assets").getMethod("loadRecord", String.class).invoke(null, "gamedata");
        // Null or empty both count as a deleted save.
        assertTrue(save == null || save.length == 0);
        assertEquals(new Integer(20000), get("Hero", "money"));
        assertNull(((Object[][]) get("CityMap", "buildings"))[21][16]);
        // the object templates were built again for the new game, which handles their actions
        Phone.waitFor(new Phone.Check() {
            public boolean done() throws Exception {
                return get("BuffManager", "active").equals(Boolean.TRUE);
            }
        });
        // The new templates' action handler must be this game's controller.
        assertSame(get("Settings", "controller"), field(get("BuffManager", "prototypeSet"), "mActionHandler"));
    }

    private static void waitForScreen(final int screen) throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean done() {
                return Game.getScreen() == screen;
            }
        });
    }

    private static void waitForMenu() throws Exception {
        Phone.waitFor(new Phone.Check() {
            public boolean done() throws Exception {
                return get("AnimationPlayer", "activeFrame").equals(new Integer(Settings.PAGE_MENU))
                        && get("Assets", "promptActive").equals(Boolean.FALSE);
            }
        });
    }

    // A static field of the relaunched MIDlet's classes
    private static Object get(String cls, String name) throws Exception {
        return Phone.get(Phone.cls(cls), name);
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
