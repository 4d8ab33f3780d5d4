/*
 * Drives the forest's two checks through Play and asserts where each result leads. seedRoll
 * searches seeds until the first d20 meets a condition, so the Gewandtheit jump, limit 11, is
 * forced to succeed with 11 and to fail with 12. The Schleichen check is left to chance, and only
 * its screen is matched against lastResult.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChecksTest {

    /** Sets a seed whose next d20 passes the test, as the check's first roll will use it. */
    static void seedRoll(Play play, java.util.function.IntPredicate roll) {
        // Tries seeds 1, 2, 3 and on with no upper bound; the probe may move the seed, so the
        // matching seed is set again before returning.
        for (long seed = 1; ; seed++) {
            play.game.seed = seed;
            if (roll.test(play.game.nextRandom(20) + 1)) {
                play.game.seed = seed;
                return;
            }
        }
    }

    @Test
    public void anAttributeCheckLeadsToTheSuccessOrTheFailureScreen() throws Exception {
        Play play = Play.village();
        play.pick("In den Wald");
        // Gewandtheit 13, made harder by 2: a roll up to 11 succeeds
        seedRoll(play, roll -> roll == 11);
        play.pick("Über den Bach springen");
        assertEquals(Play.CHECK_OK, play.game.currentScreen);
        assertEquals(0, play.game.lastResult);
        play.pick("Weiter");
        // 12 is the first roll past the limit of 11.
        seedRoll(play, roll -> roll == 12);
        play.pick("Über den Bach springen");
        assertEquals(Play.CHECK_FAIL, play.game.currentScreen);
        assertEquals(-1, play.game.lastResult);
    }

    @Test
    public void aSkillCheckLeadsToTheScreenOfItsResult() throws Exception {
        Play play = Play.village();
        play.pick("In den Wald");
        play.pick("Anschleichen");
        // The roll is not forced, so either screen passes as long as it matches the sign of
        // lastResult.
        assertTrue(play.game.currentScreen == (play.game.lastResult >= 0 ? Play.CHECK_OK : Play.CHECK_FAIL));
    }
}
