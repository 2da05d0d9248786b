/*
 * Holds keyboard shortcuts, each binding a key plus optional Ctrl and Shift to an integer id, and
 * translates between Android key codes, key names and a saved string form. load parses a
 * comma-separated list such as "C+S+A:5,TAB:2" and passes each entry to add. serialize writes the
 * same form back. findIdForKey looks up the id for an incoming KeyEvent. add replaces any entry
 * with the same combination or the same id.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.annotation.SuppressLint;
import android.view.KeyEvent;

import java.util.ArrayList;

public class ShortcutMap {
    /**
     * Kept in insertion order; lookups return the first match.
     */
    private ArrayList<Shortcut> shortcuts = new ArrayList<>();

    /**
     * Maps a key name to its KeyEvent code. A name is one uppercase letter, a digit or an arrow
     * character, or a word such as "TAB", "F5" or "Num 3". Anything else, including lowercase
     * letters and the empty string, gives -1.
     */
    public static int parseKeyCode(String s) {
        int keyCode = -1;

        if (s.length() == 1) {
            char c = s.charAt(0);

            if ('A' <= c && c <= 'Z') {
                // Letter and digit key codes are consecutive in KeyEvent, so the offset from 'A'
                // or '0' picks the code. For example, "C" gives KEYCODE_A + 2, which is KEYCODE_C.
                keyCode = KeyEvent.KEYCODE_A + (c - 'A');
            } else if ('0' <= c && c <= '9') {
                keyCode = KeyEvent.KEYCODE_0 + (c - '0');
            } else if (c == '\u2191') {
                keyCode = KeyEvent.KEYCODE_DPAD_UP;
            } else if (c == '\u2193') {
                keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
            } else if (c == '\u2190') {
                keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
            } else if (c == '\u2192') {
                keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
            }
        } else if (s.equals("TAB")) {
            keyCode = KeyEvent.KEYCODE_TAB;
        } else if (s.equals("SPACE")) {
            keyCode = KeyEvent.KEYCODE_SPACE;
        } else if (s.equals("ENTER")) {
            keyCode = KeyEvent.KEYCODE_ENTER;
        } else if (s.equals("DEL")) {
            keyCode = KeyEvent.KEYCODE_DEL;
        } else if (s.equals("PAGE_UP")) {
            keyCode = KeyEvent.KEYCODE_PAGE_UP;
        } else if (s.equals("PAGE_DOWN")) {
            keyCode = KeyEvent.KEYCODE_PAGE_DOWN;
        } else if (s.equals("ESC")) {
            keyCode = KeyEvent.KEYCODE_ESCAPE;
        } else if (s.equals("F1")) {
            keyCode = KeyEvent.KEYCODE_F1;
        } else if (s.equals("F2")) {
            keyCode = KeyEvent.KEYCODE_F2;
        } else if (s.equals("F3")) {
            keyCode = KeyEvent.KEYCODE_F3;
        } else if (s.equals("F4")) {
            keyCode = KeyEvent.KEYCODE_F4;
        } else if (s.equals("F5")) {
            keyCode = KeyEvent.KEYCODE_F5;
        } else if (s.equals("F6")) {
            keyCode = KeyEvent.KEYCODE_F6;
        } else if (s.equals("F7")) {
            keyCode = KeyEvent.KEYCODE_F7;
        } else if (s.equals("F8")) {
            keyCode = KeyEvent.KEYCODE_F8;
        } else if (s.equals("F9")) {
            keyCode = KeyEvent.KEYCODE_F9;
        } else if (s.equals("F10")) {
            keyCode = KeyEvent.KEYCODE_F10;
        } else if (s.equals("F11")) {
            keyCode = KeyEvent.KEYCODE_F11;
        } else if (s.equals("F12")) {
            keyCode = KeyEvent.KEYCODE_F12;
        } else if (s.equals("Num 0")) {
            keyCode = KeyEvent.KEYCODE_NUMPAD_0;
        } else if (s.equals("Num 1")) {
            keyCode = KeyEvent.KEYCODE_NUMPAD_1;
        } else if (s.equals("Num 2")) {
            keyCode = KeyEvent.KEYCODE_NUMPAD_2;
        } else if (s.equals("Num 3")) {
            keyCode = KeyEvent.KEYCODE_NUMPAD_3;
        } else if (s.equals("Num 4")) {
            keyCode = KeyEvent.KEYCODE_NUMPAD_4;
        } else if (s.equals("Num 5")) {
            keyCode = KeyEvent.KEYCODE_NUMPAD_5;
        } else if (s.equals("Num 6")) {
            keyCode = KeyEvent.KEYCODE_NUMPAD_6;
        } else if (s.equals("Num 7")) {
            keyCode = KeyEvent.KEYCODE_NUMPAD_7;
        } else if (s.equals("Num 8")) {
            keyCode = KeyEvent.KEYCODE_NUMPAD_8;
        } else if (s.equals("Num 9")) {
            keyCode = KeyEvent.KEYCODE_NUMPAD_9;
        }

        return keyCode;
    }

    /**
     * Silences the lint check on an inlined constant from a newer API level, here META_CTRL_ON.
     */
    @SuppressLint("InlinedApi")
    private boolean isCtrlPressed(KeyEvent event) {
        return ((event.getMetaState() & KeyEvent.META_CTRL_ON) > 0);
    }

    /**
     * Inverse of parseKeyCode, giving the same names so that a saved string loads back to the same
     * codes. An unmapped code gives "".
     */
    public static String keyCodeToName(int keyCode) {
        String keyName = "";

        if (KeyEvent.KEYCODE_A <= keyCode && keyCode <= KeyEvent.KEYCODE_Z) {
            keyName = Character.toString((char) ('A' + (keyCode - KeyEvent.KEYCODE_A)));
        } else if (KeyEvent.KEYCODE_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_9) {
            keyName = Character.toString((char) ('0' + (keyCode - KeyEvent.KEYCODE_0)));
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            keyName = "\u2191";
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            keyName = "\u2193";
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            keyName = "\u2190";
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            keyName = "\u2192";
        } else if (keyCode == KeyEvent.KEYCODE_TAB) {
            keyName = "TAB";
        } else if (keyCode == KeyEvent.KEYCODE_SPACE) {
            keyName = "SPACE";
        } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
            keyName = "ENTER";
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            keyName = "DEL";
        } else if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
            keyName = "PAGE_UP";
        } else if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
            keyName = "PAGE_DOWN";
        } else if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            keyName = "ESC";
        } else if (KeyEvent.KEYCODE_F1 <= keyCode && keyCode <= KeyEvent.KEYCODE_F12) {
            // F1 to F12 and the numpad digits are also consecutive codes. For example, KEYCODE_F1
            // + 4 yields "F5".
            keyName = "F" + Integer.toString(keyCode - KeyEvent.KEYCODE_F1 + 1);
        } else if (KeyEvent.KEYCODE_NUMPAD_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
            keyName = "Num " + Integer.toString(keyCode - KeyEvent.KEYCODE_NUMPAD_0);
        }

        return keyName;
    }

    private boolean isShiftPressed(KeyEvent event) {
        return ((event.getMetaState() & KeyEvent.META_SHIFT_ON) > 0);
    }

    /**
     * Returns the id of the first shortcut whose key code, Shift state and Ctrl state all equal
     * the event's, or -1 if none does. Other modifiers such as Alt are not compared.
     */
    public int findIdForKey(KeyEvent event) {
        int id = -1;

        for (int i = 0; i < shortcuts.size(); i++) {
            Shortcut scut = shortcuts.get(i);
            if (scut.keyCode == event.getKeyCode() &&
                scut.shift == isShiftPressed(event) &&
                scut.ctrl == isCtrlPressed(event)) {
                id = scut.id;
                break;
            }
        }

        return id;
    }

    /**
     * Writes each entry as "C+S+name:id", with Ctrl before Shift, in list order. For example,
     * Ctrl+Z bound to 3 gives "C+Z:3". An empty map gives "".
     */
    public String serialize() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < shortcuts.size(); i++) {
            Shortcut scut = shortcuts.get(i);

            String keyCombination = "";
            if (scut.ctrl) {
                keyCombination += "C+";
            }
            if (scut.shift) {
                keyCombination += "S+";
            }
            keyCombination += ShortcutMap.keyCodeToName(scut.keyCode);

            // The comma goes only between entries, never after the last one.
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(keyCombination + ":" + String.valueOf(scut.id));
        }

        return sb.toString();
    }

    public Shortcut findById(int id) {
        Shortcut ite = null;

        for (int i = 0; i < shortcuts.size(); i++) {
            Shortcut scut = shortcuts.get(i);
            if (scut.id == id) {
                ite = scut;
                break;
            }
        }

        return ite;
    }

    /**
     * The key is given by name and converted with parseKeyCode before comparing, so an unknown
     * name searches for code -1.
     */
    public Shortcut find(boolean ctrl, boolean shift, String key) {
        Shortcut ite = null;
        int keyCode = ShortcutMap.parseKeyCode(key);

        for (int i = 0; i < shortcuts.size(); i++) {
            Shortcut scut = shortcuts.get(i);

            if (scut.ctrl == ctrl &&
                scut.shift == shift &&
                scut.keyCode == keyCode) {
                    ite = scut;
                    break;
            }
        }

        return ite;
    }

    /**
     * Replaces the whole map. Empty entries, such as those from "" or a trailing comma, are
     * skipped.
     */
    public void load(String s) {
        shortcuts.clear();

        String[] combination = s.split(",");

        for (int i = 0; i < combination.length; i++) {
            combination[i] = combination[i].trim();
            if (combination[i].length() == 0) {
                continue;
            }
            
            String[] parts = combination[i].split(":");
            String keys = parts[0];
            int id = StringUtils.parseIntOrZero(parts[1], null);

            // Every part before the last "+" is a modifier: "c" or "C" for Ctrl, "s" or "S" for
            // Shift, and any other part is ignored. The last part is the key name, so "C+S+A"
            // gives Ctrl, Shift and A.
            String[] combo = keys.split("\\+");
            boolean shift = false;
            boolean ctrl = false;
            for (int j = 0; j < combo.length - 1; j++) {
                if (combo[j].equals("s") || combo[j].equals("S")) {
                    shift = true;
                }
                if (combo[j].equals("c") || combo[j].equals("C")) {
                    ctrl = true;
                }
            }
            // Only the whole entry is trimmed, so "C+ A" looks up " A" and gets -1.
            String key = combo[combo.length - 1];

            add(ctrl, shift, key, id);
        }
    }

    /**
     * The old binding for this combination and the old binding for this id are both removed first,
     * so the new binding replaces them. For example, adding Ctrl+A for id 5 while Ctrl+A is bound
     * to 7 and Ctrl+B to 5 leaves only Ctrl+A:5.
     */
    public void add(boolean ctrl, boolean shift, String key, int id) {
        if (find(ctrl, shift, key) != null) {
            remove(ctrl, shift, key);
        }
        if (findById(id) != null) {
            removeById(id);
        }

        Shortcut scut = new Shortcut();
        scut.ctrl = ctrl;
        scut.shift = shift;
        scut.keyCode = ShortcutMap.parseKeyCode(key);
        scut.id = id;

        shortcuts.add(scut);
    }

    public void removeById(int id) {
        for (int i = 0; i < shortcuts.size(); i++) {
            Shortcut scut = shortcuts.get(i);

            if (scut.id == id) {
                shortcuts.remove(i);
            }
        }
    }

    /**
     * Does nothing when the combination is not bound.
     */
    public void remove(boolean ctrl, boolean shift, String key) {
        Shortcut scut = find(ctrl, shift, key);

        if (scut == null) {
            return;
        }

        shortcuts.remove(scut);
    }

    /**
     * One binding. keyCode holds the code from parseKeyCode, which is -1 if the name was unknown.
     */
    static class Shortcut {
        public boolean shift = false;
        public boolean ctrl = false;
        public int keyCode = 0;
        public int id = 0;

        /**
         * Builds the label shown to users, such as "Ctrl+Shift+F5", using the long modifier words
         * where serialize writes "C+" and "S+".
         */
        public String toDisplayString() {
            String scheme = "";

            if (ctrl) {
                scheme += "Ctrl+";
            }
            if (shift) {
                scheme += "Shift+";
            }
            scheme += keyCodeToName(keyCode);

            return scheme;
        }
    }
}
