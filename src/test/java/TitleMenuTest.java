/*
 * Checks the title menu and its screens through the one MIDlet started in `@BeforeClass`. Because
 * every test works on that shared screen, they run in name order, each ends back on the title
 * menu, and `z_` runs last because exiting ends the MIDlet. The file also checks the static
 * helpers `blend`, `wrapText` and the string and token functions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Start, the title menu, settings, help, about, pause and exit (exit last: it ends the MIDlet)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest extends GameDriver {
    static GameCanvas2 game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        game = start();
    }

    @Test
    public void a_startReachesTitleMenu() {
        MenuPanel title = panel();
        assertEquals(0, title.type);
        assertEquals(6, title.items.length);
        assertEquals("新游戏", title.items[0]);
        // `Unit.map` refers to the same game object the title menu belongs to.
        assertSame(game, Unit.map);
    }

    @Test
    public void b_leftAndRightWalkTheSixItems() throws Exception {
        MenuPanel title = panel();
        int start = title.itemCount;
        press(LEFT);
        // The six items wrap around: LEFT from `start` gives (start + 5) % 6, and two RIGHTs after
        // that give (start + 1) % 6.
        assertEquals((start + 5) % 6, title.itemCount);
        press(RIGHT, 2);
        assertEquals((start + 1) % 6, title.itemCount);
    }

    @Test
    public void c_settingChangesAndKeepsItsValue() throws Exception {
        title(2);
        MenuPanel settings = panel();
        assertEquals(15, settings.type);
        // On the settings panel (type 15), RIGHT switches hints off, DOWN moves to the battle
        // animation setting, and LEFT switches it off.
        press(RIGHT);
        assertFalse(game.hints);
        assertTrue(game.battleAnimation);
        press(DOWN);
        press(LEFT);
        assertFalse(game.battleAnimation);
        // SOFT_LEFT keeps the changes. Reopening shows both popups still at index 1.
        press(SOFT_LEFT);
        assertSame(game.titleMenu, screen());
        title(2);
        assertEquals(1, game.settingPopups[0].selected);
        assertEquals(1, game.settingPopups[1].selected);
        press(RIGHT);
        press(DOWN);
        press(RIGHT);
        assertTrue(game.hints && game.battleAnimation);
        // Both settings were switched on again, and they are still on after leaving with
        // SOFT_RIGHT.
        press(SOFT_RIGHT);
        assertSame(game.titleMenu, screen());
    }

    @Test
    public void d_helpSpellsTheKeysAndGoesBack() throws Exception {
        title(3);
        MenuPanel help = panel();
        assertEquals(10, help.type);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < help.items.length; i++) {
            text.append(help.items[i]);
        }
        // The help text holds the key names in place of `%K` tokens, and no `%K` is left.
        assertTrue(text.toString().indexOf("2/8/4/6/摇杆") >= 0);
        assertTrue(text.toString().indexOf("确定键") >= 0);
        assertEquals(-1, text.toString().indexOf("%K"));
        press(SOFT_RIGHT);
        assertSame(game.titleMenu, screen());
    }

    @Test
    public void e_aboutOpensAndGoesBack() throws Exception {
        title(4);
        assertEquals(10, panel().type);
        assertEquals("关于", panel().headerLines[0]);
        press(FIRE);
        assertSame(game.titleMenu, screen());
    }

    @Test
    public void f_hidingPausesAndStarResumes() throws Exception {
        // `hideNotify` pauses the loop. Painting and FIRE (-5) keep it paused, and only key 42,
        // the star key, resumes it.
        GameCanvas.suspended = false;
        canvas().hideNotify();
        assertTrue(GameCanvas.suspended);
        canvas().paint(graphics);
        canvas().keyPressed(-5);
        assertTrue(GameCanvas.suspended);
        canvas().keyPressed(42);
        assertFalse(GameCanvas.suspended);
        // Holds the loop again so the later tests can keep driving it tick by tick.
        hold();
    }

    @Test
    public void g_blendMovesEachChannel() {
        // Step 0 returns the first colour and step equal to steps returns the second. One of two
        // steps from 0xFF8040 to black gives each channel halfway: 0x80, 0x40 and 0x20.
        assertEquals(0x000000, GameCanvas2.blend(0x000000, 0xFFFFFF, 0, 5));
        assertEquals(0xFFFFFF, GameCanvas2.blend(0x000000, 0xFFFFFF, 5, 5));
        assertEquals(0x804020, GameCanvas2.blend(0xFF8040, 0x000000, 1, 2));
        assertEquals(0x102030, GameCanvas2.blend(0x102030, 0xFFFFFF, 0, 4));
    }

    @Test
    public void h_wrapTextKeepsLinesInsideTheWidth() {
        Font font = GameCanvas.textFont;
        // The width fits "one two thr", so "three" cannot join the first line and it breaks after
        // "one two". The newline puts "seven" on a line of its own.
        String[] lines = Screen.wrapText("one two three four five six\nseven", font.stringWidth("one two thr"), font);
        assertEquals("one two", lines[0]);
        assertEquals("seven", lines[lines.length - 1]);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(font.stringWidth(lines[i]) <= font.stringWidth("one two thr"));
        }
        // Text with no spaces breaks by character. A width just under three characters leaves two
        // on the first line.
        String[] chinese = Screen.wrapText("步兵炮兵坦克军舰", font.stringWidth("步兵炮") - 1, font);
        assertEquals("步兵", chinese[0]);
        // An empty string still gives one line.
        assertEquals(1, Screen.wrapText("", 100, font).length);
    }

    @Test
    public void i_tokensSpellTheKeys() {
        // `formatString` fills string 17 with four arguments. `replaceToken` replaces every token
        // when its last argument is true and only the first when false. An unknown id gives "?: "
        // followed by the id.
        assertEquals("a/b/c/d", Screen.formatString(17, new String[]{"a", "b", "c", "d"}));
        assertEquals("确定键", Screen.getStringWith(20, "确定键"));
        assertEquals("x y x", Screen.replaceToken("%K y %K", "%K", "x", true));
        assertEquals("x y %K", Screen.replaceToken("%K y %K", "%K", "x", false));
        assertEquals("?: 9999", Screen.getString(9999));
    }

    @Test
    public void z_exitEndsTheMidlet() throws Exception {
        // Index 5 is exit. The test waits up to five seconds for `GameMidlet.instance` to be
        // cleared.
        title(5);
        long end = System.currentTimeMillis() + 5000;
        while (GameMidlet.instance != null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNull(GameMidlet.instance);
    }
}
