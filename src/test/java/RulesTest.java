/*
 * Calls the game's rule methods directly on a warrior built by hand, without going through
 * screens. It covers the expression reader, the four-digit purse, derived stats and the level,
 * prices, talent packing, save layouts, text decoding and resource chunk loading. Each test starts
 * from the @Before setup, which deletes all record stores, starts the game at its splash and then
 * assembles the hero state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, called on the running game while it waits at its splash. */
public class RulesTest {
    GameCanvas game;
    GameMidlet midlet;

    @Before
    public void aWarriorOnAGameAtItsSplash() throws Exception {
        Play play = Play.start(true);
        game = play.game;
        midlet = play.midlet;
        // The hero is assembled between initState and resetState. It gets template 0, the name
        // Alrik, and the twenty item entries that templateData holds from offset 52; these are the
        // slots that Play.slotOf searches.
        game.initState();
        game.template = 0;
        game.state[0] = game.encodeString("Alrik");
        System.arraycopy(game.templateData, 52, game.state[5], 0, 20);
        game.resetState();
    }

    /**
     * Casts each value to a byte and hands the bytes to readExpr as a stream, so a test writes an
     * expression as its raw bytes.
     */
    int expr(int... bytes) throws Exception {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) bytes[i];
        }
        return game.readExpr(new DataInputStream(new ByteArrayInputStream(b)));
    }

    @Test
    public void expressionOperators() throws Exception {
        assertEquals(5, expr(10));
        assertEquals(1, expr(1, 0));
        assertEquals(0, expr(1, 4));
        assertEquals(-3, expr(3, 6));
        assertEquals(12, expr(5, 6, 8));
        assertEquals(3, expr(7, 14, 4));
        assertEquals(9, expr(9, 14, 4));
        assertEquals(5, expr(11, 14, 4));
        assertEquals(1, expr(13, 4, 6));
        assertEquals(0, expr(13, 6, 6));
        assertEquals(1, expr(15, 6, 4));
        assertEquals(1, expr(17, 6, 6));
        assertEquals(1, expr(19, 6, 6));
        assertEquals(0, expr(19, 8, 6));
        assertEquals(1, expr(21, 6, 6));
        assertEquals(0, expr(21, 4, 6));
        assertEquals(1, expr(23, 4, 6));
        assertEquals(0, expr(25, 2, 0));
        assertEquals(1, expr(25, 2, 4));
        assertEquals(1, expr(27, 0, 4));
        assertEquals(0, expr(27, 0, 0));
        assertEquals(-1, expr(5, 3, 2, 11, 6, 4));
        // Dice are random, so 50 draws only check the ranges 1 to 6 and 1 to 20.
        for (int i = 0; i < 50; i++) {
            int d6 = expr(29);
            int d20 = expr(61);
            assertTrue(d6 >= 1 && d6 <= 6 && d20 >= 1 && d20 <= 20);
        }
        assertEquals(game.vars[1], expr(93, 2));
        // The following sequences read game fields. lastResult, flags and turnCount are set first
        // so that each expected value is known.
        game.lastResult = -4;
        assertEquals(-4, expr(125));
        game.flags[2] = 7;
        assertEquals(7, expr(31, 2));
        assertEquals(13, expr(63, 0));
        game.turnCount = 3;
        assertEquals(3, expr(95, 0));
        // Before eventBuf is replaced, these bytes read 0. After it is replaced by 24 zero bytes
        // with 9 at index 17, the same bytes read 9.
        assertEquals(0, expr(127, 1));
        game.eventBuf = new byte[24];
        game.eventBuf[17] = 9;
        assertEquals(9, expr(127, 1));
    }

    @Test
    public void moneyCarriesBetweenItsFourDigits() {
        // The purse is four decimal digits in state[4] at 52 to 55. adjustStats(2, 125) adds 125
        // tens, so the purse becomes 1250, stored as 1, 2, 5, 0.
        game.adjustStats(2, 125);
        assertArrayEquals(new byte[] {1, 2, 5, 0}, Arrays.copyOfRange(game.state[4], 52, 56));
        assertEquals(1250, game.readMoney());
        // queryValue of a purse slot gives the number formed by the digits up to that slot: 1, 12,
        // 125 and 1250.
        assertEquals(1, game.queryValue(52));
        assertEquals(12, game.queryValue(53));
        assertEquals(125, game.queryValue(54));
        assertEquals(1250, game.queryValue(55));
        // Traced: index 1 counts hundreds (1250 - 300 = 950) and index 3 counts units (950 - 8 =
        // 942). addStat on slot 53 adds 200 to give 1142. Taking 2000 from 1142 leaves 0, not a
        // negative purse.
        game.adjustStats(1, -3);
        assertEquals(950, game.readMoney());
        game.adjustStats(3, -8);
        assertEquals(942, game.readMoney());
        game.addStat(1, 53, 2);
        assertEquals(1142, game.readMoney());
        game.adjustStats(1, -20);
        assertEquals(0, game.readMoney());
    }

    @Test
    public void derivedStatsAndTheLevel() {
        assertEquals(30, game.stat(9));
        assertEquals(30, game.stat(10));
        assertEquals(8, game.stat(48));
        assertEquals(8, game.stat(49));
        assertEquals(10, game.stat(50));
        game.state[4][0] = 3;
        assertEquals(9, game.stat(48));
        // state[3][9] is added to stat 9, so -5 gives 25. Adding 20 leaves this modifier at 0, not
        // 15.
        game.state[3][9] = -5;
        assertEquals(25, game.stat(9));
        game.addStat(0, 9, 20);
        assertEquals(0, game.state[3][9]);
        // stat 51 is the level taken from score: 99 still gives 1, 100 gives 2 and 300 gives 3.
        assertEquals(1, game.stat(51));
        game.score = 99;
        assertEquals(1, game.stat(51));
        game.score = 100;
        assertEquals(2, game.stat(51));
        game.score = 300;
        assertEquals(3, game.stat(51));
    }

    @Test
    public void pricesFollowTheCostTableUpToTheLimits() {
        assertEquals(19, game.maxLevel(0));
        // Each price is a costTable entry at an index the test writes as a multiple of 5 plus an
        // offset. Once state[4][0] is 6 or state[4][9] is 7, getPrice returns -1.
        assertEquals(game.costTable[14 * 5 + 4], game.getPrice(0));
        game.state[4][0] = 6;
        assertEquals(-1, game.getPrice(0));
        assertEquals(7, game.maxLevel(9));
        assertEquals(game.costTable[5 + 4], game.getPrice(9));
        game.state[4][9] = 7;
        assertEquals(-1, game.getPrice(9));
        assertEquals(15, game.maxLevel(34));
        assertEquals(game.costTable[2 * 5], game.getPrice(34));
        assertEquals(17, game.maxLevel(14));
        // With score 300, stats 33 and 12 both take entry 3 * 5 + 2, and stat 14 takes entry 5 +
        // 2.
        game.score = 300;
        assertEquals(game.costTable[3 * 5 + 2], game.getPrice(33));
        assertEquals(game.costTable[3 * 5 + 2], game.getPrice(12));
        assertEquals(game.costTable[5 + 2], game.getPrice(14));
    }

    @Test
    public void talentsPackTheirAttackAndParryShares() {
        // packTalent must round-trip for attack shares 0 to 8 with parry shares within 4 of them.
        // stripLevel gives the sum, and attackShare and parryShare give each part.
        for (byte a = 0; a < 9; a++) {
            for (byte p = (byte) Math.max(0, a - 4); p <= a + 4; p++) {
                int value = game.packTalent(a, p);
                assertEquals(a + p, game.stripLevel(value));
                assertEquals(a, game.attackShare(value));
                assertEquals(p, game.parryShare(value));
            }
        }
        assertEquals(103, game.stat(20));
        game.energy = 100;
        int price = game.getPrice(20);
        // Index 20 + 48 raises talent 20 to shares of 4 and 4 and takes its price from energy.
        // Index 96 + 3 sets bit 3 instead.
        game.buyIncrease(20 + 48);
        assertEquals(4, game.attackShare(game.stat(20)));
        assertEquals(4, game.parryShare(game.stat(20)));
        assertEquals(100 - price, game.energy);
        game.buyIncrease(96 + 3);
        assertTrue(game.testBit(3));
    }

    @Test
    public void savesKeepTheGameInTheirLayouts() throws Exception {
        game.currentScreen = 4;
        game.score = 321;
        game.energy = 12;
        game.seed = 77;
        game.state[4][53] = 9;
        game.flags[1] = 5;
        byte[] saved = game.saveState();
        // A save is a slot's bytes plus the encoded name plus two more bytes.
        assertEquals(midlet.slotSize, saved.length - game.state[0].length - 2);
        midlet.saveRecord(midlet.autoSaveStoreName, saved);
        long before = System.currentTimeMillis();
        midlet.saveSlot(1);
        // The slot store holds slotCount slots of slotSize bytes each. Slot 1 starts at slotSize,
        // and the 8 bytes after its first 2 hold the time it was written.
        byte[] slots = midlet.readRecord(midlet.saveStoreName);
        assertEquals(midlet.slotCount * midlet.slotSize, slots.length);
        assertEquals(0, slots[2]);
        long time = new DataInputStream(new ByteArrayInputStream(slots, midlet.slotSize + 2, 8)).readLong();
        assertTrue(time >= before && time <= System.currentTimeMillis());

        game.initState();
        game.state[0] = game.encodeString("Alrika");
        game.seed = 5;
        // Loading a slot with true keeps the current name and seed, here Alrika and 5, while the
        // rest comes from the slot.
        game.loadState(slots, midlet.slotSize, true);
        assertEquals(4, game.currentScreen);
        assertEquals(321, game.score);
        assertEquals(12, game.energy);
        assertEquals(9, game.state[4][53]);
        assertEquals(5, game.flags[1]);
        assertEquals(5, game.seed);
        assertArrayEquals(game.encodeString("Alrika"), game.state[0]);

        // Loading the save bytes with false restores the seed and name as well, and saving again
        // gives the same bytes.
        game.loadState(saved, 0, false);
        assertEquals(77, game.seed);
        assertArrayEquals(game.encodeString("Alrik"), game.state[0]);
        assertArrayEquals(saved, game.saveState());
    }

    @Test
    public void aTextOfOurDataDecodes() {
        // Space codes (-1) are removed from both sides before comparing, since line wrapping may
        // drop a space. The text must also fill at least three lines.
        game.printText(0);
        byte[] expected = game.encodeString("Willkommen, Abenteurer.Am Rand des großen Waldes liegt ein kleines Dorf. "
                + "Dort beginnt deine Geschichte.");
        byte[] shown = Arrays.copyOf(game.textCodes, game.textLength);
        assertArrayEquals(withoutSpaces(expected), withoutSpaces(shown));
        assertTrue(game.lineCount >= 3);
    }

    static byte[] withoutSpaces(byte[] codes) {
        byte[] r = new byte[codes.length];
        int n = 0;
        for (byte c : codes) {
            if (c != -1) {
                r[n++] = c;
            }
        }
        return Arrays.copyOf(r, n);
    }

    @Test
    public void aRecordThatStartsANewFileIsReadFromItsStart() throws Exception {
        // blockStarts[1][1] is the block that starts pics1.dat. Loading it must give that file's
        // first 16 bytes, with a length equal to the block's offset.
        short first = midlet.blockStarts[1][1];
        assertTrue(first > 0);
        InputStream file = getClass().getResourceAsStream("/pics1.dat");
        byte[] head = new byte[16];
        new DataInputStream(file).readFully(head);
        assertTrue(midlet.loadResourceChunk(1, first));
        assertArrayEquals(head, Arrays.copyOf(midlet.resourceData[1], 16));
        assertEquals(midlet.blockOffsets[1][first], midlet.resourceLengths[1]);
        // The block before it is measured as the difference of the two offsets before it.
        assertTrue(midlet.loadResourceChunk(1, first - 1));
        assertEquals(midlet.blockOffsets[1][first - 1] - midlet.blockOffsets[1][first - 2], midlet.resourceLengths[1]);
        assertEquals((byte) 0x89, midlet.resourceData[1][0]);
    }
}
