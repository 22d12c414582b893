import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Starts the MIDlet once in MicroEmulator's Headless host, as a user starts it, then holds the game loop
// (GameCanvas.suspended) so that a test drives it tick by tick without racing its thread.
public class GameDriver {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static Graphics graphics;

    static GameCanvas2 start() throws Exception {
        if (GameMidlet.game == null) {
            Headless.main(new String[]{"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "GameMidlet"});
            long end = System.currentTimeMillis() + 20000;
            while (!(MenuPanel.game != null && canvas() != null && canvas().screen == MenuPanel.game.titleMenu)) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("the title menu did not open");
                }
                Thread.sleep(50);
            }
            graphics = Image.createImage(240, 320).getGraphics();
        }
        hold();
        return MenuPanel.game;
    }

    static void hold() throws Exception {
        GameCanvas.suspended = true;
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
        tick(1);
        canvas().releaseKey(action);
        tick(1);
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
        while (game.titleMenu.itemCount != index) {
            press(RIGHT);
        }
        press(FIRE);
    }
}
