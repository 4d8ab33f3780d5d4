/*
 * Hosts the game as a MIDlet: it creates the GameCanvas, loads its data and runs it on its own
 * thread, then serves it with blocking prompts, savegame storage, resource loading and server
 * transfers. Prompts and error alerts block the calling thread in waitForInput until commandAction
 * notifies the MIDlet's monitor. Savegames live in two record stores of one record each: the
 * autosave, and a record of slotCount fixed-size slots built from it with an 8-byte timestamp.
 * Server calls build requestUrl from hex digits and read a status byte back, using userName and
 * password that showLoginForm fills in first.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameMidlet extends MIDlet
implements CommandListener {

    public final String saveStoreName = "savegame";
    public final String autoSaveStoreName = "autosave";
    public GameCanvas game;
    public Display display;
    public Thread gameThread;
    // loaded resource data per kind (text, pics, para):
    public final byte[][] resourceData = new byte[3][];
    // resource data block lengths:
    public final int[] resourceLengths = new int[3];
    public final short[] resourceIndexes = new short[3];
    // block offsets, starts of block indices
    public final short[][] blockOffsets = new short[3][];
    /**
     * Per file, the index of the first chunk stored in it, in ascending order, so file f holds
     * chunks from blockStarts[f] up to the next file's start.
     */
    public final short[][] blockStarts = new short[3][];
    public final String[] resourcePrefixes = {
      "text", "pics", "para"
    };
    public byte[] userName;
    public byte[] password;
    /**
     * True only while a thread is blocked in waitForInput.
     */
    boolean waiting;
    public Command okCommand = new Command("OK", Command.OK, 1);
    
    /**
     * Set outside this class's shown code; the savegame record holds slotCount slots, slot n
     * starting at byte n * slotSize.
     */
    public int slotSize, slotCount;
    byte[][] strings;
    /**
     * Indexed by the server's status byte; index 0 means success and is never shown as an error.
     */
    public String[] serverErrorMessages = {"OK", "unbekannter User", "Falsches Passwort oder bereits vergebener Benutzername. Bitte versuchen Sie es erneut.", 
    "Dieses Abenteuer hast du schon bestanden."};
    StringBuffer requestUrl;
    /**
     * The hex payload built by appendHex is appended directly as the value of parameter x.
     */
    public final String serverUrl = "http://game.example/dsaServer?x=";

    public GameMidlet() {
    }

    // called by the system when the application is started or resumed.
    public void startApp() {
      // Only the first start builds the game, so a resume after pauseApp keeps the running canvas
      // and thread.
      if (display == null) {
        game = new GameCanvas(this);
        // Shares the canvas's string table, which the save menu and the transfer screens index.
        strings = game.strings;
        display = Display.getDisplay(this);
        display.setCurrent(game);
        System.gc();
        // Data is loaded after the canvas is shown and before the game thread starts, so the
        // thread never runs on unloaded data.
        game.loadData();
        System.gc();
        game.setCommandListener(game);
        System.gc();
        gameThread = new Thread (game);
        gameThread.start ();

      } // end-if display == null
    } // end of method startApp()

    // returns the application to the paused state.
    // the MIDcontainer must call the startApp method before the application can enter the active state.
    public void pauseApp() {
      notifyPaused();
    } // end of method PauseApp()

    // causes the MIDlet to clean up and release all resources and be destroyed.
    public void destroyApp(boolean destroyImmediate) {
      gameThread = null;
      game = null;
      System.gc();
      notifyDestroyed();
    } // end of method destroyApp(boolean)



  // gets the username and password.
  void showLoginForm (String title) {
    Form form = new Form (title);
    TextField userField = new TextField ("Username", "", 12, TextField.EMAILADDR);
    TextField passField = new TextField ("Passwort", "", 12, TextField.EMAILADDR | TextField.PASSWORD);
    form.append (userField);
    form.append (passField);
    form.setCommandListener (this);
    form.addCommand (okCommand);
    display.setCurrent (form);
    // Both encodings are retried until each succeeds; the user gets the same form again after
    // every OK.
    do {
      userName = null;
      password = null;
      System.gc();
      waitForInput ();
      userName = game.encodeString (userField.getString ());
      password = game.encodeString (passField.getString ());
     } while (userName == null || password == null);

     // Both byte arrays are passed through shiftUp before any request uses them.
     int i;
    for (i = 0; i < userName.length; i++) {
      userName[i] = game.shiftUp (userName[i]);
    }
    for (i = 0; i < password.length; i++) {
      password[i] = game.shiftUp (password[i]);
    }
    display.setCurrent (game);
  }

  public synchronized void waitForInput () {
    waiting = true;
    try {
      // Returns when commandAction calls notify; any exception, such as an interrupt, also ends
      // the wait silently.
      wait ();
    } catch (Exception ex) {
    }
    waiting = false;
  }


  void saveRecord (String storeName, byte[] data) {
    // Clearing the store first makes it hold exactly one record, which readRecord fetches as the
    // first enumerated record.
    deleteStore (storeName);
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore (storeName, true);
      store.addRecord (data, 0, data.length);
    } catch  (Exception ex) {
      showError (ex.toString ());
    }
    try {
      // If opening failed, store is null and the resulting exception is swallowed here.
      store.closeRecordStore ();
    } catch (Exception ex) {
    }
  }

  byte[] readRecord (String storeName) {
    byte[] data = null;
    RecordStore store = null;
    RecordEnumeration enu = null;
    try {
      store = RecordStore.openRecordStore (storeName, false);
      enu = store.enumerateRecords (null, null, false);
      // An empty or missing store throws here or on opening, leaving data null, so callers treat
      // null as no save.
      int id = enu.nextRecordId ();
      data = store.getRecord (id);
    } catch (Exception ex) {
    }
    if (enu != null) {
      enu.destroy ();
    }
    try {
      store.closeRecordStore ();
    } catch (Exception ex) {
    }
    return data;
  }

  void deleteStore (String storeName) {
    RecordStore store = null;
    RecordEnumeration enu = null;
    int id;
    try {
      store = RecordStore.openRecordStore (storeName, false);
      enu = store.enumerateRecords (null, null, false);
      while (enu.hasNextElement ()) {
        id = enu.nextRecordId ();
        store.deleteRecord (id);
      }
    } catch (Exception ex) {
    }
    if (enu != null) {
      enu.destroy ();
    }
    // The store must be closed before deleteRecordStore can remove it; a missing store makes both
    // steps fail quietly.
    try {
      store.closeRecordStore ();
    }  catch (Exception ex) {
    }
    try {
      RecordStore.deleteRecordStore (storeName);
    } catch (Exception ex) {
    }
  }

  byte[] promptNameInput () {
    TextBox box = new TextBox ("Name", "", 12, TextField.EMAILADDR);
    box.setCommandListener (this);
    box.addCommand (okCommand);
    display.setCurrent (box);
    byte[] name;
    do {
      waitForInput ();
      name = game.encodeString (box.getString ());
    } while (name == null);
    display.setCurrent (game);
    return name;
  }
  
  void resetSaves () {
      game.currentScreen = 0;
      game.state = null;
      deleteStore (saveStoreName);
      deleteStore (autoSaveStoreName);
  }

  boolean loadAutoSave () {
    byte[] data = readRecord (autoSaveStoreName);
    boolean ok;
    if (data != null) {
      game.initState ();
      game.loadState (data, 0, false);
      ok = true;
    } else {
      ok = false;
    }
    return ok;
  }

  /**
   * Copies the autosave into slot number slot of the savegame record, replacing its name field
   * with the current time. It assumes an autosave exists and that 10 plus its status length fits
   * in slotSize.
   */
  void saveSlot (int slot) {
    byte[] saves = readRecord (saveStoreName);
    if (saves == null) {
      // no saves found, create new array
      saves = new byte[slotCount * slotSize];
    }
    byte[] savegame = readRecord (autoSaveStoreName);
    long time = System.currentTimeMillis ();
    int i;
    final int nameOffset = 10;
    // The byte at offset 10 gives the name length less 2; for example a value of 5 gives
    // nameLength 7, so the status starts at byte 17.
    final int nameLength = savegame[nameOffset] + 2;
    final int statusOffset = nameOffset + nameLength;
    final int statusLength = savegame.length - statusOffset;
    final int targetOffset = slot * slotSize;
    // copy the first two bytes
    System.arraycopy (savegame, 0, saves, targetOffset, 2);
    // copy date and time
    for (i=0; i<8; i++) {
      // i = 0 writes the lowest time byte at slot offset 9 and i = 7 the highest at offset 2, so
      // the timestamp is stored big-endian in bytes 2 to 9.
      saves[targetOffset + 9 - i] = (byte) time;
      time >>= 8;
    }
    // copy the rest of the autosave
    System.arraycopy (savegame, statusOffset, saves, targetOffset + 10, statusLength);
    saveRecord (saveStoreName, saves);
    System.gc();
  }

  // lists the saves newest first and lets the user pick one; returns true if one was loaded
  boolean loadChosenSave () {
    byte[] saves;
    int selected = -1;
    int newest;
    int i, j;
    long time; // timestamp
    final int timeOffset = 2;
    final int timeLength = 8;
    try {
      // A missing save record makes saves null, so saves.length throws, the catch runs and false
      // is returned.
      saves = readRecord (saveStoreName);
      final int saveCount = saves.length / slotSize;
      long maxTime = 0;
      long lastTime = 0;
      for (i = 0; i < saveCount; i++) {
        // find <- highest date, where date < last highest date
        newest = -1;
        for (j = 0; j < saveCount; j++) {
          final int offset = j * slotSize;
          time = 0;
          for (int k = timeOffset; k < timeOffset + timeLength; k++) {
            time = (time << 8) | (saves[offset + k] & 0xff);
          }
          // Because of the strict comparison, when two slots share a timestamp only the
          // lower-numbered one is listed.
          if (time > 0 && (i == 0 || time < lastTime) && (newest < 0 || time > maxTime)) {
            newest = j;
            maxTime = time;
          }
        } // end of for j
        if (newest >= 0) {
          // The slot index recorded for the line is what showPage returns on selection, so it maps
          // straight to selected * slotSize below.
          game.recordLine ((short) newest);
          game.printChar (255);
          game.printDate (maxTime);
          game.newLine ((byte) 0);
        }
        lastTime = maxTime;
      } // end of for i
      // let user choose from list of saves
      selected = game.showPage (1, 2, -1);
      if (selected >= 0) {
        game.loadState (saves, selected * slotSize, true);
      }
    } catch (Exception ex) {
    }
    System.gc();
    return selected >= 0;
  }

  // offers saving the game into a slot or loading a save; returns true if a save was loaded
  boolean showSaveMenu () {
    game.drawLabel ((short) 0, strings[98]);
    game.drawLabel ((short) 1, strings[99]);
    int choice = game.showPage (1, 2, -1);
    // Choice 0 saves into a slot listed as 1 to slotCount and never counts as loading; choice 1
    // loads; anything else returns false.
    if (choice == 0) {
      for (int slot = 0; slot < slotCount; slot++) {
        game.recordLine ((short) slot);
        game.printChar (255);
        game.printNumber (slot + 1);
        game.newLine ((byte) 0);
      }
      choice = game.showPage (1, 2, -1);
      if (choice >= 0) {
        saveSlot (choice);
      }
      return false;
    }
    return choice == 1 && loadChosenSave ();
  }

  // makes the phone vibrate for the given tenths of a second
  void vibrate (int tenths) {
    // Display.vibrate takes milliseconds; for example 5 tenths becomes 500 ms.
    display.vibrate (tenths * 100);
  }

  /**
   * Reads chunk chunk of the given kind into the preallocated resourceData buffer and records its
   * length; returns false when the read fails.
   */
  boolean loadResourceChunk (int resourceKind, int chunk) {
    int file;
    // Stops at the first file starting after chunk; with starts {0, 10, 25} and chunk 12 it stops
    // at 2, and the decrement gives file 1, while a chunk past every start ends at the last file.
    for (file = 0; file < blockStarts[resourceKind].length; file++) {
      if (chunk < blockStarts[resourceKind][file]) {
        break;
      }
    }
    file--;
    short startOffset;
    if (chunk > 0) {
      startOffset = blockOffsets[resourceKind][chunk-1];
      int i;
      for (i = 0; i < blockStarts[resourceKind].length; i++) {
        if (blockStarts[resourceKind][i] == chunk) {
          // chunk starts immediately on new file
          startOffset = 0;
        }
      }
    } else {
      startOffset = 0;
    }
    DataInputStream stream = null;
    final String fileName = resourcePrefixes[resourceKind] + file;
    final String resourceName = "/" + fileName + ".dat";
    InputStream resourceStream =  this.getClass ().getResourceAsStream (resourceName);
    if (resourceStream == null) {
      showError (fileName + " konnte nicht geöffnet werden. Programm wird beendet.");
      // After this the stream stays null, so the try below throws and the method returns false.
      destroyApp (false);
    } else {
      stream = new DataInputStream (resourceStream);
    }
    try {
      stream.skipBytes (startOffset);
      // For example with offsets[11] = 300 and offsets[12] = 520, chunk 12 spans 220 bytes from
      // 300; if chunk 12 opened a file it would span 520 bytes from 0.
      resourceLengths[resourceKind] = (short) (blockOffsets[resourceKind][chunk] - startOffset);
      stream.readFully (resourceData[resourceKind], 0, resourceLengths[resourceKind]);
      stream.close ();
      stream = null;
    } catch (Exception ex) {
      try {
        stream.close ();
      } catch (Exception closing) {}
      return false;
    }
    System.gc();
    return true;
  }

  /**
   * Appends the low width * 4 bits of val as uppercase hex, most significant digit first;
   * appendHex(4, 300) gives "012C" and appendHex(2, -1) gives "FF".
   */
  public void appendHex (int width, int val) {
    int c;
    for (int i = width - 1; i >= 0; i--) {
      c = (val >> (4 * i)) & 0x0f;
      if (c < 10) {
        requestUrl.append ((char) ('0' + c));
      } else {
        requestUrl.append ((char) ('A' + c - 10));
      }
    }
  }

  void appendBytesHex (byte[] data) {
    // Each byte array is sent length-prefixed; for {0x41, 0x42} this appends "024142", and only
    // the low 8 bits of the length are kept.
    appendHex (2, data.length);
    for (int i = 0; i < data.length; i++) {
      appendHex (2, data[i]);
    }
  }

  // requestUrl contains request
  // returns true if successful
  public boolean sendRequest () {
    HttpConnection connection = null;
    InputStream stream = null;
    int status = -1;
    try {
      connection = (HttpConnection) Connector.open (requestUrl.toString ());
      connection.setRequestMethod ("GET");
      stream = connection.openInputStream ();
      // The response's first byte is the status: 0 succeeds, positive codes show a message, and an
      // empty body reads -1, failing without a message.
      status = stream.read ();
      if (status > 0) {
        if (status < serverErrorMessages.length) {
          showError (serverErrorMessages[status]);
        } else {
          showError ("unbekannter Fehler: " + status);
        }
      }
    } catch (Exception ex) {
      showError (ex.toString ());
    }
    // Stream and connection are closed in separate blocks so a failed or null one does not skip
    // the other.
    try {
      stream.close ();
    } catch (Exception ex) {}
    try {
      connection.close ();
    } catch (Exception ex) {}
    return status == 0;
  }

  // upload the current game to the server
  public boolean uploadGame (byte[][] state) {
    showLoginForm ("Held speichern");
    game.clearScreen ();

    game.startScreen (strings[96]);

    // upload 1
    requestUrl = new StringBuffer (serverUrl);
    // Request fields after the credentials each carry a length byte before their value, such as 1
    // before the template and 2 before the 4-digit energy and score; downloadGame reads the same
    // layout.
    appendHex (2, 0); // command
    appendBytesHex (userName);
    appendBytesHex (password);
    appendHex (2, 2);
    appendHex (2, 4);
    appendHex (2, 1);
    appendBytesHex (state[0]);
    appendHex (2, 1);
    appendHex (2, game.template);
    appendBytesHex (state[1]);
    appendHex (2, 2);
    appendHex (4, game.energy);
    appendHex (2, 2);
    appendHex (4, game.score);

    boolean ok = sendRequest ();
    if (!ok) {
      return false;
    }

    game.drawProgress (1, 1, 5);

    // upload 2: nonzero entries of state[4] as index/value pairs
    final int ITEMS_PER_UPLOAD = 20;
    final int uploadCount = 3;
    ok = true;
    final int itemCount = state[4].length;
    // Splits state[4] into three windows of 20 entries, indices 0 to 19, 20 to 39 and 40 to 59,
    // sent as commands 4, 5 and 6.
    for (int upload = 0; upload < uploadCount; upload++) {
      final int offset = upload * ITEMS_PER_UPLOAD;
      requestUrl = new StringBuffer (serverUrl);
      appendHex (2, 4 + upload); // command
      appendBytesHex (userName);
      final int bytesPerUpload = Math.min (ITEMS_PER_UPLOAD, itemCount - offset);
      int countAvailable = 0;
      for (int i = 0; i < bytesPerUpload; i++) {
        if (state[4][offset + i] != 0) {
          countAvailable++;
        }
      }
      // Each nonzero entry is sent as an absolute index and its value, so the length field is
      // twice the count; entries beyond index 59 are not sent.
      final int uploadDataSize = countAvailable * 2;
      appendHex (2, uploadDataSize); // length
      for (int i = 0; i < bytesPerUpload; i++) {
        final int index = offset + i;
        if (state[4][index] != 0) {
          appendHex (2, index);
          appendHex (2, state[4][index]);
        }
      }
      ok = sendRequest ();
      if (!ok) {
        return false;
      }
      game.drawProgress (1, upload+1, 5);
    } // end of for uploads

    // upload 3: non-negative entries of state[5]
    requestUrl = new StringBuffer (serverUrl);
    appendHex (2, 7); // command
    appendBytesHex (userName);
    // count the non-negative entries
    int bytesToUpload = 0;
    // Only the first 20 entries of state[5] are checked, and non-negative values are sent without
    // their indexes, in order.
    for (int i = 0; i < ITEMS_PER_UPLOAD; i++) {
      if (state[5][i] >= 0) {
        bytesToUpload++;
      }
    }
    appendHex (2, bytesToUpload); // length
    for (int i = 0; i < ITEMS_PER_UPLOAD; i++) {
      if (state[5][i] >= 0) {
        appendHex (2, state[5][i]);
      }
    }
    ok = sendRequest ();
    if (!ok) {
      return false;
    }
    game.drawProgress (1, 5, 5);

    return true;
  } // end of upload

  // download a saved game from the server
  boolean downloadGame () {
    showLoginForm ("Held laden");
    HttpConnection connection = null;
    DataInputStream stream = null;
    int status = -1;
    try {
      game.clearScreen ();
      game.startScreen (strings[97]);
      int i, j, index, value, count;
      requestUrl = new StringBuffer (serverUrl);
      appendHex (2, 1); // command
      appendBytesHex (userName);
      appendBytesHex (password);
      appendHex (2, 2);
      appendHex (2, 4);
      appendHex (2, 1);
      connection = (HttpConnection) Connector.open (requestUrl.toString ());
      connection.setRequestMethod ("GET");
      stream = new DataInputStream (connection.openInputStream ());
      status = stream.readByte ();
      if (status == 0) {
        // successfully downloaded game
        game.initState ();

        // state[0] is reallocated to the received length, while state[1] is filled with whatever
        // size initState gave it.
        game.state[0] = new byte[stream.readUnsignedByte ()];
        stream.readFully (game.state[0]);

        // ignore length field
        stream.readByte ();
        game.template = stream.readByte ();

        stream.readByte ();
        stream.readFully (game.state[1]);

        stream.readByte (); // field length
        game.energy = stream.readShort ();

        stream.readByte (); // field length
        game.score = stream.readShort ();

        game.drawProgress (1, 1, 5);
        for (j = 0; j < 3; j++) {
          // Each block's length byte counts bytes, so halving it gives the number of index/value
          // pairs written back into state[4].
          count = stream.readUnsignedByte () / 2;
          for (i = 0; i < count; i++) {
            index = stream.readUnsignedByte ();
            value = stream.readByte ();
            game.state[4][index] = (byte) value;
          }
          game.drawProgress (1, j+1, 5);
        } // end of for j
        count = stream.readUnsignedByte ();
        for (i=0; i < count; i++) {
          // Values fill state[5] from position 0 in the order received.
          game.state[5][i] = stream.readByte ();
        }
        game.drawProgress (1, 5, 5);
      } else {
        display.setCurrent (game);
        // Any status other than 0 lands here; codes with no message, including negative ones from
        // the signed read, show the unknown-error text.
        if (status <= 0 || status >= serverErrorMessages.length) {
          showError ("unbekannter Fehler: " + status);
        } else {
          showError (serverErrorMessages[status]);
        }
      }
    } catch (Exception ex) {
      showError (ex.toString ());
    }
    try {
      stream.close ();
    } catch (Exception ex) {}
    try {
      connection.close ();
    } catch (Exception ex) {}
    display.setCurrent (game);
    return status == 0;
  } // end of download

  /**
   * Blocks the caller until commandAction is called; once dismissed, the alert returns the display
   * to the game canvas.
   */
  void showError (String message) {
    Alert alert = new Alert ("Fehler", message, null, null);
    alert.setTimeout (Alert.FOREVER);
    display.setCurrent (alert, game);
    waitForInput ();
  }

  public synchronized void commandAction(Command command, Displayable displayable) {
    // Wakes one thread blocked in waitForInput, whichever command or screen triggered it.
    notify ();
  }
} // end of MIDlet
