/*
 * Base class for game screens, plus shared text and trigonometry helpers. Subclasses override
 * onEnter, onKey, update and render, which the canvas calls on screen switches, key presses, each
 * tick and each paint. Static state holds the string table, which is read from a resource as a
 * count followed by UTF strings. Token substitution builds key hints, a word wrapper breaks text
 * at spaces and around wide characters, and a 360-entry sine table is scaled so that 1024 stands
 * for 1.0.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Screen {
    /**
     * Set by the canvas constructor before it loads the strings.
     */
    public static GameCanvas canvas;
    public int centerY;
    public int centerX;
    public int height = 320;
    public int width = 240;
    public static String[] strings;
    public static short[] sinTable = null;
    public static int angleCount = 360;
    public static int randomVar1 = 0;
    public static int quarterTurn = 0;

    public Screen() {
        this.centerX = this.width >> 1;
        this.centerY = this.height >> 1;
    }

    /**
     * Each outer pass builds one line from start. The inner loop moves end forward one break at a
     * time until an embedded newline (which is consumed, not kept) or until the trimmed line is
     * wider than maxWidth, and then falls back to the previous break. If even the first piece is
     * too wide, characters are cut from its right until it fits. Text with no breaks and no
     * newline yields one line.
     */
    public static String[] wrapText(String text, int maxWidth, Font font) {
        Vector lines = new Vector();
        int start = 0;
        int textLen = text.length();
        String line = null;
        int end;
        do {
            end = start;
            int newline = text.indexOf(10, end);
            do {
                int prevEnd = end;
                String prevLine = line;
                end = findBreak(text, end);
                if (newline > -1 && newline < end) {
                    end = newline;
                }
                line = text.substring(start, end).trim();
                if (font.stringWidth(line) > maxWidth) {
                    if (prevEnd != start) {
                        end = prevEnd;
                        line = prevLine;
                    } else {
                        // Whole-break fallback is impossible here because prevEnd equals start, so
                        // the piece is shortened a character at a time and end becomes start +
                        // len.
                        int len = line.length() - 1;
                        while (true) {
                            if (len <= 0) {
                                break;
                            }
                            String line_ = line.substring(0, len);
                            if (font.stringWidth(line_) < maxWidth) {
                                end = prevEnd + len;
                                line = line_;
                                break;
                            }
                            len--;
                        }
                    }
                    break;
                }
                if (end == newline) {
                    end++;
                    break;
                }
            } while (end < textLen);
            lines.addElement(line);
            start = end;
        } while (end < textLen);
        String[] strArr = new String[lines.size()];
        lines.copyInto(strArr);
        return strArr;
    }

    /**
     * Returns the index just past the next break point. That is start + 1 after a wide character
     * at start, the position of a following wide character, the position after the next space, or
     * the text length. E.g. "ab cd" from 0 gives 3.
     */
    private static int findBreak(String text, int start) {
        if (start < text.length() && isWideChar(text.charAt(start))) {
            return start + 1;
        }
        int nextSpace;
        // a space at the very beginning of the text is skipped
        while ((nextSpace = text.indexOf(32, start)) == 0) {
            start++;
        }
        int end = nextSpace == -1 ? text.length() : nextSpace + 1;
        for (int pos = start + 1; pos < end; pos++) {
            if (isWideChar(text.charAt(pos))) {
                return pos;
            }
        }
        return end;
    }

    /**
     * Code points in 0x2E80-0xABFF, 0xF900-0xFAFF and 0xFF00-0xFFDF count as wide, and the wrapper
     * may break on either side of them.
     */
    private static boolean isWideChar(int c) {
        if ((c >= 11904 && c < 44032) || ((c >= 63744 && c < 64256) || (c >= 65280 && c < 65504))) {
            return true;
        }
        return false;
    }

    /**
     * The stream must hold an int count followed by that many readUTF strings; the count is
     * returned.
     */
    public static int loadStrings(String fileName) throws Exception {
        DataInputStream in = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream(fileName));
        strings = new String[in.readInt()];
        int length = strings.length;
        for (int i = 0; i < length; i++) {
            strings[i] = in.readUTF();
        }
        in.close();
        return strings.length;
    }

    public static String getString(int index) {
        return getFormattedString(index, false);
    }

    public static String getFormattedString(int index, boolean withKeys) {
        // An index past the table gives "?: " followed by the index rather than failing.
        if (index < strings.length) {
            String s = strings[index];
            if (withKeys) {
                // %K5, %K0, %K7 and %K9 are replaced at every occurrence. %KM becomes string 17
                // filled with the digits 2, 8, 4 and 6, then '/' if that text is non-empty, then
                // string 18.
                s = replaceToken(replaceToken(replaceToken(replaceToken(s, "%K5", getStringWith(20, "确定键"), true), "%K0", "0键", true), "%K7", "7键", true), "%K9", "9键", true);
                if (s.indexOf("%KM") != -1) {
                    StringBuffer dirKeys = new StringBuffer();
                    dirKeys.append(formatString(17, new String[]{"2", "8", "4", "6"}));
                    if (dirKeys.length() > 0) {
                        dirKeys.append('/');
                    }
                    dirKeys.append(getString(18));
                    s = replaceToken(s, "%KM", dirKeys.toString(), true);
                }
            }
            return s;
        }
        return new StringBuffer().append("?: ").append(index).toString();
    }

    /**
     * Each replacement fills the first remaining %U in order, e.g. "%U/%U" with {"2", "8"} gives
     * "2/8"; replacements with no %U left change nothing.
     */
    public static String formatString(int index, String[] replacements) {
        String template = getString(index);
        for (int ri = 0; ri < replacements.length; ri++) {
            template = replaceToken(template, "%U", replacements[ri], false);
        }
        return template;
    }

    public static String getStringWith(int i, String replacement) {
        return replaceToken(getString(i), "%U", replacement, false);
    }

    /**
     * With all false, only the first occurrence is replaced; with all true, the search restarts
     * from the beginning after each replacement.
     */
    public static String replaceToken(String text, String token, String replacement, boolean all) {
        String result = text;
        while (true) {
            int tokenPos = result.indexOf(token);
            if (tokenPos != -1) {
                result = new StringBuffer().append(result.substring(0, tokenPos)).append(replacement).append(result.substring(token.length() + tokenPos)).toString();
                if (!all) {
                    break;
                }
            } else {
                break;
            }
        }
        return result;
    }

    public void onEnter() {
    }

    public void onKey(int keyCode) {
    }

    public void update() throws Exception {
    }

    public void render(Graphics gfx) {
    }

    /**
     * Builds the table with an integer recurrence: piStep = 360*10000/2/31415 = 57, accum starts
     * at 1024*57, and each entry stores value/57 and then updates the running sums. E.g. entry 0
     * is 0, value becomes 1024, and entry 1 is 1024/57 = 17, close to 1024*sin(1 degree).
     */
    public static void initSinTable() {
        quarterTurn = angleCount >> 2;
        sinTable = new short[angleCount];
        int piStep = ((angleCount * 10000) / 2) / 31415;
        int accum = 1024 * piStep;
        int value = 0;
        for (int angle = 0; angle < angleCount; angle++) {
            int step = value / piStep;
            sinTable[angle] = (short) step;
            accum -= step;
            value += accum / piStep;
        }
        // Entries 180 and 270 are forced to their exact values, overwriting what the recurrence
        // produced there.
        sinTable[180] = 0;
        sinTable[270] = -1024;
    }

    /**
     * Angles are in degrees and expected to be non-negative; larger values wrap with modulo 360.
     */
    public static short sin(int angle) {
        return sinTable[angle % 360];
    }

    public static short cos(int angle) {
        // Cosine reads the sine entry a quarter turn (90 degrees) ahead, so initSinTable must have
        // run first.
        return sinTable[(angle + quarterTurn) % 360];
    }
}
