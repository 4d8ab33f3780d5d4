/*
 * Exercises the menu opened by play.menu(): raising a talent with energy, taking the worn shield
 * off and on, drinking a potion, switching fast mode, starting a new game and ending. Assertions
 * read game state directly, e.g. state[6][2] for the worn shield and state[3][9] for stat 9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {
    /**
     * The entry indices MakeData gives Holzschild (5) and Heiltrank (6).
     */
    static final int SHIELD = 5, POTION = 6;

    @Test
    public void improvingAValueSpendsEnergy() throws Exception {
        Play play = Play.village();
        play.pick("In die Taverne");
        // 5 matches the last value of the TAVERN triple in the VILLAGE script's awards.
        assertEquals(5, play.game.energy);
        play.menu();
        play.pick("Steigern");
        play.pick("Talente");
        // The price is read before picking; energy must drop by exactly that, and stat 34,
        // Menschenkenntnis, must reach 2.
        int price = play.game.getPrice(34);
        assertTrue(play.shows("Menschenkenntnis " + price));
        play.pick("Menschenkenntnis");
        assertEquals(5 - price, play.game.energy);
        assertEquals(2, play.game.stat(34));
        assertEquals(-1, play.link("Menschenkenntnis"));
    }

    @Test
    public void pickingTheWornShieldTakesItOffAndAgainPutsItOn() throws Exception {
        Play play = Play.village();
        play.menu();
        play.pick("Ausrüstung");
        play.pick("Schild");
        assertEquals(play.slotOf(SHIELD), play.game.state[6][2]);
        // Labels carry the "+ " and "- " prefixes; after the shield comes off, state[6][2] is -1
        // and the label flips.
        play.pick("+ Holzschild");
        assertEquals(-1, play.game.state[6][2]);
        play.pick("- Holzschild");
        assertEquals(play.slotOf(SHIELD), play.game.state[6][2]);
    }

    @Test
    public void aPotionHealsAndIsUsedUp() throws Exception {
        Play play = Play.village();
        play.pick("In die Taverne");
        assertTrue(play.slotOf(POTION) >= 0);
        play.game.state[3][9] = -12;
        play.menu();
        play.pick("Ausrüstung");
        play.pick("Tränke");
        play.pick("Heiltrank");
        // The 10 in Heiltrank's entry matches -12 + 10 = -2, and the potion's slot is gone
        // afterwards.
        assertEquals(-2, play.game.state[3][9]);
        assertEquals(-1, play.slotOf(POTION));
    }

    @Test
    public void optionsToggleFastMode() throws Exception {
        Play play = Play.village();
        // Bit 11 starts set; picking the "+" label clears it, and the "-" label is offered
        // instead.
        assertTrue(play.game.testBit(11));
        play.menu();
        play.pick("Optionen");
        play.pick("+ Schneller Modus");
        assertFalse(play.game.testBit(11));
        assertTrue(play.link("- Schneller Modus") >= 0);
    }

    @Test
    public void aNewGameDropsTheHeroAndItsAutosave() throws Exception {
        Play play = Play.village();
        play.menu();
        play.pick("Neues Spiel");
        assertNull(play.game.state);
        assertEquals(0, play.game.currentScreen);
        assertTrue(play.link("Neuen Helden erschaffen") >= 0);
        // The autosave record is removed too, not just the hero in memory.
        assertNull(play.midlet.readRecord(play.midlet.autoSaveStoreName));
    }

    @Test
    public void endClosesTheGame() throws Exception {
        Play play = Play.village();
        play.menu();
        play.pickToExit("Beenden");
        // Beenden drops both the game and its thread.
        assertNull(play.midlet.game);
        assertNull(play.midlet.gameThread);
    }
}
