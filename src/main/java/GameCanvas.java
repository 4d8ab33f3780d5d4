/*
 * Runs a script-driven text game on a MIDP canvas: after loadData unpacks the resources, run()
 * loops, with loadScreen turning a screen's script into page text with links and showPage
 * displaying it and taking a choice. Text is kept as glyph codes in textCodes, wrapped by
 * appendByte and setLine, and drawn into an off-screen buffer that paint copies out. A chosen link
 * goes to handleMenu, which executes the script action behind it or drives the character,
 * equipment and shop menus as nested pages. The character lives in the state arrays and is
 * autosaved before each screen. Input reaches the game thread through lastAction, set by
 * keyPressed and commandAction and collected by waitInput.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game logic runs on the thread that calls run(), while keyPressed, commandAction and showNotify
 * are called by the platform; every blocking input read goes through waitInput, so page, menu and
 * fight code is written to run on the game thread.
 */
public final class GameCanvas extends Canvas implements CommandListener, Runnable {
    /**
     * Glyph codes of the text laid out so far: 0 up to codeOffset - 1 are glyphs, -1 is a space,
     * codeOffset plus a link number marks a link, and each sprite line holds an image id and an
     * image row. It starts at 1000 bytes and appendByte enlarges it by 500 whenever a write runs
     * past its end.
     */
    public byte[] textCodes = new byte[1000];
    /**
     * Index in textCodes where each line ends, so line i spans getLineStart(i) to lineEnds[i];
     * loadData also borrows it as a stack while it rebuilds the decode trees, before any text
     * exists.
     */
    public final short[] lineEnds = new short[1000];
    /**
     * Layout of each line as drawLine reads it: 0 left-aligned, 1 justified, 2 centred, 3 split at
     * the last space with the part after it right-aligned, 4 one 8-pixel row of an image.
     */
    public final byte[] lineModes = new byte[1000];
    /**
     * For link number n, linkLines[n] is the line holding its marker and linkKeys[n] the value
     * showPage returns when it is chosen; both arrays have 100 entries and recordLine does not
     * grow them.
     */
    public final short[] linkLines = new short[100];
    public final short[] linkKeys = new short[100];
    public final Command backCommand = new Command("Zur\u00fcck", Command.BACK, 1);
    public final Command infoCommand = new Command("Info", Command.SCREEN, 1);
    public final Command menuCommand = new Command("Men\u00fc", Command.SCREEN, 1);
    /**
     * Field initialisers run in declaration order, so this must stay above menuStrings,
     * menuLabels, infoLabels and columnTitles, which index into it.
     */
    public byte[][] strings = loadStrings();
    public boolean running;
    /**
     * State of the linear congruential generator in nextRandom; saveState stores it, so a loaded
     * game continues the same random sequence.
     */
    public long seed = System.currentTimeMillis();
    public GameMidlet midlet;
    public Date date = new Date();
    public Calendar calendar = Calendar.getInstance();
    /**
     * Whether lines wrapped by appendByte get justified layout; showPage sets it back to true when
     * a page closes, so turning it off affects only the page being built.
     */
    public boolean justify = true;
    public int textLength;
    public int lineCount;
    public int linkCount;
    /**
     * Text position, line and link where the page being built begins; showPage moves them to the
     * end of the text while a page is open and restores them on return, which lets nested pages
     * append after the current one and then be discarded.
     */
    public int pageStart;
    public int pageFirstLine;
    public int pageFirstLink;
    /**
     * Selected link and first visible line, remembered between showPage calls so a menu redrawn in
     * a loop keeps its scroll position; syncCursor resets them to the start of the current page.
     */
    public int selectedLink;
    public int topLine;
    /**
     * Script variables read and written by opcodes in loadScreen and readExpr; the count comes
     * from main.dat, entering screen 0 clears them, and saveState stores them.
     */
    public byte[] flags;
    /**
     * Pairs of (flag index, name id): drawItems lists the name whenever that script flag is
     * non-zero.
     */
    public byte[] keyItems;
    /**
     * Screen whose script run() loads next; handleMenu and the check and fight code change it to
     * move on.
     */
    public short currentScreen;
    public short returnScreen;
    /**
     * Triples read from each screen's script header: a screen id, a bit index in state[2] and a
     * point amount, checked by loadScreen on the next screen change; 50 shorts hold at most 16
     * triples.
     */
    public final short[] screenStack = new short[50];
    public int stackSize;
    /**
     * Entry ids queued by script opcode 13 and added to the inventory once the screen script ends;
     * -1 marks an item the player chose to leave behind in discardItems.
     */
    public final byte[] pendingKeys = new byte[10];
    public byte pendingCount;
    /**
     * Prices by level and category: getPrice reads costTable[level * 5 + category], so 160 entries
     * cover levels 0 to 31 in the five categories that getCategory returns.
     */
    short[] costTable = new short[160];
    /**
     * Nine groups of four talent ids: a talent followed by up to three alternatives, negative
     * where a place is unused; resolveTalent and isAvailable search the first id of each group.
     */
    byte[] neighbors = new byte[36];
    /**
     * Labels for the three equipment slots, in slot order, used by the character summary.
     */
    public final byte[][] menuStrings = {strings[2], strings[3], strings[4]};
    /**
     * Seven bytes per ability rule, so 63 bytes hold rules 0 to 8: a name id, a big-endian price
     * in bytes 1 and 2, and two requirement pairs in bytes 3 to 6 checked by meetsRequirements.
     */
    public byte[] abilities = new byte[63];
    /**
     * 72 bytes per character template: four flag bytes copied to state[1], 48 base stats read by
     * baseStat, and 20 starting inventory entry ids.
     */
    public byte[] templateData;
    /**
     * Two name ids per template; getTemplateName picks one by flag 9.
     */
    public byte[] templateNames;
    /**
     * Character state, created by initState: [0] the name as glyph codes, [1] four flag bytes used
     * by testBit and setFlag, [2] a bitset of awarded screen points, [3] and [4] two 56-entry
     * modifier groups added to stats, [5] 20 inventory slots holding entry ids or -1, [6] the
     * inventory slot equipped in each of three equipment slots or -1. It stays null until a game
     * is started or loaded.
     */
    byte[][] state;
    byte template;
    /**
     * score decides the level returned by stat(51); energy rises with it in addScore and is spent
     * by buyIncrease, while score is not, so score keeps the total earned.
     */
    short score;
    short energy;
    int stateCount;
    /**
     * Three stat ids for each skill 24 to 47, rolled against by runSkillCheck and used for its
     * maximum by maxLevel.
     */
    byte[] skillAttributes = new byte[72];
    /**
     * One factor for each talent or skill id 11 to 38, used by getEncumbrance: negative values are
     * added to the armour value, others multiply it.
     */
    byte[] encumbranceFactors = new byte[28];
    /**
     * Seven bytes per opponent type, copied into bytes 1 to 7 of a fight record by runFight.
     */
    byte[] opponents;
    /**
     * Item records from main.dat: byte 0 is the type, which fixes the length, byte 1 a name id,
     * and the rest type-specific values, such as the damage code in byte 2 and the talent id in
     * byte 8 of type 0.
     */
    byte[][] entries;
    /**
     * Base price of each entry, indexed like entries and scaled by scaledPrice.
     */
    short[] basePrices;
    /**
     * Constant table indexed by readExpr command 14, sub-code 2.
     */
    byte[] vars;
    byte[][] names;
    /**
     * One binary decode tree per context symbol, indexed by the last plain symbol printSymbol
     * produced; a tree main.dat left empty stays null.
     */
    short[][] decodeTrees;
    /**
     * Two symbols for each compound code from codeOffset + 3 up to 255, expanded by printSymbol.
     */
    byte[] symbolPairs;
    /**
     * Start in textCodes of the line being built and its width in pixels so far; appendByte
     * compares the width with this.width to decide when to wrap.
     */
    public int currentLineStart;
    public int lineWidth;
    /**
     * Label groups that runMenu shows by group index: 0 the main menu, 1 the character sheet
     * pages, 2 the equipment pages, 3 the shop pages, 4 the fight options, 5 a two-entry group
     * used by the first choice in startGame.
     */
    public byte[][][] menuLabels = {{strings[5], strings[6], strings[7], strings[8], strings[9], strings[10], strings[11], strings[12], strings[13]}, {strings[14], strings[15], strings[16], strings[17]},
            {strings[2], strings[3], strings[4], strings[18], strings[19]}, {strings[20], strings[21]}, {strings[22], strings[23], strings[24], strings[25]}, {strings[26], strings[27]}};
    /**
     * Field labels for showEntryInfo, one group per entry type 0 to 2, each holding one label per
     * field that type's page shows.
     */
    public byte[][][] infoLabels = {{strings[40], strings[41], strings[42], strings[43], strings[44]}, {strings[45], strings[46]}, {strings[42], strings[43], strings[44]}};
    public byte[][] columnTitles = {strings[55], strings[56], strings[57], strings[58]};
    public int width;
    public int height;
    /**
     * Number of 8-pixel text rows that fit on screen; height is rows * 8, and paint fills the
     * strip below it white.
     */
    public int rows;
    public short splashStart;
    public Image splash;
    /**
     * Off-screen image all drawing goes to; paint copies it to the display, and restoreRow copies
     * it onto itself to scroll.
     */
    public Image buffer;
    public int screenWidth = getWidth();
    public int screenHeight = getHeight();
    public Graphics bufferGraphics;
    /**
     * Number of 8-pixel glyph cells in one row of tileSheet, which drawChar uses to find a code's
     * cell.
     */
    public int tilesPerRow;
    /**
     * Last input: a game action from keyPressed, or -1, -2 and -3 for the menu, info and back
     * commands, which showPage treats as menu, entry info and back.
     */
    public int lastAction;
    /**
     * x positions of a right-aligned signed and unsigned number box, width - 12 and width - 8.
     */
    public int rightX;
    public int rightEdge;
    /**
     * Left edges of the four 12-pixel number columns of the fight table, aligned to the right
     * edge; with a width of 128 they are 82, 94, 106 and 118.
     */
    public int[] columnX;
    /**
     * Fight record of the player filled by fillStatus for the equipment header; same 12-byte
     * layout as the records in eventBuf.
     */
    public final byte[] statusBuf = new byte[12];
    public Image tileSheet;
    public Image image;
    public Image d20Background;
    /**
     * Bitset over entries naming what the current shop offers; the shop link reads it from the
     * screen script.
     */
    public byte[] flagBuf;
    /**
     * Number of glyphs: codes below it are drawn from tileSheet with widths[code] + 1 pixels,
     * codes from it up are link markers, and compressed text uses symbols up to codeOffset + 2 for
     * plain output.
     */
    public int codeOffset;
    public byte[] widths;
    public byte scriptImageStart;
    public byte splashCount;
    public boolean loaded = false;
    /**
     * Percentage added to base prices when buying (pendingX) and selling (pendingY) in the current
     * shop, set by the shop link.
     */
    int pendingX;
    int pendingY;
    /**
     * Id of the image held in image; getImage keeps only this one image and drops it before
     * loading another.
     */
    public int cachedImageId = -1;
    int turnCount;
    /**
     * Fight records while runFight runs, null otherwise; 12 bytes per fighter, record 0 the
     * player: [0] name id, [1] item entry or -1, [2] initiative, [3] attack, [4] parry, [5] the
     * stat 9 value fights reduce, [6] armour, [7] opponent type bits, [8] damage code, [9]
     * modifier carried to the next roll, [10] set by a special hit and taken from the player's [5]
     * each round, [11] non-zero once the fighter can no longer parry this round.
     */
    byte[] eventBuf;
    /**
     * Margin of the last check, readable by scripts through readExpr command 14, sub-code 3.
     */
    public int lastResult;
    /**
     * Width in pixels of the progress bar last drawn, so drawProgress repaints only when the bar
     * changes.
     */
    int progressX;
    int progressWidth;

    public byte[][] loadStrings() {
        // /strings.dat holds a count byte followed by that many strings, each a length byte and
        // that many glyph codes; on any failure the stream is closed and null is returned.
        DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/strings.dat"));
        byte[][] arr = null;
        try {
            arr = readStrings(data.read(), data);
            data.close();
            System.gc();
        } catch (Exception e) {
            try {
                data.close();
            } catch (Exception closing) {
            }
        }
        return arr;
    }

    public byte[][] readStrings(int count, DataInputStream data) throws Exception {
        // Shared by loadStrings and loadData for their string tables; a count of -1 from read() at
        // end of stream makes this allocation throw, which the callers' catch blocks absorb.
        byte[][] arr = new byte[count][];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = new byte[data.readUnsignedByte()];
            data.readFully(arr[i]);
        }
        return arr;
    }

    public GameCanvas(GameMidlet midlet) {
        this.midlet = midlet;
        this.running = true;
    }

    public int nextRandom(int range) {
        // Linear congruential step on the 64-bit seed; bits 16 to 31 are taken as a fraction of
        // 65536 and scaled, so the result lies in 0 to range - 1. For example, bits of 49152 with
        // a range of 6 give 49152 * 6 / 65536 = 4.
        this.seed = this.seed * 1091289595L + 2542161L;
        return (int) (((this.seed >> 16) & 0xffffL) * range / 65536L);
    }

    public void syncCursor() {
        // Resets the remembered scroll line and selected link to the first ones of the current
        // page.
        this.topLine = this.pageFirstLine;
        this.selectedLink = this.pageFirstLink;
    }

    public void appendByte(byte value) {
        boolean retry;
        do {
            retry = false;
            try {
                // The write comes first, so a full array throws before lineWidth or textLength
                // change and the retry can repeat the whole step.
                this.textCodes[this.textLength] = value;
                this.lineWidth += charWidth(value);
                this.textLength++;
                // Example: with width 40, line start 0 and codes of widths 6, 6, space 2, then
                // five of 6, the last code brings the line to 44; the scan finds the space at
                // index 2, the later codes move one place left, and the line ends at 2, so the
                // five-code word starts the next line.
                if (this.lineWidth > this.width) {
                    // line is full: break at the last space, or hard-break before the new code
                    short space;
                    // Scans from the newest code back to the line start; space ends at
                    // currentLineStart - 1 when the line has no space.
                    for (space = (short) (this.textLength - 1); space >= this.currentLineStart && this.textCodes[space] != -1; space--) {
                    }
                    if (space > this.currentLineStart) {
                        // The space is removed by shifting the later codes left, so it appears
                        // neither at the end of this line nor at the start of the next.
                        this.textLength--;
                        for (short i = space; i < this.textLength; i++) {
                            this.textCodes[i] = this.textCodes[i + 1];
                        }
                        // The wrapped line is justified only while justify is set; pages
                        // that turn it off get ragged left lines.
                        setLine(space, this.justify ? (byte) 1 : (byte) 0);
                    } else {
                        // No usable space: the line ends just before the code that overflowed,
                        // which starts the next line.
                        setLine((short) (this.textLength - 1), (byte) 0);
                    }
                }
            } catch (Exception e) {
                // Any exception in the step is treated as a full textCodes: the array grows by 500
                // and the loop stores the same code again.
                System.gc();
                // Only textCodes grows; lineEnds, lineModes, linkLines and linkKeys stay
                // at their fixed sizes.
                byte[] grown = new byte[this.textCodes.length + 500];
                System.arraycopy(this.textCodes, 0, grown, 0, this.textCodes.length);
                this.textCodes = grown;
                System.gc();
                retry = true;
            }
        } while (retry);
    }

    void resetState() {
        // Clears the screen-points bitset, then equips for each equipment slot i the first
        // inventory slot whose entry has type i, or none.
        for (int i = 0; i < this.state[2].length; i++) {
            this.state[2][i] = 0;
        }
        for (int i = 0; i < this.state[6].length; i++) {
            this.state[6][i] = -1;
            for (byte slot = 0; slot < 20; slot++) {
                byte[] itemData;
                if ((itemData = findItemData(slot)) != null && itemData[0] == i) {
                    this.state[6][i] = slot;
                    break;
                }
            }
        }
    }

    void startGame() {
        try {
            initState();
            startScreen(this.strings[0]);
            // Index 0 of the first menu sets flag bit 9, which selects between the two text and
            // name variants used elsewhere.
            boolean firstChoice = runMenu(5, -1) == 0;
            setFlag(9, firstChoice);
            startScreen(this.strings[1]);
            // Template names are listed unjustified; showPage turns justify back on when the page
            // closes.
            this.justify = false;
            // Each template takes 72 bytes in templateData: 4 flag bytes, 48 base stats and 20
            // starting item ids.
            int templates = this.templateData.length / 72;
            // Each template becomes a link keyed by its index, so showPage returns the chosen
            // template directly.
            for (int i = 0; i < templates; i++) {
                drawLabel((short) i, getTemplateName(i));
            }
            this.template = (byte) showPage(1, 2, -1);
            // Copies the template's four flag bytes into state[1], which replaces every flag bit
            // including bit 9; the next line sets bit 9 again from the earlier choice.
            System.arraycopy(this.templateData, this.template * 72, this.state[1], 0, this.state[1].length);
            setFlag(9, firstChoice);
            // The template's 20 starting item entry ids become the inventory; they follow its 4
            // flag bytes and 48 stats.
            System.arraycopy(this.templateData, this.template * 72 + 4 + 48, this.state[5], 0, 20);
            // Both modifier groups start at zero, so every stat equals its template value.
            for (int i = 0; i < this.state[3].length; i++) {
                this.state[3][i] = 0;
                this.state[4][i] = 0;
            }
            this.score = 0;
            this.energy = this.score;
            // Starting money is the cube of stat 8, added at decimal position 2: a stat of 3 adds
            // 27 tens, which adjustStats places as 2 in slot 1 and 7 in slot 2, read back by
            // readMoney as 270.
            int base = stat(8);
            adjustStats(2, base * base * base);
            // Equips the first starting item of each type now that the inventory holds them.
            resetState();
            // The entered name is stored as glyph codes with its first symbol moved to the capital
            // range and the rest to the lower-case range.
            this.state[0] = this.midlet.promptNameInput();
            for (int i = 0; i < this.state[0].length; i++) {
                if (i == 0) {
                    this.state[0][i] = shiftDown(this.state[0][i]);
                } else {
                    this.state[0][i] = shiftUp(this.state[0][i]);
                }
            }
            // Ends with the character summary page of the main menu.
            handleMenu(0, 0);
        } catch (Exception e) {
        }
    }

    byte[] getItemData(byte b) {
        // Takes an equipment slot 0 to 2; returns null when nothing is equipped there, since
        // findItemData rejects the -1 slot.
        return findItemData(this.state[6][b]);
    }

    byte resolveTalent(byte b) {
        // Only an unlearned talent (level 0 in the low five bits) is replaced: if it heads a
        // neighbors group, the alternative with the highest level wins, and the first id is kept
        // when none is higher.
        if (stripLevel(stat(b)) == 0) {
            for (int i = 0; i < 9; i++) {
                if (this.neighbors[i * 4] == b) {
                    for (int i2 = 1; i2 < 4; i2++) {
                        if (this.neighbors[i * 4 + i2] >= 0 && stripLevel(stat(this.neighbors[i * 4 + i2])) > stripLevel(stat(b))) {
                            b = this.neighbors[i * 4 + i2];
                        }
                    }
                    return b;
                }
            }
            return b;
        }
        return b;
    }

    void fillStatus(byte[] buf) {
        try {
            // Builds the player's 12-byte fight record in buf: [1] weapon entry, [2] initiative
            // from stat 50, [3] attack and [4] parry from stats 48 and 49, [5] stat 9, [6] armour
            // and [8] damage code; [7] is left as it is. An exception leaves the fields written so
            // far.
            buf[0] = -1;
            buf[2] = (byte) stat(50);
            byte attack = (byte) stat(48);
            byte parry = (byte) stat(49);
            buf[8] = 0;
            buf[5] = (byte) stat(9);
            buf[6] = 0;
            byte[] itemData = getItemData((byte) 0);
            byte weaponTalent;
            if (itemData != null) {
                // Weapon bytes used: [2] damage code, [3] and [4] a threshold and step for extra
                // damage from stat 7, [5] and [6] attack and parry modifiers, [7] initiative
                // modifier and [8] the talent id.
                buf[1] = this.state[5][this.state[6][0]];
                weaponTalent = resolveTalent(itemData[8]);
                // Fighting with a substitute talent costs 2 attack and 3 parry.
                if (weaponTalent != itemData[8]) {
                    attack -= 2;
                    parry -= 3;
                }
                byte withTalentA = (byte) (attack + attackShare(stat(weaponTalent)));
                byte withTalentB = (byte) (parry + parryShare(stat(weaponTalent)));
                attack = (byte) (withTalentA + itemData[5]);
                parry = (byte) (withTalentB + itemData[6]);
                buf[2] += itemData[7];
                buf[8] = itemData[2];
                // Each full step by which stat 7 exceeds the threshold adds one fixed damage
                // point: stat 7 of 15 with threshold 12 and step 2 gives (15 - 12) / 2 = 1.
                int i = (stat(7) - itemData[3]) / itemData[4];
                if (i > 0) {
                    buf[8] += i;
                }
            } else {
                buf[1] = -1;
                // Unarmed damage code 32 decodes as 32 >> 5 = one die and 32 & 0x1f = no fixed
                // points.
                buf[8] = 32;
                weaponTalent = -1;
            }
            byte[] itemData2 = getItemData((byte) 1);
            if (itemData2 != null) {
                // Worn armour lowers initiative by its effective value from getArmor and adds its
                // entry byte 2 to the armour field.
                buf[2] -= getArmor(false);
                buf[6] += itemData2[2];
            }
            byte[] itemData3 = getItemData((byte) 2);
            // Equipment slot 2 adds initiative from byte 4 and attack from byte 2, and replaces
            // parry with stat 49 plus byte 3, plus one if the parry computed so far was at least
            // 15, and further points for flags 3, 7 and 8.
            if (itemData3 != null) {
                buf[2] += itemData3[4];
                int extra;
                if (parry >= 15) {
                    extra = 1;
                } else {
                    extra = 0;
                }
                attack += itemData3[2];
                parry = (byte) (extra + (stat(49) + itemData3[3]));
                if (testBit(3)) {
                    parry++;
                }
                if (testBit(7)) {
                    parry += 2;
                }
                if (testBit(8)) {
                    parry += 2;
                }
            }
            // Encumbrance is split between attack and parry with the odd point on parry: a penalty
            // of 3 costs 1 attack and 2 parry.
            byte penalty = getEncumbrance(weaponTalent, false);
            buf[3] = (byte) (attack - penalty / 2);
            buf[4] = (byte) (parry - (penalty + 1) / 2);
        } catch (Exception e) {
        }
    }

    public int baseStat(int index) {
        // Base stats follow the four flag bytes of the current template.
        int mainStat = this.templateData[this.template * 72 + 4 + index];
        // Stats 9 and 10 add values derived from other stats, halved with rounding up; stat 10
        // reads baseStat(5) rather than stat(5), so modifiers of stat 5 do not count there.
        if (index == 9) {
            mainStat += (stat(6) * 2 + stat(7) + 1) / 2;
        }
        if (index == 10) {
            mainStat += (stat(0) + stat(6) + baseStat(5) + 1) / 2;
        }
        return mainStat;
    }

    int stat(int index) {
        int value;
        // 0 to 47 come from the template, 48 to 50 are fifths of three-stat sums rounded by
        // roundedDivide, 51 is the level, and any other index starts at 0.
        if (index >= 0 && index < 48) {
            value = baseStat(index);
        } else {
            switch (index) {
                case 48:
                    value = roundedDivide(stat(0) + stat(5) + stat(7), 5);
                    break;
                case 49:
                    value = roundedDivide(stat(2) + stat(5) + stat(7), 5);
                    break;
                case 50:
                    value = roundedDivide(stat(0) * 2 + stat(2) + stat(5), 5);
                    break;
                case 51:
                    // Smallest level whose next threshold (level + 1) * level * 50 exceeds score:
                    // with score 250, level 1 needs 100 and passes, level 2 needs 300, so the
                    // result is 2.
                    for (value = 1; (value + 1) * value * 50 <= this.score; value++) {
                    }
                    break;
                default:
                    value = 0;
                    break;
            }
        }
        // Both modifier groups apply to indices below 56, including the money slots 52 to 55,
        // whose value is then only the modifiers.
        if (index < this.state[3].length) {
            value += this.state[3][index] + this.state[4][index];
        }
        return value;
    }

    int readMoney() {
        int result = 0;
        int multiplier = 1;
        // Slots 52 to 55 weigh 1000, 100, 10 and 1; each holds a byte of up to 255, not a single
        // digit, so slot values 1, 2, 7 and 5 give 1275 and a value of 12 in slot 55 adds 12.
        for (int index = 55; index >= 52; index--) {
            result += (stat(index) & 0xff) * multiplier;
            multiplier *= 10;
        }
        return result;
    }

    int queryValue(int index) {
        // Each query and its result are logged on System.err.
        System.err.println("wertAbfragen: " + index);
        int value;
        // A money index reads the total truncated to that decimal position: with a total of 1275,
        // index 52 gives 1, 53 gives 12, 54 gives 127 and 55 gives 1275.
        if (index >= 52 && index < 56) {
            value = readMoney();
            for (int digit = 3; digit > index - 52; digit--) {
                value /= 10;
            }
        } else {
            value = stat(index);
        }
        System.err.println("res: " + value);
        return value;
    }

    public byte[] newBitset(int bits) {
        // Bytes needed for the given number of bits, rounded up: 9 bits take 2 bytes, and 0 bits
        // still take 1 because -1 / 8 is 0 in Java.
        return new byte[(bits - 1) / 8 + 1];
    }

    byte[] getName(byte index) {
        // The id is read unsigned, so name ids 128 to 255 arrive here as negative bytes.
        return this.names[index & 0xff];
    }

    void setVar(int index, byte value) {
        this.flags[index] = value;
    }

    byte[] getTemplateName(int index) {
        // Each template has two name ids; flag 9 selects the first, and otherwise the second is
        // used.
        int idx = index * 2;
        if (!testBit(9)) {
            idx++;
        }
        return getName(this.templateNames[idx]);
    }

    byte[] findItemData(byte itemId) {
        // Takes an inventory slot; returns null for a negative slot or an empty one, otherwise the
        // entries record itself rather than a copy.
        byte entry;
        if (itemId >= 0 && (entry = this.state[5][itemId]) >= 0) {
            return this.entries[entry];
        }
        return null;
    }

    // Evaluates a prefix-encoded expression from the script stream.
    int readExpr(DataInputStream data) throws Exception {
        // Each expression starts with one byte: an even byte is a literal worth byte >> 1 (0 to
        // 127), an odd byte holds a command in bits 1 to 4 and, for commands 14 and 15, a sub-code
        // in bits 5 to 7. Example: bytes 9, 6, 8 read as command 4 (add) of literals 3 and 4,
        // giving 7.
        int opcode = data.readUnsignedByte();
        if ((opcode & 1) == 0) {
            return opcode >> 1;
        }
        int cmd = opcode >> 1 & 0xf;
        // Commands 0 and 1 take one operand: logical not and negation.
        if (cmd >= 0 && cmd <= 1) {
            int operand = readExpr(data);
            switch (cmd) {
                case 0:
                    return operand == 0 ? 1 : 0;
                case 1:
                    return -operand;
                default:
                    break;
            }
        }
        // Commands 2 to 13 read both operands before applying the operator, so and (12) and or
        // (13) always consume both sub-expressions; division by zero in command 3 throws to the
        // caller.
        if (cmd >= 2 && cmd <= 13) {
            int a = readExpr(data);
            int b = readExpr(data);
            switch (cmd) {
                case 2:
                    return a * b;
                case 3:
                    return a / b;
                case 4:
                    return a + b;
                case 5:
                    return a - b;
                case 6:
                    return a < b ? 1 : 0;
                case 7:
                    return a > b ? 1 : 0;
                case 8:
                    return a == b ? 1 : 0;
                case 9:
                    return a <= b ? 1 : 0;
                case 10:
                    return a >= b ? 1 : 0;
                case 11:
                    return a == b ? 0 : 1;
                case 12:
                    return a != 0 && b != 0 ? 1 : 0;
                case 13:
                    return a == 0 && b == 0 ? 0 : 1;
                default:
                    break;
            }
        }
        // Command 14 takes no parameter byte: sub-code 0 rolls 1 to 6, 1 rolls 1 to 20, 2 reads
        // vars at an index given by a nested expression, 3 returns the last check margin.
        if (cmd == 14) {
            switch (opcode >>> 5) {
                case 0:
                    return nextRandom(6) + 1;
                case 1:
                    return nextRandom(20) + 1;
                case 2:
                    return this.vars[readExpr(data)];
                case 3:
                    return this.lastResult;
                default:
                    break;
            }
        }
        if (cmd == 15) {
            // Command 15 reads one signed parameter byte: sub-code 0 reads a script flag, 1 a stat
            // through queryValue, 2 the fight round count, 3 field 5 of a fight record, which
            // outside a fight yields 0.
            int sub = opcode >>> 5;
            byte param = data.readByte();
            switch (sub) {
                case 0:
                    return this.flags[param];
                case 1:
                    return queryValue(param);
                case 2:
                    return this.turnCount;
                case 3:
                    if (this.eventBuf != null) {
                        return this.eventBuf[param * 12 + 5];
                    }
                    break;
                default:
                    break;
            }
        }
        // Unknown commands and sub-codes evaluate to 0.
        return 0;
    }

    void addStat(int group, int index, int delta) {
        // Money indices 52 to 55 go to adjustStats with index - 52 as the decimal position; other
        // stats change modifier group 0 (state[3]) or 1 (state[4]).
        if (index >= 52 && index < 56) {
            adjustStats(index - 52, delta);
        } else {
            this.state[3 + group][index] += delta;
            // Group 0 of stat 9 is capped at 0, so it can lower stat 9 but never raise it: with a
            // modifier of -4, adding 6 leaves 0 rather than 2.
            if (group == 0 && index == 9 && this.state[3 + group][index] > 0) {
                this.state[3 + group][index] = 0;
            }
        }
    }

    // Adds an amount given at decimal position digit to the money slot, clamps it to a byte
    // and returns what could not be taken by this slot.
    public int adjustStat(int digit, int slot, int amount) {
        int scaledAmount = amount;
        // Slot weights match readMoney, slot 0 counting thousands and slot 3 ones, so both the
        // slot and the amount are first brought to units of one.
        int current = this.state[4][52 + slot] & 0xff;
        for (int pos = slot; pos < 3; pos++) {
            current *= 10;
        }
        for (int pos = digit; pos < 3; pos++) {
            scaledAmount *= 10;
        }
        // Example: digit 2, slot 1, amount 27 and an empty slot: 0 plus 27 * 10 = 270, divided by
        // 100 gives 2 for the slot; applied 2 becomes 20 in units of position 2, and 7 is returned
        // for the next slot.
        int total = current + scaledAmount;
        int pos;
        for (pos = 3; pos > slot; pos--) {
            total /= 10;
        }
        // The slot holds 0 to 255; anything beyond is left in the returned remainder.
        if (total < 0) {
            total = 0;
        }
        if (total > 255) {
            total = 255;
        }
        // applied is in units of this slot; the loops below convert it to units of digit,
        // continuing from the pos the division loop left at slot.
        int applied = total - (this.state[4][52 + slot] & 0xff);
        this.state[4][52 + slot] = (byte) total;
        for (; pos > digit; pos--) {
            applied /= 10;
        }
        for (; pos < digit; pos++) {
            applied *= 10;
        }
        return amount - applied;
    }

    /**
     * Offers the amount to slots 0 to 3 in turn, most significant first, each taking what fits in
     * its byte and passing on the rest; a remainder left after slot 3 is dropped, and positions
     * outside 0 to 3 do nothing. Adding 27 at position 2 to empty slots leaves 0, 2, 7, 0.
     */
    void adjustStats(int digit, int amount) {
        if (digit >= 0 && digit < 4) {
            for (int slot = 0; slot < 4; slot++) {
                amount = adjustStat(digit, slot, amount);
            }
        }
    }

    void loadState(byte[] data, int offset, boolean keepSeed) {
        // Reads the layout saveState writes, starting at offset in data; any read error ends
        // loading silently with the fields read so far already applied.
        DataInputStream s = new DataInputStream(new ByteArrayInputStream(data));
        try {
            s.skipBytes(offset);
            this.currentScreen = s.readShort();
            // With keepSeed the stored seed is read and discarded, and the name length, name and
            // template are not read, so the name and template in memory stay as they are.
            if (keepSeed) {
                s.readLong();
            } else {
                this.seed = s.readLong();
                this.state[0] = new byte[s.readUnsignedByte()];
                s.read(this.state[0]);
                this.template = s.readByte();
            }
            this.score = s.readShort();
            this.energy = s.readShort();
            // state[1] to state[6] are read into the existing arrays, so initState must have sized
            // them first; their lengths decide how many bytes each takes.
            for (int i = 1; i < this.state.length; i++) {
                s.read(this.state[i]);
            }
            s.read(this.flags);
            s.close();
        } catch (Exception e) {
        }
    }

    public void addScore(short amount) {
        // Points go to both totals; buyIncrease spends energy only, so score keeps the total
        // earned.
        this.score += amount;
        this.energy += amount;
    }

    // Rounded integer division.
    byte roundedDivide(int stat, int divisor) {
        // Doubles, divides, adds one and halves, which rounds halves up for non-negative values:
        // 14 over 5 gives 28 / 5 = 5, then 6, then 3, matching 2.8 rounded.
        return (byte) ((stat << 1) / divisor + 1 >> 1);
    }

    boolean addItem(byte itemId) {
        // Takes an entry id, not a slot; returns false without change when all 20 slots are full.
        int slot;
        for (slot = 0; slot < 20; slot++) {
            if (this.state[5][slot] == -1) {
                this.state[5][slot] = itemId;
                break;
            }
        }
        return slot < 20;
    }

    void removeItem(byte itemId) {
        // The argument is an inventory slot: the slot is emptied and any equipment slot pointing
        // at it is cleared.
        this.state[5][itemId] = -1;
        for (int i = 0; i < this.state[6].length; i++) {
            if (itemId == this.state[6][i]) {
                this.state[6][i] = -1;
            }
        }
    }

    byte[] saveState() {
        byte[] result = null;
        try {
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(s);
            // Layout: screen short, seed long, name length byte, name, template byte, score and
            // energy shorts, the raw bytes of state[1] to state[6], then flags; loadState reads it
            // back in the same order, relying on the fixed array lengths.
            data.writeShort(this.currentScreen);
            data.writeLong(this.seed);
            // The length is one byte, and loadState reads it back unsigned, so up to 255 name
            // codes round-trip.
            data.writeByte(this.state[0].length);
            data.write(this.state[0]);
            data.writeByte(this.template);
            data.writeShort(this.score);
            data.writeShort(this.energy);
            for (int i = 1; i < this.state.length; i++) {
                data.write(this.state[i]);
            }
            data.write(this.flags);
            result = s.toByteArray();
            data.close();
            return result;
        } catch (Exception e) {
        }
        return result;
    }

    public void run() {
        try {
            // running stays true until the splash sequence has run once: the images appear in turn
            // with a pause before each but the first.
            if (this.running) {
                for (int i = 0; i < this.splashCount; i++) {
                    if (i > 0) {
                        pause(false);
                    }
                    this.splash = null;
                    System.gc();
                    // The previous splash is dropped before the next is loaded so only one image
                    // is held.
                    this.splash = getImage(this.splashStart + i);
                    repaint();
                    serviceRepaints();
                }
                // Keys other than fire are ignored on the splash.
                while (waitInput() != FIRE) {
                }
                this.image = null;
                this.splash = null;
                this.running = false;
            }
            // Each turn clears the screen, loads the current screen's script into page text and
            // shows it with menu id 7, so a chosen link is executed by handleMenu(7, key), which
            // sets currentScreen for the next turn; the loop ends only through an exception.
            while (true) {
                System.gc();
                clearScreen();
                syncCursor();
                // The menu command is offered only once a game state exists, after a game has been
                // started or loaded.
                removeCommand(this.menuCommand);
                loadScreen(this.currentScreen);
                if (this.state != null) {
                    addCommand(this.menuCommand);
                }
                showPage(0, 0, 7);
            }
        } catch (Exception e) {
            return;
        }
    }

    public void printBytes(byte[] msg) {
        printByteArray(msg);
        newLine((byte) 0);
    }

    public void drawLabel(short key, byte[] prefix, int value) {
        // A non-negative key adds a link marker and a space before the label; the space before the
        // number lets line mode 3 push the number to the right edge.
        if (key >= 0) {
            recordLine(key);
            printChar(255);
        }
        printByteArray(prefix);
        printChar(255);
        printNumber(value);
        newLine((byte) 3);
    }

    public void drawLabel(short key, byte[] text) {
        // Always a link keyed by key, followed by a space and the text on its own left-aligned
        // line.
        recordLine(key);
        printChar(255);
        printByteArray(text);
        newLine((byte) 0);
    }

    public int runMenu(int menuType, int menuId) {
        // Each label of the group becomes a link keyed by its index; unless menuId is -1, showPage
        // passes a chosen index to handleMenu(menuId, index), and the return is the last chosen
        // index or -3 on back.
        for (short i = 0; i < this.menuLabels[menuType].length; i++) {
            drawLabel(i, this.menuLabels[menuType][i]);
        }
        return showPage(1, 2, menuId);
    }

    public void drawRow(int start, int count, boolean disabled, boolean useLabels) {
        // Lists stats start to start + count - 1. In price mode (useLabels) each line shows the
        // price, stat 8 is left out, a link appears only for a known price affordable from energy,
        // and a negative price (level at maximum) shows the name alone; otherwise it shows values,
        // with money slots read unsigned.
        int value = 0;
        for (byte i = (byte) start; i < start + count; i++) {
            if (!useLabels || i != 8) {
                if (useLabels && (value = getPrice(i)) <= this.energy && value >= 0) {
                    recordLine((short) i);
                    printChar(255);
                }
                int shown;
                if (useLabels) {
                    shown = value;
                } else {
                    shown = stat(i);
                    if (i >= 52 && i < 56) {
                        shown &= 0xff;
                    }
                }
                if (useLabels && shown < 0) {
                    printBytes(getName(i));
                } else {
                    drawLabel((short) -1, getName(i), shown);
                }
            }
        }
    }

    public void setLine(int index, byte action) {
        // Ends line lineCount at index with the given layout and starts the next line there;
        // lineWidth is recomputed from the codes already past index, which after a wrap are the
        // carried-over word.
        this.lineEnds[this.lineCount] = (short) index;
        this.lineModes[this.lineCount++] = action;
        this.currentLineStart = index;
        this.lineWidth = 0;
        for (int pos = this.currentLineStart; pos < this.textLength; pos++) {
            this.lineWidth += charWidth(this.textCodes[pos]);
        }
    }

    public void newLine(byte action) {
        setLine(this.textLength, action);
    }

    public void printChar(int code) {
        // 254 ends the line, 255 is stored as -1, the space code, and any other value is stored as
        // a glyph or marker code.
        if (code == 254) {
            newLine((byte) 0);
        } else if (code == 255) {
            appendByte((byte) -1);
        } else {
            appendByte((byte) code);
        }
    }

    public int charCode(char ch) {
        // Glyph codes: digits 0 to 9, + 10, - 11, A to Z 12 to 37, upper-case umlauts 38 to 40, a
        // to z 41 to 66, lower-case umlauts 67 to 69, sharp s 70, colon 71, comma 72, full stop
        // 73, slash 74; anything else returns 255, which prints as a space.
        if (ch >= '0' && ch <= '9') {
            return (byte) (ch - 48);
        }
        if (ch >= 'A' && ch <= 'Z') {
            return (byte) (ch - 65 + 12);
        }
        if (ch >= 'a' && ch <= 'z') {
            return (byte) (ch - 97 + 41);
        }
        switch (ch) {
            case '+':
                return 10;
            case ',':
                return 72;
            case '-':
                return 11;
            case '.':
                return 73;
            case '/':
                return 74;
            case ':':
                return 71;
            case '\u00c4':
                return 38;
            case '\u00d6':
                return 39;
            case '\u00dc':
                return 40;
            case '\u00df':
                return 70;
            case '\u00e4':
                return 67;
            case '\u00f6':
                return 68;
            case '\u00fc':
                return 69;
            default:
                return 255;
        }
    }

    /**
     * Maps an upper-case symbol in 12..40 to its lower-case partner 41..69; the masked subtraction
     * also rejects codes below 12.
     */
    public byte shiftUp(byte value) {
        if ((value - 12 & 0xff) < 29) {
            return (byte) (value + 29);
        }
        return value;
    }

    public byte shiftDown(byte value) {
        // Inverse of shiftUp: codes 41 to 69 move down by 29, so 41 becomes 12 and the lower-case
        // umlaut 67 becomes the upper-case 38.
        if ((value - 41 & 0xff) < 29) {
            return (byte) (value - 29);
        }
        return value;
    }

    public byte[] encodeString(String text) {
        // The first pass counts the codes so the array can be allocated exactly; an empty string
        // returns null rather than an empty array.
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            if (charCode(text.charAt(i)) >= 0) {
                length++;
            }
        }
        if (length > 0) {
            byte[] result = new byte[length];
            int index = 0;
            for (int i = 0; i < text.length(); i++) {
                // Counted as in the loop above, so a space (code 255) is kept as the byte -1.
                int code = charCode(text.charAt(i));
                if (code >= 0) {
                    result[index++] = (byte) code;
                }
            }
            return result;
        }
        return null;
    }

    public void printCharacter(char ch) {
        printChar(charCode(ch));
    }

    public void printByteArray(byte[] string) {
        // Codes are widened unsigned so stored spaces (-1) reach printChar as 255 and stay spaces.
        for (int i = 0; i < string.length; i++) {
            printChar(string[i] & 0xff);
        }
    }

    public void printName(byte nameId) {
        printByteArray(getName(nameId));
    }

    // Expands a compressed text symbol; symbols above the plain range stand for two symbols.
    public int printSymbol(int code) {
        // Compound codes start at codeOffset + 3 and index symbolPairs two bytes at a time: with a
        // codeOffset of 75, code 80 expands entries 4 and 5. The return is the last plain symbol,
        // which printText uses as the next context.
        if (code >= this.codeOffset + 3) {
            int pos = (code - this.codeOffset - 3) * 2;
            printSymbol(this.symbolPairs[pos++] & 0xff);
            return printSymbol(this.symbolPairs[pos] & 0xff);
        }
        // Plain symbols are shifted down by 3: 1 and 2 become 254 and 255, a line break and a
        // space, and 3 onward become glyphs 0 onward.
        printChar(code - 3 & 0xff);
        return code;
    }

    // Decodes a bit-coded text resource by walking the decode tree of the previous symbol.
    public void printText(int screenId) {
        try {
            this.midlet.loadResourceChunk(0, screenId);
            // Decoding starts in tree 0 with bytePos -1 and no bits left, so the first bit read is
            // the top bit of byte 0.
            int context = 0;
            int bytePos = -1;
            int bitsLeft = 0;
            clearRow(1);
            int node = 0;
            while (bytePos < this.midlet.resourceLengths[0]) {
                drawProgress(1, bytePos, this.midlet.resourceLengths[0] - 1);
                // In a tree, 0 ends the text, a positive value is a symbol to print, and a
                // negative value is a branch: bit 0 goes to the next node and bit 1 jumps forward
                // by -val to the other subtree.
                short val = this.decodeTrees[context][node];
                if (val == 0) {
                    return;
                }
                if (val < 0) {
                    if (--bitsLeft < 0) {
                        bytePos++;
                        bitsLeft += 8;
                    }
                    if ((this.midlet.resourceData[0][bytePos] >> bitsLeft & 1) != 0) {
                        node -= val;
                        continue;
                    }
                    node++;
                    continue;
                }
                // The tree for the next symbol is chosen by the symbol just printed.
                context = printSymbol(val);
                node = 0;
            }
        } catch (Exception e) {
        }
    }

    public void printDigit(int digit) {
        // Digits are glyphs 0 to 9, so the code is the last decimal digit itself.
        appendByte((byte) (digit % 10));
    }

    public void printNumber(int number) {
        // Prints a minus sign first, then digits from most to least significant through recursion:
        // 305 prints 3, 0, 5.
        if (number < 0) {
            printCharacter('-');
            number = -number;
        }
        if (number >= 10) {
            printNumber(number / 10);
        }
        printDigit(number);
    }

    public int getLineStart(int index) {
        return index == 0 ? 0 : Math.abs(this.lineEnds[index - 1]);
    }

    /**
     * Links are inline symbols from codeOffset on, one per link on the page; drawCodes draws them
     * as arrows and highlights the selected one.
     */
    public void recordLine(short key) {
        // The marker is appended before lineCount is read, so if appending it wraps the line,
        // linkLines already names the line it landed on; drawCodes recovers the link number by
        // subtracting codeOffset.
        appendByte((byte) (this.codeOffset + this.linkCount));
        this.linkLines[this.linkCount] = (short) this.lineCount;
        this.linkKeys[this.linkCount] = key;
        this.linkCount++;
    }

    public void printTwoDigits(int value) {
        // Only the last two digits show: 123 prints 12 % 10 = 2, then 3.
        printDigit(value / 10);
        printDigit(value);
    }

    public void printDate(long timestamp) {
        this.date.setTime(timestamp);
        this.calendar.setTime(this.date);
        // The month counts from 0. Only the last two digits of each value are printed.
        printTwoDigits(this.calendar.get(Calendar.DAY_OF_MONTH));
        printCharacter('-');
        printTwoDigits(this.calendar.get(Calendar.MONTH) + 1);
        printCharacter('-');
        printTwoDigits(this.calendar.get(Calendar.YEAR));
        printCharacter(' ');
        printTwoDigits(this.calendar.get(Calendar.HOUR_OF_DAY));
        printCharacter(':');
        printTwoDigits(this.calendar.get(Calendar.MINUTE));
        printCharacter(':');
        printTwoDigits(this.calendar.get(Calendar.SECOND));
    }

    public void drawSprite(byte spriteId) {
        Image anImage;
        if ((anImage = getImage(spriteId)) != null) {
            // One text line per 8-pixel row of the image: a 20-pixel image needs 19 / 8 + 1 = 3
            // lines, each storing the image id and its row and marked with mode 4.
            int numRows = (anImage.getHeight() - 1) / 8 + 1;
            // An unfinished line is ended first so the image starts on a line of its own.
            if (this.lineCount > 0 && this.lineEnds[this.lineCount - 1] != this.textLength) {
                newLine((byte) 0);
            }
            for (byte row = 0; row < numRows; row++) {
                appendByte(spriteId);
                appendByte(row);
                newLine((byte) 4);
            }
        }
    }

    public int drawCodes(int x, int y, int start, int end, int selected) {
        for (int pos = start; pos < end; pos++) {
            // Spaces advance 2 pixels, glyphs their width, and link markers draw an arrow, filled
            // when its link number equals selected.
            int code = this.textCodes[pos] & 0xff;
            if (code == 255) {
                x += 2;
            } else if (code < this.codeOffset) {
                x = drawChar(x, y, false, code);
            } else {
                x = drawLinkArrow(x, y, selected == code - this.codeOffset);
            }
        }
        return x;
    }

    public void drawLine(int y, int lineIndex, int selected) {
        int x = 0;
        int lineStart = getLineStart(lineIndex);
        short lineEnd = this.lineEnds[lineIndex];
        // The row is cleared first; fillRect leaves the clip on this row, which keeps the image
        // drawn by mode 4 inside it. Rows past the last line stay blank.
        fillRect(x, y, this.width, 8, 16777215);
        if (lineIndex < this.lineCount) {
            byte action = this.lineModes[lineIndex];
            int gaps = 0;
            int remain = this.width;
            switch (action) {
                case 0:
                    break;
                case 1: {
                    // justified: spread the free width over the spaces
                    for (int pos = lineStart; pos < lineEnd; pos++) {
                        // Spaces are counted as gaps rather than measured, so the shares below
                        // replace their usual 2 pixels.
                        if (this.textCodes[pos] == -1) {
                            gaps++;
                        } else {
                            remain -= charWidth(this.textCodes[pos]);
                        }
                    }
                    int wordStart = lineStart;
                    // Gaps take the free width in cumulative shares, so the rounding remainder is
                    // spread: 17 pixels over 3 gaps give 5, 6 and 6.
                    for (int gap = 0; gap <= gaps; gap++) {
                        int wordEnd;
                        for (wordEnd = wordStart; wordEnd < lineEnd && this.textCodes[wordEnd] != -1; wordEnd++) {
                        }
                        x = drawCodes(x, y, wordStart, wordEnd, selected);
                        if (gap < gaps) {
                            x += remain * (gap + 1) / gaps - remain * gap / gaps;
                        }
                        wordStart = wordEnd + 1;
                    }
                    return;
                }
                case 2:
                    // Centred: the line starts at half the free width.
                    x = (this.width - measureBytes(this.textCodes, lineStart, lineEnd)) / 2;
                    break;
                case 3: {
                    // left part and right-aligned part split at the last space
                    int split = lineStart;
                    for (int pos = lineStart; pos < lineEnd; pos++) {
                        if (this.textCodes[pos] == -1) {
                            split = pos;
                        }
                        remain -= charWidth(this.textCodes[pos]);
                    }
                    // remain is what the whole line, space included, leaves free; adding it and
                    // the space's 2 pixels after the left part makes the right part end at the
                    // right edge.
                    drawCodes(drawCodes(x, y, lineStart, split, selected) + remain + 2, y, split + 1, lineEnd, selected);
                    return;
                }
                case 4: {
                    byte imageId = this.textCodes[lineStart];
                    byte imageRow = this.textCodes[lineStart + 1];
                    Image anImage = getImage(imageId);
                    // The whole image is drawn shifted up by row * 8 pixels and centred
                    // horizontally; only the part inside this row's clip appears.
                    this.bufferGraphics.drawImage(anImage, (this.width - anImage.getWidth()) / 2, y - imageRow * 8, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                default:
                    return;
            }
            drawCodes(x, y, lineStart, lineEnd, selected);
        }
    }

    // Shows the text collected since the last page and lets the user scroll and pick a link.
    public int showPage(int mode, int topRow, int menuId) {
        // Modes: 0 lets the user scroll and pick, 1 also moves between nearby links with up and
        // down, 2 only draws and returns at once. Rows start at topRow, so rows above it keep what
        // the caller drew.
        int result = -1;
        int visibleRows = this.rows - topRow;
        int savedPageStart = this.pageStart;
        int savedMinLine = this.pageFirstLine;
        int savedMinIndex = this.pageFirstLink;
        int textEnd = this.textLength;
        int lastLine = this.lineCount;
        int lastLink = this.linkCount;
        // The page shown is the text between the previous page start and here; moving the start to
        // the end lets callbacks build nested pages behind it, and all of it is discarded when
        // this call returns.
        this.pageStart = textEnd;
        this.pageFirstLine = lastLine;
        this.pageFirstLink = lastLink;
        lastLine--;
        lastLink--;
        boolean done = false;
        // The remembered link and line are clamped to this page's own range.
        int link = Math.max(savedMinIndex, Math.min(lastLink, this.selectedLink));
        int shownLink = link;
        int firstLine = Math.max(savedMinLine, Math.min(lastLine, this.topLine));
        int shownLine = -1;
        while (!done) {
            if (firstLine != shownLine || link != shownLink) {
                if (link != shownLink) {
                    // When the selection changes, the first line moves just enough to bring the
                    // selected link's line into view.
                    if (firstLine > this.linkLines[link]) {
                        firstLine = this.linkLines[link];
                    }
                    if (firstLine < this.linkLines[link] - visibleRows + 1) {
                        firstLine = this.linkLines[link] - visibleRows + 1;
                    }
                }
                // After a scroll, rows still valid are copied within the buffer instead of
                // redrawn; copying top to bottom when the text moves up and bottom to top when it
                // moves down keeps each source row intact until it has been copied.
                if (shownLine >= 0) {
                    if (shownLine <= firstLine) {
                        for (int row = 0; row < visibleRows; row++) {
                            restoreRow(row + topRow, shownLine - firstLine);
                        }
                    } else {
                        for (int row = visibleRows - 1; row >= 0; row--) {
                            restoreRow(row + topRow, shownLine - firstLine);
                        }
                    }
                } else if (menuId != -1) {
                    // A full redraw of a menu page first draws its header through drawMenuHeader.
                    drawMenuHeader(menuId);
                }
                for (int row = 0; row < visibleRows; row++) {
                    // Only rows newly scrolled into view and the rows of the old and new selected
                    // link are drawn; shownLine < 0 forces every row.
                    if (shownLine < 0 || row + firstLine < shownLine || row + firstLine >= shownLine + visibleRows
                            || link != shownLink && (shownLink >= 0 && row + firstLine == this.linkLines[shownLink] || row + firstLine == this.linkLines[link])) {
                        drawLine((row + topRow) * 8, row + firstLine, link);
                    }
                }
                shownLink = link;
                shownLine = firstLine;
                repaint();
                serviceRepaints();
            }
            if (mode == 2) {
                break;
            }
            int key = waitInput();
            // In mode 1, up or down selects the neighbouring link instead of scrolling when that
            // link's line is on screen or one line beyond it.
            if (mode == 1) {
                if (key == UP && shownLink > savedMinIndex && shownLine - 1 <= this.linkLines[shownLink - 1]) {
                    key = LEFT;
                }
                if (key == DOWN && shownLink < lastLink && shownLine + 1 >= this.linkLines[shownLink + 1] - visibleRows + 1) {
                    key = RIGHT;
                }
            }
            switch (key) {
                case -3:
                    result = key;
                    done = true;
                    continue;
                // Info shows the selected link's entry; resetting shownLine makes the whole page
                // redraw afterwards, since the nested page drew over it.
                case -2:
                    showEntryInfo(this.linkKeys[shownLink]);
                    shownLine = -1;
                    continue;
                case -1:
                    // The menu command goes to handleMenu with choice -1; a true result closes
                    // this page.
                    done = handleMenu(menuId, key);
                    shownLine = -1;
                    continue;
                case UP:
                    if (shownLine > savedMinLine) {
                        firstLine = shownLine - 1;
                    }
                    continue;
                case LEFT:
                    if (shownLink > savedMinIndex) {
                        link = shownLink - 1;
                    }
                    continue;
                case RIGHT:
                    if (shownLink < lastLink) {
                        link = shownLink + 1;
                    }
                    continue;
                case DOWN:
                    if (shownLine <= lastLine - visibleRows + 1) {
                        firstLine = shownLine + 1;
                    }
                    continue;
                // Fire acts on the selected link only when its line is visible; otherwise
                // shownLink becomes -1 so the next pass scrolls it into view. With no link on the
                // page, fire returns -3 like back.
                case FIRE:
                    if (shownLink >= savedMinIndex && shownLink <= lastLink) {
                        if (firstLine <= this.linkLines[link] && firstLine > this.linkLines[link] - visibleRows) {
                            result = this.linkKeys[shownLink];
                            // With a menu id the key is handed to handleMenu and the page stays
                            // open until it returns true.
                            if (menuId != -1) {
                                done = handleMenu(menuId, result);
                            } else {
                                done = true;
                            }
                            shownLine = -1;
                            continue;
                        }
                        shownLink = -1;
                        continue;
                    }
                    result = -3;
                    done = true;
                    continue;
                default:
                    continue;
            }
        }
        // Restores the caller's page and drops this page's text, lines and links; topLine and
        // selectedLink keep this page's position for a following call.
        this.pageStart = savedPageStart;
        this.pageFirstLine = savedMinLine;
        this.pageFirstLink = savedMinIndex;
        this.textLength = savedPageStart;
        this.lineCount = savedMinLine;
        this.linkCount = savedMinIndex;
        this.justify = true;
        this.currentLineStart = 0;
        this.lineWidth = 0;
        this.topLine = firstLine;
        this.selectedLink = link;
        return result;
    }

    public void startScreen(byte[] title) {
        // Clears the whole buffer and centres the title in row 0.
        clearScreen();
        drawCentered(0, title);
    }

    public void drawMenuHeader(int menuId) {
        // Titles for main-menu pages come from the main-menu labels by id; then the high byte of
        // menuId picks an extra header printed from row 2 as a draw-only page. Menu pages pass a
        // topRow one below the header's last line: 4 after the two-line combat header, 3 after
        // one-line headers.
        if (menuId >= 1 && menuId <= 5) {
            startScreen(this.menuLabels[0][menuId]);
        }
        switch (menuId) {
            case 0:
                startScreen(this.strings[28]);
                break;
            case 6:
                startScreen(this.strings[29]);
                break;
            default:
                break;
        }
        int entry = menuId & 0xff;
        switch (menuId >> 8) {
            case 2: {
                int slot = menuId & 0xff;
                if (slot >= 0 && slot <= 2) {
                    fillStatus(this.statusBuf);
                    // The damage code holds the dice count in bits 5 to 7 and fixed points in bits
                    // 0 to 4; 70 means 2 dice and 6 points.
                    byte damage = this.statusBuf[8];
                    int dice = damage >> 5 & 7;
                    int bonus = damage & 0x1f;
                    printByteArray(this.strings[31]);
                    printNumber(this.statusBuf[3]);
                    printByteArray(this.strings[32]);
                    printNumber(this.statusBuf[4]);
                    printByteArray(this.strings[33]);
                    printNumber(this.statusBuf[2]);
                    printCharacter(' ');
                    newLine((byte) 1);
                    printByteArray(this.strings[34]);
                    printNumber(dice);
                    printByteArray(this.strings[35]);
                    printNumber(bonus);
                    printByteArray(this.strings[36]);
                    printNumber(this.statusBuf[6]);
                    printByteArray(this.strings[37]);
                    byte[] weapon = getItemData((byte) 0);
                    printNumber(getEncumbrance(weapon != null ? weapon[8] : (byte) -1, false));
                    printCharacter(' ');
                    newLine((byte) 1);
                    showPage(2, 2, -1);
                }
                if (slot == 3) {
                    drawLabel((short) -1, this.strings[38], stat(9));
                    showPage(2, 2, -1);
                }
                break;
            }
            case 4: {
                drawLabel((short) -1, this.strings[30], this.energy);
                showPage(2, 2, -1);
                break;
            }
            case 6: {
                startScreen(this.menuLabels[3][entry]);
                drawLabel((short) -1, this.strings[39], queryValue(53));
                showPage(2, 2, -1);
                break;
            }
            default:
                break;
        }
    }

    public void showEntryInfo(int index) {
        // Only entry types 0 to 2 have a page. The info command is removed while it shows, so it
        // cannot be opened again from inside, and added back afterwards.
        byte[] data = this.entries[index];
        byte type = data[0];
        if (type <= 2) {
            removeCommand(this.infoCommand);
            startScreen(getName(data[1]));
            if (type == 0) {
                // Type 0 shows dice and fixed damage, threshold and step, then bytes 5 to 7 under
                // the remaining labels and the talent name centred; other types print bytes from 2
                // on, one per label.
                byte damage = data[2];
                int dice = damage >> 5 & 7;
                int bonus = damage & 0x1f;
                printByteArray(this.infoLabels[type][0]);
                printChar(255);
                printNumber(dice);
                printByteArray(this.strings[35]);
                printNumber(bonus);
                newLine((byte) 3);
                printByteArray(this.infoLabels[type][1]);
                printChar(255);
                printNumber(data[3]);
                printCharacter('/');
                printNumber(data[4]);
                newLine((byte) 3);
                for (int i = 2; i < this.infoLabels[type].length; i++) {
                    printByteArray(this.infoLabels[type][i]);
                    printChar(255);
                    printNumber(data[3 + i]);
                    newLine((byte) 3);
                }
                printByteArray(getName(data[8]));
                newLine((byte) 2);
            } else {
                for (int i = 0; i < this.infoLabels[type].length; i++) {
                    printByteArray(this.infoLabels[type][i]);
                    printChar(255);
                    printNumber(data[2 + i]);
                    newLine((byte) 3);
                }
            }
            showPage(0, 2, -1);
            addCommand(this.infoCommand);
        }
    }

    public boolean handleMenu(int menu, int choice) {
        // menu selects the page: 0 main menu, 1 character sheet, 4 its buying version, 2
        // equipment, 5 option toggles, 6 shop, 7 script links; values menu << 8 | page come from
        // links on those sub-pages and are handled after the first switch. The result tells the
        // calling showPage whether to close.
        syncCursor();
        switch (menu) {
            case 0:
                // Choices 7 and 8 get no title screen.
                if (choice <= 6) {
                    startScreen(this.menuLabels[0][choice]);
                }
                switch (choice) {
                    case 0: {
                        this.justify = false;
                        printByteArray(this.state[0]);
                        printByteArray(this.strings[48]);
                        byte[] typeName = getTemplateName(this.template);
                        byte first = typeName[0];
                        // The template name is shown capitalised temporarily, and its first symbol
                        // is put back because the names array is shared.
                        typeName[0] = shiftDown(first);
                        printByteArray(typeName);
                        typeName[0] = first;
                        newLine((byte) 0);
                        newLine((byte) 0);
                        for (int i = 0; i < this.state[6].length; i++) {
                            byte[] itemData = getItemData((byte) i);
                            if (itemData != null) {
                                printByteArray(this.menuStrings[i]);
                                printByteArray(this.strings[49]);
                                printName(itemData[1]);
                                newLine((byte) 0);
                            }
                        }
                        newLine((byte) 0);
                        showPage(0, 2, -1);
                        break;
                    }
                    case 1:
                    case 4:
                        runMenu(1, choice);
                        break;
                    case 2:
                        runMenu(2, 2);
                        break;
                    case 3:
                        // Lists the four money slots as unsigned values.
                        drawRow(52, 4, false, false);
                        showPage(0, 2, -1);
                        break;
                    case 5:
                        // One link keyed 11 shows the state of option flag 11; choosing it calls
                        // handleMenu(5, 11), which flips the flag and closes the page, and the
                        // loop redraws until back.
                        do {
                            recordLine((short) 11);
                            printByteArray(testBit(11) ? this.strings[50] : this.strings[51]);
                            printBytes(this.strings[52]);
                        } while (showPage(1, 2, 5) != -3);
                        break;
                    case 6:
                        startScreen(this.strings[47]);
                        return this.midlet.showSaveMenu();
                    case 7:
                        this.midlet.resetSaves();
                        return true;
                    case 8:
                        this.midlet.destroyApp(false);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
            case 4: {
                // Menu 4 is the same sheet in buying mode: prices instead of values, links only
                // for affordable increases, and each purchase re-enters through handleMenu(0x400 |
                // page, key).
                boolean buying = menu == 4;
                do {
                    startScreen(this.menuLabels[1][choice]);
                    switch (choice) {
                        case 0:
                            drawRow(9, 2, false, buying);
                            newLine((byte) 0);
                            if (!buying) {
                                // Only the viewing sheet shows the derived stats 48 to 51 and the
                                // score.
                                drawRow(48, 4, false, false);
                                drawLabel((short) -1, this.strings[30], this.score);
                                newLine((byte) 0);
                            }
                            drawRow(0, 9, false, buying);
                            break;
                        case 1: {
                            // Talents 11 to 22 get separate links for raising attack (key b) and
                            // parry (key b + 48), each offered only while that share is below the
                            // other plus 5; talent 23 has one link and shows its level.
                            for (byte b = 11; b < 24; b++) {
                                int price;
                                boolean affordable = (price = getPrice(b)) <= this.energy && price >= 0;
                                int value = stat(b);
                                int shown;
                                if (buying) {
                                    shown = price;
                                } else {
                                    shown = stripLevel(value);
                                }
                                drawLabel((short) -1, getName(b), shown);
                                printChar(255);
                                if (b < 23) {
                                    byte attack = attackShare(value);
                                    byte parry = parryShare(value);
                                    if (buying && affordable && attack < parry + 5) {
                                        recordLine((short) b);
                                    }
                                    printByteArray(this.strings[53]);
                                    printNumber(attack);
                                    printChar(255);
                                    if (buying && affordable && parry < attack + 5) {
                                        recordLine((short) (b + 48));
                                    }
                                    printByteArray(this.strings[54]);
                                    printNumber(parry);
                                } else {
                                    if (buying && affordable) {
                                        recordLine((short) b);
                                    }
                                    printByteArray(this.strings[53]);
                                    printNumber(stripLevel(value));
                                }
                                newLine((byte) 2);
                            }
                            break;
                        }
                        case 2:
                            drawRow(24, 24, true, buying);
                            break;
                        case 3: {
                            short cost = 0;
                            for (short rule = 0; rule < 9; rule++) {
                                // Buying lists rules not yet owned, viewing lists owned ones.
                                if (buying ^ testBit(rule)) {
                                    if (buying) {
                                        cost = abilityPrice(rule);
                                        if (meetsRequirements(rule, false) && cost <= this.energy) {
                                            // Ability links use ids 96 and up so buyIncrease can tell
                                            // them apart.
                                            recordLine((short) (rule + 96));
                                            printChar(255);
                                        }
                                    }
                                    if (buying) {
                                        drawLabel((short) -1, getName(this.abilities[rule * 7]), cost);
                                        meetsRequirements(rule, true);
                                    } else {
                                        printName(this.abilities[rule * 7]);
                                        newLine((byte) 0);
                                    }
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } while (showPage(1, buying ? 3 : 2, menu << 8 | choice) != -3);
                break;
            }
            case 2:
                startScreen(this.menuLabels[2][choice]);
                do {
                    // Equipment pages 0 to 2 list items of that type with the equipped one marked,
                    // page 3 lists type 3 items as links, page 4 lists type 4 items without links
                    // plus key items.
                    switch (choice) {
                        case 0:
                        case 1:
                        case 2:
                            drawItems(this.state[6][choice], choice, true, true);
                            break;
                        case 3:
                            drawItems(-1, 3, true, false);
                            break;
                        case 4:
                            drawItems(-1, 4, false, false);
                            break;
                        default:
                            break;
                    }
                } while (showPage(1, choice <= 2 ? 4 : choice == 3 ? 3 : 2, 0x200 | choice) != -3);
                break;
            case 5:
                // Flips option flag choice and closes the calling page.
                setFlag(choice, !testBit(choice));
                return true;
            case 6:
                do {
                    switch (choice) {
                        case 0:
                            addCommand(this.infoCommand);
                            // The buy page offers every entry flagged in flagBuf at the
                            // pendingX-scaled price; the sell page offers each filled inventory
                            // slot at the pendingY-scaled price, keyed by slot.
                            for (short s = 0; s < this.entries.length; s++) {
                                if (isBitSet(this.flagBuf, s)) {
                                    drawOffer(true, s, s, this.pendingX);
                                }
                            }
                            break;
                        case 1:
                            for (short s = 0; s < this.state[5].length; s++) {
                                if (this.state[5][s] >= 0) {
                                    drawOffer(true, s, this.state[5][s], this.pendingY);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } while (showPage(1, 3, 0x600 | choice) != -3);
                removeCommand(this.infoCommand);
                break;
            case 7:
                removeCommand(this.menuCommand);
                // Choice -1 is the menu command on a screen: the main menu opens with a back
                // command, and the result is true, closing the screen page so run() reloads it,
                // unless the menu was left with back.
                if (choice == -1) {
                    addCommand(this.backCommand);
                    boolean stay = runMenu(0, 0) != -3;
                    removeCommand(this.backCommand);
                    addCommand(this.menuCommand);
                    return stay;
                }
                try {
                    // choice is the byte offset of a link's opcode in the current screen script,
                    // recorded by loadScreen; the script buffer still holds that screen because
                    // text and images use the other two resource kinds.
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(this.midlet.resourceData[2], 0, this.midlet.resourceLengths[2]));
                    stream.skip(choice);
                    // The opcode is re-read and its operands read in the order loadScreen skipped
                    // them.
                    switch (stream.readByte()) {
                        case 2:
                            this.currentScreen = stream.readShort();
                            break;
                        case 4:
                            // Check: talent id, difficulty expression, success screen, failure
                            // screen.
                            runCheck(stream.readByte(), (byte) readExpr(stream), stream.readShort(), stream.readShort());
                            break;
                        case 5:
                            runFight(stream);
                            break;
                        case 7:
                            // A link recorded by the stat opcode: a target whose stat index is not
                            // 9 returns to returnScreen, while stat 9 falls through to the save
                            // menu.
                            if (stream.readUnsignedByte() >> 1 != 9) {
                                this.currentScreen = this.returnScreen;
                                break;
                            }
                            // falls through to the save menu
                        case 15: {
                            startScreen(this.strings[47]);
                            this.midlet.showSaveMenu();
                            break;
                        }
                        case 17:
                            startGame();
                            this.currentScreen = stream.readShort();
                            break;
                        case 18:
                            loadAndRun(stream.readShort());
                            break;
                        case 19:
                            quit();
                            break;
                        case 22: {
                            // Shop: buy and sell price scales, the screen to continue with and the
                            // offer bitset, then the buy and sell menu.
                            this.pendingX = readExpr(stream);
                            this.pendingY = readExpr(stream);
                            short nextScreen = stream.readShort();
                            stream.read(this.flagBuf);
                            addCommand(this.backCommand);
                            runMenu(3, 6);
                            removeCommand(this.backCommand);
                            this.currentScreen = nextScreen;
                            break;
                        }
                        default:
                            break;
                    }
                    stream.close();
                } catch (Exception e) {
                }
                return true;
            default:
                break;
        }
        int entry = menu & 0xff;
        switch (menu >> 8) {
            case 2:
                switch (entry) {
                    case 0:
                    case 1:
                    case 2:
                        // Choosing the item already equipped unequips it; any other key equips
                        // that inventory slot.
                        this.state[6][entry] = choice == this.state[6][entry] ? (byte) -1 : (byte) choice;
                        break;
                    case 3: {
                        // The item adds its byte 2 to stat 9 and is used up only if stat 9
                        // actually changed, so it is kept when the group 0 cap absorbs it.
                        int before = stat(9);
                        addStat(0, 9, this.entries[this.state[5][choice]][2]);
                        if (before != stat(9)) {
                            this.state[5][choice] = -1;
                        }
                        break;
                    }
                    default:
                        break;
                }
                return true;
            case 4:
                buyIncrease(choice);
                return true;
            case 6:
                switch (entry) {
                    case 0: {
                        // Prices are in units of money position 1, which is what queryValue(53)
                        // returns; nothing is paid when the price is too high or the inventory is
                        // full.
                        int price = scaledPrice(choice, this.pendingX);
                        if (price <= queryValue(53) && addItem((byte) choice)) {
                            adjustStats(1, -price);
                        }
                        break;
                    }
                    case 1:
                        // Selling pays the pendingY-scaled price and empties the slot.
                        adjustStats(1, scaledPrice(this.state[5][choice], this.pendingY));
                        removeItem((byte) choice);
                        break;
                    default:
                        break;
                }
                return true;
            // Menus with no follow-up here keep their page open.
            default:
                return false;
        }
    }

    public void showNotify() {
        // Wakes the midlet's waiting thread when the canvas is shown again.
        if (this.midlet.waiting) {
            synchronized (this.midlet) {
                this.midlet.notify();
            }
        }
    }

    public void initState() {
        // Sizes every state array; state[5] and state[6] start at -1, meaning empty, and state[0]
        // is filled later with the name.
        this.state = new byte[7][];
        this.state[0] = null;
        this.state[1] = new byte[4];
        this.state[2] = newBitset(this.stateCount);
        this.state[3] = new byte[56];
        this.state[4] = new byte[56];
        this.state[5] = new byte[20];
        for (int i = 0; i < this.state[5].length; i++) {
            this.state[5][i] = -1;
        }
        this.state[6] = new byte[3];
        for (int i = 0; i < this.state[6].length; i++) {
            this.state[6][i] = -1;
        }
    }

    public void loadData() {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/main.dat"));
            System.gc();
            // Reads main.dat in a fixed order, with every count taken from the file itself; any
            // failure stops loading silently and leaves loaded false.
            stream.read();
            this.splashCount = stream.readByte();
            this.flags = new byte[stream.readUnsignedByte()];
            this.midlet.slotCount = stream.readUnsignedByte();
            this.keyItems = new byte[stream.readUnsignedByte() * 2];
            for (int i = 0; i < this.keyItems.length; i++) {
                this.keyItems[i] = stream.readByte();
            }
            this.stateCount = stream.readUnsignedByte();
            int templates = stream.readUnsignedByte();
            this.templateData = new byte[templates * 72];
            this.templateNames = new byte[templates * 2];
            for (int i = 0; i < templates; i++) {
                stream.readFully(this.templateNames, i * 2, 2);
                stream.readFully(this.templateData, i * 72, 72);
            }
            this.opponents = new byte[stream.readUnsignedByte() * 7];
            stream.readFully(this.opponents);
            this.entries = new byte[stream.readUnsignedByte()][];
            this.basePrices = new short[this.entries.length];
            // entry length by entry type
            byte[] entrySizes = {9, 4, 5, 3, 2};
            // Each entry record is a type byte, a price short and then length - 1 bytes, where the
            // type fixes the length.
            for (int i = 0; i < this.entries.length; i++) {
                byte type = stream.readByte();
                this.basePrices[i] = stream.readShort();
                byte length = entrySizes[type];
                this.entries[i] = new byte[length];
                this.entries[i][0] = type;
                stream.readFully(this.entries[i], 1, length - 1);
            }
            stream.readFully(this.abilities);
            this.midlet.slotSize = 18 + (this.stateCount - 1) / 8 + 1 + 52 + 4 + 52 + 4 + 20 + 3 + this.flags.length;
            this.names = readStrings(stream.readUnsignedByte(), stream);
            short chunkLimit = stream.readShort();
            this.scriptImageStart = stream.readByte();
            // Records of each resource kind (0 read by printText, 1 by loadImage, 2 by loadScreen)
            // are grouped into chunks: a new chunk starts at record 0 and whenever the running
            // length would pass chunkLimit. blockStarts lists each chunk's first record and
            // blockOffsets each record's end within its chunk; with a limit of 100 and lengths 40,
            // 50, 30, offsets are 40, 90 and 30, and record 2 starts a second chunk.
            for (int i = 0; i < 3; i++) {
                this.midlet.blockStarts[i] = new short[stream.readUnsignedByte()];
                this.midlet.blockOffsets[i] = new short[stream.readUnsignedShort()];
                int offset = 0;
                int largest = 0;
                int chunk = 0;
                for (int record = 0; record < this.midlet.blockOffsets[i].length; record++) {
                    int length = stream.readUnsignedShort();
                    if (length > largest) {
                        largest = length;
                    }
                    offset += length;
                    if (record == 0 || offset > chunkLimit) {
                        offset = length;
                        this.midlet.blockStarts[i][chunk++] = (short) record;
                    }
                    this.midlet.blockOffsets[i][record] = (short) offset;
                }
                // The buffer for each kind is sized to its longest single record.
                this.midlet.resourceData[i] = new byte[largest];
            }
            this.codeOffset = stream.readByte();
            this.widths = new byte[this.codeOffset];
            stream.readFully(this.widths);
            // One pair for each compound code from codeOffset + 3 to 255, which is 253 -
            // codeOffset pairs.
            this.symbolPairs = new byte[(253 - this.codeOffset) * 2];
            stream.readFully(this.symbolPairs);
            // One tree per plain symbol 0 to codeOffset + 2 that printSymbol can return as
            // context.
            this.decodeTrees = new short[this.codeOffset + 3][];
            byte[] symbols = new byte[256];
            for (int table = 0; table < this.codeOffset + 3; table++) {
                int symbolCount;
                if ((symbolCount = stream.readUnsignedByte()) > 0) {
                    stream.readFully(symbols, 0, symbolCount);
                    int nodes = stream.readUnsignedShort();
                    this.decodeTrees[table] = new short[nodes];
                    int symbol = 0;
                    int bitsLeft = 0;
                    int bits = 0;
                    // rebuilds the decode tree; lineEnds serves as a temporary stack of open branches
                    for (int node = 0; node < nodes; node++) {
                        if (--bitsLeft < 0) {
                            bits = stream.readUnsignedByte();
                            bitsLeft += 8;
                        }
                        // Nodes arrive in preorder, one bit each: 0 opens a branch and pushes its
                        // index, 1 is a leaf that takes the next symbol and closes the innermost
                        // open branch by storing the negative distance to the node after it. Bits
                        // 0, 0, 1, 1, 1 give branches at 0 and 1 and leaves at 2 to 4; node 1 gets
                        // 1 - 2 - 1 = -2, so bit 1 leads to 3, and node 0 gets -4, leading to 4.
                        if ((bits >> bitsLeft & 1) != 0) {
                            this.decodeTrees[table][node] = (short) (symbols[symbol++] & 0xff);
                            if (this.lineCount > 0) {
                                this.lineCount--;
                                // lineEnds is free before any text is printed, and lineCount
                                // returns to 0 once the tree is complete.
                                this.decodeTrees[table][this.lineEnds[this.lineCount]] = (short) (this.lineEnds[this.lineCount] - node - 1);
                            }
                        } else {
                            this.lineEnds[this.lineCount++] = (short) node;
                        }
                    }
                }
            }
            stream.readFully(this.skillAttributes);
            stream.readFully(this.encumbranceFactors);
            stream.readFully(this.neighbors);
            for (int i = 0; i < this.costTable.length; i++) {
                this.costTable[i] = stream.readShort();
            }
            this.vars = new byte[stream.readUnsignedByte()];
            stream.readFully(this.vars);
            stream.close();
            this.flagBuf = newBitset(this.entries.length);
            System.gc();
            this.splashStart = 2;
            // Text rows are 8 pixels, so the buffer height is the largest multiple of 8 that fits.
            this.rows = this.screenHeight / 8;
            this.width = this.screenWidth;
            this.height = this.rows * 8;
            this.buffer = Image.createImage(this.width, this.height);
            this.bufferGraphics = this.buffer.getGraphics();
            // Images 0 and 1 are the glyph sheet and the d20 background; the script's images start
            // at scriptImageStart.
            this.tileSheet = getImage(0);
            this.d20Background = getImage(1);
            this.tilesPerRow = this.tileSheet.getWidth() / 8;
            this.rightX = this.width - 12;
            this.rightEdge = this.width - 8;
            int columnWidth = 12;
            this.columnX = new int[4];
            for (int i = 0; i < this.columnX.length; i++) {
                this.columnX[i] = this.width + 2 - (4 - i) * columnWidth;
            }
            this.lastAction = 0;
            System.gc();
            this.loaded = true;
        } catch (Exception e) {
        }
        // Runs even after a failed load; without an autosave the game starts at screen 0.
        if (!this.midlet.loadAutoSave()) {
            this.currentScreen = 0;
        }
    }

    public boolean testBit(int index) {
        // Flag index maps to byte 3 - index / 8 of state[1], bit index % 8: flag 9 is bit 1 of
        // byte 2. Before a game exists every flag reads false.
        return this.state == null ? false : isBitSet(this.state[1], (3 - index / 8) * 8 + index % 8);
    }

    public void setFlag(int index, boolean value) {
        setBit(this.state[1], (3 - index / 8) * 8 + index % 8, value);
    }

    public boolean isBitSet(byte[] bits, int index) {
        // Bits are numbered from the lowest bit of byte 0 upward.
        return (bits[index / 8] >> index % 8 & 1) == 1;
    }

    public void setBit(byte[] bits, int index, boolean value) {
        int mask = 1 << index % 8;
        int pos = index / 8;
        if (value) {
            bits[pos] |= mask;
        } else {
            bits[pos] &= ~mask;
        }
    }

    boolean loadScreen(short screen) {
        try {
            // Entering screen 0 clears all script flags.
            if (screen == 0) {
                for (int i = 0; i < this.flags.length; i++) {
                    this.flags[i] = 0;
                }
            }
            if (this.state != null) {
                // award the points of the screen being left, once per state bit
                for (int i = 0; i < this.stackSize; i += 3) {
                    if (this.screenStack[i] == this.currentScreen) {
                        if (isBitSet(this.state[2], this.screenStack[i + 1])) {
                            break;
                        }
                        drawString(drawNumber(0, 24, this.screenStack[i + 2]) + 1, 24, this.strings[30]);
                        addScore(this.screenStack[i + 2]);
                        setBit(this.state[2], this.screenStack[i + 1], true);
                    }
                }
            }
            if (this.state != null) {
                // The game is autosaved before each screen runs, so a reload resumes on this
                // screen.
                this.midlet.saveRecord("autosave", saveState());
            }
            System.gc();
            int skipDepth = 0;
            if (!this.midlet.loadResourceChunk(2, screen)) {
                return false;
            }
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(this.midlet.resourceData[2], 0, this.midlet.resourceLengths[2]));
            int total = this.midlet.resourceLengths[2];
            // Script header: a triple count byte, then three shorts per triple.
            this.stackSize = stream.readUnsignedByte() * 3;
            for (int i = 0; i < this.stackSize; i++) {
                this.screenStack[i] = stream.readShort();
            }
            // Interprets opcodes until the script ends. skipDepth counts open conditional blocks
            // being skipped; skipped opcodes still read all their operands so the stream stays
            // aligned.
            while (true) {
                if (stream.available() <= 0) {
                    // At the end the last line is closed; if more items are queued than slots are
                    // free, the player drops some first, then every queued item not dropped is
                    // added.
                    newLine((byte) 0);
                    stream.close();
                    if (this.state != null) {
                        int free = 0;
                        for (int i = 0; i < 20; i++) {
                            if (this.state[5][i] == -1) {
                                free++;
                            }
                        }
                        if (free < this.pendingCount) {
                            discardItems(this.pendingCount - free);
                        }
                        for (int i = 0; i < this.pendingCount; i++) {
                            if (this.pendingKeys[i] != -1) {
                                addItem(this.pendingKeys[i]);
                            }
                        }
                        this.pendingCount = 0;
                    }
                    System.gc();
                    return true;
                }
                // position is the opcode's byte offset, stored as the key of any link recorded
                // here and used by handleMenu(7, key) to find it again.
                short position = (short) (total - stream.available());
                drawProgress(0, position, total);
                switch (stream.readUnsignedByte()) {
                    case 0: {
                        int textId = stream.readUnsignedShort();
                        if (skipDepth == 0) {
                            printText(textId);
                        }
                        continue;
                    }
                    case 1: {
                        int textA = stream.readUnsignedShort();
                        int textB = stream.readUnsignedShort();
                        if (skipDepth == 0) {
                            // Two text ids; flag 9 picks the first.
                            printText(testBit(9) ? textA : textB);
                        }
                        continue;
                    }
                    case 2:
                    case 17:
                    case 18: {
                        if (skipDepth == 0) {
                            recordLine(position);
                        }
                        // Jump, new game and download links carry a 2-byte screen id, read only
                        // when chosen.
                        stream.skip(2L);
                        continue;
                    }
                    case 3: {
                        int imageId = stream.readUnsignedByte();
                        if (skipDepth == 0) {
                            // Images for the script are numbered from scriptImageStart.
                            drawSprite((byte) (this.scriptImageStart + imageId));
                        }
                        continue;
                    }
                    case 4: {
                        if (skipDepth == 0) {
                            recordLine(position);
                        }
                        // Check link: a talent byte, a difficulty expression, then two screen
                        // shorts.
                        stream.skip(1L);
                        readExpr(stream);
                        stream.skip(4L);
                        continue;
                    }
                    case 5: {
                        if (skipDepth == 0) {
                            recordLine(position);
                        }
                        // Fight link: opponent count, two bytes per opponent, a flags byte and
                        // three screen shorts, then a fourth short followed by an expression only
                        // when that short is non-negative, as runFight reads it.
                        stream.skipBytes(stream.readUnsignedByte() * 2);
                        stream.skipBytes(7);
                        if (stream.readShort() >= 0) {
                            readExpr(stream);
                        }
                        continue;
                    }
                    case 6: {
                        int index = stream.readUnsignedByte();
                        int value = readExpr(stream);
                        if (skipDepth == 0) {
                            setVar(index, (byte) value);
                        }
                        continue;
                    }
                    case 7: {
                        int target = stream.readUnsignedByte();
                        int value = readExpr(stream);
                        if (skipDepth == 0) {
                            // The target byte packs the stat index above a group bit. A money
                            // change that would go below zero, or stat 9 below 5 afterwards,
                            // prints a message, adds a link to this opcode and raises skipDepth as
                            // a false condition would.
                            int group = target & 1;
                            int index = target >> 1;
                            if (index >= 52 && index < 56 && queryValue(index) + value < 0) {
                                printByteArray(this.strings[59]);
                                recordLine(position);
                                skipDepth++;
                            } else {
                                addStat(group, index, value);
                            }
                            if (stat(9) < 5) {
                                printByteArray(this.strings[60]);
                                recordLine(position);
                                skipDepth++;
                            }
                        }
                        continue;
                    }
                    case 8:
                        // Conditional: a false condition, or any condition inside a skipped block,
                        // opens one more skipped level. Example: an outer false if (depth 1)
                        // holding an inner if (depth 2) ignores the inner else, drops to 1 at the
                        // inner end, and the outer else brings it to 0.
                        if (readExpr(stream) != 0 && skipDepth <= 0) {
                            continue;
                        }
                        skipDepth++;
                        continue;
                    case 9:
                        // Else flips only between 0 and 1, so it affects only the innermost block
                        // whose condition was evaluated.
                        if (skipDepth != 0 && skipDepth != 1) {
                            continue;
                        }
                        skipDepth ^= 1;
                        continue;
                    case 10:
                        if (skipDepth > 0) {
                            skipDepth--;
                        }
                        continue;
                    case 11: {
                        int value = readExpr(stream);
                        if (skipDepth == 0) {
                            printNumber(value);
                        }
                        continue;
                    }
                    case 12: {
                        short amount = stream.readShort();
                        if (skipDepth == 0) {
                            addScore(amount);
                        }
                        continue;
                    }
                    case 13: {
                        byte item = stream.readByte();
                        if (skipDepth == 0) {
                            // Items are only queued here and given at the end of the script.
                            this.pendingKeys[this.pendingCount++] = item;
                        }
                        continue;
                    }
                    case 14: {
                        int signalId = stream.readUnsignedByte();
                        drawCentered(16, this.strings[61]);
                        if (skipDepth == 0) {
                            this.midlet.vibrate(signalId);
                        }
                        continue;
                    }
                    case 15:
                    case 19:
                        if (skipDepth == 0) {
                            recordLine(position);
                        }
                        continue;
                    case 20: {
                        int diceCount = readExpr(stream);
                        if (skipDepth == 0) {
                            int sum = 0;
                            // A positive count adds that many d6 to stat 9 and a negative count
                            // subtracts them; the number printed is the change that remained after
                            // the group 0 cap.
                            for (int i = 0; i < diceCount; i++) {
                                sum += nextRandom(6) + 1;
                            }
                            for (int i = 0; i > diceCount; i--) {
                                sum -= nextRandom(6) + 1;
                            }
                            int before = stat(9);
                            addStat(0, 9, sum);
                            printNumber(Math.abs(stat(9) - before));
                        }
                        continue;
                    }
                    case 21: {
                        int index = stream.readUnsignedByte();
                        if (skipDepth == 0) {
                            // Resets the group 0 modifier of the given stat to 0.
                            this.state[3][index] = 0;
                        }
                        continue;
                    }
                    case 22: {
                        if (skipDepth == 0) {
                            recordLine(position);
                        }
                        readExpr(stream);
                        readExpr(stream);
                        // Shop link: two price expressions, a screen short and the offer bitset,
                        // as handleMenu reads them.
                        stream.skip(2 + this.flagBuf.length);
                        continue;
                    }
                    case 23: {
                        int mask = stream.readUnsignedByte();
                        // Bit 0 set removes every carried item of each selected type; clear, only
                        // the equipped one is unequipped and dropped. Bits 1 to 5 select types 0
                        // to 4, so a mask of 6 drops the items equipped in slots 0 and 1.
                        boolean equippedOnly = (mask & 1) == 0;
                        for (int type = 0; type < 5 && skipDepth == 0; type++) {
                            mask >>= 1;
                            if ((mask & 1) != 0) {
                                if (!equippedOnly) {
                                    for (int slot = 0; slot < this.state[5].length; slot++) {
                                        byte[] itemData;
                                        if ((itemData = findItemData((byte) slot)) != null && itemData[0] == type) {
                                            removeItem((byte) slot);
                                        }
                                    }
                                    continue;
                                }
                                if (type < this.state[6].length && this.state[6][type] != -1) {
                                    this.state[5][this.state[6][type]] = -1;
                                    this.state[6][type] = -1;
                                }
                            }
                        }
                        continue;
                    }
                    case 24: {
                        int target = stream.readUnsignedShort();
                        if (skipDepth == 0) {
                            // Sets the screen that a failed stat-change link returns to when it
                            // does not concern stat 9.
                            this.returnScreen = (short) target;
                        }
                        continue;
                    }
                    default:
                        continue;
                }
            }
        } catch (Exception e) {
        }
        return true;
    }

    public void pause(boolean shortPause) {
        try {
            // 2 seconds, a quarter of that for a short pause, and a fifth of either with option
            // flag 11, giving 400 or 100 milliseconds.
            int delay = 2000;
            if (shortPause) {
                delay /= 4;
            }
            if (testBit(11)) {
                delay /= 5;
            }
            Thread.sleep(delay);
        } catch (Exception e) {
        }
    }

    public int charWidth(int code) {
        // Spaces are 2 pixels, glyphs their table width plus 1 pixel of spacing, and everything
        // else, such as link markers and image codes, 8 pixels.
        if (code == -1) {
            return 2;
        }
        if (code >= 0 && code < this.codeOffset) {
            return this.widths[code] + 1;
        }
        return 8;
    }

    public void loadAndRun(short nextScreen) {
        // Only a successful download replaces the state; the equipment is then re-derived, the
        // summary shown and play continues at nextScreen.
        if (this.midlet.downloadGame()) {
            resetState();
            handleMenu(0, 0);
            this.currentScreen = nextScreen;
        }
    }

    public void quit() {
        // The end page is shown first; saves are reset and the application closed only when the
        // upload succeeds.
        showEndScreen();
        if (this.midlet.uploadGame(this.state)) {
            this.midlet.resetSaves();
            this.midlet.destroyApp(false);
        }
    }

    public void clearScreen() {
        setClip();
        fillRect(0, 0, this.width, this.height, 16777215);
    }

    public void setClip() {
        this.bufferGraphics.setClip(0, 0, this.width, this.height);
    }

    public int drawChar(int x, int y, boolean inverted, int code) {
        int chWidth = charWidth(code);
        // The sheet is a grid of 8-pixel cells, tilesPerRow wide: with 16 per row, code 20 sits in
        // column 4 of row 1, so the sheet is drawn at x - 32, y - 8 inside a clip of the glyph's
        // width; inverted shifts it a further 4 pixels left.
        if (code >= 0) {
            this.bufferGraphics.setClip(x, y, chWidth, 8);
            if (this.tileSheet != null) {
                this.bufferGraphics.drawImage(this.tileSheet, x - code % this.tilesPerRow * 8 - (inverted ? 4 : 0), y - code / this.tilesPerRow * 8, Graphics.TOP | Graphics.LEFT);
            }
        }
        return x + chWidth;
    }

    public Image loadImage(int id) {
        if (this.midlet.loadResourceChunk(1, id)) {
            return Image.createImage(this.midlet.resourceData[1], 0, this.midlet.resourceLengths[1]);
        }
        return null;
    }

    public Image getImage(int id) {
        try {
            // Only one image is cached; the old one is released and garbage-collected before
            // loading, and a failed load leaves none cached.
            if (id != this.cachedImageId) {
                this.image = null;
                this.cachedImageId = -1;
                System.gc();
                if ((this.image = loadImage(id)) != null) {
                    this.cachedImageId = id;
                }
            }
        } catch (Exception e) {
        }
        return this.image;
    }

    public int measureBytes(byte[] data, int start, int end) {
        int total = 0;
        for (int pos = start; pos < end; pos++) {
            total += charWidth(data[pos]);
        }
        return total;
    }

    public int measureText(byte[] data) {
        return measureBytes(data, 0, data.length);
    }

    public void drawCentered(int y, byte[] text) {
        drawString((this.width - measureText(text)) / 2, y, text);
    }

    public int drawString(int x, int y, byte[] text) {
        for (int i = 0; i < text.length; i++) {
            int code = text[i] & 0xff;
            // Codes from codeOffset up, including the space 255, advance 2 pixels without drawing.
            if (code < this.codeOffset) {
                x = drawChar(x, y, false, code);
            } else {
                x += 2;
            }
        }
        return x;
    }

    public int drawNumber(int x, int y, int number) {
        // Draws at most the last two digits at fixed 4-pixel steps and no sign; the tens digit is
        // omitted below 10, and the result is always x + 9.
        int abs = Math.abs(number);
        if (abs >= 10) {
            drawChar(x, y, false, abs / 10 % 10);
        }
        drawChar(x + 4, y, false, abs % 10);
        return x + 8 + 1;
    }

    public int drawNumberBox(int x, int y, boolean selected, boolean signed, int number) {
        setClip();
        // The background is black when selected; a signed box is one character wider and starts
        // with glyph 11 (minus) or 10 (plus).
        fillRect(x - 1, y, (signed ? 3 : 2) * 8 / 2 + 1, 8, selected ? 0 : 16777215);
        if (signed) {
            if (number < 0) {
                drawChar(x, y, selected, 11);
            }
            if (number >= 0) {
                drawChar(x, y, selected, 10);
            }
            x += 4;
        }
        int abs = Math.abs(number);
        if (abs >= 10) {
            drawChar(x, y, selected, abs / 10 % 10);
        }
        drawChar(x + 4, y, selected, abs % 10);
        return x + 8 + 1;
    }

    public int drawLinkArrow(int x, int y, boolean checked) {
        // ~colour has the opposite low 24 bits, so the arrow contrasts with its box: white on
        // black when checked.
        int colour = checked ? 0 : 16777215;
        this.bufferGraphics.setColor(colour);
        fillRect(x, y, 8, 7, colour);
        this.bufferGraphics.setColor(~colour);
        this.bufferGraphics.drawLine(x + 1, y + 3, x + 6, y + 3);
        this.bufferGraphics.drawLine(x + 6, y + 3, x + 4, y + 1);
        this.bufferGraphics.drawLine(x + 6, y + 3, x + 4, y + 5);
        return x + 8;
    }

    public void drawPixel(int x, int y) {
        fillRect(x, y, 1, 1, 0);
    }

    public void drawDie(int x, int y, int value) {
        fillRect(x, y, 9, 9, 0);
        fillRect(x + 1, y + 1, 7, 7, 16777215);
        // Pips sit on a 3 by 3 grid at offsets 2, 4 and 6: one diagonal corner pair from 2 up, the
        // other from 4 up, the centre for odd values and the side centres only for 6.
        if (value >= 1 && value <= 6) {
            if (value >= 4) {
                drawPixel(x + 2, y + 2);
            }
            if (value >= 2) {
                drawPixel(x + 6, y + 2);
            }
            if (value == 6) {
                drawPixel(x + 2, y + 4);
            }
            if (value % 2 == 1) {
                drawPixel(x + 4, y + 4);
            }
            if (value == 6) {
                drawPixel(x + 6, y + 4);
            }
            if (value >= 2) {
                drawPixel(x + 2, y + 6);
            }
            if (value >= 4) {
                drawPixel(x + 6, y + 6);
            }
        }
    }

    // The result is rolled first; restoring the seed at the end keeps the random sequence
    // as if only that roll had been made.
    public int rollDice(int x, int y, boolean skip) {
        // Until fire is pressed or skip is set the face changes every 100 ms; after that each
        // frame is 100 ms longer, and at 500 the seed is restored, so the last animated face
        // equals the returned value.
        int delay = 100;
        long savedSeed = this.seed;
        int value = nextRandom(6) + 1;
        this.lastAction = 0;
        do {
            if (this.lastAction == FIRE) {
                skip = true;
            }
            if (skip) {
                delay += 100;
            }
            if (delay >= 500) {
                this.seed = savedSeed;
            }
            drawDie(x, y, nextRandom(6) + 1);
            repaint();
            sleepFrame(delay);
        } while (delay < 500);
        drawDie(x, y, value);
        this.lastAction = 0;
        return value;
    }

    public int rollD20(int x, int y, boolean skip) {
        // Same timing as rollDice; the frame drawn after the seed is restored shows the returned
        // value.
        int delay = 100;
        long savedSeed = this.seed;
        int value = nextRandom(20) + 1;
        this.lastAction = 0;
        do {
            if (this.lastAction == FIRE) {
                skip = true;
            }
            if (skip) {
                delay += 100;
            }
            if (delay >= 500) {
                this.seed = savedSeed;
            }
            setClip();
            this.bufferGraphics.setColor(16777215);
            this.bufferGraphics.drawImage(this.d20Background, x, y, Graphics.TOP | Graphics.LEFT);
            drawNumberBox(x + 6, y + 6, false, false, nextRandom(20) + 1);
            repaint();
            sleepFrame(delay);
        } while (delay < 500);
        this.lastAction = 0;
        return value;
    }

    public void sleepFrame(int delay) {
        try {
            Thread.sleep(delay);
        } catch (Exception e) {
        }
    }

    public byte getCategory(int index) {
        // Price category for costTable: ids 0 to 9 use 4, skills from 34 use 0, ids 10, 11, 13, 18
        // and 22 use 3, 23 uses 1, and the rest use 2.
        if (index >= 9 && index != 9) {
            if (index >= 34) {
                return 0;
            }
            switch (index) {
                case 10:
                case 11:
                case 13:
                case 18:
                case 22:
                    return 3;
                case 23:
                    return 1;
                default:
                    return 2;
            }
        }
        return 4;
    }

    public boolean isAvailable(int index) {
        // True for something not yet learned: a talent 11 to 23 at level 0 that heads a neighbors
        // group, or any other stat whose value is negative.
        int value = stat(index);
        if (index >= 11 && index < 24) {
            if (stripLevel(value) == 0) {
                for (int pos = 0; pos < this.neighbors.length; pos += 4) {
                    if (index == this.neighbors[pos]) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
        if (value < 0) {
            return true;
        }
        return false;
    }

    public int getPrice(int index) {
        byte category = getCategory(index);
        // Learning costs the row of the player's level; raising costs the row of the next level,
        // or -1 when that exceeds maxLevel. Stats 9 and 10 count their purchases in group 1
        // instead of their value, and levels above 31 use row 31.
        if (isAvailable(index)) {
            int level = stat(51);
            return this.costTable[level * 5 + category];
        }
        int level;
        if (index != 9 && index != 10) {
            level = stripLevel(stat(index)) + 1;
        } else {
            level = this.state[4][index] + 1;
        }
        if (level > maxLevel(index)) {
            return -1;
        }
        if (level >= 32) {
            level = 31;
        }
        return this.costTable[level * 5 + category];
    }

    public int maxLevel(int idx) {
        if (idx < 9) {
            // Attributes 0 to 8 reach 1.5 times their base, capped at 21: a base of 12 allows 18.
            return Math.min(baseStat(idx) * 3 / 2, 21);
        }
        if (idx == 9) {
            // Stat 9 allows (stat 6 + 1) / 2 purchases, stat 10 twice stat 6, and talents the
            // better of stats 5 and 7 plus 3.
            return (stat(6) + 1) / 2;
        }
        if (idx == 10) {
            return stat(6) * 2;
        }
        if (idx < 24) {
            return Math.max(stat(5), stat(7)) + 3;
        }
        // skillAttributes holds three stat ids for each skill from 24 on.
        int offset = (idx - 24) * 3;
        int maxVal = 0;
        for (int i = 0; i < 3; i++) {
            maxVal = Math.max(stat(this.skillAttributes[offset + i]), maxVal);
        }
        return maxVal + 3;
    }

    // Ids 48..95 raise the parry share of a talent, ids from 96 buy a special ability.
    public void buyIncrease(int itemId) {
        // Ids 11 to 22 and 48 to 95 raise a talent share: id / 48 picks parry (1) or attack (0),
        // and id 60 raises the parry of talent 12. Ids from 96 buy a rule; ids 0 to 10 and 23 to
        // 47 raise group 1 by one.
        if (itemId >= 11 && (itemId < 23 || itemId >= 48)) {
            if (itemId < 96) {
                byte toParry = (byte) (itemId / 48);
                byte toAttack = (byte) (1 - toParry);
                int talent = itemId % 48;
                int value = stat(talent);
                byte attack = (byte) (toAttack + attackShare(value));
                byte parry = (byte) (toParry + parryShare(value));
                this.energy -= getPrice(talent);
                // The packed value minus the base becomes the group 1 modifier, so stat(talent)
                // returns the packed form plus any group 0 modifier.
                this.state[4][talent] = (byte) (packTalent(attack, parry) - baseStat(talent));
            } else {
                int rule = itemId % 48;
                this.energy -= abilityPrice(rule);
                setFlag(rule, true);
            }
        } else {
            this.energy -= getPrice(itemId);
            this.state[4][itemId]++;
        }
    }

    public boolean meetsRequirements(short ruleId, boolean show) {
        boolean valid = true;
        // Each rule has requirement pairs at bytes 3-4 and 5-6: a negative first byte means the
        // second names another rule that must be owned (negative there means none), otherwise the
        // stat named first must reach the second. With show set, a heading is printed when
        // anything is missing, then every unmet requirement instead of stopping at the first.
        int offset = ruleId * 7;
        if (show && !meetsRequirements(ruleId, false)) {
            printBytes(this.strings[62]);
        }
        for (int pos = 3; pos < 7; pos += 2) {
            byte requirement = this.abilities[offset + pos];
            byte needed = this.abilities[offset + pos + 1];
            if (requirement < 0) {
                if (needed >= 0 && !testBit(needed)) {
                    valid = false;
                    if (!show) {
                        break;
                    }
                    printName(this.abilities[needed * 7]);
                    newLine((byte) 0);
                }
            } else if (stat(requirement) < needed) {
                valid = false;
                if (!show) {
                    break;
                }
                printName(requirement);
                printChar(255);
                printNumber(needed);
                newLine((byte) 0);
            }
        }
        if (show) {
            newLine((byte) 0);
        }
        return valid;
    }

    public short abilityPrice(int id) {
        // Bytes 1 and 2 form a big-endian signed price.
        return (short) (this.abilities[id * 7 + 1] << 8 | this.abilities[id * 7 + 2] & 0xff);
    }

    public void drawItems(int currentId, int type, boolean withKey, boolean withEquipped) {
        // Lists items of the given type from the inventory slots, each a link keyed by its slot
        // when withKey is set, marked as equipped when its slot is currentId.
        for (int i = 0; i < 20; i++) {
            byte[] data = findItemData((byte) i);
            if (data != null && data[0] == type) {
                if (withKey) {
                    recordLine((short) i);
                }
                if (withEquipped) {
                    printByteArray(i == currentId ? this.strings[50] : this.strings[51]);
                }
                printName(data[1]);
                newLine((byte) 0);
            }
        }
        if (type == 4) {
            // keyItems pairs a script flag with a name; a set flag lists it as a key item.
            for (int pos = 0; pos < this.keyItems.length; pos += 2) {
                if (this.flags[this.keyItems[pos]] != 0) {
                    printBytes(getName(this.keyItems[pos + 1]));
                }
            }
        }
    }

    public void discardItems(int count) {
        // Repeats until count items have been chosen; keys below 20 are inventory slots (the slot
        // in equipment slot 0 is never offered) and keys from 20 are queued items by index. Back
        // chooses nothing and the list is shown again.
        startScreen(this.strings[63]);
        int removed = 0;
        while (removed < count) {
            for (byte i = 0; i < 20; i++) {
                if (this.state[5][i] >= 0 && i != this.state[6][0]) {
                    drawLabel((short) i, getName(findItemData(i)[1]));
                }
            }
            newLine((byte) 0);
            for (byte i = 0; i < this.pendingCount; i++) {
                if (this.pendingKeys[i] >= 0) {
                    drawLabel((short) (i + 20), getName(this.entries[this.pendingKeys[i]][1]));
                }
            }
            int result = showPage(1, 2, -1);
            if (result >= 0) {
                if (result < 20) {
                    removeItem((byte) result);
                } else {
                    this.pendingKeys[result - 20] = -1;
                }
                removed++;
            }
        }
    }

    public void animateTransfer(boolean signedA, int valueA, int targetA, int xA, int yA, boolean signedB, int valueB, int targetB, int xB, int yB) {
        drawNumberBox(xA, yA, false, signedA, valueA);
        drawNumberBox(xB, yB, false, signedB, valueB);
        repaint();
        serviceRepaints();
        pause(true);
        // Both numbers move by one per step toward their targets with a short pause each; the loop
        // also stops once an unsigned number is not positive.
        while ((valueA != targetA || valueB != targetB) && (valueA > 0 || signedA) && (valueB > 0 || signedB)) {
            setClip();
            this.bufferGraphics.setColor(16777215);
            if (valueA != targetA) {
                fillRect(xA, yA, signedA ? 12 : 8, 8, 16777215);
            }
            if (valueB != targetB) {
                fillRect(xB, yB, signedB ? 12 : 8, 8, 16777215);
            }
            repaint();
            serviceRepaints();
            pause(true);
            if (valueA > targetA) {
                valueA--;
            }
            if (valueA < targetA) {
                valueA++;
            }
            if (valueB > targetB) {
                valueB--;
            }
            if (valueB < targetB) {
                valueB++;
            }
            drawNumberBox(xA, yA, false, signedA, valueA);
            drawNumberBox(xB, yB, false, signedB, valueB);
            repaint();
            serviceRepaints();
            pause(true);
        }
    }

    public byte getArmor(boolean all) {
        // Equipped armour gives its byte 3, minus one for flag 6, one for flag 5, and one for flag
        // 4 without 5 when it has the entry id of the template's first starting type 1 item,
        // floored at 0. With all set, byte 3 of every other carried armour is added.
        byte val = 0;
        byte[] data = getItemData((byte) 1);
        if (data != null) {
            val = data[3];
            if (testBit(4) && !testBit(5)) {
                byte armorSlot = -1;
                for (byte s = 0; s < 20; s++) {
                    byte entry = this.templateData[this.template * 72 + 4 + 48 + s];
                    if (entry >= 0 && this.entries[entry][0] == 1) {
                        armorSlot = entry;
                        break;
                    }
                }
                if (armorSlot == this.state[5][this.state[6][1]]) {
                    val--;
                }
            }
            if (testBit(5)) {
                val--;
            }
            if (testBit(6)) {
                val--;
            }
            if (val < 0) {
                val = 0;
            }
        }
        if (all) {
            for (byte id = 0; id < 20; id++) {
                if (id != this.state[6][1]) {
                    byte[] otherData = findItemData(id);
                    if (otherData != null && otherData[0] == 1) {
                        val += otherData[3];
                    }
                }
            }
            return val;
        }
        return val;
    }

    public byte getEncumbrance(byte attackType, boolean considerAll) {
        byte val = 0;
        // No talent gives 3; ids 11 to 38 use their factor, so armour 4 with factor -2 gives 2 and
        // with factor 2 gives 8, never below 0; other ids give 0.
        if (attackType < 0) {
            val = 3;
        } else if (attackType >= 11 && attackType < 39) {
            byte limit = this.encumbranceFactors[attackType - 11];
            byte armor = getArmor(considerAll);
            if (limit < 0) {
                val = (byte) (armor + limit);
            } else {
                val = (byte) (armor * limit);
            }
            if (val < 0) {
                val = 0;
            }
        }
        return val;
    }

    public byte stripLevel(int value) {
        return (byte) (value & 0x1f);
    }

    // Packs a level and its attack share: low five bits level, bits 5..7 extra attack points.
    public byte packTalent(byte attack, byte parry) {
        int level = attack + parry;
        // Example: attack 6 and parry 4 give level 10 and a base attack share of (10 - 4) / 2 = 3,
        // so 3 extra points are stored: 10 | 3 << 5 = 106, which attackShare turns back into 6.
        return (byte) ((level | attack - Math.max((level - 4) / 2, 0) << 5) & 0xff);
    }

    public byte attackShare(int value) {
        // Attack gets half the level above 4 plus the extra points in bits 5 to 7; parry gets the
        // rest of the level.
        return (byte) (Math.max((stripLevel(value) - 4) / 2, 0) + (value >> 5 & 7));
    }

    public byte parryShare(int value) {
        return (byte) (stripLevel(value) - attackShare(value));
    }

    public void drawColumnTitles(int yPos) {
        for (int i = 0; i < 4; i++) {
            drawString(this.columnX[i], yPos, this.columnTitles[i]);
        }
    }

    public void drawFighter(int x, int y, byte[] data, int index) {
        // Columns show fields 3, 4, 6 and 5 of the record; the player's row uses the entered name.
        int offset = index * 12;
        if (index == 0) {
            drawString(x, y, this.state[0]);
        } else {
            drawString(x, y, getName(data[offset + 0]));
        }
        drawNumberBox(this.columnX[0], y, false, false, data[offset + 3]);
        drawNumberBox(this.columnX[1], y, false, false, data[offset + 4]);
        drawNumberBox(this.columnX[2], y, false, false, data[offset + 6]);
        drawNumberBox(this.columnX[3], y, false, false, data[offset + 5]);
    }

    public boolean rollAttack(int value, int modifier, boolean fast) {
        // Succeeds when the d20 plus the modifier does not exceed the value; the box shows the
        // value less the modifier as the target.
        drawNumberBox(this.columnX[0], 8, true, false, value - modifier);
        return rollD20(0, 26, fast) + modifier <= value;
    }

    public boolean rollParry(int value, int modifier, boolean fast) {
        drawNumberBox(this.columnX[1], 16, true, false, Math.max(value - modifier, 0));
        return rollD20(this.width - this.d20Background.getWidth(), 26, fast) + modifier <= value;
    }

    public byte dealDamage(byte attacks, byte bonus, byte toughness, byte leTarget, int col, boolean halved, boolean tripled, boolean ignoreArmor) {
        int total = 0;
        int startX = 1;
        // The damage code gives dice in bits 5 to 7 and fixed points in bits 0 to 4; dice are
        // rolled with skipping, fixed points and bonus added, the sum tripled or halved, and
        // armour subtracted unless ignoreArmor, floored at 0. The calculation is shown along row
        // col.
        int dice = attacks >>> 5 & 7;
        int fixed = attacks & 0x1f;
        fillRect(this.d20Background.getWidth(), 24, this.width - this.d20Background.getWidth() * 2, 16, 16777215);
        if (!halved) {
            drawCentered(24, this.strings[64]);
        }
        for (int i = 0; i < dice; i++) {
            total += rollDice(this.width * (i + 1) / (dice + 1) - 4, 32, true);
        }
        repaint();
        int x = drawNumberBox(startX, col, true, false, total);
        if (fixed > 0) {
            x = drawNumberBox(x, col, false, true, fixed);
            total += fixed;
        }
        if (bonus != 0) {
            x = drawNumberBox(x, col, false, true, bonus);
            total += bonus;
        }
        int x2 = drawNumberBox(drawString(x, col, this.strings[49]), col, false, false, total);
        if (tripled) {
            int factor = 3;
            int x3 = drawNumberBox(drawString(x2, col, this.strings[65]), col, false, false, factor);
            total *= factor;
            x2 = drawNumberBox(drawString(x3, col, this.strings[49]), col, false, false, total);
        }
        if (halved) {
            int divisor = 2;
            int x3 = drawNumberBox(drawString(x2, col, this.strings[66]), col, false, false, divisor);
            total /= divisor;
            x2 = drawNumberBox(drawString(x3, col, this.strings[49]), col, false, false, total);
        }
        int x3 = drawString(x2, col, this.strings[67]);
        if (toughness > 0 && !ignoreArmor) {
            x3 = drawString(drawNumberBox(x3, col, false, true, -toughness), col, this.strings[68]);
            total -= toughness;
            if (total < 0) {
                total = 0;
            }
        }
        int resultX = drawString(x3, col, this.strings[49]);
        drawString(drawNumberBox(resultX, col, false, false, total), col, this.strings[69]);
        repaint();
        pause(false);
        if (total > 0) {
            // The result is counted down into the target's column and returned as the new value.
            animateTransfer(false, total, total, resultX, col, false, leTarget, leTarget - total, this.columnX[3], 8 * (halved ? 1 : 2));
            leTarget -= total;
        }
        return leTarget;
    }

    public int manoeuvreMin(int category) {
        switch (category) {
            case 1:
            case 2:
                return 1;
            case 3:
                return 8;
            default:
                return 0;
        }
    }

    public int manoeuvreMax(int category, int available, int weaponLevel) {
        // Point ranges for fight options: option 1 up to the weapon level, 2 anything available, 3
        // from 8 up to 8, or up to the weapon level with flag 0; available is the attack value
        // less one.
        switch (category) {
            case 1:
                return Math.min(available, weaponLevel);
            case 2:
                return available;
            case 3:
                if (testBit(0)) {
                    return Math.min(available, weaponLevel);
                }
                return Math.min(available, 8);
            default:
                return 0;
        }
    }

    public void fight(byte[] roster, int attacker, int defender, boolean surprised) {
        int attackerOffset = attacker * 12;
        int defenderOffset = defender * 12;
        byte attackPenalty = 0;
        byte parryPenalty = 0;
        byte damageBonus = 0;
        clearScreen();
        drawColumnTitles(0);
        drawFighter(0, 8, roster, attacker);
        drawFighter(0, 16, roster, defender);
        int chosen = 0;
        short option = 0;
        boolean unarmed = false;
        // Only the player picks an option: 0 is always offered, 1 to 3 need ability flag opt - 1,
        // a weapon (except option 2) and a non-empty point range.
        if (attacker == 0) {
            byte[] weaponData = getItemData((byte) 0);
            unarmed = weaponData == null;
            int available = roster[3] - 1;
            byte weaponLevel = weaponData != null ? stripLevel(stat(weaponData[8])) : (byte) 0;
            for (short opt = 0; opt < this.menuLabels[4].length; opt++) {
                if (opt == 0 || (opt == 2 || weaponData != null) && testBit(opt - 1) && manoeuvreMin(opt) <= manoeuvreMax(opt, available, weaponLevel)) {
                    drawLabel(opt, this.menuLabels[4][opt]);
                }
            }
            option = (short) showPage(1, 3, -1);
            showPage(2, 3, -1);
            if (option > 0) {
                chosen = chooseOption(this.menuLabels[4][option], (byte) 3, manoeuvreMin(option), manoeuvreMax(option, available, weaponLevel));
                showPage(2, 3, -1);
            }
            // Option 1 trades attack for damage, 2 attack for a harder parry by the defender, and
            // 3 sets the damage bonus to chosen - 8 with tripled damage.
            switch (option) {
                case 1:
                    attackPenalty += chosen;
                    damageBonus += chosen;
                    break;
                case 2:
                    attackPenalty += chosen;
                    parryPenalty += chosen;
                    break;
                case 3:
                    attackPenalty += chosen;
                    damageBonus = (byte) (chosen - 8);
                    break;
                default:
                    break;
            }
        }
        // Modifiers carried in field 9 are used up by this attack.
        byte attackMod = (byte) (attackPenalty + roster[attackerOffset + 9]);
        roster[attackerOffset + 9] = 0;
        byte parryMod = (byte) (parryPenalty + roster[defenderOffset + 9]);
        roster[defenderOffset + 9] = 0;
        if (option > 0) {
            int x = this.d20Background.getWidth() + 2;
            int y = 24;
            drawNumber(drawString(drawString(x, y, this.menuLabels[4][option]), y, this.strings[70]), y, chosen);
        }
        int damageRow = 6;
        if (rollAttack(roster[attackerOffset + 3], attackMod, testBit(11))) {
            // A hit can be parried unless the defender was surprised or field 11 already marks it
            // this round.
            if (!surprised && roster[defenderOffset + 11] == 0 && rollParry(roster[defenderOffset + 4], parryMod, testBit(11))) {
                drawCentered(32, this.strings[71]);
                switch (option) {
                    case 1:
                    case 2:
                        // After a parried option 1 or 2 the chosen points are carried to the
                        // attacker's next roll.
                        roster[attackerOffset + 9] = (byte) chosen;
                        break;
                    default:
                        break;
                }
                // An unarmed attacker parried by a defender holding an item takes the defender's
                // damage, halved, shown in row 1.
                if (unarmed && roster[defenderOffset + 1] != -1) {
                    roster[attackerOffset + 5] = dealDamage(roster[defenderOffset + 8], (byte) 0, (byte) 0, roster[attackerOffset + 5], damageRow * 8, true, false, false);
                }
                // Attackers whose type bits 0 and 1 are both set try a second roll against type >>
                // 2 even when parried; success sets the defender's field 10.
                if ((roster[attackerOffset + 7] & 3) == 3 && roster[defenderOffset + 10] == 0) {
                    repaint();
                    pause(false);
                    fillRect(0, 24, this.width, this.height, 16777215);
                    drawCentered(24, this.strings[72]);
                    if (rollAttack(roster[attackerOffset + 7] >> 2, 0, testBit(11))) {
                        drawCentered(32, this.strings[73]);
                        roster[defenderOffset + 10] = 1;
                    } else {
                        drawString(this.d20Background.getWidth() + 2, 32, this.strings[74]);
                    }
                }
            } else {
                // Unparried hit: option 3 triples damage, and type bits 0 to 2 equal to 5 ignore
                // armour.
                roster[defenderOffset + 5] = dealDamage(roster[attackerOffset + 8], damageBonus, roster[defenderOffset + 6], roster[defenderOffset + 5], damageRow * 8, false, option == 3, (roster[attackerOffset + 7] & 7) == 5);
                if (defender != 0 && !canAct(roster, defender)) {
                    printName(roster[defenderOffset + 0]);
                    printByteArray(this.strings[75]);
                    newLine((byte) 2);
                    showPage(2, 6, -1);
                }
            }
            // A successful attack marks the defender so it cannot parry again this round.
            roster[defenderOffset + 11] = 1;
        } else {
            drawString(this.d20Background.getWidth() + 2, 32, this.strings[74]);
            if (option == 3) {
                // A missed option 3 also leaves the attacker unable to parry this round.
                roster[attackerOffset + 11] = 1;
            }
        }
        repaint();
        pause(false);
    }

    public int selectTarget(byte[] roster, byte[] candidates, boolean countOnly) {
        // The player is drawn in row 1 and every able opponent in the next free row; countOnly
        // returns the first row after them, otherwise with two or more targets the user moves an
        // arrow and confirms with fire, and a single target is returned without asking.
        int selected = 0;
        int startX = countOnly ? 0 : 9;
        int y = 0;
        int targetCount = 0;
        int[] rows = new int[candidates.length];
        byte[] targets = new byte[candidates.length];
        clearScreen();
        drawColumnTitles(y);
        if (canAct(roster, 0)) {
            y += 8;
        }
        for (int i = 0; i < candidates.length; i++) {
            if (canAct(roster, candidates[i])) {
                if (candidates[i] != 0) {
                    y += 8;
                    rows[targetCount] = y;
                    targets[targetCount] = candidates[i];
                    if (!countOnly) {
                        drawLinkArrow(0, y, false);
                    }
                    drawFighter(startX, y, roster, candidates[i]);
                    targetCount++;
                } else {
                    drawFighter(startX, 8, roster, candidates[i]);
                }
            }
        }
        if (targetCount > 1 && !countOnly) {
            do {
                drawLinkArrow(0, y = rows[selected], true);
                repaint();
                waitInput();
                drawLinkArrow(0, y, false);
                switch (this.lastAction) {
                    case UP:
                    case LEFT:
                        if (selected > 0) {
                            selected--;
                        }
                        break;
                    case RIGHT:
                    case DOWN:
                        if (selected < targetCount - 1) {
                            selected++;
                        }
                        break;
                    default:
                        break;
                }
            } while (this.lastAction != FIRE);
        }
        if (countOnly) {
            return y / 8 + 1;
        }
        return targets[selected];
    }

    public int chooseOption(byte[] label, byte row, int limit, int max) {
        // Starts at the minimum; up and down move between limit and max, and fire confirms.
        int value = limit;
        drawString(0, row * 8, label);
        do {
            drawNumberBox(this.rightX, row * 8, false, true, value);
            repaint();
            waitInput();
            switch (this.lastAction) {
                case UP:
                    if (value < max) {
                        value++;
                    }
                    break;
                case DOWN:
                    if (value > limit) {
                        value--;
                    }
                    break;
                default:
                    break;
            }
        } while (this.lastAction != FIRE);
        return value;
    }

    public boolean canAct(byte[] roster, int attacker) {
        int offset = attacker * 12;
        // A fighter with type 0, which includes the player, can act only from 5 points up; others
        // act while above 0.
        return roster[offset + 5] > 0 && (roster[offset + 7] != 0 || roster[offset + 5] >= 5);
    }

    /**
     * Runs a fight: record 0 is the player, and the rest come from the opponents table. It loops
     * until the player picks a follow-up screen.
     */
    public void runFight(DataInputStream data) {
        try {
            this.turnCount = 0;
            // Record 0 is filled from the player's stats; each opponent adds a record from a type
            // index and a name byte.
            int count = data.readUnsignedByte() + 1;
            this.eventBuf = new byte[count * 12];
            byte[] actionOrder = new byte[count];
            fillStatus(this.eventBuf);
            int offset = 12;
            for (int i = 1; i < count; i++) {
                byte opponent = data.readByte();
                this.eventBuf[offset] = data.readByte();
                // Opponent record bytes 1..7 come from the 7-byte opponents entry.
                System.arraycopy(this.opponents, opponent * 7, this.eventBuf, offset + 1, 7);
                // Type 0 opponents carry an item whose damage code is copied from its entry; for
                // others byte 1 is itself the damage code and no item is left.
                if (this.eventBuf[offset + 7] == 0) {
                    this.eventBuf[offset + 8] = this.entries[this.eventBuf[offset + 1]][2];
                } else {
                    this.eventBuf[offset + 8] = this.eventBuf[offset + 1];
                    this.eventBuf[offset + 1] = -1;
                }
                offset += 12;
            }
            byte flags = data.readByte();
            // A non-zero high nibble lets the player take the defeated opponents' items
            // afterwards.
            boolean itemRoll = flags >> 4 != 0;
            // signed low nibble: free rounds for the player (positive) or the opponents (negative)
            byte level = (byte) ((byte) (flags << 4) >> 4);
            for (int i = 0; i < count; i++) {
                // Each fighter adds a d6 to initiative, and actionOrder is sorted so higher
                // initiative acts first.
                this.eventBuf[i * 12 + 2] += nextRandom(6) + 1;
                actionOrder[i] = (byte) i;
            }
            for (int a = 0; a < count; a++) {
                for (int b = a + 1; b < count; b++) {
                    if (this.eventBuf[actionOrder[a] * 12 + 2] < this.eventBuf[actionOrder[b] * 12 + 2]) {
                        byte temp = actionOrder[a];
                        actionOrder[a] = actionOrder[b];
                        actionOrder[b] = temp;
                    }
                }
            }
            short winJump = data.readShort();
            short loseJump = data.readShort();
            short bonusJump = data.readShort();
            short immediateJump = data.readShort();
            // Marks the stream at the expression after the fourth screen, so it can be evaluated
            // again each round.
            data.mark(0);
            int outcome = 0;
            byte alive;
            do {
                alive = 0;
                for (int i = 1; i < count; i++) {
                    if (canAct(this.eventBuf, i)) {
                        alive++;
                    }
                }
                // Free rounds skip the choice page; otherwise the page offers the win screen,
                // another round (key -1), the bonus screen or the immediate screen, or after a
                // loss a message with a link to the lose or bonus screen.
                if (level == 0) {
                    byte topRow = (byte) selectTarget(this.eventBuf, actionOrder, true);
                    // A player marked by a special hit loses field 10 points before each round's
                    // choice.
                    if (this.eventBuf[10] > 0) {
                        drawCentered(topRow * 8, this.strings[76]);
                        repaint();
                        pause(false);
                        this.eventBuf[5] -= this.eventBuf[10];
                        drawFighter(0, 8, this.eventBuf, 0);
                        repaint();
                        pause(false);
                    }
                    int mode;
                    if (canAct(this.eventBuf, 0)) {
                        if (alive == 0) {
                            drawLabel(winJump, this.strings[77]);
                        } else {
                            data.reset();
                            if (immediateJump >= 0 && readExpr(data) != 0) {
                                drawLabel(immediateJump, this.strings[80]);
                            } else {
                                drawLabel((short) -1, this.strings[78]);
                                if (bonusJump >= 0) {
                                    drawLabel(bonusJump, this.strings[79]);
                                }
                            }
                        }
                        mode = 1;
                    } else {
                        byte[] message;
                        switch (outcome) {
                            case 1:
                                message = this.strings[81];
                                break;
                            case 2:
                                message = this.strings[60];
                                break;
                            default:
                                message = this.strings[82];
                                this.eventBuf[5] = 0;
                                break;
                        }
                        short target;
                        if (this.eventBuf[5] <= 0) {
                            target = loseJump;
                        } else {
                            target = bonusJump;
                        }
                        printByteArray(message);
                        recordLine(target);
                        newLine((byte) 0);
                        mode = 0;
                    }
                    // A chosen link's key becomes the next screen, and -1 means another round;
                    // field 11 is cleared for the new round.
                    this.currentScreen = (short) showPage(mode, topRow, -1);
                    for (int i = 0; i < count; i++) {
                        this.eventBuf[i * 12 + 11] = 0;
                    }
                    this.turnCount++;
                } else {
                    this.currentScreen = -1;
                }
                if (this.currentScreen < 0) {
                    // Fighters act in initiative order; with free rounds only the favoured side
                    // attacks and its attacks count as surprise. The round ends early once the
                    // player falls below 5.
                    for (int idx = 0; idx < count; idx++) {
                        byte actor = actionOrder[idx];
                        if (canAct(this.eventBuf, actor)) {
                            if (actor == 0) {
                                if (level >= 0) {
                                    fight(this.eventBuf, actor, selectTarget(this.eventBuf, actionOrder, false), level > 0);
                                    if (level > 0) {
                                        level--;
                                    }
                                }
                            } else if (level <= 0) {
                                fight(this.eventBuf, actor, 0, level < 0);
                                if (level < 0) {
                                    level++;
                                }
                            }
                            // Below 5: outcome 1 when points remain, the attacker is type 0 and a
                            // bonus screen exists; otherwise outcome 2, which also sets the player
                            // to 0; at 0 or less outcome 3.
                            if (this.eventBuf[5] < 5) {
                                if (this.eventBuf[5] > 0) {
                                    if (this.eventBuf[actor * 12 + 7] == 0 && bonusJump >= 0) {
                                        outcome = 1;
                                        break;
                                    }
                                    outcome = 2;
                                    this.eventBuf[5] = 0;
                                    break;
                                }
                                outcome = 3;
                                break;
                            }
                        }
                    }
                }
            } while (this.currentScreen < 0);
            // The player's loss is written into group 0 so stat 9 equals the fight's final value.
            this.state[3][9] -= stat(9) - this.eventBuf[5];
            // After winning a fight with loot, each remaining opponent item is a link; taking one
            // moves it into the inventory if there is room, until back.
            if (itemRoll && alive == 0) {
                int current = -1;
                startScreen(this.strings[83]);
                do {
                    if (current >= 0 && addItem(this.eventBuf[current * 12 + 1])) {
                        this.eventBuf[current * 12 + 1] = -1;
                    }
                    for (int m = 1; m < count; m++) {
                        if (this.eventBuf[m * 12 + 1] >= 0) {
                            drawLabel((short) m, getName(this.entries[this.eventBuf[m * 12 + 1]][1]));
                        }
                    }
                    drawLabel((short) -1, this.strings[78]);
                } while ((current = showPage(1, 2, -1)) >= 0);
            }
            this.eventBuf = null;
        } catch (Exception e) {
        }
    }

    public int scaledPrice(int index, int scale) {
        // Scale is a percentage added to the base: base 40 with 25 gives 50, with -50 gives 20.
        return this.basePrices[index] * (100 + scale) / 100;
    }

    public void drawOffer(boolean visible, short targetId, int index, int scale) {
        byte[] name = getName(this.entries[index][1]);
        int price = scaledPrice(index, scale);
        if (!visible) {
            targetId = -1;
        }
        drawLabel(targetId, name, price);
    }

    public synchronized int waitInput() {
        try {
            // Blocks until keyPressed or commandAction notifies; both are synchronized on this
            // canvas like this method.
            wait();
        } catch (Exception e) {
        }
        return this.lastAction;
    }

    public int rollCheck(byte talent, int row, int modifier, int modifierRow, int pool, int poolRow) {
        // Rolls a d20 against checkValue(talent) and returns the margin, negative on failure. A
        // modifier is applied, animated from its row, only when it can change the outcome: a
        // failing roll with a modifier of at most 0, or a passing roll with a positive one. Value
        // 12, roll 14 and modifier -3 give 11 and margin 1.
        int boxWidth = 9;
        int boxX = this.rightEdge - 1;
        int y = row * 8;
        fillRect(boxX, y, boxWidth, 8, 0);
        repaint();
        int roll = rollD20(this.width - 36, 43, false);
        drawNumberBox(this.rightEdge, y, false, false, roll);
        repaint();
        int result = checkValue(talent) - roll;
        if (modifierRow >= 0 && ((result < 0) ^ (modifier > 0))) {
            animateTransfer(true, modifier, 0, this.rightX, modifierRow * 8, false, roll, roll + modifier, this.rightEdge, y);
            roll += modifier;
            result -= modifier;
        }
        // With a pool row, a failed roll is covered by pool points up to the shortfall, shown
        // moving into the roll, and the margin is left for the caller to deduct; a negative pool
        // is charged against a passing roll's margin.
        if (poolRow >= 0) {
            int used = Math.min(Math.max(-result, 0), pool);
            if ((result < 0) ^ (used < 0)) {
                animateTransfer(false, roll, roll - used, this.rightEdge, y, true, pool, pool - used, this.rightX, poolRow * 8);
                if (used < 0) {
                    drawNumberBox(this.rightX, poolRow * 8, false, true, pool);
                    result += used;
                }
            }
        }
        return result;
    }

    public int checkValue(byte itemIndex) {
        // Stats and skills check against their value; talent 23 against a fifth of stats 2, 4 and
        // 7 plus its level; other talents against stat 48 plus their attack share, less 2 when
        // resolveTalent substitutes.
        if (itemIndex < 11 || itemIndex >= 24) {
            return stat(itemIndex);
        }
        if (itemIndex == 23) {
            return roundedDivide(stat(2) + stat(4) + stat(7), 5) + stripLevel(stat(itemIndex));
        }
        int result = stat(48);
        byte id = resolveTalent(itemIndex);
        if (id != itemIndex) {
            result -= 2;
        }
        return result + attackShare(stat(id));
    }

    public void drawCheckValue(byte itemIndex, int y) {
        drawString(0, y, getName(itemIndex));
        drawNumberBox(this.width - 24, y, false, false, checkValue(itemIndex));
    }

    public int runSimpleCheck(byte talent, byte modifier) {
        clearScreen();
        drawString(0, 0, this.strings[84]);
        byte[] label;
        if (modifier < 0) {
            label = this.strings[85];
        } else if (modifier > 0) {
            label = this.strings[86];
        } else {
            label = this.strings[87];
        }
        drawString(0, 8, label);
        drawNumberBox(this.rightX, 8, false, true, modifier);
        drawCheckValue(talent, 24);
        return rollCheck(talent, 3, modifier, 1, 0, -1);
    }

    public int runSkillCheck(byte talent, byte modifier) {
        // The pool is the skill value less the modifier and the encumbrance over all armour; each
        // of the three attribute rolls that fails draws its shortfall from it. Value 5 and
        // modifier 2 give a pool of 3, and failing by 1 twice leaves 1, a success.
        int idx = (talent - 24) * 3;
        int value = stat(talent);
        clearScreen();
        int x = drawString(0, 0, this.strings[88]);
        byte[] label;
        if (modifier < 0) {
            label = this.strings[85];
        } else if (modifier > 0) {
            label = this.strings[86];
        } else {
            label = this.strings[87];
        }
        drawString(x, 0, label);
        drawNumberBox(this.rightX, 0, false, true, modifier);
        drawString(0, 8, getName(talent));
        drawNumberBox(this.rightX, 8, false, true, value);
        for (int i = 0; i < 3; i++) {
            drawCheckValue(this.skillAttributes[idx + i], (i + 2) * 8);
        }
        int remaining = value - modifier;
        int noModifier = 0;
        drawString(0, 40, this.strings[89]);
        drawNumberBox(this.rightX, 40, false, true, remaining);
        byte penalty = getEncumbrance(talent, true);
        if (penalty > 0) {
            drawString(0, 48, this.strings[46]);
            drawNumberBox(this.rightEdge, 48, false, false, penalty);
            repaint();
            pause(false);
            animateTransfer(false, penalty, 0, this.rightEdge, 48, true, remaining, remaining - penalty, this.rightX, 40);
            remaining -= penalty;
            fillRect(0, 48, this.width, 8, 16777215);
        }
        for (int i = 0; i < 3; i++) {
            int result = rollCheck(this.skillAttributes[idx + i], (byte) (i + 2), noModifier, -1, remaining, 5);
            if (result < 0) {
                remaining += result;
                if (remaining < 0) {
                    return remaining;
                }
            }
        }
        return Math.max(0, remaining);
    }

    public void runCheck(byte talent, byte modifier, short successScreen, short failScreen) {
        int result = 0;
        // Ids 0..9 and 11..23 are simple checks; 24..47 are skill checks.
        if (talent >= 0 && talent <= 9 || talent >= 11 && talent < 24) {
            result = runSimpleCheck(talent, modifier);
        } else if (talent >= 24 && talent < 48) {
            result = runSkillCheck(talent, modifier);
        }
        // Any other id leaves the result 0, and a margin of 0 counts as success.
        this.lastResult = result;
        byte[] message;
        if (result >= 0) {
            message = this.strings[90];
            this.currentScreen = successScreen;
        } else {
            message = this.strings[91];
            this.currentScreen = failScreen;
        }
        drawString(0, 56, message);
        repaint();
        pause(false);
    }

    public void fillRect(int x, int y, int width, int height, int color) {
        // The clip stays on the rectangle afterwards, so code that draws elsewhere sets its own
        // clip.
        this.bufferGraphics.setColor(color);
        this.bufferGraphics.setClip(x, y, width, height);
        this.bufferGraphics.fillRect(x, y, width, height);
    }

    // Redraws a text row from the buffer itself, shifted by the given number of rows.
    public void restoreRow(int row, int offset) {
        // A negative offset pulls rows up: offset -1 fills row r with the old row r + 1.
        this.bufferGraphics.setClip(0, row * 8, this.width, 8);
        this.bufferGraphics.drawImage(this.buffer, 0, offset * 8, Graphics.TOP | Graphics.LEFT);
    }

    public void clearRow(int row) {
        this.progressX = 0;
        fillRect(0, row * 8, this.width, 8, 16777215);
    }

    public void drawProgress(int row, int filled, int total) {
        // The bar width is proportional to filled over total, so 50 of 200 on a 128-pixel row is
        // 32 pixels; it is redrawn and flushed only when that width changes, and clearRow resets
        // the remembered width.
        if (total > 0 && (this.progressWidth = this.width * filled / total) != this.progressX) {
            fillRect(0, row * 8, this.progressWidth, 7, 0);
            repaint();
            serviceRepaints();
            this.progressX = this.progressWidth;
        }
    }

    public synchronized void commandAction(Command command, Displayable display) {
        // Commands become negative actions so showPage can tell them from game actions.
        if (command == this.menuCommand) {
            this.lastAction = -1;
        }
        if (command == this.backCommand) {
            this.lastAction = -3;
        }
        if (command == this.infoCommand) {
            this.lastAction = -2;
        }
        notify();
    }

    public synchronized void keyPressed(int keyCode) {
        // The game action replaces the previous input; only the latest key is kept.
        this.lastAction = getGameAction(keyCode);
        notify();
    }

    public void paint(Graphics g) {
        // A splash image, when set, is centred instead of the buffer; before loading finishes
        // nothing is drawn.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (this.splash != null) {
            g.drawImage(this.splash, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else if (this.loaded) {
            g.setColor(16777215);
            g.fillRect(0, this.height, this.screenWidth, this.screenHeight - this.height);
            g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void showEndScreen() {
        // Four lines of end text, shown as a normal page that waits for input.
        printByteArray(this.strings[92]);
        newLine((byte) 2);
        printByteArray(this.strings[93]);
        printByteArray(this.strings[94]);
        printByteArray(this.strings[95]);
        newLine((byte) 0);
        showPage(0, 0, -1);
    }
}
