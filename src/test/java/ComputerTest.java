/*
 * Checks red's turn as played by the computer once blue ends its turn, and the victory and defeat
 * messages. `endTurn` opens the game menu with SOFT_LEFT and confirms with FIRE. A test then waits
 * up to 3000 ticks for `currentPlayer` to return to 0, which marks the end of red's turn. Battle
 * animation is off, so every fight during red's turn resolves without a battle screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// Red's turn by the computer, victory and defeat
public class ComputerTest extends GameDriver {
    GameCanvas2 game;

    @Before
    public void startGame() throws Exception {
        game = newGame();
        game.battleAnimation = false;
    }

    void endTurn() throws Exception {
        press(SOFT_LEFT);
        press(FIRE);
    }

    @Test
    public void redAttacksABlueUnitInReach() throws Exception {
        Unit infantry = unit(5, 13);
        // Blue infantry is placed at (4, 5), near the red unit starting at (4, 3), so red has a
        // target within reach.
        infantry.setTile(4, 5);
        endTurn();
        tickUntil(() -> game.currentPlayer == 0, 3000);
        // Either damage or death counts, since red's attack may kill the infantry.
        assertTrue(infantry.health < 100 || !game.units.contains(infantry));
    }

    @Test
    public void redInfantryCapturesAFreeTown() throws Exception {
        endTurn();
        tickUntil(() -> game.currentPlayer == 0, 3000);
        // Either of the two free towns is accepted, because the test does not fix which one red
        // goes for.
        assertTrue(game.isTileOwnedBy(4, 5, 1) || game.isTileOwnedBy(11, 3, 1));
    }

    @Test
    public void redBuysAtItsFreeCastleAndBluePlaysNext() throws Exception {
        endTurn();
        // Also waits for the map to be the current screen, not only for the turn to pass back.
        tickUntil(() -> game.currentPlayer == 0 && screen() == game, 3000);
        Unit bought = unit(6, 1);
        assertNotNull(bought);
        assertEquals(1, bought.owner);
        // The bound is 1000 plus two incomes, so ending below it means red paid for the unit found
        // at its castle (6, 1).
        assertTrue(game.money[1] < 1000 + 2 * GameCanvas2.income);
        assertEquals(2, game.turn);
    }

    @Test
    public void pickerOffersWhatLeavesTheCastleAndRedBuysFromTheSameTypes() throws Exception {
        cursorTo(6, 15);
        press(FIRE);
        // `cells` holds the units offered at blue's castle (6, 15). SOFT_RIGHT then closes the
        // picker without buying.
        Unit[] offered = panel().cells;
        press(SOFT_RIGHT);
        for (int i = 0; i < offered.length; i++) {
            byte[][] grid = new byte[game.mapWidth][game.mapHeight];
            offered[i].setTile(6, 15);
            // `markReach` writes remaining movement into the grid. A value above zero at (6, 14),
            // just above the castle, means that type can leave the castle.
            offered[i].markReach(grid);
            assertTrue(grid[6][14] > 0);
        }
        int last = offered[offered.length - 1].unitType;
        // With two incomes added, red holds exactly the base cost of the last offered type.
        // Finding that type at (6, 1) shows red buys from the same list.
        game.money[1] = Unit.baseCost[last] - 2 * GameCanvas2.income;
        endTurn();
        tickUntil(() -> game.currentPlayer == 0, 3000);
        assertEquals(last, unit(6, 1).unitType);
    }

    @Test
    public void redLandUnitCrossesTheRiver() throws Exception {
        // Holds when a red unit of type 0 or 3 stands below row 8, the far side of the river.
        Condition crossed = () -> {
            for (int i = 0; i < game.units.size(); i++) {
                Unit unit = (Unit) game.units.elementAt(i);
                if (unit.owner == 1 && (unit.unitType == 0 || unit.unitType == 3) && unit.tileY > 8) {
                    return true;
                }
            }
            return false;
        };
        // Gives red up to five turns to cross, stopping early once it has.
        for (int i = 0; i < 5 && !crossed.holds(); i++) {
            endTurn();
            tickUntil(() -> game.currentPlayer == 0, 3000);
        }
        assertTrue(crossed.holds());
    }

    void leaveOnlyInfantry(int owner) {
        // Walks backwards so that a unit leaving `game.units` on `unregister` does not shift the
        // units still to be checked.
        for (int i = game.units.size() - 1; i >= 0; i--) {
            Unit unit = (Unit) game.units.elementAt(i);
            if (unit.owner == owner && unit.unitType != 0) {
                unit.unregister();
            }
        }
    }

    @Test
    public void destroyingRedsLastUnitWithItsCastleTakenWins() throws Exception {
        leaveOnlyInfantry(1);
        // Red's castle tile at (6, 1) is overwritten, so red has no castle left.
        game.tiles[6][1] = 38;
        Unit last = unit(4, 3);
        last.setTile(5, 12);
        last.health = 1;
        move(5, 13, 5, 13);
        action("攻击");
        press(FIRE);
        // Panel type 10 is the message box. Confirming it returns to the title menu.
        assertEquals(10, panel().type);
        assertEquals("蓝军胜利!", panel().items[0]);
        press(FIRE);
        assertSame(game.titleMenu, screen());
    }

    @Test
    public void losingBlueLastUnitWithNoCastleLoses() throws Exception {
        leaveOnlyInfantry(0);
        // Blue's castle at (6, 15) is overwritten the same way, so blue cannot buy a new unit.
        game.tiles[6][15] = 40;
        Unit last = unit(5, 13);
        // Blue's last unit, at health 1 near red's side, is left for red's turn to destroy.
        last.setTile(4, 4);
        last.health = 1;
        endTurn();
        // Red's turn ends on the defeat message instead of handing the map back.
        tickUntil(() -> screen() != game, 3000);
        assertEquals("红军胜利!", panel().items[0]);
    }
}
