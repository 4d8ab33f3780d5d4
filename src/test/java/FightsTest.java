/*
 * Plays the forest fights through Play. One test flees from the robber and wolf, and one loses
 * after stat 9, Lebensenergie, has been changed first. One beats the spider by choosing links
 * until no fight event buffer remains. Each test compares the final screen with Play's constants.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FightsTest {

    @Test
    public void fleeingLeadsToTheFleeScreen() throws Exception {
        Play play = Play.village();
        play.pick("In den Wald");
        play.pick("Räuber und Wolf angreifen");
        play.pick("Fliehen");
        assertEquals(Play.FLED, play.game.currentScreen);
    }

    @Test
    public void aHeroTooWoundedToFightLoses() throws Exception {
        Play play = Play.village();
        play.pick("In den Wald");
        // Sets the modifier from stat 9's current value before the fight begins; the test then
        // expects the defeat text and, after FIRE, a stat 9 of 0.
        play.game.state[3][9] = (byte) (4 - play.game.stat(9));
        play.pick("Räuber und Wolf angreifen");
        assertTrue(play.shows("Du bist besiegt."));
        play.key(Canvas.FIRE);
        assertEquals(Play.FIGHT_LOST, play.game.currentScreen);
        assertEquals(0, play.game.stat(9));
    }

    @Test
    public void fightingOnWinsAgainstTheSpider() throws Exception {
        Play play = Play.village();
        play.pick("In den Wald");
        play.pick("Die Riesenspinne angreifen");
        // Each pass prefers "Sieg. Weiter", then "Angriff", else "Weiter", until eventBuf is null.
        while (play.game.eventBuf != null) {
            if (play.link("Sieg. Weiter") >= 0) {
                play.pick("Sieg. Weiter");
            } else if (play.link("Angriff") >= 0) {
                play.pick("Angriff");
            } else {
                play.pick("Weiter");
            }
        }
        assertEquals(Play.FIGHT_WON, play.game.currentScreen);
        assertTrue(play.game.stat(9) > 0);
    }
}
