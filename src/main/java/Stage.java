/*
 * Animates one side of a two-sided battle scene. It lays out a randomly tiled terrain field and an
 * optional background strip, places the unit's figures from its formation, and runs a timed phase
 * machine: the figures fire, the shots cross the screen, the opposing stage loses figures, and
 * blasts land before the stage marks itself finished. A stage built without a parent is the left
 * side (side 0). One built with a parent is the right side, mirrored and shifted by fieldWidth,
 * and it reuses the parent's tiles, background and effect sprites when they match. After start
 * sets phase 1, each update call advances a per-kind handler through phases 1, 6, 4 and 7, timed
 * against canvas.currentTime. A hit is delivered by calling startRetreat on the parent, which
 * removes lost figures and makes update count the displayed score down toward maxCount.
 */
import javax.microedition.lcdui.Graphics;

public final class Stage
{    
    /**
     * Tile-set names, indexed by the entries of terrainKinds and terrainAlt; the background image
     * name is built by appending "_bg" to the chosen entry.
     */
    public static final String[] terrainNames = { "road", "woods", "grass", "", "", "waterb", "bridge", "town" };
    
    /**
     * Maps the terrain index returned by canvas.terrainAt to the terrainNames entry used for
     * ground tiles; two stages whose terrains map to the same entry share one tile set.
     */
    public static final byte[] terrainKinds = { 6, 2, 1, 0, 4, 5, 6, 7, 7, 7 };
    
    /**
     * Maps the same terrain index to the terrainNames entry used for the top background; -1 has no
     * name, so indexing terrainNames with it throws inside the constructor's try block and the
     * stage loads no background of its own.
     */
    public static final byte[] terrainAlt = { 6, 2, 1, 0, -1, 5, -1, 7, 7, 7 };

    /**
     * Figure sprite names, indexed by kind.
     */
    public static final String[] unitNames = { "dbbing", "bubing", "plane", "tank", "boutf", "spider", "bking" };

    public GameCanvas2 canvas;

    public Unit unit;
    /**
     * Copied from unit.unitType; it picks the figure sprite, the effect sprites and which update
     * handler runs.
     */
    public byte kind;
    public boolean started = false;
    /**
     * Set only when phase 7's one-second wait ends, after which every handler sits idle in phase
     * 0.
     */
    public boolean finished = false;
    /**
     * Set by startRetreat; while it is true, update moves shownCount down toward maxCount.
     */
    public boolean retreating;
    /**
     * Unit health when the stage was built; the damage label shows maxCount minus this value.
     */
    public byte baseCount;
    /**
     * Value that shownCount settles on once the count-down in update finishes.
     */
    public byte maxCount;
    /**
     * Number of figures drawn, taken from unit.healthSegments(); it is also the starting length of
     * rowSprites.
     */
    public byte rowCount;
    /**
     * How many figures stay after a hit; startRetreat removes the other rowCount - survivorCount.
     */
    public byte survivorCount;
    /**
     * Figures still taking part: it starts at rowCount, becomes survivorCount in startRetreat, and
     * bounds every firing loop.
     */
    public byte activeCount;
    /**
     * 0 for the left stage and 1 for the mirrored right one; it indexes sideSigns and chooses
     * which screen edge a shot must pass in phase 6.
     */
    public byte side;
    /**
     * True only for the left stage; it is passed to every setSequenceIndex call.
     */
    public boolean isFirst;
    /**
     * 0 idle, 1 firing, 6 waiting for shots to leave, 4 delivering the hit, 7 final one-second
     * pause; every handler does nothing in phases 2, 3 and 5.
     */
    public int phase = 0;

    /**
     * Multiplied by 3 this gives the horizontal value handed to shot effects, +9 for the left side
     * and -9 for the right, which matches the edge each side tests in phase 6.
     */
    public static final byte[/*side*/] sideSigns = { +3, -3 }; // left, right
    /**
     * Template figure sprite; every entry of rowSprites is a copy, and its frame size drives
     * placement and shot offsets.
     */
    public Sprite unitSprite;
    public Sprite shotSprite;
    /**
     * Template for the blasts shown on the opponent in phase 4; it stays null for kind 5 unless
     * the parent has the same kind.
     */
    public Sprite projectileSprite;
    public Sprite smokeSprite;
    /**
     * canvas.currentTime when the current phase or sub-step began; every timed wait subtracts it
     * from currentTime.
     */
    public long phaseStart;
    /**
     * Live figure sprites in formation order; startRetreat drops the leading entries, so after a
     * hit index i refers to the i-th surviving figure.
     */
    public Sprite[] rowSprites;
    /**
     * Ground tile frames, mirrored for the right side; tileMap stores indexes into this array.
     */
    public ImageSprite[] tiles;
    /**
     * Strip tiled along the top of the field; it may stay null, in which case topOffset stays 0.
     */
    public ImageSprite background;
    /**
     * Opposing stage; phase 4 makes it retreat and reads its background, and the ground handler's
     * phase 6 reads its side, so it must be set before those phases run.
     */
    public Stage parent;
    public int terrainIndex;
    /**
     * Height of the background strip, or 0 without one; the tile grid starts this far down.
     */
    public int topOffset;
    public int columns;
    public int rows;
    /**
     * Count drawn by drawScore; it starts at baseCount and moves toward maxCount once retreating.
     */
    public int shownCount;
    public int retreatCount;
    /**
     * Pixel top-left position for each formation slot; there is one per formation entry, which can
     * exceed the number of figures.
     */
    public int[][] positions;
    /**
     * Step within phases 1 and 4; each transition into phases 4 and 6 resets it to 0.
     */
    public int subState;
    /**
     * Milliseconds that phase 4, and phase 6 in the tank, plane and artillery handlers, waits
     * after phaseStart.
     */
    public int waitTime;
    /**
     * Random index into tiles for each grid cell.
     */
    public byte[][] tileMap;
    public Sprite auxSprite;
    public Sprite markerSprite;
    /**
     * Shots of the current volley; each marker's progress field records how far its exit handling
     * in phase 6 has got.
     */
    public Sprite[] markers;
    /**
     * Count of blasts still to place in phase 4; it is decremented before each use.
     */
    public int remaining;
    /**
     * Next figure to fire in phase 1.
     */
    public int index;

    /**
     * Exceptions from tile and sprite loading propagate to the caller; only background loading is
     * guarded. The figures are added to the canvas before the constructor returns.
     */
    public Stage(GameCanvas2 canvas, Unit unit, Stage parent) throws Exception
    {
        this.canvas = canvas;

        this.unit = unit;
        kind = unit.unitType;

        this.parent = parent;
        // Narrowed to byte, so a health value above 127 wraps.
        baseCount = (byte) unit.health;
        shownCount = baseCount;
        rowCount = (byte) unit.healthSegments();
        activeCount = rowCount;

        int sideOffset = 0;

        // Without a parent this is the left stage; with one it is the right stage, whose positions
        // are offset by one fieldWidth.
        if(parent == null)
        {
            side = 0;
            isFirst = true;
        } else
        {
            sideOffset = canvas.fieldWidth;
            side = 1;
            phase = 0;
        }

        terrainIndex = canvas.terrainAt( unit.tileX, unit.tileY );
        byte altTerrain = terrainAlt[ terrainIndex ];
        byte terrainKind = terrainKinds[ terrainIndex ];

        // Tiles are loaded again unless the parent's terrain maps to the same tile set. The reused
        // array is copied so that the mirroring below replaces only this stage's entries and
        // leaves the parent's frames as they were.
        if ( parent == null || terrainKind != terrainKinds[ parent.terrainIndex ] )
        {
            tiles = new Sprite( terrainNames[ terrainKind ] ).frames;
        } else
        {
            tiles = new ImageSprite[ parent.tiles.length ];

            System.arraycopy( parent.tiles, 0, tiles, 0, tiles.length );
        }

        // mirror the tiles for the right-hand side
        if ( side == 1 )
        {
            for ( int i = 0; i < tiles.length; ++i )
            {
                tiles[i] = new ImageSprite( tiles[i], 1 );
            }
        }

        try
        {
            // A matching background is shared with the parent by reference instead of being loaded
            // again.
            if ( parent == null || altTerrain != terrainAlt[ parent.terrainIndex ] )
            {
                background = new ImageSprite( terrainNames[altTerrain] + "_bg", true );
            } else
            {
                background = parent.background;
            }

            if ( side == 1 )
            {
                background = new ImageSprite( background, 1 );
            }
        }
        catch ( Exception ex )
        {
        }
        if ( background != null )
        {
            topOffset = background.frameHeight; // account for top background
        }
        // Ceiling division so that a partial tile still covers the edge: fieldWidth 100 with
        // 24-pixel tiles gives 4 remainder 4, so 5 columns.
        columns = canvas.fieldWidth / tiles[0].frameWidth;
        if ( canvas.fieldWidth % tiles[0].frameWidth != 0 )
        {
            ++columns;
        }
        // Same ceiling for the area below the strip: fieldHeight 120 and topOffset 20 leave 100
        // pixels, which is 4 remainder 4, so 5 rows.
        rows = ( canvas.fieldHeight - topOffset ) / tiles[0].frameHeight;
        if ( ( canvas.fieldHeight - topOffset ) % tiles[0].frameHeight != 0 )
        {
            ++rows;
        }
        tileMap = new byte[columns][rows]; // x, y coordinates
        for ( int x = 0; x < columns; ++x)
        {
            for ( int y = 0; y < rows; ++y)
            {
                // The modulo runs before abs, so the result stays in 0..tiles.length-1 even when
                // nextInt returns Integer.MIN_VALUE.
                tileMap[x][y] = (byte) Math.abs( GameCanvas.random.nextInt() % tiles.length );
            }
        }
            
        // A fresh smoke sprite is loaded first; the branch below replaces it with a copy of the
        // parent's when both stages share a kind.
        unitSprite = new Sprite( unitNames[kind] );
        smokeSprite = new Sprite( "boute" );
        // With the same kind as the parent, the effect sprites are copied instead of loaded. Kind
        // 5 matches none of the branches below, so without a same-kind parent its shot and
        // projectile sprites stay null.
        if ( parent != null && parent.kind == kind )
        {
            if ( parent.smokeSprite != null )
            {
                smokeSprite = new Sprite( parent.smokeSprite );
            }
            if ( parent.shotSprite != null )
            {
                shotSprite = new Sprite( parent.shotSprite );
            }
            if ( parent.projectileSprite != null )
            {
                projectileSprite = new Sprite( parent.projectileSprite );
            }
        } else
        if ( kind == 0 || kind == 6 )
        {
            shotSprite = new Sprite( "daoe" );
            // Kinds 0 and 6 use the same object for smoke and projectile, so setting the sequence
            // on one also affects the other.
            projectileSprite = smokeSprite;
        } else
        if ( kind == 1 )
        {
            shotSprite = new Sprite( "paoE" );
            projectileSprite = new Sprite( "paoEf" );
        } else
        if ( kind == 2 )
        {
            shotSprite = new Sprite( "planef" );
            projectileSprite = new Sprite( "paoEf" );
        } else
        if ( kind == 3 )
        {
            shotSprite = new Sprite( "tanke" );
            projectileSprite = new Sprite( "paoEf" );
        } else
        if ( kind == 4 )
        {
            shotSprite = new Sprite( "boutfe" );
            projectileSprite = new Sprite( "boute" );
        }

        // These null checks matter for kind 5, which can reach here with no shot or projectile
        // sprite.
        if ( shotSprite != null )
        {
            shotSprite.setSequenceIndex( 0, isFirst );
        }
        if ( projectileSprite != null )
        {
            projectileSprite.setSequenceIndex( 0, isFirst );
        }
        if ( smokeSprite != null )
        {
            smokeSprite.setSequenceIndex( 0, isFirst );
        }
        // Formation coordinates are on a 0..128 scale: an x of 64 with formationWidth 100 gives 64
        // * 100 / 128 = 50.
        positions = new int[ unit.formation.length ][2];
        for ( int i = 0; i < positions.length; ++i )
        {
            positions[i][0] = unit.formation[i][0] * canvas.formationWidth / 128;
            if ( side == 1 )
            {
                // Mirrored into the right half: fieldWidth 120, x 50 and frame width 20 give 120 -
                // 50 - 20 + 120 = 170.
                positions[i][0] = canvas.fieldWidth - positions[i][0] - unitSprite.frameWidth + sideOffset;
            }
            // The scaled y marks the figure's feet, so the frame height is subtracted: y 128 with
            // fieldHeight 120 and frame height 16 gives 104.
            positions[i][1] = unit.formation[i][1] * canvas.fieldHeight / 128 - unitSprite.frameHeight;
        }
        // positions[i] is read for each figure, so unit.formation must have at least rowCount
        // entries.
        rowSprites = new Sprite[ rowCount ];
        for ( int i = 0; i < rowCount; ++i )
        {
            rowSprites[i] = new Sprite( unitSprite );
            canvas.addSprite( rowSprites[i] );
            rowSprites[i].setPosition( positions[i][0], positions[i][1] );
            rowSprites[i].setSequenceIndex( 0, isFirst );
            // Figures stay on the canvas after their animation ends and do not drift vertically.
            rowSprites[i].removeOnEnd = false;
            rowSprites[i].ySpeed = 0;
        }
    }


    /**
     * Returns an x offset inside a figure: unchanged for the left side, measured from the right
     * edge of the figure frame for the right side; a frame width of 32 and posX 19 give 13.
     */
    private int mirrorX( Sprite sprite, int posX )
    {
        if ( side == 1 )
        {
            return unitSprite.frameWidth - posX;
        }
        return posX;
    }


    /**
     * The 200 ms lead-in at the start of every handler's phase 1 counts from the phaseStart set
     * here.
     */
    public final void start()
    {
        started = true;
        phase = 1;
        phaseStart = canvas.currentTime;
    }


    /**
     * Phase machine for kinds 0 and 6. Figures fire one per call, left-side shots are carried over
     * to the opponent's half, and the hit places a column of blasts in a single call.
     */
    private void updateGround()
    {
        switch(phase)
        {
            case 1:
                if(subState == 0)
                {
                    // Waits 200 ms after start before allocating markers.
                    if(canvas.currentTime - phaseStart < 200L)
                        break;
                    // Kind 6 needs two markers per figure because each figure fires a pair of
                    // shots.
                    if(kind == 6)
                        markers = new Sprite[activeCount * 2];
                    else
                        markers = new Sprite[activeCount];
                    subState = 1;
                    index = 0;
                    phaseStart = canvas.currentTime;
                    return;
                }
                if(subState == 1)
                {
                    boolean flag = true;
                    // One figure fires per update call; index is advanced on every call, including
                    // after the last figure, so the check below sees completion.
                    if(index < activeCount)
                    {
                        int j;
                        int k;
                        if(kind == 6)
                        {
                            // Kind 6 fires two shots from the same point with vertical values -2
                            // and 1, so the pair spreads apart as it flies.
                            markers[index * 2] = Sprite.createEffect(shotSprite, sideSigns[side] * 3, -2, 0, -1, 100, (byte) 0);
                            // The shot starts at the figure's horizontal centre, mirrored on side
                            // 1, with its bottom 2 pixels below the figure's feet.
                            j = rowSprites[index].x + mirrorX(markers[index * 2], rowSprites[index].frameWidth / 2);
                            k = rowSprites[index].y + unitSprite.frameHeight - markers[index * 2].frameHeight + 2;
                            markers[index * 2].setPosition( j, k );
                            markers[index * 2 + 1] = Sprite.createEffect(shotSprite, sideSigns[side] * 3, 1, 0, -1, 100, (byte) 0);
                            markers[index * 2 + 1].setPosition( j, k );
                            canvas.addSprite( markers[index * 2 + 1] );
                            // subtype records the side the shot belongs to; phase 6 changes it
                            // when the shot is moved across.
                            markers[index * 2 + 1].subtype = side;
                            canvas.addSprite( markers[index * 2] );
                            markers[index * 2].subtype = side;
                        } else
                        {
                            markers[index] = Sprite.createEffect(shotSprite, sideSigns[side] * 3, 0, 0, -1, 100, (byte) 0);
                            j = rowSprites[index].x + mirrorX(markers[index], rowSprites[index].frameWidth / 2);
                            k = rowSprites[index].y + unitSprite.frameHeight - markers[index].frameHeight + 2;
                            markers[index].setPosition( j, k );
                            markers[index].subtype = side;
                            canvas.addSprite( markers[index] );
                        }
                    }
                    // With activeCount 3, the calls fire figures 0, 1 and 2, and the third call
                    // also moves to phase 6.
                    if(++index < activeCount)
                        flag = false;
                    if(flag)
                    {
                        phase = 6;
                        waitTime = 400;
                        phaseStart = canvas.currentTime;
                        subState = 0;
                        return;
                    }
                    break;
                }
                // fall through

            case 2:
            case 3:
            case 5:
            default:
                break;

            case 6:
                // flag1 stays true only if every marker is past its exit edge and no marker was
                // handled for the first time in this call.
                boolean flag1 = true;
                for(int i = 0; i < markers.length; i++)
                {
                    if(side == 0)
                    {
                        // A left-side shot leaves at the right edge of the view. On the first
                        // crossing it is moved to just left of x = fieldWidth, the right stage's
                        // origin, and retagged with the parent's side; on a later crossing it is
                        // removed and marked 2.
                        if(markers[i].x >= canvas.viewWidth)
                        {
                            if(markers[i].progress == 0)
                            {
                                markers[i].setPosition( canvas.fieldWidth - markers[i].frameWidth, markers[i].y );
                                markers[i].subtype = parent.side;
                                markers[i].progress = 1;
                                flag1 = false;
                                continue;
                            }
                            if(markers[i].progress == 1)
                            {
                                canvas.removeSprite( markers[i] );
                                markers[i].progress = 2;
                            }
                        } else
                        {
                            flag1 = false;
                        }
                    }
                    if(side == 1)
                    {
                        // A right-side shot is removed once it lies wholly left of x = 0, and that
                        // call still counts as not finished.
                        if(markers[i].x + markers[i].frameWidth < 0)
                        {
                            if(markers[i].progress == 0)
                            {
                                canvas.removeSprite( markers[i] );
                                markers[i].progress = 1;
                                flag1 = false;
                            }
                        } else
                        {
                            flag1 = false;
                        }
                    }
                }
                // Once every shot is gone, the hit phase starts with a 400 ms wait.
                if(flag1)
                {
                    subState = 0;
                    phase = 4;
                    phaseStart = canvas.currentTime;
                    waitTime = 400;
                    return;
                }
                break;

            case 7:
                // Final one-second pause before the stage reports finished.
                if(canvas.currentTime - phaseStart >= 1000L)
                {
                    phase = 0;
                    finished = true;
                }
                break;

            case 4:
                if(subState == 0)
                {
                    if(canvas.currentTime - phaseStart < waitTime)
                        break;
                    // The hit lands here: the opponent drops its lost figures, and the canvas is
                    // sent an impact with the value 200.
                    parent.startRetreat();
                    canvas.triggerImpact(  200 );
                    if ( projectileSprite != null )
                    {
                        // One more than the formation size because subState 1 decrements before
                        // use; without a projectile sprite, remaining keeps its previous value.
                        remaining = Unit.formations[ kind ].length + 1;
                    }
                    subState = 1;
                    return;
                }
                if(subState == 1)
                {
                    // With 5 formation slots, remaining starts at 6 and becomes 5, so the loop
                    // places 4 blasts at y 30, 80, 130 and 180 in this one call.
                    --remaining;
                    if ( remaining >= 0 )
                    {
                        for ( int i = 0; i < remaining - 1; ++i )
                        {
                            final Sprite blast = Sprite.createEffect( projectileSprite, 0, 0, 0, 1, 100, (byte) 0 );

                            canvas.addSprite(blast);
                            int blastX = 40;
                            if ( side == 0 )
                            {
                                // Left-side blasts are shifted by fieldWidth onto the right
                                // stage's half, where the opponent stands.
                                blastX += canvas.fieldWidth;
                            }
                            blast.setPosition( blastX, 30 + i * 50 );
                            canvas.addSprite(blast);
                        }
                        // Both branches end in phase 7, so this sub-step runs for exactly one
                        // call.
                        phase = 7;
                        phaseStart = canvas.currentTime;
                        break;
                    }
                    phase = 7;
                    phaseStart = canvas.currentTime;
                    return;
                }
                break;
        }    
    }


    /**
     * Phase machine for kind 3. Each figure plays sequence 2, then 1, then settles on looping
     * sequence 0; when no figure is still busy, all of them fire together, and the hit then places
     * one blast per call.
     */
    private void updateTank()
    {
        switch(phase)
        {
        default:
            break;

        case 1:
            if(subState == 0)
            {
                if(canvas.currentTime - phaseStart < 200L)
                    break;
                markers = new Sprite[activeCount];
                subState = 1;
                index = 0;
                phaseStart = canvas.currentTime;
                return;
            }
            if(subState != 1)
                break;
            boolean flag = true;
            if(index < activeCount)
            {
                // Starts the next figure's first firing sequence, played once.
                rowSprites[index].setSequenceIndex( 2, isFirst );
                rowSprites[index].loops = 1;
            }
            if(++index < activeCount)
                flag = false;
            // A positive loops value means the figure's sequence is still playing. At 0 the next
            // sequence is chosen from progress: 0 moves to sequence 1 and 1 moves to looping
            // sequence 0. A loops value of -1 marks a figure already settled.
            for(int i = 0; i < activeCount; i++)
                if(rowSprites[i].loops > 0)
                    flag = false;
                else
                if(rowSprites[i].loops != -1)
                    if(rowSprites[i].progress == 0)
                    {
                        rowSprites[i].setSequenceIndex( 1, isFirst );
                        rowSprites[i].loops = 1;
                        rowSprites[i].progress = 1;
                        flag = false;
                    } else
                    if(rowSprites[i].progress == 1)
                    {
                        rowSprites[i].setSequenceIndex( 0, isFirst );
                        rowSprites[i].loops = -1;
                        rowSprites[i].progress = 2;
                        flag = false;
                        index = 0;
                    }
            if(flag)
            {
                for(int i = 0; i < activeCount; i++)
                {
                    markers[i] = Sprite.createEffect(shotSprite, sideSigns[side] * 3, -2, 0, -1, 100, (byte) 0);
                    int j = rowSprites[i].x + mirrorX(markers[i], rowSprites[i].frameWidth / 2);
                    int k = rowSprites[i].y + unitSprite.frameHeight - markers[i].frameHeight + 2;
                    // The +4 and -25 offsets place the shot above and to the right of the foot
                    // point that the ground handler uses.
                    markers[i].setPosition( j + 4, k - 25 );
                    canvas.addSprite( markers[i] );
                    markers[i].subtype = side;
                }
                phase = 6;
                waitTime = 400;
                phaseStart = canvas.currentTime;
                subState = 0;
                return;
            }
            break;

        case 2:
        case 3:
        case 5:
            break;

        case 7:
            if(canvas.currentTime - phaseStart >= 1000L)
            {
                phase = 0;
                finished = true;
            }
            break;

        case 4:
            if(subState == 0)
            {
                if(canvas.currentTime - phaseStart < waitTime)
                    break;
                parent.startRetreat();
                canvas.triggerImpact(200);
                // Here remaining equals the formation size, and each later call places one blast
                // until it runs out.
                if(projectileSprite != null)
                    remaining = Unit.formations[kind].length;
                subState = 1;
                return;
            }
            if(subState != 1)
                break;
            if(--remaining >= 0)
            {
                Sprite blast = Sprite.createEffect(projectileSprite, 0, 0, 0, 1, 100, (byte) 0);
                // Random x in the left half of the view, kept a blast's width from its middle;
                // side 0 then shifts it onto the opponent's half.
                int blastX = GameCanvas.randomBelow(canvas.viewWidth / 2 - blast.frameWidth);
                int groundTop = 0;
                // groundTop is the parent's strip height minus the blast height, so blasts stay
                // below the opponent's background; it is 0 when the parent has no background.
                if(parent.background != null)
                    groundTop += parent.background.frameHeight - blast.frameHeight;
                // Blasts are spread evenly over the band below groundTop: with fieldHeight 120,
                // groundTop 20, 4 slots and a 16-pixel blast, remaining 3 gives 100 * 7 / 8 - 8 +
                // 20 = 99 and remaining 0 gives 12 - 8 + 20 = 24.
                int blastY = (canvas.fieldHeight - groundTop) * (remaining * 2 + 1) / (Unit.formations[kind].length * 2) - blast.frameHeight / 2 + groundTop;
                if(side == 0)
                    blastX += canvas.fieldWidth;
                blast.setPosition( blastX, blastY );
                canvas.addSprite( blast );
                // Three smoke puffs with random horizontal drift, each placed at a random x inside
                // the blast and resting on its bottom edge plus one pixel.
                for(int puff = 0; puff < 3; puff++)
                {
                    Sprite smoke = Sprite.createEffect(smokeSprite, GameCanvas.randomRange(-1, 2), 0, -1, 1, 100, (byte) 0);
                    smoke.setPosition( blastX + GameCanvas.randomBelow(blast.frameWidth - smoke.frameWidth), blastY + blast.frameHeight - smoke.frameHeight + 1 );
                    canvas.addSprite( smoke );
                }

                return;
            }
            phase = 7;
            phaseStart = canvas.currentTime;
            return;

        case 6:
            boolean flag1 = true;
            // Unlike the ground handler, the shots are not checked until waitTime has passed.
            if(canvas.currentTime - phaseStart < waitTime)
                break;
            for(int i1 = 0; i1 < markers.length; i1++)
            {
                if(side == 0)
                {
                    // A left-side shot is removed on its first crossing of the view's right edge;
                    // it is not moved across as in the ground handler.
                    if(markers[i1].x >= canvas.viewWidth)
                    {
                        if(markers[i1].progress == 0)
                        {
                            canvas.removeSprite( markers[i1] );
                            markers[i1].progress = 1;
                            flag1 = false;
                            continue;
                        }
                    } else
                    {
                        flag1 = false;
                    }
                }
                if(side == 1)
                    if(markers[i1].x + markers[i1].frameWidth < 0)
                    {
                        if(markers[i1].progress == 0)
                        {
                            canvas.removeSprite( markers[i1] );
                            markers[i1].progress = 1;
                            flag1 = false;
                        }
                    } else
                    {
                        flag1 = false;
                    }
            }

            if(flag1)
            {
                subState = 0;
                phase = 4;
                phaseStart = canvas.currentTime;
                waitTime = 400;
                return;
            }
            break;
        }
    }


    /**
     * Same flow as updateTank for every kind not routed elsewhere by update, which includes 2 and
     * 5. Here the shots fly level with a vertical value of 0, and phase 6 waits 200 ms before
     * checking them.
     */
    private void updatePlane()
    {
        switch(phase)
        {
        default:
            break;

        case 1:
            if(subState == 0)
            {
                if(canvas.currentTime - phaseStart < 200L)
                    break;
                markers = new Sprite[activeCount];
                subState = 1;
                index = 0;
                phaseStart = canvas.currentTime;
                return;
            }
            if(subState != 1)
                break;
            boolean flag = true;
            if(index < activeCount)
            {
                rowSprites[index].setSequenceIndex( 2, isFirst );
                rowSprites[index].loops = 1;
            }
            if(++index < activeCount)
                flag = false;
            for(int i = 0; i < activeCount; i++)
            {
                if(rowSprites[i].loops > 0)
                    flag = false;
                else
                if(rowSprites[i].loops != -1)
                {
                    if(rowSprites[i].progress == 0)
                    {
                        rowSprites[i].setSequenceIndex( 1, isFirst );
                        rowSprites[i].loops = 1;
                        rowSprites[i].progress = 1;
                        flag = false;
                        continue;
                    }
                    if(rowSprites[i].progress == 1)
                    {
                        rowSprites[i].setSequenceIndex( 0, isFirst );
                        rowSprites[i].loops = -1;
                        rowSprites[i].progress = 2;
                        flag = false;
                        index = 0;
                    }
                }
            }
            if(flag)
            {
                for(int i = 0; i < activeCount; i++)
                {
                    markers[i] = Sprite.createEffect(shotSprite, sideSigns[side] * 3, 0, 0, -1, 100, (byte) 0);
                    int j = rowSprites[i].x + mirrorX(markers[i], rowSprites[i].frameWidth / 2);
                    int k = rowSprites[i].y + unitSprite.frameHeight - markers[i].frameHeight + 2;
                    markers[i].setPosition( j + 4, k - 25 );
                    canvas.addSprite( markers[i] );
                    markers[i].subtype = side;
                }
                phase = 6;
                waitTime = 200;
                phaseStart = canvas.currentTime;
                subState = 0;
                return;
            }
            break;

        case 2:
        case 3:
        case 5:
            break;

        case 7:
            if(canvas.currentTime - phaseStart >= 1000L)
            {
                phase = 0;
                finished = true;
            }
            break;

        case 4:
            if(subState == 0)
            {
                if(canvas.currentTime - phaseStart < waitTime)
                    break;
                parent.startRetreat();
                canvas.triggerImpact( 200 );
                if(projectileSprite != null)
                    remaining = Unit.formations[kind].length;
                subState = 1;
                return;
            }
            if(subState != 1)
                break;
            if(--remaining >= 0)
            {
                Sprite blast = Sprite.createEffect(projectileSprite, 0, 0, 0, 1, 100, (byte) 0);
                int blastX = GameCanvas.randomBelow(canvas.viewWidth / 2 - blast.frameWidth);
                int groundTop = 0;
                if(parent.background != null)
                    groundTop += parent.background.frameHeight - blast.frameHeight;
                int blastY = (canvas.fieldHeight - groundTop) * (remaining * 2 + 1) / (Unit.formations[kind].length * 2) - blast.frameHeight / 2 + groundTop;
                if(side == 0)
                    blastX += canvas.fieldWidth;
                blast.setPosition( blastX, blastY );
                canvas.addSprite( blast );
                for(int puff = 0; puff < 3; puff++)
                {
                    Sprite smoke = Sprite.createEffect(smokeSprite, GameCanvas.randomRange(-1, 2), 0, -1, 1, 100, (byte) 0);
                    smoke.setPosition( blastX + GameCanvas.randomBelow(blast.frameWidth - smoke.frameWidth), blastY + blast.frameHeight - smoke.frameHeight + 1 );
                    canvas.addSprite( smoke );
                }

                return;
            }
            phase = 7;
            phaseStart = canvas.currentTime;
            return;

        case 6:
            boolean flag1 = true;
            if(canvas.currentTime - phaseStart < waitTime)
                break;
            for(int i1 = 0; i1 < markers.length; i1++)
            {
                if(side == 0)
                {
                    if(markers[i1].x >= canvas.viewWidth)
                    {
                        if(markers[i1].progress == 0)
                        {
                            canvas.removeSprite( markers[i1] );
                            markers[i1].progress = 1;
                            flag1 = false;
                            continue;
                        }
                    } else
                    {
                        flag1 = false;
                    }
                }
                if(side == 1)
                    if(markers[i1].x + markers[i1].frameWidth < 0)
                    {
                        if(markers[i1].progress == 0)
                        {
                            canvas.removeSprite( markers[i1] );
                            markers[i1].progress = 1;
                            flag1 = false;
                        }
                    } else
                    {
                        flag1 = false;
                    }
            }

            if(flag1)
            {
                subState = 0;
                phase = 4;
                phaseStart = canvas.currentTime;
                waitTime = 400;
                return;
            }
            break;
        }
    }


    /**
     * Phase machine for kind 1, built from labelled blocks: case 6 breaks to the shot-exit code
     * after label2, case 7 breaks to the one-second wait after label1, and the blast in phase 4
     * breaks out of label0 to return.
     */
    private void updateArtillery()
    {
        label0:
        {
label1:
            {
label2:
                {
                    boolean flag = true;
                    switch(phase)
                    {
                    case 3:
                    case 5:
                    case 2:
                    default:
                        return;

                    case 1:
                        if(subState == 0)
                        {
                            if(canvas.currentTime - phaseStart < 200L)
                                return;
                            markers = new Sprite[activeCount];
                            subState = 1;
                            index = 0;
                            phaseStart = canvas.currentTime;
                            return;
                        }
                        if(subState != 1)
                            return;
                        flag = true;
                        if(index < activeCount)
                        {
                            rowSprites[index].setSequenceIndex( 2, isFirst );
                            rowSprites[index].loops = 1;
                            // The shot is created when its figure starts sequence 2 but is only
                            // added to the canvas when that figure finishes sequence 1, so the
                            // shell appears after the firing animation.
                            markers[index] = Sprite.createEffect(shotSprite, sideSigns[side] * 3, -2, 0, -1, 100, (byte) 0);
                            int i = rowSprites[index].x + mirrorX(markers[index], rowSprites[index].frameWidth / 2);
                            int j = rowSprites[index].y + unitSprite.frameHeight - markers[index].frameHeight + 2;
                            markers[index].setPosition( i, j );
                            markers[index].subtype = side;
                        }
                        if(++index < activeCount)
                            flag = false;
                        for(int k = 0; k < activeCount; k++)
                            if(rowSprites[k].loops > 0)
                                flag = false;
                            else
                            if(rowSprites[k].loops != -1)
                                if(rowSprites[k].progress == 0)
                                {
                                    rowSprites[k].setSequenceIndex( 1, isFirst );
                                    rowSprites[k].loops = 1;
                                    rowSprites[k].progress = 1;
                                    flag = false;
                                } else
                                if(rowSprites[k].progress == 1)
                                {
                                    // Shows the shot created earlier for this figure, now that its
                                    // second sequence has ended.
                                    canvas.addSprite( markers[k] );
                                    rowSprites[k].setSequenceIndex( 0, isFirst );
                                    rowSprites[k].loops = -1;
                                    rowSprites[k].progress = 2;
                                    flag = false;
                                }
                        // Falls to the flag check below, which enters phase 6 with a 200 ms wait
                        // once every figure has settled.
                        break;

                    case 6:
                        break label2;

                    case 4:
                        if(subState == 0)
                        {
                            if(canvas.currentTime - phaseStart < waitTime)
                                return;
                            parent.startRetreat();
                            canvas.triggerImpact( 200 );
                            if(projectileSprite != null)
                                remaining = Unit.formations[kind].length;
                            subState = 1;
                            return;
                        }
                        if(subState == 1)
                        {
                            if(--remaining >= 0)
                            {
                                Sprite blast = Sprite.createEffect(projectileSprite, 0, 0, 0, 1, 100, (byte) 0);
                                canvas.addSprite( blast );
                                int blastX = 32;
                                if(side == 0)
                                    blastX += canvas.fieldWidth;
                                // One blast, placed by the count of the remaining slots: with 4
                                // formation slots, remaining drops to 3 and the blast sits at y 35
                                // + 150 = 185.
                                blast.setPosition( blastX, 35 + remaining * 50 );
                                canvas.addSprite( blast );
                                phase = 7;
                                phaseStart = canvas.currentTime;
                                break label0;
                            }
                            phase = 7;
                            phaseStart = canvas.currentTime;
                            return;
                        }
                        return;

                    case 7:
                        break label1;
                    }
                    if(flag)
                    {
                        phase = 6;
                        waitTime = 200;
                        phaseStart = canvas.currentTime;
                        subState = 0;
                        return;
                    }
                    return;
                }
                // Shot-exit handling for phase 6, reached only through the break from case 6.
                boolean flag1 = true;
                if(canvas.currentTime - phaseStart < waitTime)
                    return;
                for(int l1 = 0; l1 < markers.length; l1++)
                {
                    if(side == 0)
                    {
                        if(markers[l1].x >= canvas.viewWidth)
                        {
                            if(markers[l1].progress == 0)
                            {
                                canvas.removeSprite( markers[l1] );
                                markers[l1].progress = 1;
                                flag1 = false;
                                continue;
                            }
                        } else
                        {
                            flag1 = false;
                        }
                    }
                    if(side == 1)
                        if(markers[l1].x + markers[l1].frameWidth < 0)
                        {
                            if(markers[l1].progress == 0)
                            {
                                canvas.removeSprite( markers[l1] );
                                markers[l1].progress = 1;
                                flag1 = false;
                            }
                        } else
                        {
                            flag1 = false;
                        }
                }

                if(flag1)
                {
                    subState = 0;
                    phase = 4;
                    phaseStart = canvas.currentTime;
                    waitTime = 400;
                    return;
                }
                return;
            }
            // One-second pause for phase 7, reached only through the break from case 7.
            if(canvas.currentTime - phaseStart >= 1000L)
            {
                phase = 0;
                finished = true;
                return;
            }
        }
    }



    /**
     * Phase machine for kind 4. A single volley of three shots leaves the figure at index, which
     * this handler never advances, and the hit is one blast level with this stage's first figure.
     */
    private void updateShip()
    {
        switch(phase)
        {
        default:
            break;

        case 1:
            if(subState == 0)
            {
                if(canvas.currentTime - phaseStart >= 200L)
                {
                    // Always three shots, whatever the number of figures.
                    markers = new Sprite[3];
                    subState = 1;
                    phaseStart = canvas.currentTime;
                }
                break;
            }
            if(subState != 1)
                break;
            boolean flag = true;
            // The launch point is 19 pixels in from the figure's left edge, mirrored on side 1,
            // and 13 pixels below its top.
            int i = rowSprites[index].x + mirrorX(markers[index], 19);
            int j = rowSprites[index].y + 13;
            // The shots are created only on the first pass, while the first slot is still empty.
            if(markers[0] == null)
                for(int k = 0; k < 3; k++)
                {
                    markers[k] = Sprite.createEffect(shotSprite, sideSigns[side] * 3, -2, 0, -1, 100, (byte) 0);
                    // Shots are staggered 2 pixels across and 8 down from one another: (i, j), (i
                    // + 2, j + 8) and (i + 4, j + 16).
                    markers[k].setPosition( i + k * 2, j + k * 8 );
                    canvas.addSprite( markers[k] );
                    markers[k].subtype = side;
                }

            // No animation is played here: each figure's progress goes 0, 1, 2 over two calls, so
            // phase 6 begins on the third call of this sub-step.
            for(int l = 0; l < activeCount; l++)
                if(rowSprites[l].progress == 0)
                {
                    rowSprites[l].progress = 1;
                    flag = false;
                } else
                if(rowSprites[l].progress == 1)
                {
                    rowSprites[l].progress = 2;
                    flag = false;
                }
            // phaseStart and waitTime are left unchanged, since this handler's phase 6 does not
            // check the time.
            if(flag)
                phase = 6;
            break;

        case 6:
            boolean flag2 = true;
            for(int i1 = 0; i1 < markers.length; i1++)
            {
                if(side == 0)
                {
                    if(markers[i1].x >= canvas.viewWidth)
                    {
                        if(markers[i1].progress == 0)
                        {
                            canvas.removeSprite( markers[i1] );
                            markers[i1].progress = 1;
                            flag2 = false;
                            continue;
                        }
                    } else
                    {
                        flag2 = false;
                    }
                }
                if(side == 1)
                    if(markers[i1].x + markers[i1].frameWidth < 0)
                    {
                        if(markers[i1].progress == 0)
                        {
                            canvas.removeSprite( markers[i1] );
                            markers[i1].progress = 1;
                            flag2 = false;
                        }
                    } else
                    {
                        flag2 = false;
                    }
            }

            if(flag2)
            {
                subState = 0;
                phase = 4;
                phaseStart = canvas.currentTime;
                waitTime = 400;
                return;
            }
            break;

        case 2:
        case 3:
        case 5:
            break;

        case 7:
            if(canvas.currentTime - phaseStart >= 1000L)
            {
                phase = 0;
                finished = true;
            }
            break;

        case 4:
            if(subState == 0)
            {
                if(canvas.currentTime - phaseStart < waitTime)
                    break;
                parent.startRetreat();
                canvas.triggerImpact( 200 );
                if(projectileSprite != null)
                    remaining = Unit.formations[kind].length;
                subState = 1;
                return;
            }
            if(subState != 1)
                break;
            // The blast is placed at the height of this stage's first figure and 40 pixels into
            // the opponent's half.
            Sprite blast = Sprite.createEffect(projectileSprite, 0, 0, 0, 1, 100, (byte) 0);
            canvas.addSprite( blast );
            int blastX = 40;
            if(side == 0)
                blastX += canvas.fieldWidth;
            blast.setPosition( blastX, rowSprites[0].y );
            canvas.addSprite( blast );
            phase = 7;
            phaseStart = canvas.currentTime;
            break;
        }
    }


    /**
     * Called once per tick. It first advances the score count-down, then runs the handler chosen
     * by kind.
     */
    public final void update()
    {
        // The count moves 2 per call and is clamped: from 10 toward 5 it shows 8, then 6, then 5.
        if ( retreating && shownCount > maxCount )
        {
            shownCount -= 2;
            if ( shownCount < maxCount )
            {
                shownCount = maxCount;
            }
            canvas.needsRepaint = true;
        }
        if ( kind == 0 || kind == 6 )
        {
            updateGround();
        } else
        if ( kind == 4 )
        {
            updateShip();
        } else
        if ( kind == 1 )
        {
            updateArtillery();
        } else
        if ( kind == 3 )
        {
            updateTank();
        } else
        {
            updatePlane();
        }
    }

 
    /**
     * Called by the opposing stage in phase 4. It drops the first rowCount - survivorCount figures
     * with falling, dust and smoke effects, keeps the rest, and shows a damage number; rowCount 5
     * and survivorCount 3 remove figures 0 and 1 and keep 2 to 4.
     */
    private void startRetreat()
    {
        retreating = true;
        retreatCount = rowCount - survivorCount;
        activeCount = survivorCount;
        for ( int i = 0; i < retreatCount; ++i )
        {
            canvas.removeSprite( rowSprites[i] );
            // The falling sprite starts at canvas.topY, and moveCounter holds the distance down to
            // where its centre lines up with the figure's centre.
            Sprite sprite = Sprite.createEffect( canvas.fallSprite, 0, 0, 0, 1, 0, (byte) 0 );
            sprite.setPosition( rowSprites[i].x + ( rowSprites[i].frameWidth - sprite.frameWidth ) / 2, canvas.topY );
            sprite.moveCounter = rowSprites[i].y + ( rowSprites[i].frameHeight - sprite.frameHeight ) / 2 - canvas.topY;
            canvas.addSprite( sprite );
            for ( int k = 0; k < 3; ++k )
            {
                // Three dust puffs with horizontal values -1, 0 and 1, a random third argument,
                // and a last argument randomized in steps of 50.
                sprite = Sprite.createEffect( canvas.dustEffect, -1 + k, 0, GameCanvas.randomRange( -4, -1 ), 1, GameCanvas.randomBelow( 4 ) * 50, (byte) 0 );
                sprite.setPosition( rowSprites[i].x + ( rowSprites[i].frameWidth - sprite.frameWidth ) / 2, rowSprites[i].y + rowSprites[i].frameHeight - sprite.frameHeight + 3 );
                canvas.addSprite( sprite );
            }
 
            sprite = Sprite.createEffect( smokeSprite, 0, 0, -1, 1, 200, (byte) 0 );
            sprite.setPosition( rowSprites[i].x + ( rowSprites[i].frameWidth - sprite.frameWidth ) / 2, rowSprites[i].y + rowSprites[i].frameHeight - sprite.frameHeight + 3 );
            canvas.addSprite( sprite );
        }
 
        final Sprite[] survivors = new Sprite[ activeCount ];
        // The survivors are the tail of the old array, so the figures that fire later keep their
        // formation order.
        System.arraycopy( rowSprites, retreatCount, survivors, 0, activeCount );
        rowSprites = survivors;
        // The label text is maxCount - baseCount.
        final Sprite damageLabel = Sprite.create( "" + ( maxCount - baseCount ), 0, -4, (byte) 1 );
        int labelX;
        int labelY;
        // A single survivor gets the label just below it; otherwise it is centred on the stage's
        // half, midway between the strip and the bottom of the field.
        if ( survivorCount == 1 )
        {
            labelX = rowSprites[0].x + rowSprites[0].frameWidth / 2;
            labelY = rowSprites[0].y + rowSprites[0].frameHeight + 1;
        } else
        {
            labelX = canvas.fieldWidth / 2;
            if ( side == 1 )
            {
                labelX += canvas.fieldWidth;
            }
            labelY = ( canvas.fieldHeight + topOffset ) / 2;
        }
        damageLabel.setPosition( labelX, labelY );
        damageLabel.flipped = true;
        canvas.addSprite( damageLabel );
    }


    /**
     * Paints the tile grid from topOffset down and the background strip along the top, all offset
     * by x and y.
     */
    public final void draw( final Graphics g, final int x, final int y )
    {
        g.translate( x, y );
        
        int pos_x = 0;
        for ( int i = 0, numCols = columns; i < numCols; ++i )
        {
            int pos_y = topOffset;
            for ( int j = 0, numRows = rows; j < numRows; ++j )
            {
                tiles[tileMap[i][j]].paint( g, pos_x, pos_y );

                // Steps a fixed 24 pixels per cell in each direction, whatever frame size was used
                // to work out columns and rows.
                pos_y += 24;
            }
            pos_x += 24;
        }
        if ( background != null )
        {
            final int background_width = background.frameWidth;
            int tile_x = 0;
            // Only whole copies are drawn: fieldWidth 120 with a 50-pixel strip draws 2 copies.
            for ( int k = 0, l = canvas.fieldWidth / background_width; k < l; ++k )
            {
                background.paint( g, tile_x, 0 );
                tile_x += background_width;
            }
        }
        // Undoes the translation so the caller's coordinate origin is unchanged.
        g.translate( -x, -y );
    }

 
    public final void drawBackdrop( final Graphics g )
    {       
    }


    /**
     * Shows shownCount out of 100, centred on the stage's half width, half a line above
     * canvas.topY.
     */
    public final void drawScore( final Graphics g )
    {
        final int pos_y = canvas.topY - GameCanvas2.lineHeight / 2;

        GameCanvas.drawAligned( g, shownCount + "/" + 100, canvas.fieldWidth / 2, pos_y, 1, 3 );
    }
}
