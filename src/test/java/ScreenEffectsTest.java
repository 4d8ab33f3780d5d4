/*
 * Plays scenes whose effects change the hero. It covers a meal that costs more than the purse
 * holds, a gift into a full inventory, and failed checks that hurt, take items and clear a
 * modifier, or leave the hero too hurt to go on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ScreenEffectsTest {
    static final int POTION = 6, TORCH = 7;

    @Test
    public void aPaymentTooBigIsRefusedAndLeadsToTheReturnScreen() throws Exception {
        Play play = Play.village();
        // The three upper purse digits become 0, 1, 0, leaving 100. The meal is refused, the purse
        // stays at 100, and the single link leads back to the tavern.
        play.game.state[4][52] = 0;
        play.game.state[4][53] = 1;
        play.game.state[4][54] = 0;
        play.pick("In die Taverne");
        play.pick("Eine Mahlzeit bestellen");
        assertEquals(Play.MEAL, play.game.currentScreen);
        assertTrue(play.shows("Dafür fehlt dir das Geld."));
        assertFalse(play.shows("Lebenspunkte"));
        assertEquals(1, play.game.linkCount);
        assertEquals(100, play.game.readMoney());
        play.key(Canvas.FIRE);
        assertEquals(Play.TAVERN, play.game.currentScreen);
    }

    @Test
    public void aGiftWithAFullInventoryAsksWhatToLeave() throws Exception {
        Play play = Play.village();
        // Every empty slot (-1) gets a torch, so the tavern's gift must ask which item to leave.
        // Leaving a torch makes room for the potion.
        for (int i = play.slotOf(-1); i >= 0; i = play.slotOf(-1)) {
            play.game.state[5][i] = TORCH;
        }
        play.pick("In die Taverne");
        assertTrue(play.link("Heiltrank") >= 0);
        play.pick("Fackel");
        assertEquals(Play.TAVERN, play.game.currentScreen);
        assertTrue(play.slotOf(POTION) >= 0);
        assertEquals(-1, play.slotOf(-1));
    }

    @Test
    public void aFailedCheckHurtsRemovesItemsAndResetsAModifier() throws Exception {
        Play play = Play.village();
        play.pick("In die Taverne");
        play.pick("Eine Mahlzeit bestellen");
        assertEquals(2, play.game.state[3][0]);
        play.pick("Zurück in die Taverne");
        play.pick("Zurück ins Dorf");
        play.pick("In den Wald");
        int life = play.game.stat(9);
        // seedRoll is given a test that accepts a roll of 20, and the jump over the brook then
        // fails.
        ChecksTest.seedRoll(play, roll -> roll == 20);
        play.pick("Über den Bach springen");
        assertEquals(Play.CHECK_FAIL, play.game.currentScreen);
        assertTrue(play.game.stat(9) < life - 2);
        assertEquals(-1, play.slotOf(TORCH));
        assertTrue(play.slotOf(POTION) >= 0);
        // The modifier state[3][0] was 2 after the meal and must be 0 after the failed check. On
        // failure, the message shows the text buffer.
        assertEquals(play.text(), 0, play.game.state[3][0]);
    }

    @Test
    public void aHeroTooBadlyHurtIsOfferedTheSaveMenu() throws Exception {
        Play play = Play.village();
        play.pick("In den Wald");
        // The life modifier is lowered so that the failed check leaves the hero too hurt. The
        // torch stays, and firing leads to the save menu.
        play.game.state[3][9] = (byte) (7 - play.game.stat(9));
        ChecksTest.seedRoll(play, roll -> roll == 20);
        play.pick("Über den Bach springen");
        assertEquals(Play.CHECK_FAIL, play.game.currentScreen);
        assertTrue(play.text(), play.shows("Du bist zu schwer verletzt."));
        assertEquals(play.text(), 1, play.game.linkCount);
        assertTrue(play.slotOf(TORCH) >= 0);
        play.key(Canvas.FIRE);
        assertTrue(play.link("Speichern") >= 0);
        assertTrue(play.link("Laden") >= 0);
    }
}
