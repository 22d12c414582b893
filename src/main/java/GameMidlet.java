/*
 * Keeps one MIDlet and its GameCanvas in static fields: the first startApp creates both, and
 * destroyApp stops the canvas and clears both references.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public static GameMidlet instance;
    public static GameCanvas game;

    public final void startApp() {
        if (instance == null) {
            GameMidlet.instance = this;
            GameMidlet.game = new GameCanvas(GameMidlet.instance);
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean flag) {
        if (GameMidlet.game != null)
            game.stop();
        GameMidlet.game = null;
        GameMidlet.instance = null;
    }
}
