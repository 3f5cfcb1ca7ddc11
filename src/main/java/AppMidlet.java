/*
 * Runs the boxing program as a MIDlet and serves the canvas its resources, text, tuning values and
 * saved settings. Resources are found by a hexadecimal id, text and values come from "id=text"
 * tables that are read on first use, and settings are kept as key/value strings in one record of a
 * record store. startApp builds the canvas and the LCDUI menus, and commandAction then passes each
 * menu choice to the canvas and to navigate. The static resourceType belongs to whichever resource
 * was opened last, so getResourceType must be read straight after the load it describes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AppMidlet extends MIDlet implements CommandListener {
    // a resource's type is the index of its file's extension
    static final String[] extensions = {".bin", ".png", ".ott", ".sex", ".wav"};
    /**
     * Shared by every caller of nextRandom; nextRandom(3) gives 0, 1 or 2, and any n of 0 or below
     * gives 0 without touching the generator.
     */
    static Random random = new Random();
    /**
     * Overwritten by each successful openResourceStream and left as it was when no file matches.
     */
    static int resourceType;

    public boolean soundOn;
    public boolean vibrationOn;
    public boolean loaded;
    /**
     * Set true by play and set false again when the player leaves through the pause menu.
     */
    public boolean inGame;
    // the program begins on the loading screen: navigate(7) leaves previousScreen 7 for its first key
    public int currentScreen = 7;
    /**
     * The screen shown before the latest navigate call.
     */
    public int previousScreen;

    GameCanvas canvas;
    /**
     * Null until getString first needs it; the file is then read once and kept.
     */
    Hashtable strings;
    /**
     * Null until lookupValue first needs it; clearValues sets it back to null so the next lookup
     * reads the file again.
     */
    Hashtable values;
    /**
     * The in-memory copy of the settings, mapping String keys to String values; loadSettings
     * merges the stored pairs into it.
     */
    Hashtable settings = new Hashtable();
    List menu;
    List pauseMenu;
    List optionsMenu;
    TextBox nameBox;
    Command okCommand;

    public static int nextRandom(int n) {
        return n <= 0 ? 0 : random.nextInt(n);
    }

    /**
     * Builds "/_" plus the id in upper-case hexadecimal and tries each extension in array order,
     * so the first one found wins; id 129 tries "/_81.bin", then "/_81.png", and so on. Returns
     * null when none exists.
     */
    public static InputStream openResourceStream(int id) {
        for (int type = 0; type < extensions.length; type++) {
            InputStream is = AppMidlet.class.getResourceAsStream("/_" + Integer.toHexString(id).toUpperCase() + extensions[type]);
            if (is != null) {
                resourceType = type;
                return is;
            }
        }
        return null;
    }

    /**
     * Gathers the whole stream in 1024-byte chunks and returns null both when no resource exists
     * and when reading fails.
     */
    public static byte[] getResourceBytes(int id) {
        InputStream is = openResourceStream(id);
        if (is == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // A read returning 0 ends the copy just as -1 does.
            for (int n; (n = is.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            is.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public int getResourceType() {
        return resourceType;
    }

    public Image loadImage(int id) {
        try {
            // A missing resource passes null to createImage, which throws; the catch turns that
            // into a null image, as it does for unreadable data.
            return Image.createImage(openResourceStream(id));
        } catch (Exception e) {
            return null;
        }
    }

    // Reads "id=text" lines of a text file in the jar.
    static Hashtable readTable(String name) {
        Hashtable table = new Hashtable();
        try {
            // The whole file is decoded as UTF-8 into memory before any line is parsed. A missing
            // file or a key that isn't a number throws, and the catch returns only the entries
            // parsed before that point.
            InputStreamReader reader = new InputStreamReader(AppMidlet.class.getResourceAsStream(name), "UTF-8");
            StringBuffer buffer = new StringBuffer();
            for (int c; (c = reader.read()) != -1;) {
                buffer.append((char) c);
            }
            reader.close();
            String text = buffer.toString();
            int start = 0;
            // Lines are split on '\n', and trim removes a trailing '\r' as well as blanks. A line
            // with no '=' or beginning with '=' is skipped. The key must be digits right up to the
            // first '=', while the value keeps the rest of the line, so "12=a=b" maps 12 to "a=b".
            // A repeated id keeps its later line.
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end == -1) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                int equals = line.indexOf('=');
                if (equals > 0) {
                    table.put(Integer.valueOf(line.substring(0, equals)), line.substring(equals + 1));
                }
                start = end + 1;
            }
        } catch (Exception e) {
        }
        return table;
    }

    public String getString(int id) {
        if (strings == null) {
            strings = readTable("/strings.txt");
        }
        // An id missing from the file yields null.
        return (String) strings.get(new Integer(id));
    }

    public int lookupValue(int id) {
        if (values == null) {
            values = readTable("/values.txt");
        }
        String value = (String) values.get(new Integer(id));
        // A missing id yields 0, while text that isn't a number throws NumberFormatException to
        // the caller; "5=-3" yields -3.
        return value == null ? 0 : Integer.parseInt(value);
    }

    public void clearValues() {
        values = null;
    }

    public String getSetting(String key) {
        return (String) settings.get(key);
    }

    /**
     * Always updates the in-memory table. With save, it writes every pair as two writeUTF strings
     * into a single record, replacing record 1 when one exists and adding it otherwise. Storage
     * errors are swallowed, so the in-memory change stands. commandAction passes false and then
     * true so both options reach the store in one write.
     */
    public void setSetting(String key, String value, boolean save) {
        settings.put(key, value);
        if (save) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                for (Enumeration e = settings.keys(); e.hasMoreElements();) {
                    String k = (String) e.nextElement();
                    out.writeUTF(k);
                    out.writeUTF((String) settings.get(k));
                }
                byte[] data = bytes.toByteArray();
                RecordStore store = RecordStore.openRecordStore("settings", true);
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads writeUTF pairs from record 1 until the bytes run out. Anything other than "0",
     * including an absent key on the first run, counts as on, so both options start enabled.
     */
    void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                while (in.available() > 0) {
                    settings.put(in.readUTF(), in.readUTF());
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        soundOn = !"0".equals(getSetting("so"));
        vibrationOn = !"0".equals(getSetting("vi"));
    }

    /**
     * Takes the title from string id title and the entries from count consecutive string ids
     * starting at first; createList(112, IMPLICIT, 100, 6) uses strings 100 to 105. Each list
     * reports to commandAction.
     */
    List createList(int title, int type, int first, int count) {
        List list = new List(getString(title), type);
        for (int i = 0; i < count; i++) {
            list.append(getString(first + i), null);
        }
        list.setCommandListener(this);
        return list;
    }

    protected void startApp() {
        // a resume after pauseApp goes on with the game as it was
        if (canvas != null) {
            return;
        }
        // On the first start the settings are read before anything else is built, and navigate(7)
        // puts the canvas on screen before its loop is started.
        loadSettings();
        canvas = new GameCanvas(this);
        // 20 frames a second: the opponent's chances in Agent.reactTo are per frame
        canvas.frameDelay = 50;
        okCommand = new Command(getString(110), Command.OK, 1);
        menu = createList(112, Choice.IMPLICIT, 100, 6);
        pauseMenu = createList(113, Choice.IMPLICIT, 106, 2);
        // A MULTIPLE list fires no select command, so the options screen and the name box need
        // okCommand to report back.
        optionsMenu = createList(104, Choice.MULTIPLE, 108, 2);
        optionsMenu.addCommand(okCommand);
        // The name is limited to 12 characters of any kind.
        nameBox = new TextBox(getString(111), "", 12, TextField.ANY);
        nameBox.addCommand(okCommand);
        nameBox.setCommandListener(this);
        navigate(7);
        canvas.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Records the screen being left, then picks what to show: 1 the main menu, 2 the canvas with
     * its loop restarted, 104 the name box filled with player 0's label, 105 the pause menu. Any
     * other number, such as 7, shows the canvas without starting its loop.
     */
    public void navigate(int screen) {
        previousScreen = currentScreen;
        currentScreen = screen;
        Displayable next = canvas;
        if (screen == 1) {
            next = menu;
        } else if (screen == 2) {
            canvas.start();
        } else if (screen == 104) {
            nameBox.setString(canvas.players[0].label);
            next = nameBox;
        } else if (screen == 105) {
            next = pauseMenu;
        }
        Display.getDisplay(this).setCurrent(next);
    }

    void play() {
        inGame = true;
        navigate(2);
    }

    /**
     * Dispatches on which displayable sent the command. Main menu entries 0 to 2 prepare the
     * canvas and enter play, entry 3 resets the game and stays on the menu, entry 4 opens the
     * options and any other entry ends the program.
     */
    public void commandAction(Command c, Displayable d) {
        if (d == menu) {
            int entry = menu.getSelectedIndex();
            if (entry == 0) {
                canvas.startQuickMatch();
                play();
            } else if (entry == 1) {
                canvas.enterMenu();
                play();
            } else if (entry == 2) {
                canvas.queueState(3);
                play();
            } else if (entry == 3) {
                canvas.resetGame();
            } else if (entry == 4) {
                // The check boxes are preset from the current flags so that OK without changes
                // keeps them.
                optionsMenu.setSelectedFlags(new boolean[] {soundOn, vibrationOn});
                Display.getDisplay(this).setCurrent(optionsMenu);
            } else {
                notifyDestroyed();
            }
        } else if (d == pauseMenu) {
            // Entry 0 resumes play. Any other entry stops the loop, removes the gloves and clears
            // inGame before the main menu is shown.
            if (pauseMenu.getSelectedIndex() == 0) {
                navigate(2);
            } else {
                canvas.stop();
                canvas.removeGloves();
                inGame = false;
                navigate(1);
            }
        } else if (d == optionsMenu) {
            soundOn = optionsMenu.isSelected(0);
            vibrationOn = optionsMenu.isSelected(1);
            setSetting("so", soundOn ? "1" : "0", false);
            // Only this second call writes to the store, and it saves "so" as well because every
            // pair in the table is written.
            setSetting("vi", vibrationOn ? "1" : "0", true);
            navigate(1);
        } else {
            // The name box is the only other displayable with this listener, so any command from
            // it lands here: the label is stored and saved, then the canvas enters its menu and
            // play resumes.
            canvas.players[0].label = nameBox.getString();
            canvas.saveState();
            canvas.enterMenu();
            navigate(2);
        }
    }
}
