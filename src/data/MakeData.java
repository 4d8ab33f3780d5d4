// Writes the game's data files (strings.dat, main.dat, text*.dat, pics*.dat, para*.dat) into the
// folder named by the first argument. The build runs it as: java src/data/MakeData.java target/classes
// The layouts are the ones GameCanvas.loadStrings, loadData, loadScreen and printText read.

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import javax.imageio.ImageIO;

/**
 * All builder methods share the static lists below, so main must call them in its order. Entries
 * come before screens, because the shop bitmap is sized from entryCount and the tavern gift reads
 * potion. Screens come before the name table and the Huffman step, because screens registers names
 * and every text.
 */
public class MakeData {

    /**
     * Written to strings.dat as a count byte, then per string a length byte and one code() byte
     * per character; count and lengths are single bytes, so both must stay below 256, and any
     * character without a code() value stops the build.
     */
    static final String[] STRINGS = {
        "Wer bist du:", "Wähle deinen Helden", "Waffe", "Rüstung", "Schild",
        "Held", "Werte", "Ausrüstung", "Geld", "Steigern", "Optionen", "Spielstand", "Neues Spiel", "Beenden",
        "Eigenschaften", "Kampftalente", "Talente", "Sonderfertigkeiten", "Tränke", "Sonstiges",
        "Kaufen", "Verkaufen", "Angriff", "Wuchtschlag", "Finte", "Todesstoß", "Ein Held", "Eine Heldin",
        "Menü", "Händler", "AP", "AT ", " PA ", " INI ", "TP ", "W6+", " RS ", " BE ",
        "Lebensenergie", "Silbertaler", "Schaden", "KK-Zuschlag", "AT-Mod", "PA-Mod", "INI-Mod",
        "Rüstungsschutz", "Behinderung", "Spielstand", ", ", ": ", "+ ", "- ", "Schneller Modus",
        "AT ", "PA ", "AT", "PA", "RS", "LE",
        "Dafür fehlt dir das Geld. ", "Du bist zu schwer verletzt. ", "Ein Signal ertönt.",
        "Voraussetzungen:", "Zu viel Gepäck.", "Treffer.", "x", "/", " ", "RS", "SP", ": ",
        "Pariert.", "Gift.", "Vergiftet.", "Daneben.", " ist besiegt.", "Das Gift wirkt.",
        "Sieg. Weiter", "Weiter", "Fliehen", "Kampf beenden", "Verletzt fliehst du. ", "Du bist besiegt. ",
        "Beute", "Eigenschaftsprobe", "erleichtert", "erschwert", "ohne Zuschlag", "Talentprobe ",
        "Talentpunkte", "Gelungen.", "Misslungen.", "Ende des Abenteuers",
        "Dein Held wird jetzt auf dem Server gespeichert. ",
        "Gib dazu deinen Benutzernamen und ein Passwort ein. ", "Mit dem Feuerknopf geht es weiter.",
        "Held speichern", "Held laden", "Speichern", "Laden"
    };

    // names 0..55 name the stats
    static final String[] STAT_NAMES = {
        "Mut", "Klugheit", "Intuition", "Charisma", "Fingerfertigkeit", "Gewandtheit", "Konstitution",
        "Körperkraft", "Sozialstatus", "Lebensenergie", "Ausdauer",
        "Dolche", "Fechtwaffen", "Hiebwaffen", "Infanteriewaffen", "Kettenwaffen", "Stäbe", "Säbel",
        "Raufen", "Ringen", "Schwerter", "Zweihänder", "Speere", "Schusswaffen",
        "Athletik", "Klettern", "Körperbeherrschung", "Schleichen", "Schwimmen", "Selbstbeherrschung",
        "Sich verstecken", "Sinnesschärfe", "Zechen", "Taschendiebstahl", "Menschenkenntnis", "Überreden",
        "Etikette", "Fährtensuchen", "Orientierung", "Wildnisleben", "Götter und Kulte", "Rechnen",
        "Sagen und Legenden", "Heilkunde Wunden", "Holzbearbeitung", "Kochen", "Lederarbeiten",
        "Schlösser knacken", "Attacke", "Parade", "Initiative", "Stufe",
        "Dukaten", "Silbertaler", "Heller", "Kreuzer"
    };

    // font 0..74 as charCode numbers them: rows 0..6 top down, '#' set
    static final String[] FONT = {
        "...|###|#.#|#.#|#.#|###", "...|.#.|##.|.#.|.#.|###", "...|###|..#|###|#..|###",
        "...|###|..#|.##|..#|###", "...|#.#|#.#|###|..#|..#", "...|###|#..|###|..#|###",
        "...|###|#..|###|#.#|###", "...|###|..#|..#|.#.|.#.", "...|###|#.#|###|#.#|###",
        "...|###|#.#|###|..#|###", "...|...|.#.|###|.#.|...", "...|...|...|###|...|...",
        "....|.##.|#..#|####|#..#|#..#", "....|###.|#..#|###.|#..#|###.", "....|.###|#...|#...|#...|.###",
        "....|###.|#..#|#..#|#..#|###.", "....|####|#...|###.|#...|####", "....|####|#...|###.|#...|#...",
        "....|.###|#...|#.##|#..#|.###", "....|#..#|#..#|####|#..#|#..#", "...|###|.#.|.#.|.#.|###",
        "....|..##|...#|...#|#..#|.##.", "....|#..#|#.#.|##..|#.#.|#..#", "....|#...|#...|#...|#...|####",
        ".....|#...#|##.##|#.#.#|#...#|#...#", "....|#..#|##.#|#.##|#..#|#..#", "....|.##.|#..#|#..#|#..#|.##.",
        "....|###.|#..#|###.|#...|#...", "....|.##.|#..#|#..#|#.#.|.#.#", "....|###.|#..#|###.|#.#.|#..#",
        "....|.###|#...|.##.|...#|###.", "...|###|.#.|.#.|.#.|.#.", "....|#..#|#..#|#..#|#..#|.##.",
        ".....|#...#|#...#|#...#|.#.#.|..#..", ".....|#...#|#...#|#.#.#|##.##|#...#", "....|#..#|#..#|.##.|#..#|#..#",
        "...|#.#|#.#|.#.|.#.|.#.", "....|####|...#|.##.|#...|####",
        "#..#|....|.##.|#..#|####|#..#", "#..#|....|.##.|#..#|#..#|.##.", "#..#|....|#..#|#..#|#..#|.##.",
        "....|....|.###|#..#|#..#|.###", "....|#...|###.|#..#|#..#|###.", "...|...|.##|#..|#..|.##",
        "....|...#|.###|#..#|#..#|.###", "....|....|.##.|####|#...|.###", "...|..#|.#.|###|.#.|.#.",
        "....|....|.###|#..#|.###|...#|.##.", "....|#...|###.|#..#|#..#|#..#", ".|#|.|#|#|#",
        "..|.#|..|.#|.#|.#|#.", "...|#..|#..|#.#|##.|#.#", ".|#|#|#|#|#",
        ".....|.....|####.|#.#.#|#.#.#|#.#.#", "....|....|###.|#..#|#..#|#..#", "....|....|.##.|#..#|#..#|.##.",
        "....|....|###.|#..#|#..#|###.|#...", "....|....|.###|#..#|#..#|.###|...#", "...|...|#.#|##.|#..|#..",
        "....|....|.###|##..|..##|###.", "...|.#.|###|.#.|.#.|..#", "....|....|#..#|#..#|#..#|.###",
        "...|...|#.#|#.#|#.#|.#.", ".....|.....|#...#|#.#.#|#.#.#|.#.#.", "....|....|#..#|.##.|.##.|#..#",
        "....|....|#..#|#..#|.###|...#|.##.", "....|....|####|..#.|.#..|####",
        "#..#|....|.###|#..#|#..#|.###", "#..#|....|.##.|#..#|#..#|.##.", "#..#|....|#..#|#..#|#..#|.###",
        "....|.##.|#..#|#.#.|#..#|#.#.|#...", ".|.|#|.|#|.", ".|.|.|.|.|#|#", ".|.|.|.|.|#",
        "...|..#|..#|.#.|#..|#.."
    };

    /**
     * Each constant is the position of its screen in the list screens() returns, which adds them
     * in this same order; links, checks and fights name their targets by these numbers, so a new
     * screen must be added in step in both places.
     */
    static final int TITLE = 0, VILLAGE = 1, TAVERN = 2, MEAL = 3, SHOP = 4, FOREST = 5, CHECK_OK = 6,
            CHECK_FAIL = 7, FIGHT_WON = 8, FIGHT_LOST = 9, FLED = 10;
    /**
     * main assigns it before calling screens(), since the TAVERN script writes its value into a
     * gift opcode at build time.
     */
    static int potion; // the tavern's gift

    /**
     * The index in this list is the name id written into entries, templates, opponents and
     * abilities; main writes the whole list only after the last nameId call.
     */
    static final List<byte[]> names = new ArrayList<>();
    /**
     * The position in this list is the text id that Script.text writes, and the same order becomes
     * the order of the Huffman-coded records in the text files.
     */
    static final List<String> texts = new ArrayList<>();
    /**
     * Item entries back to back with no length prefix: type byte, 16-bit big-endian price, then
     * that entry's own bytes.
     */
    static final ByteArrayOutputStream entries = new ByteArrayOutputStream();
    /**
     * Number of entries so far, which is also the index the next entry() returns; written as one
     * byte ahead of the entries.
     */
    static int entryCount;

    // the symbol code that GameCanvas.charCode gives, 255 for a space
    static int code(char ch) {
        // Digits give 0..9, capitals start at 12 ('A' is 12, 'Z' is 37) and small letters at 41
        // ('a' is 41, 'z' is 66); the lookup below fills 10, 11, 38..40 and 67..74, so 0..74 are
        // each used once, matching the 75 FONT entries.
        if (ch >= '0' && ch <= '9') return ch - '0';
        if (ch >= 'A' && ch <= 'Z') return ch - 'A' + 12;
        if (ch >= 'a' && ch <= 'z') return ch - 'a' + 41;
        int i = "+-ÄÖÜäöüß:,./".indexOf(ch);
        // The character's position in the string picks the value at the same position: 'ß' at
        // position 8 gives 70, and '/' at position 12 gives 74.
        if (i >= 0) return new int[] {10, 11, 38, 39, 40, 67, 68, 69, 70, 71, 72, 73, 74}[i];
        if (ch == ' ') return 255;
        // Any other character, a newline included, ends the build here; newlines in screen texts
        // go through symbols() instead.
        throw new IllegalArgumentException("no symbol for '" + ch + "'");
    }

    /**
     * One byte per character, so the byte count equals s.length() and callers write that as the
     * length; a space becomes 255 and no terminator is added.
     */
    static byte[] encode(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) b[i] = (byte) code(s.charAt(i));
        return b;
    }

    static int nameId(String name) {
        // Duplicates are not merged: "Säbel" is registered once as a stat name and again for the
        // weapon, giving two ids with the same bytes.
        names.add(encode(name));
        return names.size() - 1;
    }

    static int entry(int type, int price, int... bytes) {
        // ByteArrayOutputStream.write keeps only the low 8 bits, so price >> 8 followed by price
        // gives a big-endian short, and an extra byte of -1 lands as 255; entry(2, 6, id, -1, 3,
        // -1) writes 2, 0, 6, id, 255, 3, 255.
        entries.write(type);
        entries.write(price >> 8);
        entries.write(price);
        for (int b : bytes) entries.write(b);
        // Returns the index before counting up, so the first entry is 0; in main this numbers
        // Schwert 0 through Kettenhemd 9.
        return entryCount++;
    }

    static int weapon(String name, int price, int damage, int kkFrom, int kkStep, int at, int pa, int ini, int talent) {
        // Type 0, then name id, damage, kkFrom, kkStep, at, pa, ini and talent in that order;
        // talent is a stat index, e.g. Schwert passes 20, "Schwerter" in STAT_NAMES. The name is
        // registered here, so new name ids are handed out while entries are being created.
        return entry(0, price, nameId(name), damage, kkFrom, kkStep, at, pa, ini, talent);
    }

    // packed damage: dice in bits 5..7, bonus in bits 0..4
    static int dice(int count, int bonus) {
        // dice(1, 4) is 32 | 4 = 36; count must stay below 8 and bonus below 32, or the fields
        // overlap.
        return count << 5 | bonus;
    }

    // a talent's packed value as GameCanvas.packTalent makes it
    static int talent(int attack, int parry) {
        int level = attack + parry;
        // The low five bits hold attack + parry, and bits 5 and up hold attack minus half of
        // whatever exceeds 4, truncated. talent(4, 3) gives level 7, (7 - 4) / 2 = 1, 3 << 5 = 96,
        // so 103. talent(2, 1) has (3 - 4) / 2 = 0 in Java and gives 64 | 3 = 67.
        return (level | attack - Math.max((level - 4) / 2, 0) << 5) & 0xff;
    }

    // expressions as GameCanvas.readExpr reads them
    static byte[] n(int value) {
        // A value v of 0 or more becomes the single even byte 2v, so n(1) is {2} and n(20) is
        // {40}; only 0..127 fit before the cast wraps. A negative value gets the prefix 3 and then
        // its magnitude, so n(-50) is {3, 100}.
        return value >= 0 ? new byte[] {(byte) (value * 2)} : cat(new byte[] {3}, n(-value));
    }

    static byte[] flag(int p) {
        // The lead bytes of flag, stat, round, var, not and greater are all odd, while n writes
        // even bytes for values of 0 or more.
        return new byte[] {31, (byte) p};
    }

    static byte[] stat(int p) {
        // The stat index follows raw, unlike var, whose index goes through n: stat(53) is {63, 53}
        // but var(1) is {93, 2}.
        return new byte[] {63, (byte) p};
    }

    static byte[] round() {
        return new byte[] {95, 0};
    }

    static byte[] var(int index) {
        return cat(new byte[] {93}, n(index));
    }

    static byte[] not(byte[] e) {
        // Prefix form with no length: the operand must be one complete expression, because its
        // bytes simply follow.
        return cat(new byte[] {1}, e);
    }

    static byte[] greater(byte[] a, byte[] b) {
        // Operands follow the prefix in order with no separator, so greater(round(), var(1)) is
        // {15, 95, 0, 93, 2}.
        return cat(new byte[] {15}, cat(a, b));
    }

    static byte[] cat(byte[] a, byte[] b) {
        // Builds a fresh array each time; neither input is changed.
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    // one screen script as GameCanvas.loadScreen reads it: award triples, then one call an opcode
    static class Script {
        /**
         * Holds the whole script; each builder call appends here in call order and returns the
         * same Script for chaining.
         */
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Script(int... awards) {
            // The count byte is awards.length / 3, so callers pass whole triples, and each value
            // then takes two bytes: VILLAGE passes nine values, giving count 3 followed by 18
            // bytes.
            out.write(awards.length / 3);
            for (int a : awards) s16(a);
        }

        Script op(int op, byte[]... exprs) {
            // Writes the opcode byte, then the raw expression bytes; expressions carry no length,
            // so each one must be complete.
            out.write(op);
            return expr(exprs);
        }

        Script expr(byte[]... exprs) {
            for (byte[] e : exprs) out.write(e, 0, e.length);
            return this;
        }

        Script u8(int v) {
            out.write(v);
            return this;
        }

        Script s16(int v) {
            // Big-endian, keeping the low 16 bits: 300 writes 1, 44.
            out.write(v >> 8);
            out.write(v);
            return this;
        }

        /**
         * Every call adds a new entry to texts, even for a repeated label such as "Weiter\n", so
         * each repeat costs its own record.
         */
        Script text(String s) { return op(0).s16(textId(s)); }
        Script variant(String a, String b) { return op(1).s16(textId(a)).s16(textId(b)); }
        /**
         * The label is a full text op: link(FOREST, label) writes 2, 0, 5, then 0 and the label's
         * two-byte text id.
         */
        Script link(int screen, String label) { return op(2).s16(screen).text(label); }
        Script picture(int n) { return op(3).u8(n); }
        Script check(int stat, byte[] mod, int ok, int fail, String label) {
            // Order is stat byte, modifier expression, success screen, failure screen, label;
            // FOREST's jump checks stat 5, "Gewandtheit" in STAT_NAMES, with n(2).
            return op(4).u8(stat).expr(mod).s16(ok).s16(fail).text(label);
        }
        // opponents as pairs (opponent, name id); bits: loot roll in the high nibble, free rounds low
        // (negative: the opponents strike first)
        Script fight(int[] opponents, int bits, int win, int lose, int flee, int immediate, byte[] until, String label) {
            // The count byte is the number of pairs; the pair bytes follow raw, in the order
            // given.
            op(5).u8(opponents.length / 2);
            for (int o : opponents) u8(o);
            u8(bits).s16(win).s16(lose).s16(flee).s16(immediate);
            // The until expression is written only when immediate is 0 or more, so a fight with
            // immediate -1 may pass null; any other fight must pass an expression, or expr reaches
            // a null array.
            return (immediate >= 0 ? expr(until) : this).text(label);
        }
        Script setFlag(int index, byte[] value) { return op(6).u8(index).expr(value); }
        /**
         * Stat and group share one byte, with the stat in bits 1..7: change(53, 0, ...) writes
         * 106, so the stat must be below 128.
         */
        Script change(int stat, int group, byte[] value) { return op(7).u8(stat << 1 | group).expr(value); }
        Script ifTrue(byte[] condition) { return op(8, condition); }
        Script orElse() { return op(9); }
        Script endIf() { return op(10); }
        Script print(byte[] value) { return op(11, value); }
        Script points(int n) { return op(12).s16(n); }
        /**
         * The entry index as one byte; the tavern passes potion, which is 6.
         */
        Script gift(int entry) { return op(13).u8(entry); }
        Script signal(int id) { return op(14).u8(id); }
        Script saveMenu(String label) { return op(15).text(label); }
        Script newHero(int screen, String label) { return op(17).s16(screen).text(label); }
        Script download(int screen, String label) { return op(18).s16(screen).text(label); }
        Script finish(String label) { return op(19).text(label); }
        Script dice(byte[] count) { return op(20, count); }
        Script reset(int stat) { return op(21).u8(stat); }
        Script shop(byte[] buy, byte[] sell, int screen, int[] offered, String label) {
            // One bit per entry existing now, lowest bit first in each byte. With 10 entries the
            // map is 2 bytes, and the shop's offer (all but Waffenrock, entry 4) gives 0xEF then
            // 0x02. The size comes from entryCount at this moment, so an entry added later would
            // lie past the map.
            byte[] bits = new byte[(entryCount - 1) / 8 + 1];
            for (int e : offered) bits[e / 8] |= 1 << e % 8;
            // The buy and sell expressions come before the return screen and the bitmap.
            op(22, buy, sell).s16(screen).expr(bits);
            return text(label);
        }
        Script remove(int mask) { return op(23).u8(mask); }
        Script returnTo(int screen) { return op(24).s16(screen); }

        /**
         * Returns a copy; later calls still append to out.
         */
        byte[] bytes() { return out.toByteArray(); }
    }

    /**
     * Ids count up across all screens in build order, and text record i holds texts.get(i).
     */
    static int textId(String s) {
        texts.add(s);
        return texts.size() - 1;
    }

    /**
     * Screens are added in the order of the screen constants; items lists the entry indices the
     * shop offers.
     */
    static List<byte[]> screens(int[] items) {
        // These three ids are taken at call time, so they follow every name main registered before
        // calling screens; the FOREST fights pair them with opponents 0, 1 and 2.
        int robber = nameId("Räuber"), wolf = nameId("Wolf"), spider = nameId("Riesenspinne");
        List<byte[]> s = new ArrayList<>();
        s.add(new Script() // TITLE
                .text("Willkommen, Abenteurer.\nAm Rand des großen Waldes liegt ein kleines Dorf. Dort beginnt deine Geschichte.\n")
                .picture(0)
                .newHero(VILLAGE, "Neuen Helden erschaffen\n")
                .download(VILLAGE, "Helden vom Server laden\n").bytes());
        // The purse line prints stat 53, "Silbertaler" in STAT_NAMES.
        s.add(new Script(TAVERN, 0, 5, SHOP, 1, 5, FOREST, 2, 10) // VILLAGE
                .variant("Als tapferer Recke kommst du ins Dorf. ", "Als tapfere Heldin kommst du ins Dorf. ")
                .text("Die Leute erzählen von Räubern im Wald.\n")
                .picture(1)
                .text("Deine Börse: ").print(stat(53)).text(" Silbertaler\n")
                .link(TAVERN, "In die Taverne\n")
                .link(SHOP, "Zum Händler\n")
                .link(FOREST, "In den Wald\n")
                .saveMenu("Spielstand\n")
                .finish("Abenteuer beenden\n").bytes());
        s.add(new Script() // TAVERN
                .returnTo(VILLAGE)
                .text("In der Taverne ist es warm und laut.\n")
                .ifTrue(not(flag(0)))
                .text("Der Wirt schenkt dir einen Heiltrank und einen alten Schlüssel.\n")
                .setFlag(0, n(1))
                .gift(potion)
                .orElse()
                .text("Der Wirt nickt dir freundlich zu.\n")
                .endIf()
                .link(MEAL, "Eine Mahlzeit bestellen: ").print(var(0)).text(" Silbertaler\n")
                .link(VILLAGE, "Zurück ins Dorf\n").bytes());
        s.add(new Script() // MEAL
                .returnTo(TAVERN)
                .change(53, 0, cat(new byte[] {3}, var(0)))
                .text("Du isst dich satt und erholst dich um ").dice(n(1)).text(" Lebenspunkte.\n")
                .text("Der Wein macht dich mutig.\n")
                .change(0, 0, n(2))
                .points(2)
                .link(TAVERN, "Zurück in die Taverne\n").bytes());
        s.add(new Script() // SHOP
                .text("Der Händler zeigt dir seine Waren.\n")
                .shop(n(20), n(-50), SHOP, items, "Waren ansehen\n")
                .link(VILLAGE, "Zurück ins Dorf\n").bytes());
        s.add(new Script() // FOREST
                .signal(5)
                .text("Der Wald ist dunkel. Zwischen den Bäumen lauern Gefahren.\n")
                .picture(2)
                .check(27, n(0), CHECK_OK, CHECK_FAIL, "Anschleichen: Schleichen\n")
                .check(5, n(2), CHECK_OK, CHECK_FAIL, "Über den Bach springen: Gewandtheit +2\n")
                .fight(new int[] {0, robber, 1, wolf}, 0x10, FIGHT_WON, FIGHT_LOST, FLED, -1, null, "Räuber und Wolf angreifen\n")
                .fight(new int[] {2, spider}, 0x1f, FIGHT_WON, FIGHT_LOST, FLED, FLED, greater(round(), var(1)), "Die Riesenspinne angreifen\n")
                .link(VILLAGE, "Zurück ins Dorf\n").bytes());
        s.add(new Script() // CHECK_OK
                .text("Das ist dir gelungen.\n")
                .points(5)
                .link(FOREST, "Weiter\n").bytes());
        s.add(new Script() // CHECK_FAIL
                .text("Das ging schief. Du verletzt dich um ").dice(n(-1)).text(" Lebenspunkte.\n")
                .text("Ein Dorn bohrt sich in dein Bein.\n")
                .change(9, 0, n(-2))
                .text("Dein Gepäck fällt ins Wasser, und dein Mut ist dahin.\n")
                .remove(1 | 1 << 5)
                .reset(0)
                .link(FOREST, "Weiter\n").bytes());
        s.add(new Script() // FIGHT_WON
                .text("Du hast den Kampf gewonnen.\n")
                .points(10)
                .link(FOREST, "Weiter\n").bytes());
        // Offers no link back to the village; only the save menu or a new hero lead on.
        s.add(new Script() // FIGHT_LOST
                .text("Schwer verwundet brichst du zusammen.\n")
                .saveMenu("Spielstand laden\n")
                .newHero(VILLAGE, "Neuer Held\n").bytes());
        s.add(new Script() // FLED
                .text("Du bist entkommen.\n")
                .link(VILLAGE, "Ins Dorf\n").bytes());
        return s;
    }

    // a hero template: name ids, ability flags, 48 base stats and 20 starting items
    static void template(DataOutputStream d, String male, String female, int abilities, int[] stats, int... items)
            throws IOException {
        // Writes per template: male and female name id bytes, two zero bytes, abilities as a
        // big-endian short, one byte per stat in the order given, then exactly 20 item bytes.
        // Missing slots are -1, written as 255, and items past 20 are dropped.
        d.write(nameId(male));
        d.write(nameId(female));
        d.write(new byte[] {0, 0, (byte) (abilities >> 8), (byte) abilities});
        // Writes whatever array it gets; the caller must supply exactly the 48 values.
        for (int v : stats) d.write(v);
        for (int i = 0; i < 20; i++) d.write(i < items.length ? items[i] : -1);
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes in memory so the image can join a list of records.
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static BufferedImage blank(int width, int height, int rgb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Fills every pixel one by one; TYPE_INT_RGB has no alpha.
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, rgb);
        return image;
    }

    // the font sheet: symbol c in 8x8 cell c, 16 cells a row; digits, '+' and '-' also inverted 4 px right
    static BufferedImage fontSheet(byte[] widths) {
        // Sixteen 8 px cells make 128 px; the height rounds up, so 75 symbols need (75 + 15) / 16
        // = 5 rows, or 40 px. widths is filled here as an out-parameter, and main writes it into
        // main.dat afterwards.
        BufferedImage image = blank(128, 8 * ((FONT.length + 15) / 16), 0xffffff);
        for (int c = 0; c < FONT.length; c++) {
            int x0 = c % 16 * 8, y0 = c / 16 * 8;
            String[] rows = FONT[c].split("\\|");
            // A symbol's width is the length of its first row.
            widths[c] = (byte) rows[0].length();
            // By code(), codes 0..11 are the digits, '+' and '-'; their right half is painted
            // black first.
            if (c < 12) {
                for (int x = 4; x < 8; x++) for (int y = 0; y < 8; y++) image.setRGB(x0 + x, y0 + y, 0);
            }
            for (int y = 0; y < rows.length; y++) {
                for (int x = 0; x < rows[y].length(); x++) {
                    if (rows[y].charAt(x) == '#') {
                        image.setRGB(x0 + x, y0 + y, 0);
                        // Each set pixel is also cleared 4 px to the right, which draws the
                        // inverted copy; these glyphs are 3 px wide, so x + 4 stays inside the
                        // cell.
                        if (c < 12) image.setRGB(x0 + 4 + x, y0 + y, 0xffffff);
                    }
                }
            }
        }
        return image;
    }

    // text symbols as printText reads them: 0 end, 1 line break, 2 space, 3 + font symbol
    static int[] symbols(String text) {
        // The array is one slot longer than the text, leaving the last slot at 0 as the end mark.
        // "Ja\n" gives {24, 44, 1, 0}, since 'J' is code 21 and 'a' is code 41. The largest value
        // is 3 + 74 = 77, so a 256-entry count table covers it.
        int[] r = new int[text.length() + 1];
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            r[i] = ch == '\n' ? 1 : ch == ' ' ? 2 : 3 + code(ch);
        }
        return r;
    }

    // a Huffman tree over the text symbols; a leaf holds its symbol, a branch its two children
    static class Node implements Comparable<Node> {
        /**
         * Leaves keep their symbol, and branches are built with -1. order is a unique creation
         * number, so equal weights still compare the same way and the codes come out identical on
         * every run.
         */
        final int symbol, weight, order;
        final Node zero, one;

        Node(int symbol, int weight, int order, Node zero, Node one) {
            this.symbol = symbol;
            this.weight = weight;
            this.order = order;
            this.zero = zero;
            this.one = one;
        }

        public int compareTo(Node o) {
            // Lighter first; at equal weight the node created earlier comes first, so leaves,
            // numbered in symbol order, precede any branch of the same weight.
            return weight != o.weight ? Integer.compare(weight, o.weight) : Integer.compare(order, o.order);
        }
    }

    static void codes(Node node, String path, String[] codes, ByteArrayOutputStream leaves, StringBuilder shape) {
        // Preorder walk: a leaf records its path and symbol and adds '1', while a branch adds '0'
        // and then walks zero before one. A root with leaf A as its zero child and a branch of B
        // and C as its one child gives shape 01011, leaves A B C and codes 0, 10, 11.
        if (node.zero == null) {
            codes[node.symbol] = path;
            leaves.write(node.symbol);
            shape.append('1');
        } else {
            shape.append('0');
            codes(node.zero, path + "0", codes, leaves, shape);
            codes(node.one, path + "1", codes, leaves, shape);
        }
    }

    static byte[] bits(CharSequence bits) {
        // Packs most significant bit first and pads the last byte with zeros: "101" becomes 0xA0.
        byte[] r = new byte[(bits.length() + 7) / 8];
        for (int i = 0; i < bits.length(); i++) if (bits.charAt(i) == '1') r[i / 8] |= 0x80 >> i % 8;
        return r;
    }

    // writes the records of one kind into files of at most chunkLimit bytes, as loadData groups them
    static void records(DataOutputStream d, File dir, String prefix, List<byte[]> records, int chunkLimit)
            throws IOException {
        // Records go in order into the current file until one would push it past chunkLimit; that
        // record then starts a new file. A record is never split, and one larger than the limit
        // still gets a file to itself. With 600, 500 and 300 bytes and a limit of 1024, 600 fills
        // file 0, 1100 is too much so 500 starts file 1, and 300 joins it at 800.
        List<ByteArrayOutputStream> files = new ArrayList<>();
        int offset = 0;
        for (int i = 0; i < records.size(); i++) {
            int length = records.get(i).length;
            offset += length;
            if (i == 0 || offset > chunkLimit) {
                offset = length;
                files.add(new ByteArrayOutputStream());
            }
            files.get(files.size() - 1).write(records.get(i));
        }
        // Header into main.dat: file count byte, record count short, then every record's length as
        // a short; no file boundaries are written.
        d.write(files.size());
        d.writeShort(records.size());
        for (byte[] r : records) d.writeShort(r.length);
        // Files are named prefix plus index, e.g. text0.dat and text1.dat.
        for (int i = 0; i < files.size(); i++) write(new File(dir, prefix + i + ".dat"), files.get(i).toByteArray());
    }

    static void write(File file, byte[] data) throws IOException {
        // An existing file is overwritten.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        // Without an argument, args[0] throws ArrayIndexOutOfBoundsException.
        File dir = new File(args[0]);
        dir.mkdirs();
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        strings.write(STRINGS.length);
        for (String s : STRINGS) {
            strings.write(s.length());
            strings.write(encode(s));
        }
        write(new File(dir, "strings.dat"), strings.toByteArray());

        // Registered first, so each stat's name id equals its stat index, 0..55.
        for (String name : STAT_NAMES) nameId(name);
        int sword = weapon("Schwert", 18, dice(1, 4), 11, 4, 0, 0, 0, 20);
        int sabre = weapon("Säbel", 15, dice(1, 3), 12, 4, 0, 0, 0, 17);
        int dagger = weapon("Dolch", 5, dice(1, 1), 12, 5, 0, -1, 0, 11);
        int leather = entry(1, 8, nameId("Lederrüstung"), 3, 3);
        int tunic = entry(1, 4, nameId("Waffenrock"), 1, 0);
        int shield = entry(2, 6, nameId("Holzschild"), -1, 3, -1);
        // Kept in the static field for the TAVERN script to read.
        potion = entry(3, 5, nameId("Heiltrank"), 10);
        int torch = entry(4, 1, nameId("Fackel"));
        int rope = entry(4, 2, nameId("Seil"));
        int mail = entry(1, 30, nameId("Kettenhemd"), 4, 3);

        // main.dat has no tags and no lengths beyond the counts written below, so the order of
        // these writes is its format.
        ByteArrayOutputStream mainData = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(mainData);
        d.write(0);
        d.write(1); // splash images
        d.write(4); // script flags
        d.write(3); // save slots
        d.write(1); // key items: script flag 0 shows the key
        d.write(0);
        d.write(nameId("Schlüssel"));
        d.write(8); // award bits
        d.write(2); // templates
        // The 48 values follow STAT_NAMES 0..47: eleven attributes, twelve weapon talents from
        // Dolche to Speere packed by talent(), Schusswaffen as a plain 2, then 24 further values.
        // Abilities 1 | 1 << 4 is 17, written as 0, 0, 0, 17.
        template(d, "Krieger", "Kriegerin", 1 | 1 << 4, new int[] {
            13, 10, 12, 10, 11, 13, 13, 14, 5, 10, 10,
            talent(2, 1), 0, talent(2, 2), 0, 0, 0, talent(3, 2), talent(2, 2), talent(1, 1), talent(4, 3),
            talent(2, 1), talent(1, 1), 2,
            4, 2, 3, 1, 2, 4, 0, 3, 4, -2, 1, 0, -2, 1, 2, 2, 1, 0, 1, 2, 0, 1, 0, -3}, sword, leather, shield, torch);
        // This hero starts with dagger, tunic, potion and rope, so entry 6 is also the item the
        // tavern hands out.
        template(d, "Streuner", "Streunerin", 1 << 1, new int[] {
            12, 12, 13, 12, 13, 13, 11, 11, 4, 8, 8,
            talent(3, 3), talent(2, 2), 0, 0, 0, talent(1, 1), talent(2, 2), talent(2, 1), talent(1, 1), talent(1, 1),
            0, 0, 3,
            3, 4, 4, 6, 3, 2, 5, 5, 3, 5, 5, 6, 1, 2, 3, 2, 1, 2, 2, 1, 0, 2, 1, 4}, dagger, tunic, potion, rope);
        d.write(3); // opponents: weapon or damage, initiative, attack, parry, life, armour, kind
        // Here the first byte is entry index 1, the sabre, while the rows below start with dice(1,
        // 2) = 34 and dice(1, 0) = 32; the last byte of the third row, 10 << 2 | 3, is 43.
        d.write(new byte[] {(byte) sabre, 10, 11, 8, 20, 2, 0});
        d.write(new byte[] {(byte) dice(1, 2), 12, 10, 5, 15, 1, 1});
        d.write(new byte[] {(byte) dice(1, 0), 8, 9, 3, 8, 0, 10 << 2 | 3});
        // A single byte, like the string count, so entries must stay below 256.
        d.write(entryCount);
        d.write(entries.toByteArray());
        // special abilities: name, price, two requirements (stat, minimum) or (-1, ability owned)
        String[] abilities = {"Wuchtschlag", "Finte", "Todesstoß", "Linkhand", "Rüstungsgewöhnung I",
            "Rüstungsgewöhnung II", "Rüstungsgewöhnung III", "Schildkampf I", "Schildkampf II"};
        // Todesstoß, {-1, 0, -1, 1}, needs abilities 0 and 1, Wuchtschlag and Finte;
        // Rüstungsgewöhnung II needs ability 4 and stat 6, "Konstitution", at 13.
        int[][] needs = {{7, 12, -1, -1}, {5, 12, -1, -1}, {-1, 0, -1, 1}, {5, 12, -1, -1}, {6, 12, -1, -1},
            {-1, 4, 6, 13}, {-1, 5, 6, 14}, {-1, 3, -1, -1}, {-1, 7, -1, -1}};
        int[] prices = {30, 30, 50, 25, 20, 40, 60, 25, 40};
        // The 9 must match the lengths of abilities, needs and prices.
        for (int i = 0; i < 9; i++) {
            d.write(nameId(abilities[i]));
            d.writeShort(prices[i]);
            for (int v : needs[i]) d.write(v);
        }
        int[] offered = {sword, sabre, dagger, leather, mail, shield, potion, torch, rope};
        // Must come after the last entry() call and after potion is set, and before the name table
        // below, since it registers three names and every screen text.
        List<byte[]> para = screens(offered);
        d.write(names.size());
        for (byte[] name : names) {
            d.write(name.length);
            d.write(name);
        }

        // The same limit serves text, picture and screen records and is written to main.dat.
        int chunkLimit = 1024;
        d.writeShort(chunkLimit);
        d.write(3); // image id of screen picture 0
        int[] counts = new int[256];
        // Counts include each text's trailing 0, so the end mark gets a code too.
        for (String t : texts) for (int sym : symbols(t)) counts[sym]++;
        PriorityQueue<Node> queue = new PriorityQueue<>();
        int order = 0;
        for (int sym = 0; sym < 256; sym++) if (counts[sym] > 0) queue.add(new Node(sym, counts[sym], order++, null, null));
        // Merges the two lightest nodes until one is left; the first one polled becomes the zero
        // child.
        while (queue.size() > 1) {
            Node a = queue.poll(), b = queue.poll();
            queue.add(new Node(-1, a.weight + b.weight, order++, a, b));
        }
        String[] codes = new String[256];
        ByteArrayOutputStream leaves = new ByteArrayOutputStream();
        StringBuilder shape = new StringBuilder();
        codes(queue.poll(), "", codes, leaves, shape);
        List<byte[]> textRecords = new ArrayList<>();
        for (String t : texts) {
            StringBuilder b = new StringBuilder();
            // A record is the codes of all its symbols, end mark included, packed into whole
            // bytes.
            for (int sym : symbols(t)) b.append(codes[sym]);
            textRecords.add(bits(b));
        }
        records(d, dir, "text", textRecords, chunkLimit);
        byte[] widths = new byte[FONT.length];
        List<byte[]> pics = new ArrayList<>();
        // Pictures are numbered by position: 0 font sheet, 1 d20 background, 2 splash, 3..5 screen
        // pictures, which is why 3 was written as the id of screen picture 0.
        pics.add(png(fontSheet(widths)));
        pics.add(png(blank(20, 20, 0xffffff))); // d20 background
        pics.add(png(blank(176, 220, 0xc0c0c0))); // splash, as large as the screen
        for (int i = 0; i < 3; i++) pics.add(png(blank(64, 32, 0xc0c0c0))); // screen pictures
        records(d, dir, "pics", pics, chunkLimit);
        records(d, dir, "para", para, chunkLimit);

        // Comes after the pictures because fontSheet filled widths.
        d.write(FONT.length);
        d.write(widths);
        // (253 - 75) * 2 is 356 zero bytes.
        d.write(new byte[(253 - FONT.length) * 2]); // pair codes, unused
        // The same tree is written 78 times, FONT.length + 3, which is the number of values
        // symbols() can produce: 0, 1, 2 and 3..77. Each copy is a leaf count byte, the leaves in
        // preorder, the shape's bit count as a short, then the packed shape bits.
        for (int table = 0; table < FONT.length + 3; table++) {
            d.write(leaves.size());
            d.write(leaves.toByteArray());
            d.writeShort(shape.length());
            d.write(bits(shape));
        }
        int[][] pieces = {{5, 6, 7}, {0, 5, 7}, {0, 2, 5}, {0, 2, 5}, {5, 6, 7}, {0, 6, 7}, {0, 2, 5}, {1, 2, 2},
            {2, 6, 7}, {0, 4, 5}, {1, 2, 3}, {0, 2, 3}, {1, 2, 3}, {1, 2, 6}, {1, 2, 2}, {2, 5, 6}, {1, 1, 2},
            {1, 1, 2}, {1, 2, 3}, {1, 3, 4}, {1, 4, 7}, {1, 2, 4}, {1, 4, 4}, {1, 4, 4}};
        // 24 triples, written row by row as 72 bytes.
        for (int[] p : pieces) for (int v : p) d.write(v);
        // encumbrance of stats 11..38: negative subtracts from armour, positive multiplies it
        d.write(new byte[] {-1, -1, -4, -3, -3, -2, -2, 1, 1, -2, -2, -3, -3,
            2, 2, 2, 1, 2, 0, -2, 0, 0, 2, 0, 0, 0, 0, 0});
        d.write(new byte[] {11, 12, 20, -1, 12, 11, 17, 20, 13, 14, 21, -1, 17, 20, 12, -1, 20, 17, 21, 12,
            21, 20, 13, -1, 22, 16, 14, -1, 18, 19, -1, -1, 19, 18, -1, -1});
        int[] factor = {1, 2, 3, 2, 8};
        // Grouped by level, five shorts per level: level 0 gives 1, 2, 3, 2, 8 and level 31 gives
        // 32, 64, 96, 64, 256.
        for (int level = 0; level < 32; level++) for (int c = 0; c < 5; c++) d.writeShort((level + 1) * factor[c]);
        d.write(2); // script vars: the meal's price, the spider fight's rounds
        // Start values: a meal price of 2, and 2 as the limit in the spider fight's
        // greater(round(), var(1)).
        d.write(new byte[] {2, 2});
        // Written last, once records() has added all its headers.
        write(new File(dir, "main.dat"), mainData.toByteArray());
    }
}
