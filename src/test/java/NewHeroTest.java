/*
 * Creates a heroine through the game's own menus. It then checks her stored name, template, stats
 * and starting purse, and her arrival in the village.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class NewHeroTest {

    @Test
    public void aHeroFromGenderTemplateAndNameStartsWithMoneyFromItsStatus() throws Exception {
        Play play = Play.start(true);
        play.key(Canvas.FIRE);
        play.pick("Neuen Helden erschaffen");
        play.pick("Eine Heldin");
        assertTrue(play.shows("Kriegerin"));
        play.pick("Streunerin");
        // An empty name is not taken: the name box stays current and still empty, so the next type
        // call can fill it.
        play.type("");
        assertEquals("", play.current(TextBox.class).getString());
        play.type("ALRIKA");
        // The name was typed in capitals but is stored as Alrika, so the game rewrites its case
        // before encoding it.
        assertArrayEquals(play.game.encodeString("Alrika"), play.game.state[0]);
        assertEquals(1, play.game.template);
        assertFalse(play.game.testBit(9));
        assertEquals(4, play.game.stat(8));
        assertEquals(4 * 4 * 4 * 10, play.game.readMoney());
        assertTrue(play.shows("Alrika, Streunerin\nWaffe: Dolch\nRüstung: Waffenrock"));
        play.key(Canvas.FIRE);
        assertEquals(Play.VILLAGE, play.game.currentScreen);
        assertTrue(play.shows("Als tapfere Heldin kommst du ins Dorf."));
        assertTrue(play.shows("Deine Börse: 6 Silbertaler"));
    }
}
