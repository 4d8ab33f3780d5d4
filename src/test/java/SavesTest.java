/*
 * Checks saving and loading through the game's menus: the autosave resumed at start, saved slots
 * listed newest first, and the load menu when nothing has been saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SavesTest {
    static final int POTION = 6;

    @Test
    public void theAutosaveIsRestoredAtStart() throws Exception {
        Play play = Play.village();
        play.pick("In die Taverne");
        short score = play.game.score;
        // Starting without fresh keeps the record stores. The autosave therefore brings back the
        // tavern screen, the name and the score.
        Play again = Play.start(false);
        again.key(Canvas.FIRE);
        assertEquals(Play.TAVERN, again.game.currentScreen);
        assertArrayEquals(play.game.state[0], again.game.state[0]);
        assertEquals(score, again.game.score);
        assertTrue(again.shows("In der Taverne ist es warm und laut."));
    }

    @Test
    public void aGameSavedIntoASlotIsLoadedBackNewestFirst() throws Exception {
        Play play = Play.village();
        short score = play.game.score;
        int money = play.game.readMoney();
        play.menu();
        play.pick("Spielstand");
        play.pick("Speichern");
        play.pick("2");
        play.back();
        play.pick("In die Taverne");
        play.pick("Eine Mahlzeit bestellen");
        play.menu();
        play.pick("Spielstand");
        play.pick("Speichern");
        play.pick("3");
        play.back();
        assertEquals(Play.MEAL, play.game.currentScreen);
        play.menu();
        play.pick("Spielstand");
        play.pick("Laden");
        // Beenden stands three links from the end of the load page. The last two links carry the
        // keys 2 and 1, so the save made in slot 3 is listed before the one made in slot 2.
        assertEquals(play.game.linkCount - 3, play.link("Beenden"));
        assertEquals(2, play.game.linkKeys[play.game.linkCount - 2]);
        assertEquals(1, play.game.linkKeys[play.game.linkCount - 1]);
        // One step right and fire load the older save. It restores the village, its score and
        // purse, and no potion.
        play.key(Canvas.RIGHT);
        play.key(Canvas.FIRE);
        assertEquals(Play.VILLAGE, play.game.currentScreen);
        assertEquals(score, play.game.score);
        assertEquals(money, play.game.readMoney());
        assertEquals(-1, play.slotOf(POTION));
    }

    @Test
    public void loadingWithNoSavesGoesBackToTheGame() throws Exception {
        Play play = Play.village();
        play.menu();
        play.pick("Spielstand");
        play.pick("Laden");
        // With no saves, the page offers a new game instead, and back returns to the village.
        assertTrue(play.link("Neues Spiel") >= 0);
        play.back();
        assertEquals(Play.VILLAGE, play.game.currentScreen);
    }
}
