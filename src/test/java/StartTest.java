/*
 * Starts the game with its splash and checks that only FIRE dismisses it. It then checks that
 * title screen 0 has no hero state yet, shows its welcome text and exactly two links, and offers
 * no merchant link.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashThenFireShowsTheTitleWithItsLinks() throws Exception {
        Play play = Play.start(true);
        assertNotNull(play.game.splash);
        // A key other than FIRE leaves the splash up.
        play.key(Canvas.LEFT);
        assertNotNull(play.game.splash);
        play.key(Canvas.FIRE);
        assertNull(play.game.splash);
        assertEquals(0, play.game.currentScreen);
        assertNull(play.game.state);
        assertEquals(2, play.game.linkCount);
        assertTrue(play.shows("Willkommen, Abenteurer.\nAm Rand des großen Waldes liegt ein kleines Dorf."));
        assertEquals(0, play.link("Neuen Helden erschaffen"));
        assertEquals(1, play.link("Helden vom Server laden"));
        assertFalse(play.shows("Zum Händler"));
    }
}
