import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Starts the MIDlet once in MicroEmulator's Headless host, as a user starts it, then holds the game loop
// (GameCanvas.suspended) so that a test drives it tick by tick without racing its thread.
public class GameDriver {
    /**
     * These are raw key codes; press turns each one into a game action through the canvas's
     * getGameAction.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static Graphics graphics;

    static GameCanvas2 start() throws Exception {
        // The MIDlet starts only once per JVM; later calls reuse it and just hold the loop again.
        if (GameMidlet.game == null) {
            Headless.main(new String[]{"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "GameMidlet"});
            // Allows up to 20 seconds for the title menu to appear.
            long end = System.currentTimeMillis() + 20000;
            while (!(MenuPanel.game != null && canvas() != null && canvas().screen == MenuPanel.game.titleMenu)) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("the title menu did not open");
                }
                Thread.sleep(50);
            }
            // tick renders into this off-screen 240×320 image.
            graphics = Image.createImage(240, 320).getGraphics();
        }
        hold();
        return MenuPanel.game;
    }

    static void hold() throws Exception {
        // Stops the game's own loop so that only the test calls update and render.
        GameCanvas.suspended = true;
        // The pause gives the loop thread time to see the flag before the test starts ticking.
        Thread.sleep(150);
    }

    static GameCanvas canvas() {
        return GameMidlet.game;
    }

    static Screen screen() {
        return canvas().screen;
    }

    // one tick of the game loop: update and paint the current screen
    static void tick(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            screen().update();
            screen().render(graphics);
        }
    }

    static void press(int keyCode) throws Exception {
        int action = canvas().getGameAction(keyCode);
        canvas().pressKey(action);
        // A tick after the press and another after the release, so the screen sees key down and
        // key up in separate updates.
        tick(1);
        canvas().releaseKey(action);
        tick(1);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    // ticks until the condition holds, at most count ticks
    static void tickUntil(Condition condition, int count) throws Exception {
        // The condition is checked before each tick, so no tick runs if it already holds.
        for (int i = 0; i < count && !condition.holds(); i++) {
            tick(1);
        }
        // Checks once more so that the result of the last tick counts.
        if (!condition.holds()) {
            throw new AssertionError("did not happen within " + count + " ticks");
        }
    }

    // a new game from the title menu, the briefing read to its end
    static GameCanvas2 toTitle() throws Exception {
        GameCanvas2 game = start();
        // Resets to mode 0 and the title menu, whatever state the previous test left behind.
        game.mode = 0;
        canvas().setScreen(game.titleMenu);
        return game;
    }

    static GameCanvas2 newGame() throws Exception {
        GameCanvas2 game = toTitle();
        title(0);
        // SOFT_RIGHT pages through the briefing until the map becomes the screen.
        while (screen() != game) {
            press(SOFT_RIGHT);
        }
        return game;
    }

    static Unit unit(int x, int y) {
        return MenuPanel.game.unitAt(x, y, (byte) 0);
    }

    static void cursorTo(int x, int y) throws Exception {
        GameCanvas2 game = MenuPanel.game;
        // Moves along x first and then y, one press per tile.
        while (game.cursorX != x) {
            press(game.cursorX < x ? RIGHT : LEFT);
        }
        while (game.cursorY != y) {
            press(game.cursorY < y ? DOWN : UP);
        }
    }

    // selects the unit at (x, y) and walks it to (toX, toY), ending on the action menu
    static void move(int x, int y, int toX, int toY) throws Exception {
        cursorTo(x, y);
        press(FIRE);
        cursorTo(toX, toY);
        press(FIRE);
        // Waits up to 100 ticks for the walk to finish on panel type 13.
        tickUntil(() -> screen() instanceof MenuPanel && panel().type == 13, 100);
    }

    // picks the item of the action menu with that name
    static void action(String name) throws Exception {
        // Fails once RIGHT has been pressed more times than there are items.
        for (int i = 0; !panel().items[panel().selected].equals(name); i++) {
            if (i > panel().items.length) {
                throw new AssertionError("no action " + name);
            }
            press(RIGHT);
        }
        press(FIRE);
    }

    static void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    static MenuPanel panel() {
        return (MenuPanel) screen();
    }

    // picks an item of the title menu
    static void title(int index) throws Exception {
        GameCanvas2 game = MenuPanel.game;
        if (screen() != game.titleMenu) {
            throw new IllegalStateException("not on the title menu");
        }
        // itemCount is the selected item here; RIGHT is pressed until it equals index.
        while (game.titleMenu.itemCount != index) {
            press(RIGHT);
        }
        press(FIRE);
    }
}
