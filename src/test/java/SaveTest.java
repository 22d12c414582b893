/*
 * Checks the game menu's minimap and save, and "continue" on the title menu. Tests run in name
 * order: `a_` runs while nothing is saved, `b_` opens the minimap, and `c_` saves and then
 * continues. `gameMenu` opens the menu with SOFT_LEFT, moves DOWN index times and confirms. These
 * tests use index 1 for the minimap, 2 to save and 5 to return to the title menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The game menu's minimap and save, and "continue" on the title menu
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends GameDriver {

    void gameMenu(int index) throws Exception {
        press(SOFT_LEFT);
        press(DOWN, index);
        press(FIRE);
    }

    @Test
    public void b_minimapOpensAndGoesBack() throws Exception {
        GameCanvas2 game = newGame();
        gameMenu(1);
        MenuPanel minimap = panel();
        assertEquals(8, minimap.type);
        // The minimap draws from the same tiles array as the game.
        assertSame(game.tiles, minimap.grid);
        // The minimap is updated and rendered for a while before SOFT_RIGHT returns to the map.
        tick(20);
        press(SOFT_RIGHT);
        assertSame(game, screen());
    }

    @Test
    public void a_continueWithNothingSavedSaysSo() throws Exception {
        GameCanvas2 game = toTitle();
        title(1);
        assertEquals(10, panel().type);
        assertEquals("没有存档", panel().items[0]);
        press(FIRE);
        assertSame(game.titleMenu, screen());
    }

    @Test
    public void c_saveThenContinueRestoresTheGame() throws Exception {
        GameCanvas2 game = newGame();
        game.battleAnimation = false;
        Unit enemy = game.unitAt(4, 3, (byte) 0);
        enemy.setTile(4, 9);
        move(5, 13, 4, 10);
        action("占领");
        tick(1);
        Unit infantry = game.unitAt(4, 10, (byte) 0);
        // These values differ from a fresh game, so after restoring they can only come from the
        // save.
        infantry.points = 77;
        Unit commander = game.unitAt(7, 1, (byte) 0);
        commander.health = 0;
        commander.state = 3;
        // The red commander is saved while dead and removed from `game.units`. It must come back
        // as a dead commander in `commanders`.
        commander.unregister();
        gameMenu(2);
        assertEquals("游戏已保存", panel().items[0]);
        press(FIRE);
        int units = game.units.size();
        int money = game.money[0];

        // Changes made after saving. Continuing must undo each of them: money, the captured town
        // and the unregistered infantry.
        game.money[0] = 5;
        game.tiles[4][10] = 35;
        infantry.unregister();
        gameMenu(5);
        // Index 1 on the title menu is "continue". It must load the save straight onto the map.
        title(1);
        assertSame(game, screen());
        assertEquals(units, game.units.size());
        assertEquals(money, game.money[0]);
        assertTrue(game.isTileOwnedBy(4, 10, 0));
        Unit restored = game.unitAt(4, 10, (byte) 0);
        assertEquals(77, restored.points);
        assertEquals(2, restored.state);
        // Red has one commander again, in state 3 and with its label restored.
        assertEquals(1, game.commanderCount[1]);
        assertEquals(3, game.commanders[1][0].state);
        assertEquals("红军指挥官", game.commanders[1][0].label);
        assertEquals(0, game.currentPlayer);
        assertEquals(1, game.turn);
    }
}
