/*
 * Checks play on the map through key presses: cursor and scrolling, key repeat, moving and
 * cancelling, attacks and strike back, deaths, levelling, capture, buying, the unit card, ending a
 * turn, and movement reach and paths. Every test begins a new game with battle animation off, so
 * an attack resolves as soon as FIRE is pressed. The tests use blue units at known starting tiles:
 * infantry (5, 13), artillery (9, 14), tank (7, 13), ship (2, 14) and commander (7, 15). The red
 * unit at (4, 3) is moved next to them whenever an enemy is needed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

// Moving, fighting, capturing, buying, the unit card and the end of a turn, from the keys
public class MapTest extends GameDriver {
    GameCanvas2 game;

    @Before
    public void startGame() throws Exception {
        game = newGame();
        game.battleAnimation = false;
    }

    @Test
    public void newGameShowsTheMapWithBothSides() throws Exception {
        assertEquals(1, game.mode);
        assertEquals(0, game.currentPlayer);
        // Twelve units in total for both sides at the start.
        assertEquals(12, game.units.size());
        assertEquals(6, unit(7, 15).unitType);
        assertEquals(1, unit(7, 1).owner);
        // At 24 pixels per tile the map is wider than 240 and taller than 320, so the view has to
        // scroll.
        assertTrue(game.mapWidth * 24 > 240 && game.mapHeight * 24 > 320);
        int viewX = game.viewX;
        press(RIGHT, 5);
        // Five RIGHT presses end on column 12, so the cursor starts at column 7, and the view
        // follows it right.
        assertEquals(12, game.cursorX);
        assertTrue(game.viewX > viewX);
    }

    @Test
    public void heldKeyRepeats() throws Exception {
        int x = game.cursorX;
        int action = canvas().getGameAction(LEFT);
        canvas().pressKey(action);
        // Moving `lastKeyTime` back 500 ms makes LEFT count as held long enough to repeat. Each of
        // the three ticks then moves the cursor one column.
        canvas().lastKeyTime -= 500;
        tick(3);
        canvas().releaseKey(action);
        assertEquals(x - 3, game.cursorX);
    }

    @Test
    public void moveEndsOnTheChosenTile() throws Exception {
        Unit infantry = unit(5, 13);
        move(5, 13, 5, 11);
        assertSame(infantry, unit(5, 11));
        // "待命" ends the unit's action without attacking. State 2 marks a unit that has acted this
        // turn.
        action("待命");
        assertSame(game, screen());
        assertEquals(2, infantry.state);
        cursorTo(5, 11);
        // FIRE on a unit that has acted opens its card (panel type 5) instead of a move.
        press(FIRE);
        assertEquals(5, panel().type);
        assertSame(infantry, panel().card);
    }

    @Test
    public void cancelPutsTheUnitBack() throws Exception {
        Unit infantry = unit(5, 13);
        move(5, 13, 5, 11);
        // SOFT_RIGHT on the action menu undoes the move. State 0 marks a unit that is ready again.
        press(SOFT_RIGHT);
        assertSame(infantry, unit(5, 13));
        assertEquals(0, infantry.state);
    }

    @Test
    public void attackHurtsTargetAndStrikeBackTheAttacker() throws Exception {
        Unit infantry = unit(5, 13);
        Unit enemy = unit(4, 3);
        // (5, 10) is next to the tile (5, 11) the infantry moves to, so the enemy is the selected
        // target and can strike back.
        enemy.setTile(5, 10);
        move(5, 13, 5, 11);
        action("攻击");
        assertSame(enemy, game.targets[game.targetIndex]);
        press(FIRE);
        assertTrue(enemy.health < 100);
        assertTrue(infantry.health < 100);
        assertEquals(2, infantry.state);
        // At least two effects are expected, one for each hit.
        assertTrue(game.effects.size() >= 2);
    }

    @Test
    public void noStrikeBackFromOutOfRange() throws Exception {
        Unit artillery = unit(9, 14);
        Unit enemy = unit(4, 3);
        // From (9, 12) the enemy at (9, 10) is two tiles away. The artillery reaches it, but the
        // enemy cannot answer at that distance.
        enemy.setTile(9, 10);
        move(9, 14, 9, 12);
        action("攻击");
        press(FIRE);
        assertTrue(enemy.health < 100);
        assertEquals(100, artillery.health);
    }

    @Test
    public void deadUnitsLeaveTheMapButACommanderStays() throws Exception {
        Unit infantry = unit(5, 13);
        Unit enemy = unit(4, 3);
        Unit commander = unit(7, 1);
        enemy.setTile(5, 10);
        // Health 1 makes a single hit fatal for both the enemy and the commander.
        enemy.health = 1;
        // The commander at (6, 11) is attacked later from (6, 12) by the blue unit at (10, 13).
        commander.setTile(6, 11);
        commander.health = 1;
        move(5, 13, 5, 11);
        action("攻击");
        press(FIRE);
        assertNull(unit(5, 10));
        assertTrue(!game.units.contains(enemy));
        move(10, 13, 6, 12);
        action("攻击");
        press(FIRE);
        // A killed commander takes state 3 but stays on its tile and in `commanders`. This is what
        // lets it be bought back later.
        assertEquals(3, commander.state);
        assertSame(commander, game.unitAt(6, 11, (byte) 1));
        assertSame(commander, game.commanders[1][0]);
    }

    @Test
    public void enoughPointsLevelUp() throws Exception {
        Unit infantry = unit(5, 13);
        unit(4, 3).setTile(5, 10);
        // One point short of `upgradeCost`, so any points from this attack are enough to level up.
        infantry.points = infantry.upgradeCost() - 1;
        int attack = infantry.attack;
        move(5, 13, 5, 11);
        action("攻击");
        press(FIRE);
        assertEquals(1, infantry.level);
        // Reaching level 1 adds 2 to attack.
        assertEquals(attack + 2, infantry.attack);
    }

    @Test
    public void captureChangesTheOwner() throws Exception {
        assertTrue(!game.isTileOwnedBy(4, 10, 0));
        move(5, 13, 4, 10);
        action("占领");
        // One tick after "占领" lets the capture take effect before ownership is checked.
        tick(1);
        assertTrue(game.isTileOwnedBy(4, 10, 0));
        assertEquals(2, unit(4, 10).state);
    }

    @Test
    public void purchaseSpendsMoneyAndPutsTheUnitOnTheCastle() throws Exception {
        cursorTo(6, 15);
        press(FIRE);
        MenuPanel picker = panel();
        assertEquals(3, picker.type);
        press(RIGHT);
        // Moving in the picker shows the selected cell on the card in `subMessage`.
        assertSame(picker.cells[1], picker.subMessage.card);
        press(LEFT);
        press(FIRE);
        // Buying the first offered type, type 0, leaves 850, and the new unit has already acted
        // (state 2).
        assertEquals(850, game.money[0]);
        assertEquals(0, unit(6, 15).unitType);
        assertEquals(2, unit(6, 15).state);
    }

    @Test
    public void tooLittleMoneyIsRefused() throws Exception {
        // 100 is less than the cost of the first offered type.
        game.money[0] = 100;
        cursorTo(6, 15);
        press(FIRE);
        // The second FIRE tries to buy. The refusal is a message (type 10), with money unchanged
        // and the castle still empty.
        press(FIRE);
        assertEquals(10, panel().type);
        assertEquals(100, game.money[0]);
        assertNull(unit(6, 15));
    }

    @Test
    public void deadCommanderIsBoughtBackFirst() throws Exception {
        Unit commander = unit(7, 15);
        // Health 0 with state 3 is how a commander looks after being killed in combat.
        commander.health = 0;
        commander.state = 3;
        cursorTo(6, 15);
        press(FIRE);
        // The dead commander is the first cell. Buying it back restores its health to 100 and
        // leaves 700.
        assertSame(commander, panel().cells[0]);
        press(FIRE);
        assertSame(commander, unit(6, 15));
        assertEquals(100, commander.health);
        assertEquals(700, game.money[0]);
    }

    @Test
    public void endTurnPaysIncomeAndGivesTheTurnBack() throws Exception {
        int money = game.money[0];
        Unit infantry = unit(5, 13);
        move(5, 13, 5, 12);
        action("待命");
        press(SOFT_LEFT);
        // SOFT_LEFT opens panel type 11, and its FIRE ends blue's turn.
        assertEquals(11, panel().type);
        press(FIRE);
        assertEquals(1, game.currentPlayer);
        press(SOFT_LEFT);
        tickUntil(() -> game.currentPlayer == 0, 3000);
        // An extra tick after red's turn lets the map become the current screen again.
        tick(1);
        assertSame(game, screen());
        // Over the round blue gains twice `GameCanvas2.income`, its units are ready again (state
        // 0), and the turn count is 2.
        assertEquals(money + 2 * GameCanvas2.income, game.money[0]);
        assertEquals(0, infantry.state);
        assertEquals(2, game.turn);
    }

    @Test
    public void movementCostsAndEnemiesBlock() throws Exception {
        Unit infantry = unit(5, 13);
        byte[][] grid = new byte[game.mapWidth][game.mapHeight];
        infantry.markReach(grid);
        // The infantry starts with 5 on its own tile. Entering woods at (5, 12) leaves 3, and the
        // plain step to (4, 13) leaves 4.
        assertEquals(5, grid[5][13]);
        assertEquals(3, grid[5][12]); // woods cost 2
        assertEquals(4, grid[4][13]);
        assertEquals(0, grid[1][13]); // water
        unit(4, 3).setTile(4, 13);
        grid = new byte[game.mapWidth][game.mapHeight];
        infantry.markReach(grid);
        // With the enemy on (4, 13), that tile gets 0, and the tile beside it keeps only 1.
        assertEquals(0, grid[4][13]);
        assertEquals(1, grid[3][13]); // around the enemy
    }

    @Test
    public void shipsMoveOnlyOnWater() throws Exception {
        Unit ship = unit(2, 14);
        byte[][] grid = new byte[game.mapWidth][game.mapHeight];
        ship.markReach(grid);
        int reached = 0;
        for (int x = 0; x < game.mapWidth; x++) {
            for (int y = 0; y < game.mapHeight; y++) {
                if (grid[x][y] > 0) {
                    // Every tile the ship can reach has terrain 5.
                    assertEquals(5, game.terrainAt(x, y));
                    reached++;
                }
            }
        }
        // More than five reachable tiles shows the ship really moves, not only that it stays on
        // water.
        assertTrue(reached > 5);
    }

    @Test
    public void pathFollowsReachableTiles() throws Exception {
        Unit tank = unit(7, 13);
        cursorTo(7, 13);
        // Selecting the tank fills `game.reachGrid`, which `findPath` and the checks below both
        // use.
        press(FIRE);
        // The path is a Vector of `short[]` holding {x, y}. Its last point lies in column 4, the
        // target column.
        Vector path = tank.findPath(7, 13, 4, 12);
        short[] last = (short[]) path.elementAt(path.size() - 1);
        assertEquals(4, last[0]);
        for (int i = 0; i < path.size(); i++) {
            short[] point = (short[]) path.elementAt(i);
            assertTrue(game.reachGrid[point[0]][point[1]] > 0);
            if (i > 0) {
                short[] before = (short[]) path.elementAt(i - 1);
                // Consecutive points differ by one step, up, down, left or right, never
                // diagonally.
                assertEquals(1, Math.abs(point[0] - before[0]) + Math.abs(point[1] - before[1]));
            }
        }
        assertNotNull(path);
    }
}
