/*
 * Checks that with battle animation on, an attack switches `game.mode` to 2 while the fight plays,
 * and the map comes back as mode 1 with the outcome already applied. Each test starts from a fresh
 * game. The `attack` helper then selects a blue unit where it stands, picks "攻击", steps through
 * `game.targets` with RIGHT until the red unit is chosen, and confirms. From then on only ticks
 * drive the battle screen, and each `tickUntil` bound turns a stuck animation into a failure
 * instead of a hang.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// With battle animation on, a fight plays on the battle screen before the map returns
public class BattleTest extends GameDriver {
    GameCanvas2 game;

    @Before
    public void startGame() throws Exception {
        game = newGame();
        game.battleAnimation = true;
    }

    // the unit at (x, y) attacks, without moving, an enemy put at (targetX, targetY)
    Unit attack(int x, int y, int targetX, int targetY) throws Exception {
        // The enemy is always the red unit starting at (4, 3). It is moved onto the target tile
        // before the move, so it is in place when the action menu and its targets are built.
        Unit enemy = game.unitAt(4, 3, (byte) 0);
        enemy.setTile(targetX, targetY);
        // Moving a unit to its own tile selects it and opens the action menu without changing its
        // position.
        move(x, y, x, y);
        action("攻击");
        // This loop relies on the enemy being one of `game.targets`. RIGHT cycles the selection.
        while (game.targets[game.targetIndex] != enemy) {
            press(RIGHT);
        }
        press(FIRE);
        return enemy;
    }

    @Test
    public void fightPlaysOnTheBattleScreenAndLeavesItsResult() throws Exception {
        Unit infantry = game.unitAt(5, 13, (byte) 0);
        Unit enemy = attack(5, 13, 5, 12);
        // Mode 2 is the battle screen. Health is read at once to show that the damage is already
        // settled before any animation runs.
        assertEquals(2, game.mode);
        int enemyHealth = enemy.health;
        int health = infantry.health;
        assertTrue(enemyHealth < 100 && health < 100);
        // `game.right` is the defender's side (the next test sees zero survivors there after a
        // kill). Waiting for it to start, then for mode 1, makes both phases of the fight play.
        tickUntil(() -> game.right.started, 300);
        tickUntil(() -> game.mode == 1, 600);
        // The animation only shows the fight. Health after it matches health taken right after
        // FIRE.
        assertEquals(enemyHealth, enemy.health);
        assertEquals(health, infantry.health);
        assertTrue(game.units.contains(enemy));
    }

    @Test
    public void defenderWithNoFiguresLeftDoesNotStrikeBack() throws Exception {
        // Health 1 lets the single hit kill the red unit, so the defender has no survivors.
        game.unitAt(4, 3, (byte) 0).health = 1;
        Unit infantry = game.unitAt(5, 13, (byte) 0);
        Unit enemy = attack(5, 13, 5, 12);
        assertEquals(0, game.right.survivorCount);
        // The wait stops on either event. Mode 1 afterwards proves the defender never started
        // striking back.
        tickUntil(() -> game.mode == 1 || game.right.started, 600);
        assertEquals(1, game.mode);
        assertEquals(100, infantry.health);
        assertFalse(game.units.contains(enemy));
    }

    @Test
    public void everyKindOfUnitFightsToTheEnd() throws Exception {
        // Each row is attacker x, y, then target x, y. The attackers are the blue artillery (9,
        // 14), the unit at (10, 13), the tank (7, 13), the ship (2, 14) and the commander (7, 15).
        int[][] fights = {{9, 14, 9, 13}, {10, 13, 10, 12}, {7, 13, 7, 11}, {2, 14, 3, 14}, {7, 15, 7, 14}};
        for (int i = 0; i < fights.length; i++) {
            // A fresh game for each fight, because the previous fight changed units, health and
            // states.
            game = newGame();
            Unit enemy = attack(fights[i][0], fights[i][1], fights[i][2], fights[i][3]);
            assertEquals(2, game.mode);
            tickUntil(() -> game.mode == 1, 600);
            assertTrue(enemy.health < 100);
        }
    }

    @Test
    public void aFightOnEachTerrainOfTheMapPlays() throws Exception {
        // One flag per terrain value. The x loop stops one column early so that x + 1 stays on the
        // map.
        boolean[] fought = new boolean[10];
        for (int x = 0; x < game.mapWidth - 1; x++) {
            for (int y = 0; y < game.mapHeight; y++) {
                // Tiles are chosen only where both the attacker tile and the target tile are
                // empty, and only once per terrain, which gives at most ten fights.
                if (!fought[game.terrainAt(x, y)] && unit(x, y) == null && unit(x + 1, y) == null) {
                    fought[game.terrainAt(x, y)] = true;
                    game = newGame();
                    // The blue unit at (5, 13) is placed on the terrain under test and attacks the
                    // tile to its right.
                    unit(5, 13).setTile(x, y);
                    attack(x, y, x + 1, y);
                    assertEquals(2, game.mode);
                    tickUntil(() -> game.mode == 1, 600);
                }
            }
        }
    }

    @Test
    public void settingOffShowsNoBattleScreen() throws Exception {
        // With animation off, the attack resolves at once: the map stays in mode 1 and the damage
        // is already on the enemy.
        game.battleAnimation = false;
        Unit enemy = attack(5, 13, 5, 12);
        assertEquals(1, game.mode);
        assertTrue(enemy.health < 100);
    }
}
