/*
 * Runs a full-screen MIDP canvas: the constructor fixes a 240x320 size, loads the string table and
 * starts a thread whose run loop first plays two stripe-wipe intro images and then ticks the
 * current Screen, calling update and then an immediate repaint about every 65 ms. Key events
 * become action bit flags (held, pressed-once, and the last key with its press time) that screens
 * poll between ticks. paint draws the intro, a paused message or the screen's render. Static
 * helpers cover random numbers, single-record RMS stores, bitmap digit fonts and a named in-memory
 * resource table.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    private static Display display;
    private boolean running;
    public Screen screen;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * For each char set, a character from charMin to charMax indexes charIndexMap at ch - charMin,
     * giving a sprite frame or -1 for the system-font fallback; e.g. set 0 maps '0' (48) at offset
     * 3 to frame 0 and '-' (45) at offset 0 to frame 10.
     */
    public static final short charMin[] = {45, 43};
    public static final short charMax[] = {57, 57};
    public static final byte[][] charIndexMap = {new byte[]{10, 11, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, new byte[]{12, -1, 11, -1, 10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9}};
    public static final Font italicFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
    public static final Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final int textBaseline = textFont.getBaselinePosition();
    /**
     * Row heights are the font baseline plus fixed padding, 6 px for bold text and 8 px for
     * italic.
     */
    public static final int lineSpacing = textBaseline + 6;
    public static final int italicBaseline = italicFont.getBaselinePosition();
    public static final int italicLineHeight = italicBaseline + 8;
    /**
     * Width of each white intro stripe; run counts it down from 16 to 0 so the widening gaps
     * reveal the image.
     */
    private static int stripeWidth = 16;
    /**
     * Bit mask of actions currently down; releaseKey clears a bit when its key goes up.
     */
    public int heldKeys = 0;
    /**
     * Most recent action and when it was pressed, used by isLongPress; releasing that key resets
     * lastKey to 0.
     */
    public int lastKey = 0;
    public long lastKeyTime = 0;
    /**
     * Bits set on press and cleared only by consumePressed or clearKeys, so a tap released before
     * the next tick is still seen once.
     */
    public int pressedKeys = 0;
    public static Sprite[] charSets = new Sprite[2];
    public static Random random = new Random();
    public static boolean[] charSetEnabled = {true, true};
    public static String[] menuNames = null;
    public boolean hidden = false;
    public boolean canPause = false;
    public static int selectedIndex = -1;
    public static int loadedCount = 0;
    /**
     * While set, the tick loop skips update and repaint, paint shows a message, and only the '*'
     * key (code 42) clears it.
     */
    public static boolean suspended = false;
    public boolean introActive = true;
    public int introStep = 0;
    public Image introImage = null;
    public static int sharedState;
    public static int sharedValue;

    public GameCanvas(MIDlet midlet) {
        setFullScreenMode(true);
        this.running = false;
        try {
            Screen.canvas = this;
            // The size is fixed here rather than taken from the canvas, and the drawing code
            // relies on these values.
            screenWidth = 240;
            screenHeight = 320;
            display = Display.getDisplay(midlet);
            display.setCurrent(this);
            // Strings are loaded before the thread starts because the paused message and the
            // screens read them through Screen.getString.
            Screen.loadStrings("/lang.dat");
            new Thread(this).start();
        } catch (Exception e) {
            // The error form's only command is Exit, which commandAction turns into destroying the
            // MIDlet.
            showError(e.toString());
        }
    }

    public static int randomBelow(int max) {
        return randomRange(0, max);
    }

    public static int randomRange(int min, int max) {
        // The result lies in min to max-1; e.g. randomRange(3, 7) gives 3 to 6. max equal to min
        // divides by zero.
        return min + Math.abs(random.nextInt()) % (max - min);
    }

    public static int nextRandom() {
        return random.nextInt();
    }

    // reads the first record of the record store named name + slot
    public static byte[] loadRecord(String name, int slot) throws Exception {
        // The store name is the name with the slot number appended, e.g. "save" and 2 give
        // "save2".
        String storeName = new StringBuffer().append(name).append(slot).toString();
        RecordStore store = null;
        byte[] data = null;
        // Errors are swallowed: a missing store or record leaves data null, and close is attempted
        // again below with its exception ignored.
        try {
            store = RecordStore.openRecordStore(storeName, false);
            data = store.getRecord(1);
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return data;
    }

    // recreates the record store named name + slot holding data as its only record
    public static void saveRecord(String name, int slot, byte[] data) throws Exception {
        String storeName = new StringBuffer().append(name).append(slot).toString();
        try {
            // Deleting first means the reopened store is normally empty, so the data becomes
            // record 1 through addRecord.
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
            // The store is closed before the exception is rethrown so that the caller still sees
            // the failure.
            throw e;
        }
        try {
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Opens the store, creating it if absent, and returns its free bytes, or 0 if any step fails.
     */
    public static int getAvailableSize(String name) {
        int size = 0;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            size = store.getSizeAvailable();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        return size;
    }

    public final boolean hasHeldKeys() {
        return this.heldKeys != 0;
    }

    public final void clearKeys() {
        this.heldKeys = 0;
        this.pressedKeys = 0;
        this.lastKey = 0;
    }

    /**
     * key may combine several bits; the result is true if any of them was pending, and all of them
     * are cleared so the press counts once.
     */
    public final boolean consumePressed(int key) {
        boolean wasPressed = (this.pressedKeys & key) != 0;
        this.pressedKeys &= key ^ (-1);
        return wasPressed;
    }

    public final boolean isHeld(int key) {
        return (this.heldKeys & key) != 0;
    }

    /**
     * True only while key is still the last key pressed and has been down at least 400 ms.
     */
    public final boolean isLongPress(int key) {
        return this.lastKey == key && System.currentTimeMillis() - this.lastKeyTime >= 400;
    }

    public final void pressKey(int key) {
        this.lastKey = key;
        this.lastKeyTime = System.currentTimeMillis();
        this.heldKeys |= key;
        this.pressedKeys |= key;
    }

    public final void releaseKey(int key) {
        if (key == this.lastKey) {
            this.lastKey = 0;
        }
        this.heldKeys &= key ^ (-1);
    }

    /**
     * Translates raw key codes to action bits, so navigation codes and digit keys share bits: -1
     * and '2' (50) both give 1, -5 and '5' (53) both give 16. Unmapped codes give 0, which
     * pressKey adds as no bits.
     */
    public final int getGameAction(int keyCode) {
        switch (keyCode) {
            case -7:
                return 2048;
            case -6:
                return 1024;
            case -5:
                return 16;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case 48:
                return 32;
            case 49:
                return 64;
            case 50:
                return 1;
            case 51:
                return 128;
            case 52:
                return 4;
            case 53:
                return 16;
            case 54:
                return 8;
            case 55:
                return 256;
            case 56:
                return 2;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * Inverse of the digit half of getGameAction: an action bit becomes its digit key code, e.g.
     * 16 becomes 53, whose name the platform supplies.
     */
    public final String keyName(int key) {
        int keyCode = 0;
        switch (key) {
            case 1:
                keyCode = 50;
                break;
            case 2:
                keyCode = 56;
                break;
            case 4:
                keyCode = 52;
                break;
            case 8:
                keyCode = 54;
                break;
            case 16:
                keyCode = 53;
                break;
            case 32:
                keyCode = 48;
                break;
            case 64:
                keyCode = 49;
                break;
            case 128:
                keyCode = 51;
                break;
            case 256:
                keyCode = 55;
                break;
            case 512:
                keyCode = 57;
                break;
        }
        return super.getKeyName(keyCode);
    }

    private void showError(String message) {
        // Clearing running ends the tick loop if it is active.
        this.running = false;
        Form form = new Form("Fatal error!");
        form.append(message);
        form.addCommand(new Command("Exit", 7, 1));
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    public final void stop() {
        this.running = false;
    }

    public static void loadCharSets() throws Exception {
        // Index 0 and 1 must match the char set indexes used by charMin, charMax and charIndexMap.
        charSets[0] = new Sprite("chars");
        charSets[1] = new Sprite("lchars");
    }

    public static int textWidth(byte charSet, String text) {
        // Assumes a fixed-width font with every character one frame wide, e.g. 4 characters of
        // 8-px frames give 32.
        return charSets[charSet].frameWidth * text.length();
    }

    public static int charHeight(byte charSet) {
        return charSets[charSet].frameHeight;
    }

    public static void setColor(Graphics gfx, int color) {
        gfx.setColor(color);
    }

    public static void fillColorRect(Graphics gfx, int color, int x, int y, int width, int height) {
        gfx.setColor(color);
        gfx.fillRect(x, y, width, height);
    }

    public final void showNotify() {
        // Keys are cleared on show and hide so a key held while the canvas was hidden does not
        // stay set.
        clearKeys();
        if (this.screen != null) {
            this.screen.onEnter();
        }
    }

    /**
     * With a screen, the game pauses unless canPause was set, and canPause is reset unless hidden
     * is set. With no screen yet (during the intro) suspended is always set, so the game loop then
     * starts paused until '*' is pressed.
     */
    public final void hideNotify() {
        clearKeys();
        if (this.screen != null) {
            if (!this.canPause) {
                suspended = true;
            }
            if (this.hidden) {
                return;
            }
            this.canPause = false;
            return;
        }
        suspended = true;
    }

    /**
     * align uses the Graphics anchor bits: 8 (RIGHT) moves x left by the full text width and 1
     * (HCENTER) by half, and 32 (BOTTOM) or 2 (VCENTER) shift y by the char height or half of it.
     */
    public static void drawAligned(Graphics gfx, String text, int x, int y, int charSet, int align) {
        if ((align & 8) != 0) {
            x -= textWidth((byte) charSet, text);
        } else if ((align & 1) != 0) {
            x -= textWidth((byte) charSet, text) / 2;
        }
        if ((align & 32) != 0) {
            y -= charHeight((byte) charSet);
        } else if ((align & 2) != 0) {
            y -= charHeight((byte) charSet) / 2;
        }
        drawBitmapText(gfx, text, x, y, charSet);
    }

    /**
     * Characters outside the set's range are neither drawn nor advanced over. A -1 entry is drawn
     * as one character in the current system font at TOP|LEFT (20) and advances by that font's
     * width instead of the frame width.
     */
    public static void drawBitmapText(Graphics gfx, String text, int x, int y, int charSet) {
        byte[] tempBuf = new byte[1];
        int textLen = text.length();
        for (int i = 0; i < textLen; i++) {
            char ch = text.charAt(i);
            if (ch >= charMin[charSet] && ch <= charMax[charSet]) {
                byte idx = charIndexMap[charSet][ch - charMin[charSet]];
                if (idx != -1) {
                    charSets[charSet].setFrameIndex(idx);
                    charSets[charSet].paintSprite(gfx, x, y);
                    x += charSets[charSet].frameWidth;
                } else {
                    tempBuf[0] = (byte) ch;
                    String singleChar = new String(tempBuf);
                    gfx.drawString(singleChar, x, y, 20);
                    x += gfx.getFont().stringWidth(singleChar);
                }
            }
        }
    }

    public static void drawText(Graphics gfx, String text, int x, int y, int anchor) {
        gfx.drawString(text, x, y, anchor);
    }

    public final void setScreen(Screen screen) {
        // Keys are cleared first so a press meant for the old screen is not delivered to the new
        // one.
        clearKeys();
        screen.onEnter();
        this.screen = screen;
    }

    public final void flushRepaint() {
        repaint();
        // serviceRepaints blocks until paint has run, so a screen's update and render never
        // overlap in the tick loop.
        serviceRepaints();
    }

    /**
     * Draws the image centred (anchor 3) and then 240/16 = 15 white stripes of width stripeWidth
     * every 16 px; as run shrinks stripeWidth the gaps widen until the whole image shows. Step 0
     * tolerates a missing image.
     */
    private void drawIntro(Graphics gfx) {
        switch (this.introStep) {
            case 0:
                if (this.introImage != null) {
                    gfx.drawImage(this.introImage, screenWidth / 2, screenHeight / 2, 3);
                }
                for (int col = 0; col < screenWidth / 16; col++) {
                    gfx.setColor(16777215);
                    gfx.fillRect(col * 16, 0, stripeWidth, screenHeight);
                }
                return;
            case 1:
                gfx.drawImage(this.introImage, screenWidth / 2, screenHeight / 2, 3);
                for (int col2 = 0; col2 < screenWidth / 16; col2++) {
                    gfx.setColor(16777215);
                    gfx.fillRect(col2 * 16, 0, stripeWidth, screenHeight);
                }
                return;
            default:
                return;
        }
    }

    public final void paint(Graphics gfx) {
        if (this.introActive) {
            drawIntro(gfx);
            // Once run has advanced introStep to 2, this paint ends the intro and drops the image,
            // so later paints reach the screen.
            if (this.introStep >= 2) {
                this.introStep = 0;
                this.introActive = false;
                this.introImage = null;
                return;
            }
            return;
        }
        if (suspended) {
            gfx.setFont(textFont);
            gfx.setColor(0);
            gfx.fillRect(0, 0, screenWidth, screenHeight);
            gfx.setColor(16777215);
            // The paused message is string 21, drawn white on black and centred with anchor 17
            // (TOP|HCENTER).
            gfx.drawString(Screen.getString(21), screenWidth >> 1, (screenHeight - textBaseline) >> 1, 17);
            return;
        }
        this.screen.render(gfx);
    }

    public final void keyPressed(int keyCode) {
        if (suspended) {
            // The '*' press that resumes the game is not recorded as an action.
            if (keyCode == 42) {
                suspended = false;
                return;
            }
            return;
        }
        int action = getGameAction(keyCode);
        // The action is recorded before onKey so the screen can also poll it with isHeld or
        // consumePressed.
        pressKey(action);
        if (this.screen != null) {
            this.screen.onKey(action);
        }
    }

    public final void keyReleased(int keyCode) {
        releaseKey(getGameAction(keyCode));
    }

    public final void commandAction(Command c, Displayable d) {
        GameMidlet.instance.notifyDestroyed();
    }

    /**
     * Each intro step loads its image, ignoring load errors, then repaints 16 times 31 ms apart
     * (about half a second) while the stripes shrink, and holds for a second.
     */
    public final void run() {
        try {
            while (this.introStep < 2) {
                stripeWidth = 16;
                try {
                    switch (this.introStep) {
                        case 0:
                            this.introImage = Image.createImage("/mw.png");
                            break;
                        case 1:
                            this.introImage = Image.createImage("/company.png");
                            break;
                    }
                } catch (Exception e) {
                }
                while (stripeWidth > 0) {
                    stripeWidth--;
                    repaint();
                    serviceRepaints();
                    Thread.sleep(31L);
                }
                Thread.sleep(1000L);
                this.introStep++;
            }
            // The game screen is assigned directly rather than through setScreen, so onEnter is
            // not called here.
            menuNames = new String[]{"帮助", "战斗动画"};
            GameCanvas2 game = new GameCanvas2();
            this.screen = game;
            this.running = true;
            game.start();
            while (this.running) {
                long tickStart = System.currentTimeMillis();
                if (isShown() && !suspended) {
                    this.screen.update();
                    flushRepaint();
                }
                // Paces ticks at about 65 ms with a 10 ms minimum sleep; e.g. a 40 ms tick sleeps
                // 25 ms, and a 70 ms tick gives -5, which is raised to 10.
                int sleepTime = 65 - ((int) (System.currentTimeMillis() - tickStart));
                if (sleepTime < 10) {
                    sleepTime = 10;
                }
                if (sleepTime > 0) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (Exception e) {
                    }
                }
            }
            // Reached after stop or showError clears running; the MIDlet is destroyed when the
            // loop ends.
            if (GameMidlet.instance != null) {
                GameMidlet.instance.notifyDestroyed();
                GameMidlet.instance.destroyApp(false);
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Parallel arrays: the name at index i labels the bytes at the same index.
     */
    public static byte[][] resourceData;
    public static String[] resourceNames;

    /**
     * Linear search by exact name that returns null when nothing matches; resourceNames must be
     * set before any lookup.
     */
    public static byte[] findResource(String name) throws Exception {
        for (int i = 0; i < resourceNames.length; i++) {
            if (name.equals(resourceNames[i])) {
                return resourceData[i];
            }
        }
        return null;
    }

    public static InputStream openResource(String name) throws Exception {
        // A name with no match passes null to ByteArrayInputStream, which throws a
        // NullPointerException.
        return new ByteArrayInputStream(findResource(name));
    }
}
