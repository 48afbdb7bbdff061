import static org.junit.Assert.*;

import org.junit.Test;

public class LevelTest {
    // Job 14: XP reaching the next level raises it and shows the level-up panel; a level-3 community
    // building becomes buyable in the shop and the level-3 mission 17 becomes active
    @Test
    public void levelUpShowsThePanelAndUnlocksShopItemsAndMissions() throws Exception {
        Phone.newCity();
        // Checked before any XP, so the later true shows the unlock comes from level 3.
        assertFalse(communityBuildingBuyable());
        assertEquals(2, mission17().getMode());

        Town.build(0, 19, 16);
        Town.screen(27);
        assertEquals(2, Hero.getLevel());
        assertEquals("2", Phone.get(UiLayout.class, "levelText"));
        // The left soft key closes the level-up panel (screen 27) and returns to the city (screen
        // 2).
        Phone.key(Phone.SOFT_LEFT);
        Town.screen(2);

        Phone.run(new Runnable() {
            public void run() {
                // Tops the bar up to exactly 30 (at 18 it adds 12), the value that must give level
                // 3.
                Hero.addXp(30 - Hero.getBarValue());
            }
        });
        Town.screen(27);
        assertEquals(3, Hero.getLevel());
        Phone.key(Phone.SOFT_LEFT);
        Town.screen(2);
        assertEquals(1, mission17().getMode());
        assertTrue(communityBuildingBuyable());
    }

    // Opens the build shop on free land, shows the community tab (item 0: level 3), and closes it
    private boolean communityBuildingBuyable() throws Exception {
        Phone.moveCursorTo(22, 14);
        Phone.key(Phone.FIRE);
        Town.screen(29);
        Phone.key(Phone.LEFT);
        assertEquals(34, ShopScreen.getSelectedItemId());
        boolean buyable = ((Boolean) Phone.get(ShopScreen.class, "canBuy")).booleanValue();
        Phone.key(Phone.SOFT_RIGHT);
        Town.screen(2);
        return buyable;
    }

    private PopupBox mission17() throws Exception {
        return ((PopupBox[]) Phone.get(MissionManager.class, "missions"))[17];
    }
}
