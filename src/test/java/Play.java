import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Plays the game as a user through MicroEmulator run headless in this JVM: keys and commands
 * go to the running MIDlet, and each step waits until the game thread waits for input again.
 */
final class Play {
    /**
     * Values of game.currentScreen for the screens these tests reach.
     */
    static final int VILLAGE = 1, TAVERN = 2, MEAL = 3, SHOP = 4, FOREST = 5, CHECK_OK = 6, CHECK_FAIL = 7,
            FIGHT_WON = 8, FIGHT_LOST = 9, FLED = 10;

    final GameMidlet midlet;
    final GameCanvas game;
    private final Thread thread;
    /**
     * The game thread's waited count at the last idle(). A wait counts as new input wanted only
     * once this count has grown, so a wait already seen cannot end the next idle() early.
     */
    private long waits;

    private Play(GameMidlet midlet) {
        this.midlet = midlet;
        this.game = midlet.game;
        this.thread = midlet.gameThread;
    }

    /** Starts the MIDlet, or a new instance of it; with fresh, the phone's saves are deleted first. */
    static Play start(boolean fresh) throws Exception {
        // The first start boots the headless emulator in this JVM. Later starts reuse it and only
        // start a new MIDlet instance.
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
        } else {
            MIDlet before = MIDletBridge.getCurrentMIDlet();
            // Up to 2000 * 5 ms = 10 s for the launcher to replace a game that has ended (its game
            // is null) before initMIDlet(true) starts a new instance.
            for (int i = 0; i < 2000 && before instanceof GameMidlet && ((GameMidlet) before).game == null
                    && MIDletBridge.getCurrentMIDlet() == before; i++) {
                Thread.sleep(5); // an ended game leaves the launcher, which comes a little later
            }
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        Play play = new Play((GameMidlet) MIDletBridge.getCurrentMIDlet());
        // Records the splash's wait, so the first key() waits for a later one.
        play.idle();
        if (fresh) {
            // listRecordStores returns null when the suite has no stores.
            String[] stores = RecordStore.listRecordStores();
            for (int i = 0; stores != null && i < stores.length; i++) {
                RecordStore.deleteRecordStore(stores[i]);
            }
            // The running instance has already read the stores it found. A second start makes the
            // game begin from the emptied stores.
            return start(false);
        }
        return play;
    }

    /** A new game: past the splash, a male warrior named Alrik in the village, fast mode on. */
    static Play village() throws Exception {
        Play play = start(true);
        play.key(Canvas.FIRE);
        play.pick("Neuen Helden erschaffen");
        play.pick("Ein Held");
        play.pick("Krieger");
        play.type("alrik");
        play.key(Canvas.FIRE);
        play.menu();
        play.pick("Optionen");
        play.pick("- Schneller Modus");
        play.back();
        play.back();
        // A fixed seed, so later random results repeat from run to run.
        play.game.seed = 42;
        return play;
    }

    /**
     * Waits until the game thread waits for a key, a command or a form; stops a d20 that spins.
     * Returns true if it waits on the MIDlet (a form or an alert), false if on the canvas.
     */
    boolean idle() throws Exception {
        long deadline = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < deadline) {
            ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId());
            // Only a new WAITING on the canvas or the MIDlet monitor means the game wants input.
            // Waits on any other lock are ignored.
            if (info.getThreadState() == Thread.State.WAITING && info.getWaitedCount() > waits
                    && info.getLockInfo() != null
                    && (info.getLockInfo().getIdentityHashCode() == System.identityHashCode(game)
                    || info.getLockInfo().getIdentityHashCode() == System.identityHashCode(midlet))) {
                waits = info.getWaitedCount();
                return info.getLockInfo().getIdentityHashCode() == System.identityHashCode(midlet);
            }
            // A spinning d20 waits for FIRE. FIRE is sent on every 5 ms poll while rollD20 is on
            // the game thread's stack.
            for (StackTraceElement e : thread.getStackTrace()) {
                if (e.getMethodName().equals("rollD20")) {
                    game.keyPressed(game.getKeyCode(Canvas.FIRE));
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("the game does not wait for input");
    }

    void key(int action) throws Exception {
        game.keyPressed(game.getKeyCode(action));
        idle();
    }

    void command(Command command) throws Exception {
        game.commandAction(command, game);
        idle();
    }

    void menu() throws Exception {
        command(game.menuCommand);
    }

    void back() throws Exception {
        command(game.backCommand);
    }

    /** The index of the link whose label follows its arrow, the last one on the page if several; -1 if none. */
    int link(String label) {
        byte[] text = game.encodeString(label);
        // Scanning from the end makes the last matching link win.
        for (int pos = game.textLength - 1; pos >= 0; pos--) {
            // Codes from codeOffset up are link arrows. The code minus codeOffset is the link's
            // index, and only values below linkCount count.
            int index = (game.textCodes[pos] & 0xff) - game.codeOffset;
            if (index >= 0 && index < game.linkCount) {
                // A space (-1) right after the arrow is skipped, so the label matches with or
                // without it.
                int from = pos + 1 < game.textLength && game.textCodes[pos + 1] == -1 ? pos + 2 : pos + 1;
                if (startsWith(from, text)) {
                    return index;
                }
            }
        }
        return -1;
    }

    private boolean startsWith(int from, byte[] text) {
        int pos = from;
        for (int i = 0; i < text.length; i++) {
            // An expected space is skipped where the buffer has none, because wrapping drops it.
            if (text[i] == -1 && (pos >= game.textLength || game.textCodes[pos] != -1)) {
                continue; // a space taken out where the line wraps
            }
            if (pos >= game.textLength || game.textCodes[pos++] != text[i]) {
                return false;
            }
        }
        return true;
    }

    /** True if the text buffer holds the text; line breaks in it are ignored. */
    boolean shows(String text) {
        // Each line of the expected text is looked for on its own, anywhere in the buffer and in
        // any order.
        for (String part : text.split("\n")) {
            byte[] codes = game.encodeString(part);
            boolean found = false;
            for (int pos = 0; pos < game.textLength && !found; pos++) {
                found = startsWith(pos, codes);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /** The text buffer as characters, links as '>', for messages. */
    String text() {
        StringBuilder b = new StringBuilder();
        for (int pos = 0; pos < game.textLength; pos++) {
            int code = game.textCodes[pos] & 0xff;
            // 255 is a space. Other codes below codeOffset index CHARS, so code 12 prints 'A'.
            b.append(code == 255 ? ' ' : code >= game.codeOffset ? '>' : CHARS.charAt(code));
        }
        return b.toString();
    }

    static final String CHARS = "0123456789+-ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÜabcdefghijklmnopqrstuvwxyzäöüß:,./";

    /** Moves the selection to the link with this label, from the page's last link, and fires. */
    void pick(String label) throws Exception {
        select(label);
        key(Canvas.FIRE);
    }

    void select(String label) throws Exception {
        int target = link(label);
        if (target < 0) {
            throw new AssertionError("no link " + label + " in " + text());
        }
        // linkCount - 1 RIGHT presses bring the selection to the last link, then LEFT counts back.
        // For example, with 5 links and target 1 this is 4 RIGHT, then 3 LEFT.
        for (int i = 1; i < game.linkCount; i++) {
            key(Canvas.RIGHT);
        }
        for (int i = game.linkCount - 1; i > target; i--) {
            key(Canvas.LEFT);
        }
    }

    /** Fires at a link that ends the MIDlet, and waits until it is gone. */
    void pickToExit(String label) throws Exception {
        select(label);
        // No idle() here: the game thread ends and never waits again, so idle() would only time
        // out.
        game.keyPressed(game.getKeyCode(Canvas.FIRE));
        awaitExit();
    }

    void awaitExit() throws Exception {
        // midlet.game turns null once the MIDlet has ended. This waits up to 10 s.
        for (int i = 0; i < 2000 && midlet.game != null; i++) {
            Thread.sleep(5);
        }
    }

    /** The screen the phone shows, once it is one of this kind. */
    <T extends Displayable> T current(Class<T> kind) throws Exception {
        for (int i = 0; i < 2000 && !kind.isInstance(midlet.display.getCurrent()); i++) {
            Thread.sleep(5);
        }
        return kind.cast(midlet.display.getCurrent());
    }

    /** Types a name into the name box and confirms it. */
    void type(String text) throws Exception {
        TextBox box = current(TextBox.class);
        box.setString(text);
        midlet.commandAction(midlet.okCommand, box);
        idle();
    }

    /** Fills the login form and confirms it. */
    void login(String user, String password) throws Exception {
        submit(user, password);
        idle();
    }

    /**
     * Unlike login, this does not wait. The caller picks awaitExit(), or idle() to learn whether
     * an alert is waiting.
     */
    void submit(String user, String password) throws Exception {
        Form form = current(Form.class);
        ((TextField) form.get(0)).setString(user);
        ((TextField) form.get(1)).setString(password);
        midlet.commandAction(midlet.okCommand, form);
    }

    /** Dismisses an alert as its Done command does: the game is shown again. */
    void dismiss() throws Exception {
        midlet.display.setCurrent(game);
        idle();
    }

    /** The first item slot that holds this entry, or -1. */
    int slotOf(int entry) {
        // Empty slots hold -1, so slotOf(-1) finds a free slot.
        for (int i = 0; i < 20; i++) {
            if (game.state[5][i] == entry) {
                return i;
            }
        }
        return -1;
    }
}
