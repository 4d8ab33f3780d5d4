/*
 * Drives a village game through the merchant's buy and sell menus, checking after each pick that
 * the value queried at 53 and the item slots in state[5] change together. It then steps back out
 * to the shop screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest {
    static final int SHIELD = 5, TORCH = 7;

    @Test
    public void buyingAndSellingChangeMoneyAndItems() throws Exception {
        Play play = Play.village();
        play.pick("Zum Händler");
        play.pick("Waren ansehen");
        play.pick("Kaufen");
        assertTrue(play.shows("Fackel 1\nKettenhemd 36"));
        int torch = play.slotOf(TORCH);
        play.pick("Fackel");
        assertEquals(11, play.game.queryValue(53));
        assertTrue(play.slotOf(TORCH) >= 0 && play.game.state[5][torch] == TORCH);
        // Kettenhemd costs 36, more than the 11 left, so the value stays at 11 and no slot gains
        // item 9.
        play.pick("Kettenhemd");
        assertEquals(11, play.game.queryValue(53));
        assertEquals(-1, play.slotOf(9));
        play.back();
        play.pick("Verkaufen");
        assertTrue(play.shows("Holzschild 3"));
        play.pick("Holzschild");
        // Selling Holzschild for 3 lifts the value from 11 to 14.
        assertEquals(14, play.game.queryValue(53));
        assertEquals(-1, play.slotOf(SHIELD));
        assertEquals(-1, play.game.state[6][2]);
        play.back();
        play.back();
        assertEquals(Play.SHOP, play.game.currentScreen);
    }
}
