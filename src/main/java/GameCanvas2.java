/*
 * Runs a two-sided, turn-based tactics game on a tile map. start loads the packed resource file
 * and the sprites, then shows the title menu. menuAction routes each panel choice. update advances
 * the clock by 65 per call and drives input, movement, fights and the computer side. render paints
 * either the map with its HUD or the split battle screen. A player's move passes through the step
 * values (pick a unit, pick a reachable tile, wait while it walks, then act or pick a target).
 * readGame and writeGame share one stream format, which serves both the bundled map and the saved
 * game.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas2 extends Screen {
    /**
     * Key bits passed to canvas.consumePressed. drawSoftKey paints button frame 0 for softLeftKey
     * and frame 1 for any other key.
     */
    public static final int softLeftKey = 1024;
    public static final int softRightKey = 2048;
    public static final int lineHeight = 16;
    // by terrain: 0 plain, 1 grass, 2 woods, 3 road, 4 mountain, 5 water, 6 bridge, 7 fort, 8 town, 9 castle
    public static final byte[] terrainMoveCost = {1, 1, 2, 1, 100, 100, 1, 1, 1, 1};
    /**
     * Indexed by the same terrain codes as terrainMoveCost, so a castle (9) gives 20 and a road
     * (3) gives -5.
     */
    public static final byte[] terrainDefenseBonus = {0, 0, 10, -5, 0, 0, -5, 10, 15, 20};
    // terrain of each frame of the map sprite; from buildingTileStart the buildings come in pairs
    // (town, castle): neutral, blue's, red's
    public static final byte[] tileTerrain = {1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4,
            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 6, 0, 0, 7, 8, 9, 8, 9, 8, 9};
    // the minimap frames (m) follow the terrain order
    public static final byte[] tileIndex = tileTerrain;
    /**
     * Building tiles are numbered from here in (town, castle) pairs: 35/36 neutral, 37/38 team 0,
     * 39/40 team 1. The pair number minus one is the owning team, and the parity picks town or
     * castle.
     */
    public static final int buildingTileStart = 35;
    public static final int extraTileBase = 35;
    /**
     * endTurn adds this once for each building tile the incoming player's team owns, so two towns
     * and a castle give 300.
     */
    public static final int income = 100;
    /**
     * Bottom strip of the map screen; the scrolling viewport is gameHeight - hudHeight pixels
     * tall.
     */
    private static final int hudHeight = 24;
    // map steps
    private static final int selectStep = 0, destinationStep = 1, movingStep = 2, targetStep = 3;

    public int gameWidth;
    public int gameHeight;
    public int mapWidth;
    public int mapHeight;
    /**
     * Indexed [x][y]. Holds map sprite frame numbers, which tileTerrain turns into terrain codes;
     * building tiles also encode their owner.
     */
    public byte[][] tiles;
    /**
     * Cells above zero mark tiles the unit being moved or planned can stop on. select, canStop and
     * drawMap read it after clearGrids and markReach fill it.
     */
    public byte[][] reachGrid;
    /**
     * Filled by markMoveRange when a unit is picked. drawMap shades a cell holding Byte.MAX_VALUE
     * that is not reachable with the second alpha frame.
     */
    public byte[][] rangeGrid;
    /**
     * Units on the map, including dead commanders kept with state 3. unitAt scans it from the end.
     */
    public Vector units = new Vector();
    /**
     * Sprites advanced by updateEffects and dropped once inactive. The map and the battle screen
     * share it, and fight and endFight clear it.
     */
    public Vector effects = new Vector();
    public byte currentPlayer;
    /**
     * Player index to team. Building ownership is stored per team, so every ownership test goes
     * through this array.
     */
    public byte[] teams = {0, 1};
    public byte[] playerColour = {1, 2};
    public int[] money = new int[2];
    /**
     * Indexed [side][slot]. readGame resets it to eight empty slots per side. writeGame also saves
     * each listed commander that is no longer in units, so it can be restored off the map.
     */
    public Unit[][] commanders;
    public int[] commanderCount;
    public int maxUnitType = 3; // this map's castles are inland: no ship is bought
    /**
     * When set, the next map update gives its tile to the unit's team, clears it and checks for
     * victory before anything else runs that tick.
     */
    public Unit capturingUnit;
    /**
     * Game clock, advanced by 65 per update. aiWait and impactEnd are measured against it.
     */
    public long currentTime;
    public int turn;
    public boolean hints = true;
    public boolean battleAnimation = true;
    public int mode; // 0 title, 1 map, 2 battle
    public int step;
    public int cursorX;
    public int cursorY;
    public int viewX;
    public int viewY;
    public Unit selected;
    /**
     * Tile the selected unit started from. Cancelling the action menu puts the unit back here.
     */
    public int fromX;
    public int fromY;
    /**
     * Enemies the selected unit can hit from its tile, with targetIndex choosing one. actions
     * holds the codes (0 attack, 1 capture, 2 wait) behind each row of the action menu.
     */
    public Unit[] targets;
    public int[] actions;
    public int targetIndex;
    /**
     * plan's decision for the computer unit. computerAct carries it out once the move ends,
     * checking aiTarget before aiCapture.
     */
    public Unit aiTarget;
    public boolean aiCapture;
    /**
     * Clock value before which update does not call computerTurn. It paces the computer's units so
     * each move can be seen.
     */
    public long aiWait;
    public MenuPanel titleMenu;
    public MenuPanel hintHost;
    /**
     * Hint panel drawn over the map; null while no hint applies.
     */
    public MenuPanel hint;
    /**
     * Index 0 drives hints and any later entry drives battleAnimation. Popup choice 0 means on.
     */
    public MenuPanel[] settingPopups;
    public Sprite frameSprite, scrollArrow, arrowSprite, listSprite, cardSprite, iconSprite, changeArrows, costIcon,
            iconStrip, titleBar, menuItems, menuCursor, markerSprite, logo, mapSprite, cursorSprite, buttons, dustEffect,
            wakeEffect, fallSprite, levelUp, alpha;
    public Sprite[] iconSprites = new Sprite[8];
    public ImageSprite[] minimapTiles;
    /**
     * One frame array per colour 0 to 2, with two frames per unit type, read by unitSprite.
     */
    public ImageSprite[][] unitIcons = new ImageSprite[3][];
    // battle screen
    public int fieldWidth;
    public int viewWidth;
    public int fieldHeight;
    public int formationWidth;
    /**
     * Top margin of the battle field. start sets fieldHeight to the screen height minus this and a
     * 40-pixel bottom margin, so a 320-pixel screen gives 240.
     */
    public int topY;
    public boolean needsRepaint;
    /**
     * drawBattle shakes the field sideways while currentTime is below this value.
     */
    public long impactEnd;
    /**
     * Attacker's and defender's stages; fight links each to the other through parent.
     */
    public Stage left;
    public Stage right;
    public Unit attacker;
    public Unit defender;
    /**
     * Damage of the strike and of the counterstrike. struckBack stays -1 when the defender does
     * not strike back, and update and endFight test for that.
     */
    public int dealt;
    public int struckBack;

    /**
     * The order matters: MenuPanel and Unit get this game first, then the resource table is
     * filled, then the sprites and menus are built, and the title menu is shown last.
     */
    public void start() throws Exception {
        MenuPanel.game = this;
        Unit.initialize(this);
        GameCanvas.loadCharSets();
        // res.dat holds an int count, then for each entry a UTF name, an int length and that many
        // bytes.
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res.dat"));
        int count = in.readInt();
        GameCanvas.resourceNames = new String[count];
        GameCanvas.resourceData = new byte[count][];
        for (int i = 0; i < count; i++) {
            GameCanvas.resourceNames[i] = in.readUTF();
            GameCanvas.resourceData[i] = new byte[in.readInt()];
            in.readFully(GameCanvas.resourceData[i]);
        }
        in.close();
        // The battle screen gives each side half the width.
        gameWidth = width;
        gameHeight = height;
        fieldWidth = gameWidth / 2;
        viewWidth = gameWidth;
        formationWidth = fieldWidth;
        topY = 40;
        fieldHeight = gameHeight - topY - 40;
        frameSprite = new Sprite("menub");
        scrollArrow = new Sprite("arrow");
        arrowSprite = new Sprite("side_arrow");
        listSprite = new Sprite("bigcircle");
        cardSprite = new Sprite("small_circle");
        iconSprite = new Sprite("hud_icons");
        changeArrows = new Sprite("arrow_icons");
        costIcon = new Sprite("hud_icons_2");
        iconStrip = new Sprite("portraits");
        titleBar = new Sprite(gameWidth, GameCanvas.lineSpacing);
        menuItems = new Sprite("gamemenu");
        menuCursor = new Sprite("gamemenud");
        markerSprite = new Sprite("mini_icons");
        minimapTiles = new Sprite("m").frames;
        logo = new Sprite("logo");
        buttons = new Sprite("buttons");
        mapSprite = new Sprite("map");
        cursorSprite = new Sprite("cursor");
        dustEffect = new Sprite("b_smoke");
        wakeEffect = new Sprite("bwater");
        levelUp = new Sprite("levelup");
        fallSprite = new Sprite("blast");
        alpha = new Sprite("alpha");
        Sprite actions = new Sprite("action_icons");
        // Cuts action_icons into one-frame sprites. openActions uses frame 0 for attack, 3 for
        // capture and 4 for wait.
        for (int i = 0; i < iconSprites.length; i++) {
            iconSprites[i] = new Sprite(new ImageSprite[]{actions.frames[i]});
        }
        for (byte colour = 0; colour < 3; colour++) {
            unitIcons[colour] = new Sprite("man", colour).frames;
        }
        // Title entries are strings 0 to 5, in the order of menuAction's title cases.
        String[] items = new String[6];
        for (int i = 0; i < items.length; i++) {
            items[i] = getString(i);
        }
        titleMenu = new MenuPanel((byte) 0, 0);
        titleMenu.initLogoBox(items, gameWidth, 0);
        // Holder whose showMessage builds the hint panels in setStep.
        hintHost = new MenuPanel((byte) 10, 0);
        canvas.setScreen(titleMenu);
    }

    // colour a moved i/n of the way to b, channel by channel
    public static int blend(int a, int b, int i, int n) {
        int result = 0;
        // Blends blue, green and red separately over the low 24 bits, and the top byte comes out
        // zero. For a = 0x000000, b = 0x0000FF, i = 1, n = 2 the blue channel is 0 + 255 * 1 / 2 =
        // 127, giving 0x00007F; i = 0 returns a's low bits and i = n returns b's.
        for (int shift = 0; shift < 24; shift += 8) {
            int ca = (a >> shift) & 0xff;
            int cb = (b >> shift) & 0xff;
            result |= (ca + (cb - ca) * i / n) << shift;
        }
        return result;
    }

    public static void drawBox(Graphics g, int x, int y, int w, int h) {
        MenuPanel.drawFrame(g, x, y, w, h, 0);
    }

    /**
     * Index 0 puts the button at the left edge (x 2) and any other index at the right edge (x
     * gameWidth - 2), both raised 2 pixels above y.
     */
    public void drawSoftKey(Graphics g, int key, int index, int y) {
        buttons.paintFrame(g, key == softLeftKey ? 0 : 1, index == 0 ? 2 : gameWidth - 2, y - 2, index == 0 ? 36 : 40);
    }

    /**
     * Only raises needsRepaint; render clears it after painting.
     */
    public void refresh() {
        needsRepaint = true;
    }

    /**
     * The title mode paints a black screen with the logo centred across at y 70; the other modes
     * go through render.
     */
    public void paintHud(Graphics g) {
        if (mode == 0) {
            g.setClip(0, 0, gameWidth, gameHeight);
            g.setColor(0);
            g.fillRect(0, 0, gameWidth, gameHeight);
            logo.paintSprite(g, (gameWidth - logo.frameWidth) / 2, 70);
        } else {
            render(g);
        }
    }

    /**
     * Mode 2 paints the battle and mode 1 the map; any other mode only resets the clip.
     */
    public void render(Graphics g) {
        g.setClip(0, 0, gameWidth, gameHeight);
        if (mode == 2) {
            drawBattle(g);
        } else if (mode == 1) {
            drawMap(g);
        }
        needsRepaint = false;
    }

    /**
     * Full-screen wrapped text with the first soft key enabled. menuAction's type 10 case returns
     * to from when it is confirmed.
     */
    private void openText(String title, String text, Screen from) {
        MenuPanel panel = new MenuPanel((byte) 10, 0);
        panel.initWrapped(title, text, gameWidth, gameHeight);
        panel.softKeys[0] = true;
        panel.setTarget(from);
        canvas.setScreen(panel);
    }

    /**
     * Centred box 40 pixels narrower than the screen. Confirming it opens target, so a victory
     * message that targets titleMenu ends the game.
     */
    private void message(String text, Screen target) {
        MenuPanel panel = new MenuPanel((byte) 10, 0);
        panel.initWrapped(null, text, gameWidth - 40, -1);
        panel.setPosition(gameWidth / 2, gameHeight / 2, 3);
        panel.softKeys[0] = true;
        panel.setTarget(target);
        canvas.setScreen(panel);
    }

    /**
     * Stacks a label and an on/off popup for each GameCanvas.menuNames entry. y grows by the label
     * height, then by the popup height plus 8, so the pairs sit one below the other from y 8.
     */
    private void openSettings(Screen from) {
        MenuPanel settings = new MenuPanel((byte) 15, 0);
        settings.softKeys[0] = true;
        settings.setTarget(from);
        settingPopups = new MenuPanel[GameCanvas.menuNames.length];
        int y = 8;
        for (int i = 0; i < settingPopups.length; i++) {
            MenuPanel label = new MenuPanel((byte) 10, 0);
            label.initWrapped(null, GameCanvas.menuNames[i], gameWidth - 16, -1);
            settings.addChild(label, 8, y, 0);
            y += label.panelHeight;
            settingPopups[i] = new MenuPanel((byte) 14, 0);
            settingPopups[i].initPopup(new String[]{getString(6), getString(7)}, gameWidth - 16, -1);
            // Choice 0 (string 6) stands for on, matching menuAction, which sets the flag true for
            // index 0.
            settingPopups[i].selected = (i == 0 ? hints : battleAnimation) ? 0 : 1;
            settings.addChild(settingPopups[i], 8, y, 0);
            y += settingPopups[i].panelHeight + 8;
        }
        settings.focusIndex = 1;
        canvas.setScreen(settings);
    }

    /**
     * The title menu is handled by row index and only on action 0. Every other panel is dispatched
     * by its type: 14 settings popup, 10 text or message, 15 settings page, 7 briefing, 11 game
     * menu, 13 action menu, 3 unit picker. Action 0 is the confirm; other values cancel or, in the
     * picker, move the highlight.
     */
    public void menuAction(MenuPanel panel, int index, String item, byte action) throws Exception {
        if (panel == titleMenu) {
            if (action != 0) {
                return;
            }
            switch (index) {
                case 0:
                    newGame();
                    break;
                case 1:
                    // A missing save record shows string 28 and stays on the title menu. Otherwise
                    // readGame sets the map mode and step before the canvas switches to the game.
                    byte[] data = GameCanvas.loadRecord("save", 0);
                    if (data == null) {
                        message(getString(28), titleMenu);
                    } else {
                        readGame(new DataInputStream(new ByteArrayInputStream(data)));
                        canvas.setScreen(this);
                    }
                    break;
                case 2:
                    openSettings(titleMenu);
                    break;
                case 3:
                    openText(getString(3), getFormattedString(8, true), titleMenu);
                    break;
                case 4:
                    openText(getString(4), getString(9), titleMenu);
                    break;
                case 5:
                    canvas.stop();
                    break;
            }
            return;
        }
        switch (panel.type) {
            case 14:
                if (panel == settingPopups[0]) {
                    hints = index == 0;
                } else {
                    battleAnimation = index == 0;
                }
                break;
            // A text panel that returns to the title menu also resets mode to 0. It then falls
            // into the settings case, so confirming either kind of panel opens its target.
            case 10:
                if (panel.target == titleMenu) {
                    mode = 0;
                }
            case 15:
                if (action == 0) {
                    canvas.setScreen(panel.target);
                }
                break;
            // Any action on the briefing enters the map at the select step.
            case 7:
                canvas.setScreen(this);
                setStep(selectStep);
                break;
            case 11:
                if (action == 0) {
                    gameMenuAction(index);
                }
                break;
            // Confirm runs the chosen action. Any other action undoes the walk by putting the unit
            // back on fromX/fromY and returns to the select step.
            case 13:
                if (action == 0) {
                    unitAction(actions[index]);
                } else {
                    selected.setTile(fromX, fromY);
                    setStep(selectStep);
                }
                break;
            case 3:
                if (action == 0) {
                    buy(panel, panel.cells[index]);
                } else if (action > 1) {
                    MenuPanel card = panel.subMessage;
                    card.card = panel.cells[index];
                    card.dirty = true;
                }
                break;
        }
    }

    /**
     * Indices follow the game menu built in update: end turn, minimap, save, settings, help text,
     * and anything else returns to the title.
     */
    private void gameMenuAction(int index) throws Exception {
        switch (index) {
            case 0:
                canvas.setScreen(this);
                endTurn();
                break;
            case 1:
                MenuPanel minimap = new MenuPanel((byte) 8, 0);
                minimap.initGrid(gameWidth - 16, gameHeight - 40, tiles, units);
                minimap.setPosition(gameWidth / 2, gameHeight / 2, 3);
                minimap.setTarget(this);
                canvas.setScreen(minimap);
                break;
            case 2:
                // The game is serialized first so its size can be checked against the free record
                // space. Too little room or a failed save shows string 27, and success shows
                // string 26.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                writeGame(new DataOutputStream(bytes));
                byte[] data = bytes.toByteArray();
                if (GameCanvas.getAvailableSize("save0") < data.length) {
                    message(getString(27), this);
                } else {
                    try {
                        GameCanvas.saveRecord("save", 0, data);
                        message(getString(26), this);
                    } catch (Exception e) {
                        message(getString(27), this);
                    }
                }
                break;
            case 3:
                openSettings(this);
                break;
            case 4:
                openText(getString(3), getFormattedString(8, true), this);
                break;
            default:
                mode = 0;
                canvas.setScreen(titleMenu);
        }
    }

    /**
     * The bundled map0 resource uses the save format, so readGame sets up the board. Dismissing
     * the briefing panel then starts play.
     */
    private void newGame() throws Exception {
        readGame(new DataInputStream(GameCanvas.openResource("map0")));
        MenuPanel briefing = new MenuPanel((byte) 7, 0);
        briefing.initTextPanel(getString(22), gameWidth, 100, (byte) 0);
        briefing.setPosition(0, gameHeight, 0x20);
        canvas.setScreen(briefing);
    }

    // the map resource and a saved game have one format
    private void readGame(DataInputStream in) throws Exception {
        // Stream order: byte width, byte height, the tiles column by column, int money for each
        // side, byte current player, int turn, byte unit count. Each unit then has type, owner, x,
        // y, health, level and state bytes, int points and an on-map flag.
        mapWidth = in.readByte();
        mapHeight = in.readByte();
        tiles = new byte[mapWidth][mapHeight];
        reachGrid = new byte[mapWidth][mapHeight];
        rangeGrid = new byte[mapWidth][mapHeight];
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                tiles[x][y] = in.readByte();
            }
        }
        money[0] = in.readInt();
        money[1] = in.readInt();
        currentPlayer = in.readByte();
        turn = in.readInt();
        // Clearing the lists and commander arrays first makes a load replace the running game
        // instead of adding to it.
        units.removeAllElements();
        effects.removeAllElements();
        commanders = new Unit[2][8];
        commanderCount = new int[2];
        capturingUnit = null;
        selected = null;
        for (int i = in.readByte(); i > 0; i--) {
            Unit unit = Unit.createUnit(in.readByte(), in.readByte(), in.readByte(), in.readByte(), false);
            unit.health = in.readByte();
            String label = unit.label; // a commander's rank name, which setLevel overwrites
            unit.setLevel(in.readByte());
            unit.label = label;
            unit.state = in.readByte();
            unit.points = in.readInt();
            // Units saved with the flag false are created but not put back in units.
            if (in.readBoolean()) {
                units.addElement(unit);
            }
            // The cursor starts on the current player's type 6 unit when there is one, and
            // centerView below scrolls to it.
            if (unit.unitType == 6 && unit.owner == currentPlayer) {
                cursorX = unit.tileX;
                cursorY = unit.tileY;
            }
        }
        mode = 1;
        setStep(selectStep);
        centerView();
    }

    /**
     * Writes exactly what readGame reads. out.write(tiles[x]) emits one column at a time, matching
     * readGame's loop with y inside x.
     */
    private void writeGame(DataOutputStream out) throws Exception {
        out.writeByte(mapWidth);
        out.writeByte(mapHeight);
        for (int x = 0; x < mapWidth; x++) {
            out.write(tiles[x]);
        }
        out.writeInt(money[0]);
        out.writeInt(money[1]);
        out.writeByte(currentPlayer);
        out.writeInt(turn);
        Vector all = new Vector();
        for (int i = 0; i < units.size(); i++) {
            all.addElement(units.elementAt(i));
        }
        // Commanders that have left units are appended after the map units and flagged false
        // below.
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < commanderCount[side]; i++) {
                if (!units.contains(commanders[side][i])) {
                    all.addElement(commanders[side][i]);
                }
            }
        }
        out.writeByte(all.size());
        for (int i = 0; i < all.size(); i++) {
            Unit unit = (Unit) all.elementAt(i);
            out.writeByte(unit.unitType);
            out.writeByte(unit.owner);
            out.writeByte(unit.tileX);
            out.writeByte(unit.tileY);
            out.writeByte(unit.health);
            out.writeByte(unit.level);
            out.writeByte(unit.state);
            out.writeInt(unit.points);
            out.writeBoolean(units.contains(unit));
        }
    }

    public byte terrainAt(int x, int y) {
        // For example tile 38 maps to terrain 9, a castle.
        return tileTerrain[tiles[x][y]];
    }

    public boolean isTileOwnedBy(int x, int y, int team) {
        // The pair number is team + 1 because pair 0 is neutral. Tile 39 gives (39 - 35) / 2 = 2,
        // so it belongs to team 1; tiles below buildingTileStart belong to nobody.
        return tiles[x][y] >= buildingTileStart && (tiles[x][y] - buildingTileStart) / 2 == team + 1;
    }

    private void setOwner(int x, int y, int team) {
        // Keeps the town or castle parity and swaps the pair. A neutral castle 36 taken by team 0
        // becomes 35 + 2 + 1 = 38. The parity only carries over when the tile is already a
        // building.
        tiles[x][y] = (byte) (buildingTileStart + (team + 1) * 2 + (tiles[x][y] - buildingTileStart) % 2);
    }

    // mode 0: a live unit, 1: a dead one (state 3) still on the map
    public Unit unitAt(int x, int y, byte mode) {
        // Scanning from the end returns the latest unit added on the tile. Any mode other than 1
        // matches live units.
        for (int i = units.size() - 1; i >= 0; i--) {
            Unit unit = (Unit) units.elementAt(i);
            if (unit.tileX == x && unit.tileY == y && (unit.state == 3) == (mode == 1)) {
                return unit;
            }
        }
        return null;
    }

    // the two map frames of a unit type in a colour (man1 blue, man2 red)
    public ImageSprite[] unitSprite(byte colour, byte unitType) {
        // Frames are stored in pairs per type, so type 2 uses frames 4 and 5.
        return new ImageSprite[]{unitIcons[colour][unitType * 2], unitIcons[colour][unitType * 2 + 1]};
    }

    /**
     * Registers the effect in effects, so updateEffects advances it and removes it once it is
     * inactive.
     */
    public Sprite addEffect(Sprite src, int x, int y, int xv, int yv, int loops, int time) {
        Sprite effect = Sprite.createEffect(src, xv, yv, 0, loops, time, (byte) 0);
        effect.setPosition(x, y);
        effects.addElement(effect);
        return effect;
    }

    public void addSprite(Sprite sprite) {
        effects.addElement(sprite);
    }

    public void removeSprite(Sprite sprite) {
        effects.removeElement(sprite);
    }

    /**
     * With the clock at 65 per update, 300 shakes the battle field for five updates.
     */
    public void triggerImpact(int ms) {
        impactEnd = currentTime + ms;
    }

    /**
     * Any earlier hint is dropped. Player 0 with hints on sees string 29, 30 or 32 for the select,
     * destination and target steps; the moving step has no hint.
     */
    private void setStep(int newStep) {
        step = newStep;
        hint = null;
        int id = newStep == selectStep ? 29 : newStep == destinationStep ? 30 : newStep == targetStep ? 32 : -1;
        if (hints && currentPlayer == 0 && id >= 0) {
            hint = hintHost.showMessage(getFormattedString(id, true));
        }
    }

    private void centerView() {
        // Tiles are 24 pixels. The cursor tile's centre (x * 24 + 12) is placed mid-screen, then
        // clamped to the map edges; max is applied last, so a map smaller than the screen stays at
        // 0. With gameWidth 240 and cursorX 2, 60 - 120 = -60 becomes 0.
        viewX = Math.max(0, Math.min(cursorX * 24 + 12 - gameWidth / 2, mapWidth * 24 - gameWidth));
        viewY = Math.max(0, Math.min(cursorY * 24 + 12 - (gameHeight - hudHeight) / 2, mapHeight * 24 - gameHeight + hudHeight));
    }

    private boolean pressed(int key) {
        // True on a fresh press, or on each update while a key is held past a long press, which
        // makes the cursor repeat.
        return canvas.consumePressed(key) || (canvas.isHeld(key) && canvas.isLongPress(key));
    }

    /**
     * Battle mode plays the left stage, starts the right stage once the left finishes if there is
     * a counterstrike, and ends the fight when both are done. Map mode settles a pending capture
     * first, then waits for a moving unit, then runs the computer, then reads player input.
     */
    public void update() throws Exception {
        currentTime += 65;
        if (mode == 2) {
            left.update();
            right.update();
            updateEffects();
            if (left.finished && struckBack >= 0 && !right.started) {
                right.start();
            }
            if (left.finished && (struckBack < 0 || right.finished)) {
                endFight();
            }
            return;
        }
        if (mode != 1) {
            return;
        }
        cursorSprite.nextFrame();
        for (int i = 0; i < units.size(); i++) {
            ((Unit) units.elementAt(i)).update();
        }
        updateEffects();
        if (capturingUnit != null) {
            setOwner(capturingUnit.tileX, capturingUnit.tileY, teams[capturingUnit.owner]);
            capturingUnit = null;
            checkVictory();
            return;
        }
        if (step == movingStep) {
            cursorX = selected.tileX;
            cursorY = selected.tileY;
            centerView();
            // The unit is still walking while its state stays 1. Afterwards player 0 gets the
            // action menu and the computer acts straight away.
            if (selected.state != 1) {
                if (currentPlayer == 0) {
                    openActions();
                } else {
                    computerAct();
                }
            }
            return;
        }
        if (currentPlayer != 0) {
            if (currentTime >= aiWait) {
                computerTurn();
            }
            return;
        }
        if (step == targetStep) {
            if (pressed(4) || pressed(1)) {
                // Adding targets.length keeps the index non-negative: from 0 with 3 targets, (0 +
                // 3 - 1) % 3 = 2.
                targetIndex = (targetIndex + targets.length - 1) % targets.length;
            } else if (pressed(8) || pressed(2)) {
                targetIndex = (targetIndex + 1) % targets.length;
            }
            cursorX = targets[targetIndex].tileX;
            cursorY = targets[targetIndex].tileY;
        } else {
            // Horizontal and vertical moves are tested separately, so a diagonal moves both ways
            // in one tick. Each stops at the map edge.
            if (pressed(4) && cursorX > 0) {
                cursorX--;
            } else if (pressed(8) && cursorX < mapWidth - 1) {
                cursorX++;
            }
            if (pressed(1) && cursorY > 0) {
                cursorY--;
            } else if (pressed(2) && cursorY < mapHeight - 1) {
                cursorY++;
            }
        }
        centerView();
        // In the target step the right soft key returns to the action menu. Otherwise it drops
        // back to the select step, which also abandons a destination choice.
        if (canvas.consumePressed(softRightKey)) {
            if (step == targetStep) {
                openActions();
            } else {
                setStep(selectStep);
            }
        } else if (canvas.consumePressed(16)) {
            select();
        } else if (step == selectStep && canvas.consumePressed(softLeftKey)) {
            // Entries follow gameMenuAction's cases 0 to 5. The menu only opens in the select
            // step.
            String[] items = {getString(10), getString(11), getString(12), getString(2), getString(3), getString(13)};
            MenuPanel menu = new MenuPanel((byte) 11, 0);
            menu.initSizedMenu(items, gameWidth / 2, gameHeight / 2, 120, gameHeight, 3, 0);
            menu.setTarget(this);
            canvas.setScreen(menu);
        }
    }

    private void updateEffects() {
        // Walking backward lets removeElementAt drop an entry without skipping the next one.
        for (int i = effects.size() - 1; i >= 0; i--) {
            Sprite effect = (Sprite) effects.elementAt(i);
            effect.update();
            if (!effect.active) {
                effects.removeElementAt(i);
            }
        }
    }

    // OK on the map
    private void select() throws Exception {
        // In the select step an own unit in state 0 becomes selected and its grids are marked. Any
        // other unit opens an info card, and an own empty castle opens the unit picker. In the
        // destination step the unit walks to a reachable tile that is empty or its own. In the
        // target step the chosen enemy is attacked.
        Unit unit = unitAt(cursorX, cursorY, (byte) 0);
        if (step == selectStep) {
            if (unit != null && unit.owner == currentPlayer && unit.state == 0) {
                selected = unit;
                fromX = unit.tileX;
                fromY = unit.tileY;
                // The grids start from zero before the new unit's reach and range are marked.
                clearGrids();
                unit.markMoveRange(rangeGrid);
                unit.markReach(reachGrid);
                setStep(destinationStep);
            } else if (unit != null) {
                MenuPanel card = new MenuPanel((byte) 5, 0);
                card.setPosition(0, gameHeight - hudHeight, 0x20);
                card.setTarget(this);
                canvas.setScreen(card);
            } else if (terrainAt(cursorX, cursorY) == 9 && isTileOwnedBy(cursorX, cursorY, teams[currentPlayer])) {
                openPicker();
            }
        } else if (step == destinationStep) {
            if (reachGrid[cursorX][cursorY] > 0 && (unit == null || unit == selected)) {
                selected.moveTo(cursorX, cursorY, true);
                setStep(movingStep);
            }
        } else if (step == targetStep) {
            setStep(selectStep);
            fight(selected, targets[targetIndex]);
        }
    }

    private void clearGrids() {
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                reachGrid[x][y] = 0;
                rangeGrid[x][y] = 0;
            }
        }
    }

    private boolean canCapture(Unit unit, int x, int y) {
        // Only types 0 and 6 capture, on a town (8) or castle (9) their team does not hold,
        // whether neutral or enemy.
        return (unit.unitType == 0 || unit.unitType == 6) && terrainAt(x, y) >= 8 && !isTileOwnedBy(x, y, teams[unit.owner]);
    }

    // the action icon menu after a move: attack, capture, wait
    private void openActions() {
        // Wait is always offered, attack only with a target in range and capture only where
        // canCapture allows. With no target on a capturable town, actions becomes {1, 2}, with
        // strings 15 and 16 and icons 3 and 4.
        targets = selected.findTargets(selected.tileX, selected.tileY, (byte) 0);
        int count = 0;
        actions = new int[3];
        if (targets.length > 0) {
            actions[count++] = 0;
        }
        if (canCapture(selected, selected.tileX, selected.tileY)) {
            actions[count++] = 1;
        }
        actions[count++] = 2;
        String[] items = new String[count];
        ImageSprite[] images = new ImageSprite[count];
        for (int i = 0; i < count; i++) {
            items[i] = getString(14 + actions[i]);
            images[i] = iconSprites[actions[i] == 0 ? 0 : actions[i] + 2].frames[0];
        }
        MenuPanel menu = new MenuPanel((byte) 13, 0);
        menu.initIconMenu(items, images, gameWidth / 2, gameHeight - hudHeight, 0x21);
        menu.softKeys[0] = true;
        menu.setTarget(this);
        if (hints) {
            menu.showMessage(getFormattedString(31, true));
        }
        // step is set directly rather than through setStep, so no map hint is built behind the
        // menu, which shows string 31 itself.
        step = selectStep;
        hint = null;
        canvas.setScreen(menu);
    }

    // 0 attack, 1 capture, 2 wait
    private void unitAction(int action) throws Exception {
        // Attack moves on to the target step using the targets openActions found. Capture hands
        // over to startCapture. Wait sets state 2, which blocks the unit until endTurn resets it
        // for its owner.
        canvas.setScreen(this);
        if (action == 0) {
            targetIndex = 0;
            setStep(targetStep);
            return;
        }
        if (action == 1) {
            selected.startCapture();
        } else {
            selected.state = 2;
        }
        setStep(selectStep);
    }

    /**
     * The picker lists its cells' labels at the bottom of the screen, and a card for the first
     * cell sits above it. subMessage links the two so menuAction can refresh the card as the
     * highlight moves.
     */
    private void openPicker() {
        MenuPanel picker = new MenuPanel((byte) 3, 0);
        picker.items = new String[picker.cells.length];
        for (int i = 0; i < picker.cells.length; i++) {
            picker.items[i] = picker.cells[i].label;
        }
        picker.softKeys[0] = true;
        picker.setTarget(this);
        picker.setPosition(0, gameHeight, 0x20);
        MenuPanel card = new MenuPanel((byte) 2, 0);
        card.card = picker.cells[0];
        card.setPosition(0, picker.posY, 0x20);
        if (hints) {
            card.showMessage(getFormattedString(33, true));
        }
        picker.subMessage = card;
        canvas.setScreen(picker);
    }

    private void buy(MenuPanel picker, Unit unit) {
        // Too little money shows string 19 and returns to the picker; nothing is spent.
        if (unit.buildCost > money[currentPlayer]) {
            message(getString(19), picker);
            return;
        }
        money[currentPlayer] -= unit.buildCost;
        // A dead unit (state 3) in the list is revived at the cursor with 100 health and put back
        // in units if missing. Any other choice creates a fresh unit of that type. Either way the
        // bought unit is in state 2 and cannot act until the owner's next turn.
        if (unit.state == 3) {
            unit.health = 100;
            unit.setTile(cursorX, cursorY);
            if (!units.contains(unit)) {
                units.addElement(unit);
            }
        } else {
            unit = Unit.createUnit(unit.unitType, currentPlayer, cursorX, cursorY);
        }
        unit.state = 2;
        canvas.setScreen(this);
    }

    // attacker strikes, the defender strikes back when it lives and reaches; with the animation on,
    // the battle screen plays what was computed before the map shows it
    private void fight(Unit a, Unit d) throws Exception {
        // The stages are built before attack changes health, and their counts are set from the
        // results afterwards. Marking the attacker state 2 ends its turn whatever the outcome.
        attacker = a;
        defender = d;
        a.state = 2;
        if (battleAnimation) {
            effects.removeAllElements();
            left = new Stage(this, a, null);
            right = new Stage(this, d, left);
            left.parent = right;
        }
        dealt = a.attack(d);
        struckBack = -1;
        // Only a defender that survives and can reach the attacker's tile strikes back.
        if (d.health > 0 && d.canAttackAt(a.tileX, a.tileY)) {
            struckBack = d.attack(a);
        }
        if (battleAnimation) {
            left.maxCount = (byte) a.health;
            left.survivorCount = (byte) a.healthSegments();
            right.maxCount = (byte) d.health;
            right.survivorCount = (byte) d.healthSegments();
            left.start();
            mode = 2;
        } else {
            endFight();
        }
    }

    /**
     * The map is restored before the results are shown. The defender is settled before the
     * attacker, and victory is checked last.
     */
    private void endFight() {
        mode = 1;
        left = right = null;
        effects.removeAllElements();
        showDamage(defender, dealt);
        if (struckBack >= 0) {
            showDamage(attacker, struckBack);
        }
        settle(defender);
        settle(attacker);
        checkVictory();
    }

    private void showDamage(Unit unit, int damage) {
        // The text is the damage with a minus sign, so 35 shows as -35, placed over the unit's
        // tile.
        Sprite number = Sprite.create("-" + damage, 0, -6, (byte) 1);
        number.setPosition(unit.x + 12, unit.y);
        effects.addElement(number);
        unit.startFlashing(2000); // about as long as the number bounces and shows
    }

    // a unit at 0 health leaves the map (a commander stays as state 3), a living one may level up
    private void settle(Unit unit) {
        // A fallen unit plays the blast effect. A type 6 unit stays listed as state 3 and the rest
        // are unregistered; a survivor gets a rising level-up effect when tryUpgrade succeeds.
        if (unit.health <= 0) {
            addEffect(fallSprite, unit.x + 2, unit.y + 2, 0, 0, 1, 100);
            if (unit.unitType == 6) {
                unit.state = 3;
            } else {
                unit.unregister();
            }
        } else if (unit.tryUpgrade()) {
            addEffect(levelUp, unit.x + 12 - levelUp.frameWidth / 2, unit.y - 4, 0, -1, 1, 800);
        }
    }

    /**
     * A side loses when it has no unit outside state 3 and owns no castle. A side left with only a
     * dead commander and a town has lost.
     */
    private boolean hasLost(int side) {
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            if (unit.owner == side && unit.state != 3) {
                return false;
            }
        }
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                if (terrainAt(x, y) == 9 && isTileOwnedBy(x, y, teams[side])) {
                    return false;
                }
            }
        }
        return true;
    }

    private void checkVictory() {
        // Side 0 is checked first. String 24 - side is the name of the other side (drawMap names
        // player p with string 23 + p), and the message returns to the title menu.
        for (int side = 0; side < 2; side++) {
            if (hasLost(side)) {
                message(formatString(25, new String[]{getString(24 - side)}), titleMenu);
                return;
            }
        }
    }

    private void endTurn() {
        // The turn counter only advances when play returns to player 0.
        currentPlayer = (byte) (1 - currentPlayer);
        if (currentPlayer == 0) {
            turn++;
            canvas.clearKeys(); // keys pressed while red played
        }
        // Only the incoming player's finished units (state 2) become ready again; state 3 units
        // stay as they are.
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            if (unit.owner == currentPlayer && unit.state == 2) {
                unit.state = 0;
            }
        }
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                if (isTileOwnedBy(x, y, teams[currentPlayer])) {
                    money[currentPlayer] += income;
                }
            }
        }
        // The computer's first unit waits 500 clock units, and the player's own hint appears at
        // once.
        aiWait = currentTime + 500;
        setStep(selectStep);
    }

    // the computer's turn: each red unit in turn, then buying, then blue's turn
    private void computerTurn() {
        // Each call plans only the first ready unit and returns. update calls again only after
        // that move has finished and computerAct has pushed aiWait forward. Buying and endTurn run
        // once no unit is ready.
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            if (unit.owner == currentPlayer && unit.state == 0) {
                plan(unit);
                return;
            }
        }
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                if (terrainAt(x, y) == 9 && isTileOwnedBy(x, y, teams[currentPlayer]) && unitAt(x, y, (byte) 0) == null) {
                    int best = -1;
                    for (int type = 0; type <= maxUnitType; type++) {
                        // Buys the dearest affordable type up to maxUnitType for each empty owned
                        // castle. The strict comparison keeps the lower type on equal costs.
                        if (Unit.baseCost[type] <= money[currentPlayer] && (best < 0 || Unit.baseCost[type] > Unit.baseCost[best])) {
                            best = type;
                        }
                    }
                    if (best >= 0) {
                        money[currentPlayer] -= Unit.baseCost[best];
                        Unit.createUnit((byte) best, currentPlayer, x, y).state = 2;
                    }
                }
            }
        }
        endTurn();
    }

    /**
     * Each reachable stop tile is paired with each target seen from it. The score is the unit's
     * estimate against the target minus the target's estimate back, and the highest score wins.
     */
    private void plan(Unit unit) {
        clearGrids();
        unit.markReach(reachGrid);
        int bestX = unit.tileX;
        int bestY = unit.tileY;
        int bestScore = Integer.MIN_VALUE;
        aiTarget = null;
        aiCapture = false;
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                if (!canStop(unit, x, y)) {
                    continue;
                }
                Unit[] found = unit.findTargets(x, y, (byte) 0);
                for (int i = 0; i < found.length; i++) {
                    int score = unit.estimateStrength(x, y, found[i]) - found[i].estimateStrength(found[i].tileX, found[i].tileY, unit);
                    if (score > bestScore) {
                        bestScore = score;
                        aiTarget = found[i];
                        bestX = x;
                        bestY = y;
                    }
                }
                // Captures are recorded only while no target has been found. computerAct tests
                // aiTarget first, so an attack chosen later still wins over a capture.
                if (aiTarget == null && canCapture(unit, x, y)) {
                    aiCapture = true;
                    bestX = x;
                    bestY = y;
                }
            }
        }
        if (aiTarget == null && !aiCapture) {
            // the map flooded from the goals with the unit's own move costs: more points left, nearer a goal
            byte[][] nearness = new byte[mapWidth][mapHeight];
            Vector goals = goals(unit);
            for (int i = 0; i < goals.size(); i++) {
                int[] goal = (int[]) goals.elementAt(i);
                Unit.spreadReach(nearness, goal[0], goal[1], Byte.MAX_VALUE, -1, unit.unitType, unit.owner, false);
            }
            // Starting from 0 means a unit with no reachable tile of positive nearness stays where
            // it stands.
            int bestNearness = 0;
            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight; y++) {
                    if (canStop(unit, x, y) && nearness[x][y] > bestNearness) {
                        bestNearness = nearness[x][y];
                        bestX = x;
                        bestY = y;
                    }
                }
            }
        }
        selected = unit;
        // The moving step hands control back to update, which calls computerAct once the walk
        // ends.
        unit.moveTo(bestX, bestY, true);
        step = movingStep;
    }

    // a free tile in the unit's reach, and no building that it can't capture and isn't its side's: there it
    // would stand in the way of the units that capture
    private boolean canStop(Unit unit, int x, int y) {
        Unit other = unitAt(x, y, (byte) 0);
        return reachGrid[x][y] > 0 && (other == null || other == unit)
                && (terrainAt(x, y) < 8 || unit.unitType == 0 || unit.unitType == 6 || isTileOwnedBy(x, y, teams[unit.owner]));
    }

    // the tiles of the enemies and, for a unit that can capture, of the buildings not its side's
    private Vector goals(Unit unit) {
        Vector goals = new Vector();
        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                Unit other = unitAt(x, y, (byte) 0);
                if ((other != null && teams[other.owner] != teams[unit.owner]) || canCapture(unit, x, y)) {
                    goals.addElement(new int[]{x, y});
                }
            }
        }
        return goals;
    }

    private void computerAct() throws Exception {
        // The next computer unit is planned 300 clock units after this action.
        step = selectStep;
        aiWait = currentTime + 300;
        if (aiTarget != null) {
            fight(selected, aiTarget);
        } else if (aiCapture) {
            selected.startCapture();
        } else {
            selected.state = 2;
        }
    }

    private void drawMap(Graphics g) {
        // Only the tiles in view are drawn: the first column is viewX / 24, and the loop stops
        // once a column starts past the right edge. With viewX 50, column 2 is drawn at 48 - 50 =
        // -2.
        int viewHeight = gameHeight - hudHeight;
        g.setClip(0, 0, gameWidth, viewHeight);
        for (int x = viewX / 24; x < mapWidth && x * 24 < viewX + gameWidth; x++) {
            for (int y = viewY / 24; y < mapHeight && y * 24 < viewY + viewHeight; y++) {
                mapSprite.paintFrame(g, tiles[x][y], x * 24 - viewX, y * 24 - viewY, 20);
            }
        }
        // While a destination is chosen, reachable tiles get alpha frame 0 and range-only tiles
        // frame 1.
        if (step == destinationStep) {
            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight; y++) {
                    if (reachGrid[x][y] > 0 || rangeGrid[x][y] == Byte.MAX_VALUE) {
                        alpha.paintFrame(g, reachGrid[x][y] > 0 ? 0 : 1, x * 24 - viewX, y * 24 - viewY, 20);
                    }
                }
            }
        }
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            unit.paint(g, -viewX, -viewY, unit.state == 3);
            unit.paintHealth(g, -viewX, -viewY);
        }
        // Effects are offset by their own moveCounter, which lifts floating numbers and level-up
        // marks.
        for (int i = 0; i < effects.size(); i++) {
            Sprite effect = (Sprite) effects.elementAt(i);
            effect.paintSprite(g, -viewX, -viewY + effect.moveCounter);
        }
        cursorSprite.paintSprite(g, cursorX * 24 + 3 - viewX, cursorY * 24 + 3 - viewY);
        g.setClip(0, 0, gameWidth, gameHeight);
        g.setColor(0x243A45);
        g.fillRect(0, viewHeight, gameWidth, hudHeight);
        // The HUD shows the current player's money and icon, the player's name and turn in blue or
        // red, and the name of the terrain under the cursor (string 40 + terrain code).
        costIcon.paintFrame(g, 0, 20, viewHeight + hudHeight / 2, 6);
        GameCanvas.drawAligned(g, "" + money[currentPlayer], 34, viewHeight + hudHeight / 2, 1, 6);
        g.setFont(GameCanvas.textFont);
        g.setColor(currentPlayer == 0 ? 0x80A0FF : 0xFF8080);
        g.drawString(getString(23 + currentPlayer) + " " + getStringWith(34, "" + turn), 100, viewHeight + 4, 20);
        g.setColor(0xFFFFFF);
        g.drawString(getString(40 + terrainAt(cursorX, cursorY)), gameWidth - 20, viewHeight + 4, 24);
        if (currentPlayer == 0) {
            drawSoftKey(g, softLeftKey, 0, gameHeight);
        }
        // The hint is marked dirty so it repaints over the map on every frame.
        if (hint != null) {
            hint.dirty = true;
            hint.render(g);
        }
    }

    private void drawBattle(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, gameWidth, gameHeight);
        // The shake offset comes from GameCanvas.randomRange(-3, 4) on each frame until impactEnd
        // and is 0 after it.
        int shake = currentTime < impactEnd ? GameCanvas.randomRange(-3, 4) : 0;
        g.translate(shake, topY);
        g.setClip(0, 0, gameWidth, fieldHeight);
        left.draw(g, 0, 0);
        right.draw(g, fieldWidth, 0);
        for (int i = 0; i < effects.size(); i++) {
            Sprite sprite = (Sprite) effects.elementAt(i);
            sprite.paintSprite(g, 0, sprite.moveCounter);
        }
        // The scores are drawn after the translation is undone, so they sit outside the shaking
        // field; the right score reuses left-side coordinates by shifting fieldWidth.
        g.translate(-shake, -topY);
        g.setClip(0, 0, gameWidth, gameHeight);
        left.drawScore(g);
        g.translate(fieldWidth, 0);
        right.drawScore(g);
        g.translate(-fieldWidth, 0);
    }
}
