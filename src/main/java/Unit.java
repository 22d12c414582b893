/*
 * Models a unit on the map: its per-type stats, combat arithmetic, movement animation, and the
 * reach and range grids used for selection. Per-type tables are static arrays indexed by unitType.
 * initialize sets these tables and the shared map, and it must run before any unit is built.
 * createUnit adds units to map.units unless told not to, and it also records type 6 units as
 * commanders. moveTo fills path with tile pairs, and update then moves the pixel position toward
 * each pair. spreadReach floods a byte grid with remaining move points, and markMoveRange and
 * findPath read these values.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Unit extends Sprite {
    /**
     * Pixel offset for placing trail effects (twice this value) and the health text.
     */
    public static byte spriteOffset = 12;
    public static byte baseSpeed = 6;
    /**
     * Pixels moved per update. update only advances a path step when x and y equal the target
     * exactly, so with 6 a tile takes 4 updates.
     */
    public static byte moveSpeed = baseSpeed;
    public static GameCanvas2 map;
    public String label;
    public short level;
    public int points;
    /**
     * Per-type table from formations. Its length sets the size of one health segment in
     * healthSegments.
     */
    public byte formation[][];
    public Vector path;
    public short pathIndex;
    public long lastUpdate;
    public byte unitType;
    public byte owner;
    public short tileX;
    public short tileY;
    public int targetX;
    public int targetY;
    public int attack;
    public int defense;
    public int armor;
    public int health;
    /**
     * 0 is idle and animates every 200 ms, 1 follows path, and 2 is set by startCapture. State 3
     * hides the health text. State 4 units are never painted and cannot attack.
     */
    public byte state;
    /**
     * Bit 1 costs 10 attack and 10 defense, and bit 2 adds 10 attack; see recalcBonuses.
     */
    public byte flags;
    public short extraRange;
    public short attackBonus;
    public short defenseBonus;
    public boolean flashing;
    public boolean flashOn = true;
    public int flashDuration;
    public long flashStart;
    public byte spareByte;
    public byte activePlayer;
    public int stepCounter;
    /**
     * When set, update moves the referenced unit onto this unit's tile each time this unit lines
     * up with a tile, and this unit spawns no trail effects.
     */
    public Unit leader;
    public byte rank = 0;
    /**
     * Index of this unit in map.commanders[owner].
     */
    public int slot;
    public int buildCost;
    public int spareInt;
    // Static data arrays (initialized from initialize method)
    public static byte moveRange[] = new byte[7];
    public static byte baseStats[][] = new byte[7][2];
    public static byte baseArmor[] = new byte[7];
    public static byte attackRange[] = new byte[7];
    public static byte minRange[] = new byte[7];
    public static byte formations[][][] = new byte[7][][];
    public static short baseCost[] = new short[7];
    public static final short abilities[] = new short[12];
    
    // Unit names (for UI display)
    public static String unitNames[] = {"\u6b65\u5175", "\u6b65\u5175\u4e0b\u58eb", "\u6b65\u5175\u4e2d\u5c09",
            "\u6b65\u5175\u5c11\u5c06", "\u70ae\u5175", "\u70ae\u5175\u4e0b\u58eb", "\u70ae\u5175\u4e2d\u5c09",
            "\u70ae\u5175\u5c11\u5c06", "\u4fa6\u5bdf\u673a", "\u6218\u6597\u673a", "\u55b7\u5c04\u6218\u6597\u673a",
            "\u7a7a\u4e2d\u9738\u738b", "\u8f7b\u578b\u5766\u514b", "\u4e2d\u578b\u5766\u514b",
            "\u81ea\u884c\u706b\u70ae", "\u91cd\u578b\u5766\u514b", "\u519b\u8230", "\u5de1\u6d0b\u8230",
            "\u822a\u6bcd\u6df7\u5408\u8230", "\u822a\u7a7a\u6bcd\u8230", "", "", "", "", "\u9646\u519b\u4e0a\u5c09",
            "\u9646\u519b\u4e0a\u6821", "\u9646\u519b\u4e0a\u5c06", "\u4e94\u661f\u4e0a\u5c06"};

    /**
     * The sprite comes from the map's artwork for this colour and type, and the pixel position is
     * tile times 24. With register false the unit stays out of map.units.
     */
    private Unit(byte unitType, byte player, int tx, int ty, boolean register) {
        super(map.unitSprite(player, unitType));
        this.unitType = unitType;
        this.state = 0;
        tileX = (short) tx;
        tileY = (short) ty;
        setPosition(tx * 24, ty * 24);
        setLevel((byte) 0);
        if (register) {
            map.units.addElement(this);
        }
    }
    /**
     * Each level adds 2 to attack, defense and armor. Example: type 0 (45, 50, 5) at level 3 gets
     * 51, 56 and 11. This also resets label to the type's first name, which replaces any rank
     * label.
     */
    public final void setLevel(byte newLevel) {
        level = newLevel;
        attack = (baseStats[unitType][0] + newLevel * 2);
        defense = (baseStats[unitType][1] + newLevel * 2);
        armor = (baseArmor[unitType] + newLevel * 2);
        label = unitNames[unitType * 4];
    }
    /**
     * update compares the elapsed map.currentTime against duration and toggles flashOn until then.
     */
    public final void startFlashing(int duration) {
        flashing = true;
        flashStart = map.currentTime;
        flashDuration = duration;
    }

    public static Unit createUnit(byte unitType, byte owner, int tx, int ty) {
        return createUnit(unitType, owner, tx, ty, true);
    }

    /**
     * Health is a percentage that starts at 100. The constructor has already applied level 0. A
     * type 6 unit takes its rank from the player colour minus one and is appended to
     * commanders[owner] at the next free slot.
     */
    public static Unit createUnit(byte unitType, byte owner, int tx, int ty, boolean register) {
        Unit unit = new Unit(unitType, map.playerColour[owner], tx, ty, register);
        unit.unitType = unitType;
        unit.owner = owner;
        unit.health = 100;
        unit.formation = formations[unitType];
        unit.buildCost = baseCost[unitType];
        if (unitType == 6) {
            unit.setRank(map.playerColour[owner] - 1);
            unit.slot = map.commanderCount[owner];
            map.commanders[owner][unit.slot] = unit;
            map.commanderCount[owner]++;
        }
        return unit;
    }

    public final void unregister() {
        map.units.removeElement(this);
    }

    /**
     * Replaces label with the string table entry at the base index plus the rank.
     */
    public final void setRank(int newRank) {
        rank = (byte) newRank;
        label = Screen.getString(0x5d + newRank);
    }

    public final int attackScoreAgainst(Unit other) {
        return computeAttackScore(other, tileX, tileY);
    }

    /**
     * Starts from attackBonus and adds fixed amounts: 15 for type 1 against type 2, 15 for type 4
     * against type 10, 10 for type 4 on terrain 5, and 25 on tile 34. It takes tx and ty so that
     * estimateStrength can score tiles the unit is not on.
     */
    private int computeAttackScore(Unit other, int tx, int ty) {
        int score = attackBonus;
        if (other != null) {
            if (unitType == 1 && other.unitType == 2) {
                score += 15;
            }
            if (unitType == 4 && other.unitType == 10) {
                score += 15;
            }
        }
        if (unitType == 4 && map.terrainAt(tx, ty) == 5) {
            score += 10;
        }
        if (map.tiles[tx][ty] == 34) {
            score += 25;
        }
        return score;
    }

    public final int defenseScoreAgainst(Unit other) {
        return terrainDefense(tileX, tileY);
    }

    /**
     * Adds defenseBonus to the terrain table value, then adds 15 for type 4 on terrain 5 and 15 on
     * tile 34.
     */
    private int terrainDefense(int tx, int ty) {
        byte terrain = map.terrainAt(tx, ty);
        int bonus = defenseBonus + GameCanvas2.terrainDefenseBonus[terrain];
        if (unitType == 4 && terrain == 5) {
            bonus += 15;
        }
        if (map.tiles[tx][ty] == 34) {
            bonus += 15;
        }
        return bonus;
    }

    /**
     * Power plus tile bonuses, scaled by health: 45+50+5 with no bonuses at 50 health gives 50.
     */
    public final int estimateStrength(int tx, int ty, Unit other) {
        return (attack + defense + armor + computeAttackScore(other, tx, ty) + terrainDefense(tx, ty)) * health / 100;
    }

    /**
     * The raw value is GameCanvas.randomRange(attack, defense) plus the attack score, minus the
     * target's armor and terrain defense. It is then scaled by this unit's health and kept within
     * 0 and the target's health. Example: roll 48, score 0, armor 10 and defense 5 give 33, or 16
     * at 50 health. The attacker earns the target's power times the damage as points.
     */
    public final int attack(Unit other) {
        int damage = GameCanvas.randomRange(attack, defense) + attackScoreAgainst(other) - (other.armor + other.defenseScoreAgainst(this));
        damage = damage * health / 100;
        if (damage < 0)
            damage = 0;
        else if (damage > other.health)
            damage = other.health;
        other.health -= damage;
        points += other.power() * damage;
        return damage;
    }

    private int power() {
        return attack + defense + armor;
    }

    /**
     * The multiply comes before the divide: power 100 costs 20000/3 = 6666 points.
     */
    public final int upgradeCost() {
        return power() * 200 / 3;
    }

    /**
     * Level stops at 9, and points are only spent on success.
     */
    public final boolean tryUpgrade() {
        if (level < 9) {
            int cost = upgradeCost();
            if (points >= cost) {
                points -= cost;
                setLevel((byte) (level + 1));
                return true;
            }
        }
        return false;
    }

    /**
     * Only orthogonally adjacent targets count, and only for types whose minimum range is 1.
     */
    public final boolean canAttackAt(int tx, int ty) {
        return state != 4 && health > 0 && Math.abs(tileX - tx) + Math.abs(tileY - ty) == 1 && minRange[unitType] == 1;
    }

    /**
     * Setting bit 1 also stores the current player in activePlayer.
     */
    public final void addFlag(byte b) {
        flags |= b;
        recalcBonuses();
        if (b == 1) {
            activePlayer = map.currentPlayer;
        }
    }

    public final void removeFlag(byte b) {
        flags &= ~b;
        recalcBonuses();
    }

    /**
     * The bonuses are rebuilt from flags alone, so extraRange always ends at zero here.
     */
    public final void recalcBonuses() {
        extraRange = 0;
        attackBonus = 0;
        defenseBonus = 0;
        if ((flags & 1) != 0) {
            attackBonus -= 10;
            defenseBonus -= 10;
        }
        if ((flags & 2) != 0) {
            attackBonus += 10;
        }
    }

    public final void setTile(int tx, int ty) {
        tileX = (short) tx;
        tileY = (short) ty;
        x = tx * 24;
        y = ty * 24;
    }

    /**
     * Example: two formation entries give 50 per segment. Health 60 is 1 segment plus a remainder,
     * so 2. Health 50 is exactly 1, and health 100 is 2.
     */
    public final int healthSegments() {
        int segmentSize = 100 / formation.length;
        int segments = health / segmentSize;
        if (health != 100 && health % segmentSize > 0) {
            segments++;
        }
        return segments;
    }

    /**
     * fromDir -1 lets the flood go all four ways from the unit's own tile without stopping early.
     */
    public final void markReach(byte[][] grid) {
        spreadReach(grid, tileX, tileY, moveRange[unitType] + extraRange, -1, unitType, owner, false);
    }

    /**
     * Marks with Byte.MAX_VALUE each tile in the Manhattan ring between the minimum and maximum
     * range, inside a box clamped to the map. Tiles already holding move points (>0) keep them.
     */
    public final void markRange(byte[][] grid, int cx, int cy) {
        byte minR = minRange[unitType];
        byte maxR = attackRange[unitType];
        int minX = cx - maxR;
        if (minX < 0)
            minX = 0;
        int minY = cy - maxR;
        if (minY < 0)
            minY = 0;
        int maxX = cx + maxR;
        if (maxX >= map.mapWidth)
            maxX = map.mapWidth - 1;
        int maxY = cy + maxR;
        if (maxY >= map.mapHeight)
            maxY = map.mapHeight - 1;

        for (int tx = minX; tx <= maxX; tx++) {
            for (int ty = minY; ty <= maxY; ty++) {
                int dist = Math.abs(tx - cx) + Math.abs(ty - cy);
                if (dist >= minR && dist <= maxR && grid[tx][ty] <= 0) {
                    grid[tx][ty] = Byte.MAX_VALUE;
                }
            }
        }
    }

    /**
     * Type 3 only marks its attack ring around the current tile. Other types flood their reach,
     * then mark an attack ring around every tile with points left. Skipping MAX_VALUE cells stops
     * newly marked ring tiles from spawning more rings.
     */
    public final void markMoveRange(byte[][] grid) {
        if (unitType == 3) {
            markRange(grid, tileX, tileY);
            return;
        }
        markReach(grid);
        for (int i = 0; i < map.mapWidth; i++) {
            for (int j = 0; j < map.mapHeight; j++) {
                if (grid[i][j] > 0 && grid[i][j] != Byte.MAX_VALUE) {
                    markRange(grid, i, j);
                }
            }
        }
    }

    public final Unit[] findTargets(int cx, int cy, byte mode) {
        return findTargetsInRange(cx, cy, minRange[unitType], attackRange[unitType], mode);
    }

    /**
     * Scans the clamped box for tiles at Manhattan distance minR..maxR. Mode 0 collects units
     * whose team differs from this unit's team. Mode 1 collects whatever unitAt layer 1 returns.
     * Mode 2 collects units on the same team. The results come back as an array in column-major
     * scan order.
     */
    public final Unit[] findTargetsInRange(int cx, int cy, int minR, int maxR, byte mode) {
        Vector vector = new Vector();
        int minX = cx - maxR;
        if (minX < 0)
            minX = 0;
        int minY = cy - maxR;
        if (minY < 0)
            minY = 0;
        int maxX = cx + maxR;
        if (maxX >= map.mapWidth)
            maxX = map.mapWidth - 1;
        int maxY = cy + maxR;
        if (maxY >= map.mapHeight)
            maxY = map.mapHeight - 1;

        for (int tx = minX; tx <= maxX; tx++) {
            for (int ty = minY; ty <= maxY; ty++) {
                int dist = Math.abs(tx - cx) + Math.abs(ty - cy);
                if (dist >= minR && dist <= maxR) {
                    if (mode == 0) {
                        Unit other = map.unitAt(tx, ty, (byte) 0);
                        if (other != null) {
                            if (map.teams[other.owner] != map.teams[owner]) {
                                vector.addElement(other);
                            }
                        } else if (unitType == 7 && 
                                   map.terrainAt(tx, ty) == 8 &&
                                   map.tiles[tx][ty] >= map.buildingTileStart &&
                                   !(map.isTileOwnedBy(tx, ty, map.teams[owner]))) {
                            // For type 7, an empty building tile on terrain 8 not owned by this
                            // team becomes an unregistered placeholder with type -1 and state 4.
                            // It is never painted, and canAttackAt rejects it.
                            Unit fake = createUnit((byte) 0, (byte) 0, tx, ty, false);
                            fake.unitType = (byte) -1;
                            fake.state = 4;
                            vector.addElement(fake);
                        }
                    } else if (mode == 1) {
                        Unit other = map.unitAt(tx, ty, (byte) 1);
                        if (other != null) {
                            vector.addElement(other);
                        }
                    } else if (mode == 2) {
                        Unit other = map.unitAt(tx, ty, (byte) 0);
                        if (other != null && map.teams[other.owner] == map.teams[owner]) {
                            vector.addElement(other);
                        }
                    }
                }
            }
        }

        Unit[] result = new Unit[vector.size()];
        vector.copyInto(result);
        return result;
    }
    public final void moveTo(int destX, int destY, boolean findRoute) {
        moveTo(destX, destY, findRoute, false);
    }
    /**
     * With findRoute, the route comes from findPath and the current map.reachGrid. Otherwise an
     * L-shaped route is built. The unit then enters state 1 heading for the (possibly moved)
     * destination.
     */
    public final void moveTo(int destX, int destY, boolean findRoute, boolean avoidOccupied) {
        if (findRoute) {
            path = findPath(tileX, tileY, destX, destY);
        } else {
            if (avoidOccupied && map.unitAt(destX, destY, (byte) 0) != null) {
                boolean found = false;
                for (int nx = destX - 1; nx <= destX + 1; nx++) {
                    for (int ny = destY - 1; ny <= destY + 1; ny++) {
                        // Only the four orthogonal neighbours pass, tried left, up, down, right.
                        // If all are occupied the destination stays as given.
                        if (!((nx == destX && ny == destY) || (nx != destX && ny != destY)) && 
                            map.unitAt(nx, ny, (byte) 0) == null) {
                            destX = nx;
                            destY = ny;
                            found = true;
                            break;
                        }
                    }
                    if (found) break;
                }
            }

            // The route goes along x first, then y, one tile per entry. From (2,3) to (4,1) it
            // gives (2,3),(3,3),(4,3),(4,2),(4,1).
            path = new Vector();
            short[] startPt = new short[2];
            startPt[0] = tileX;
            startPt[1] = tileY;
            path.addElement(startPt);

            short px = tileX;
            int dx = Math.abs(destX - tileX);
            if (dx > 0) {
                int step = (destX - tileX) / dx;
                for (int i = 0; i < dx; i++) {
                    px += step;
                    short[] pt = new short[2];
                    pt[0] = px;
                    pt[1] = tileY;
                    path.addElement(pt);
                }
            }
            short py = tileY;
            int dy = Math.abs(destY - tileY);
            if (dy > 0) {
                int step = (destY - tileY) / dy;
                for (int i = 0; i < dy; i++) {
                    py += step;
                    short[] pt = new short[2];
                    pt[0] = px;
                    pt[1] = py;
                    path.addElement(pt);
                }
            }
        }
        targetX = destX;
        targetY = destY;
        // Entry 0 is the starting tile, so movement begins at entry 1.
        pathIndex = 1;
        state = 1;
    }
    /**
     * Builds the route backwards from the destination. At each step it moves to the neighbour
     * holding the most remaining points in map.reachGrid, recurses until it reaches the start,
     * then appends on the way out. The result runs from start to destination and includes both
     * ends. It needs reachGrid to have been flooded from fromX, fromY, because the values rise
     * toward the start.
     */
    public final Vector findPath(int fromX, int fromY, int toX, int toY) {
        Vector vector = null;
        short[] point = new short[2];
        point[0] = (short) toX;
        point[1] = (short) toY;

        if (fromX == toX && fromY == toY) {
            Vector direct = new Vector();
            direct.addElement(point);
            return direct;
        }

        byte upCost = 0;
        byte downCost = 0;
        byte leftCost = 0;
        byte rightCost = 0;

        if (toY > 0) {
            upCost = map.reachGrid[toX][toY - 1];
        }
        if (toY < map.mapHeight - 1) {
            downCost = map.reachGrid[toX][toY + 1];
        }
        if (toX > 0) {
            leftCost = map.reachGrid[toX - 1][toY];
        }
        if (toX < map.mapWidth - 1) {
            rightCost = map.reachGrid[toX + 1][toY];
        }

        // Neighbours off the map count as 0. Ties prefer up, then down, left, right.
        int bestCost = Math.max(Math.max(upCost, downCost), Math.max(leftCost, rightCost));

        if (bestCost == upCost) {
            vector = findPath(fromX, fromY, toX, toY - 1);
        } else if (bestCost == downCost) {
            vector = findPath(fromX, fromY, toX, toY + 1);
        } else if (bestCost == leftCost) {
            vector = findPath(fromX, fromY, toX - 1, toY);
        } else if (bestCost == rightCost) {
            vector = findPath(fromX, fromY, toX + 1, toY);
        }

        vector.addElement(point);
        return vector;
    }

    /**
     * Depth-first flood: each cell stores the most move points left on arrival. Entering a
     * neighbour subtracts movementCost, so 5 points into a cost-2 tile leaves 3. fromDir names the
     * side the call came from, so the flood never steps straight back. With checkEnemies true the
     * flood stops and reports true at the first improved cell holding no unit. Otherwise it always
     * returns false.
     */
    public static boolean spreadReach(byte[][] grid, int cx, int cy, int movePoints, int fromDir, 
                                      byte unitType, byte owner, boolean checkEnemies) {
        // Arriving with no more points than already recorded ends this branch, which also bounds
        // the recursion.
        if (movePoints > grid[cx][cy]) {
            grid[cx][cy] = (byte) movePoints;
            if (checkEnemies && map.unitAt(cx, cy, (byte) 0) == null) {
                return true;
            }
            int dir = 0;
            int leftCost = 0;
            int rightCost = 0;
            int upCost = 0;
            int downCost = 0;

            // Off-map cells cost 10000, so the remainder goes negative and the grid is never
            // indexed outside the map.
            if (fromDir != 1) {  // Not coming from above
                upCost = movePoints - movementCost(cx, cy - 1, unitType, owner);
                if (upCost >= 0 && spreadReach(grid, cx, cy - 1, upCost, 2, unitType, owner, checkEnemies) && checkEnemies) {
                    return true;
                }
            }
            if (fromDir != 2) {  // Not coming from below
                downCost = movePoints - movementCost(cx, cy + 1, unitType, owner);
                if (downCost >= 0 && spreadReach(grid, cx, cy + 1, downCost, 1, unitType, owner, checkEnemies) && checkEnemies) {
                    return true;
                }
            }
            if (fromDir != 4) {  // Not coming from left
                leftCost = movePoints - movementCost(cx - 1, cy, unitType, owner);
                if (leftCost >= 0 && spreadReach(grid, cx - 1, cy, leftCost, 8, unitType, owner, checkEnemies) && checkEnemies) {
                    return true;
                }
            }
            if (fromDir != 8) {  // Not coming from right
                rightCost = movePoints - movementCost(cx + 1, cy, unitType, owner);
                if (rightCost >= 0 && spreadReach(grid, cx + 1, cy, rightCost, 4, unitType, owner, checkEnemies) && checkEnemies) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Enemy-occupied tiles cost 1000 and off-map tiles cost 10000. Type 11 pays 1000 on terrain 4,
     * and type 1 always pays 1. Type 4 pays 1 on terrain 5 and 10000 elsewhere. Everything else
     * uses the terrain table.
     */
    private static int movementCost(int tx, int ty, byte unitType, byte owner) {
        if (tx >= 0 && ty >= 0 && tx < map.mapWidth && ty < map.mapHeight) {
            Unit other = map.unitAt(tx, ty, (byte) 0);
            if (other != null && map.teams[other.owner] != map.teams[owner]) {
                return 1000; // Blocked by enemy
            }
            
            byte terrain = map.terrainAt(tx, ty);
            
            if (unitType == 11) {
                if (terrain == 4) {
                    return 1000;
                }
            } else if (unitType == 1) {
                return 1;
            } else if (unitType == 4) {
                if (terrain == 5) {
                    return 1;
                }
                if (terrain != 5) {
                    return 10000;
                }
            }
            
            return GameCanvas2.terrainMoveCost[terrain];
        }
        return 10000;
    }
    /**
     * Flashing toggles flashOn on every update until the duration has passed. In state 1, each
     * update moves along one axis, x first. When the path runs out, the tile is recomputed from
     * pixels and the path is cleared. Idle units advance a frame every 200 ms of map time.
     */
    public final void update() {
        if (flashing) {
            if (map.currentTime - flashStart >= flashDuration) {
                flashing = false;
            } else {
                flashOn = !flashOn;
            }
        }

        if (state == 1) {
            if (pathIndex >= path.size()) {
                state = 0;
                tileX = (short) (x / 24);
                tileY = (short) (y / 24);
                path = null;
                pathIndex = 0;
            } else {
                // Only at tile-aligned pixels, so the leader is sent to whole tiles.
                if (leader != null && x % 24 == 0 && y % 24 == 0) {
                    leader.moveTo(tileX, tileY, false);
                }

                short[] arr = (short[]) path.elementAt(pathIndex);
                int targetPixelX = arr[0] * 24;
                int targetPixelY = arr[1] * 24;
                Sprite effect = null;

                try {
                    // With moveSpeed 6 the threshold is 24/6/2 = 2, so an effect appears every
                    // second update. Type 4 leaves wake and the rest leave dust. Failures from
                    // addEffect are printed and ignored.
                    if (leader == null && ++stepCounter >= 24 / moveSpeed / 2) {
                        if (unitType == 4) {
                            effect = map.addEffect(map.wakeEffect, x, y, 0, 0, 1, GameCanvas.randomRange(1, 3) * 50);
                        } else {
                            effect = map.addEffect(map.dustEffect, x, y, 0, 0, 1, GameCanvas.randomRange(1, 4) * 50);
                        }
                        stepCounter = 0;
                    }
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }

                // Each effect is placed behind the direction of travel, beside or below the
                // sprite.
                if (targetPixelX < x) {
                    x -= moveSpeed;
                    if (effect != null) {
                        effect.setPosition(x + frameWidth, y + spriteOffset * 2);
                    }
                } else if (targetPixelX > x) {
                    x += moveSpeed;
                    if (effect != null) {
                        effect.setPosition(x - effect.frameWidth, y + spriteOffset * 2);
                    }
                } else if (targetPixelY < y) {
                    y -= moveSpeed;
                    if (effect != null) {
                        effect.setPosition(x + (frameWidth - effect.frameWidth) / 2, y + spriteOffset * 2);
                    }
                } else if (targetPixelY > y) {
                    y += moveSpeed;
                    if (effect != null) {
                        effect.setPosition(x + (frameWidth - effect.frameWidth) / 2, y - effect.frameHeight);
                    }
                }

                // The tile and path index advance only when both pixel coordinates land exactly on
                // the entry.
                if (x == targetPixelX && y == targetPixelY) {
                    tileX = arr[0];
                    tileY = arr[1];
                    pathIndex++;
                }
            }
            super.setPosition(x, y);
            nextFrame();
        } else if (state == 0 && map.currentTime - lastUpdate >= 200L) {
            nextFrame();
            lastUpdate = map.currentTime;
        }
    }
    private static boolean hasAbility(byte unitType, short mask) {
        return (abilities[unitType] & mask) != 0;
    }

    public final boolean hasAbility(short mask) {
        return hasAbility(unitType, mask);
    }

    /**
     * Removes the layer-1 unit on this tile and records this unit as the map's capturing unit.
     */
    public final void startCapture() {
        state = 2;
        Unit other = map.unitAt(tileX, tileY, (byte) 1);
        if (other != null) {
            other.unregister();
        }
        map.capturingUnit = this;
    }

    /**
     * Collects state-3 commanders from map.currentPlayer's list, scanning as many slots as this
     * player's commander count. It then appends one unregistered unit of each type from 0 to
     * maxUnitType for this player. Example: one such commander and maxUnitType 4 give 6 entries:
     * the commander, then types 0 to 4.
     */
    public static Unit[] getPlayerUnits(byte player) {
        Unit[] owned = new Unit[map.commanderCount[player]];
        int count = 0;

        for (int i = 0; i < owned.length; i++) {
            if (map.commanders[map.currentPlayer][i] != null && map.commanders[map.currentPlayer][i].state == 3) {
                owned[count++] = map.commanders[map.currentPlayer][i];
            }
        }

        Unit[] result = new Unit[map.maxUnitType + 1 + count];
        for (byte i = 0; i < result.length; i++) {
            if (i < count) {
                result[i] = owned[i];
            } else {
                result[i] = createUnit((byte) (i - count), player, 0, 0, false);
            }
        }
        return result;
    }

    public final void paintSprite(Graphics graphics, int px, int py) {
        paint(graphics, px, py, false);
    }

    /**
     * State 4 units are skipped. A flashing unit jitters 2 pixels left or right. Selected or
     * capturing units draw the type icon at their map position plus the offset.
     */
    public final void paint(Graphics graphics, int px, int py, boolean selected) {
        if (state != 4) {
            if (flashing) {
                int offset = flashOn ? -2 : 2;
                super.paintSprite(graphics, px + offset, py + GameCanvas.nextRandom() % 1);
            } else if (selected || state == 2) {
                map.unitIcons[0][unitType].paint(graphics, x + px, y + py);
            } else {
                super.paintSprite(graphics, px, py);
            }
        }
    }

    /**
     * Health is shown only below 100 and outside state 3, 5 pixels below the sprite's top.
     */
    public final void paintHealth(Graphics graphics, int px, int py) {
        int drawX = x + px;
        int drawY = y + py;
        if (state != 3 && health < 100) {
            GameCanvas.drawBitmapText(graphics, "" + health, drawX, drawY + spriteOffset - 7, 0);
        }
    }

    /**
     * Sets the map and the tables for 7 types, so it must run before any unit is made. Example:
     * type 0 moves 5, has attack 45, defense 50 and armor 5, attacks at range 1, and costs 150.
     * The formation list lengths are 2 for types 0 to 3 and 1 for the rest.
     */
    public static void initialize(GameCanvas2 gameMap) throws Exception {
        byte[] moves = {5, 4, 8, 5, 5, 5, 6};
        byte[][] stats = {{45, 50}, {50, 55}, {65, 75}, {55, 65}, {50, 55}, {30, 40}, {55, 60}};
        byte[] armors = {5, 10, 25, 15, 15, 10, 10};
        byte[] maxRanges = {1, 2, 1, 4, 2, 1, 1};
        byte[] minRanges = {1, 1, 1, 2, 1, 1, 1};
        byte[][][] frames = {{{3, 54}, {3, 101}}, {{3, 54}, {3, 101}}, {{3, 54}, {3, 101}}, {{3, 54}, {3, 101}}, {{2, 92}},
                {new byte[0]}, {{2, 92}}};
        short[] costs = {150, 250, 1000, 800, 500, 600, 300};
        map = gameMap;
        moveRange = moves;
        baseStats = stats;
        baseArmor = armors;
        attackRange = maxRanges;
        minRange = minRanges;
        baseCost = costs;
        formations = frames;
    }
}
