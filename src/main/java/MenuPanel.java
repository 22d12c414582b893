/*
 * One class serves as every menu, dialog, text box, unit card, minimap and page container in the
 * game, and the byte type chosen in the constructor or an init method picks how it is laid out,
 * updated and drawn. Each frame update() reads keys from Screen.canvas, moves selection and scroll
 * offsets, runs the fade, blink and slide animations, and reports choices to the shared static
 * game through menuAction with an action code. render() repaints only while the dirty flag is set,
 * which the update and onEnter paths raise whenever something visible changes. The state field
 * runs from 0 (sliding in) to 2 (taking input); state 1 becomes 3 on the next update, and a
 * state-3 panel is neither updated nor drawn. A type-15 panel keeps child panels in a Vector,
 * splits them into up to five vertical pages and forwards update and render to them, while the
 * static drawPanel, drawFrame and drawBorderRect paint backgrounds for any caller.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuPanel extends Screen{
/**
 * Vertical gap in pixels around separator lines: 2 on screens taller than 143 pixels, otherwise 1.
 */
public static final int gap = GameCanvas.screenHeight > 143? 2 : 1;
/**
 * Height taken by one separator line with a gap above and below it, for example 5 when gap is 2.
 */
public static final int spacing = MenuPanel.gap*2+1;
/**
 * Shared by every panel and read directly by the constructor, so it has to be assigned before the
 * first panel is created.
 */
public static GameCanvas2 game;
int tx;
int ty;
/**
 * First grid column drawn by the type-8 minimap; rowOffset is the matching first row, and both
 * change one step per key press.
 */
public int colOffset;
public byte type;
/**
 * Tile codes indexed as [column][row]; the render path maps each code through game.tileIndex.
 */
public byte[][] grid;
/**
 * Secondary type-10 message created by showMessage and drawn before this panel's own frame, so
 * this panel paints over it.
 */
public MenuPanel subMessage;
public int visibleRows;
public int visibleCols;
public int gridRows;
public int gridCols;
/**
 * Position the panel is actually drawn at; posX and posY hold the target, and in state 0 curX
 * moves toward posX.
 */
public int curX;
public int curY;
/**
 * Index of the highlighted item; for type 3 it can briefly be pushed above itemCount so it
 * compares correctly with a wrapped firstVisible.
 */
public int selected;
public boolean scrollable = false;
/**
 * Index of the first item drawn; for type 3 it wraps modulo itemCount, elsewhere it stays in
 * 0..itemCount-visibleCount.
 */
public int firstVisible;
public short[] angles;
public int rotation;
public int radius;
public int rowOffset;
public boolean enabled = true;
/**
 * Index 0 enables the left soft key (accept, also taken from key 16) and index 1 the right soft
 * key (cancel or go back to target).
 */
public boolean[] softKeys = {false,false};
public int highlightColor = 13553358;
/**
 * Blend weight out of 5 used when colouring text and the frame gradient; onEnter sets it to 4 and
 * updates lower it by 1 until 0.
 */
public int fade;
public int fillColor = 2370117;
public int borderColor = 2370117;
public ImageSprite leftIcon;
public ImageSprite[] icons;
public ImageSprite background;
public Sprite itemSprite;
public Sprite cursorSprite;
public int posX;
public int posY;
public int panelWidth;
public int panelHeight;
public String[] items;
public Unit card;
public String[] headerLines;
public byte iconIndex = -1;
public Sprite[] sprites;
public int lineHeight;
public int itemCount;
/**
 * Pixel offset applied to the list content rather than a speed: a step sets it to plus or minus
 * lineHeight and updates shrink it to 0, so rows slide into place.
 */
public int scrollVelocity;
public int sideMargin;
public int animFrames;
public int padding;
public Vector markers;
/**
 * Screen shown when the panel is cancelled or its timer runs out; setTarget also ties the right
 * soft key to it being non-null.
 */
public Screen target;
/**
 * -1 disables the countdown; otherwise types 7, 10 and 11 subtract 50 per update and switch to
 * target once it is no longer positive.
 */
public int timer = -1;
/**
 * When true the panel toggles blinkPhase between 0 and 2 every blinkPeriod updates; the list, card
 * and popup layouts turn it off.
 */
public boolean staticLayout = true;
public int radiusPx;
public int halfAngle;
public int halfStep;
public int stepAngle;
public int contentHeight;
public int bodyHeight;
public int itemHalf;
public int itemSize;
public int textOffset;
public int visibleCount;
public Font font = GameCanvas.textFont;
public boolean dirty = false;
public byte layoutMode;
public int textOffsetX = -1;
public int flags;
public int selectedColumn;
public int maxColumn;
/**
 * Height of each of up to five vertical pages of a type-15 container, built by addChild and shrunk
 * when a child would straddle a page end.
 */
public int[] columnHeights;
public Vector children;
/**
 * Index of the focused child of a type-15 container; -1 means none has focus, which also disables
 * arrow-key focus moves.
 */
public int focusIndex = -1;
public int blinkCounter;
public int blinkPhase;
public boolean redrawPending = false;
public boolean animating;
public boolean focusable;
public Sprite sourceSprite;
public int spareCounter;
/**
 * 0 slides in, 2 accepts input, 1 closes on the next update and 3 is closed.
 */
public byte state = 2;
public short blinkPeriod = 3;
public Unit[] cells;
public int shake;

/**
 * Sets type-specific sizes and soft keys; the init methods called afterwards fill in items and may
 * overwrite type and flags.
 */
public MenuPanel(byte type, int flags) {
	this.type = type;
	this.flags = flags;
	if (type == 15) {
		// A container's usable height is the game area below the title bar; addChild uses it as
		// the height of the first page.
		this.bodyHeight = game.gameHeight - game.titleBar.frameHeight;
		this.staticLayout = true;
	} else if (type != 0 && type != 11) {
		if (type == 3) {
			// horizontal unit picker
			this.sourceSprite = game.listSprite;
			this.staticLayout = false;
			this.focusable = true;
			// Space between the text baseline and the full line height, reused here as the
			// carousel's content height.
			this.contentHeight = GameCanvas.lineSpacing - GameCanvas.textBaseline;
			this.panelWidth = game.gameWidth;
			this.panelHeight = game.listSprite.frameHeight + spacing;
			// Flag bit 0x2 suppresses the bottom border; without it 5 pixels are reserved,
			// matching the inset renderAt subtracts.
			if ((flags & 0x2) == 0) {
				this.panelHeight += 5;
			}
			// The carousel lists the current player's units, so itemCount is the number returned;
			// an empty array leaves visibleCount 0 and the division below fails.
			this.cells = Unit.getPlayerUnits(game.currentPlayer);
			this.itemCount = this.cells.length;
			// The scroll arrows take one frame width at each side, and each side lacking its 0x4
			// or 0x8 flag loses a further 8 pixels of border.
			int innerWidth = this.panelWidth - game.arrowSprite.frameWidth * 2;
			if ((flags & 0x4) == 0) {
				innerWidth -= 8;
			}
			if ((flags & 0x8) == 0) {
				innerWidth -= 8;
			}
			// Each slot needs the list frame plus 3 pixels; the slot width is then stretched so
			// the slots fill the row, e.g. inner 164 and frame 24 give 6 slots of 27 pixels with 1
			// pixel of padding each side.
			this.visibleCount = innerWidth / (game.listSprite.frameWidth + 3);
			if (this.visibleCount > this.itemCount) {
				this.visibleCount = this.itemCount;
			}
			this.lineHeight = innerWidth / this.visibleCount;
			// Half of the pixels left over after whole slots, so the row of slots is centred
			// between the arrows.
			this.padding = (innerWidth - this.lineHeight * this.visibleCount) / 2;
			this.state = 2;
		} else if (type != 2 && type != 5) {
			if (type == 8) {
				this.blinkPeriod = 8;
				this.softKeys[0] = true;
			}
		} else {
			// unit card panel
			this.staticLayout = false;
			// Card height: 5 border pixels, a 24-pixel name row, a separator, two stat rows of
			// cardSprite height and the bottom gaps plus separator line.
			this.panelHeight = 5 + gap + 24 + spacing + game.cardSprite.frameHeight * 2 + gap + gap + 1;
			if (type == 5) {
				// The unit-info variant adds one more separator and a text-height row for the
				// experience bar.
				this.panelHeight += spacing + GameCanvas.textBaseline;
				// Shows whatever unit lies under the map cursor; selected is set to that unit's
				// type.
				this.card = game.unitAt(game.cursorX, game.cursorY, (byte) 0);
				this.selected = this.card.unitType;
				this.panelWidth = game.gameWidth;
			} else {
				this.panelWidth = game.gameWidth;
			}
		}
	} else {
		// Types 0 and 11 start with both accept and cancel soft keys enabled.
		this.softKeys[0] = true;
		this.softKeys[1] = true;
	}
	this.dirty = true;
}

/**
 * Replaces any earlier message; width is the game width and height -1 lets initWrapped size the
 * box to its wrapped text.
 */
public final MenuPanel showMessage(String text) {
	this.subMessage = new MenuPanel((byte) 10, 0);
	this.subMessage.initWrapped(null, text, game.gameWidth, -1);
	return this.subMessage;
}

/**
 * Steps focusIndex by dir through the children, wrapping at both ends, until a focusable child is
 * found and returns its index.
 */
private int nextSelectable(int dir){
int checked,count,saved;
saved = checked = focusIndex;
count = children.size();
while(true){
    // Going back from index 0 wraps to the last child.
    if((checked+=dir)<0)checked=count-1;
    else if(checked>=children.size()){
        // When nothing was focused and the search runs off the end, -1 is returned instead of
        // wrapping.
        if(saved<0)return -1;
        checked=0;
    }
    if(((MenuPanel)children.elementAt(checked)).focusable)break;
}
return checked;
}
/**
 * Per-frame entry point; a top-level panel always counts as focused.
 */
public final void update()throws Exception {
this.updateInput(true);
}
/**
 * Advances one frame: fades, key handling for the current type when focused and interactive,
 * blinking, and the state 0 and 1 transitions; focused is false for container children that do not
 * have focus.
 */
private void updateInput(boolean focused)throws Exception {
    if(this.state==3)return;
    // A type-10 message in the last 250 units of its countdown fades further each update;
    // otherwise a positive fade drops by one per update.
    if(this.type==10 && timer>0 && timer<=250){
        ++this.fade;
        dirty=true;
    }else if(this.fade>0){
        --this.fade;
        dirty = true;
    }
    if(focused && this.state == 2){
        boolean pressed = false;
        if(this.softKeys[0] &&
           (Screen.canvas.consumePressed(GameCanvas2.softLeftKey) || Screen.canvas.consumePressed(16))) {
            pressed = true;
            Screen.canvas.releaseKey(GameCanvas2.softLeftKey);
            Screen.canvas.releaseKey(16);
        }
        // The logo box animates every frame, so it is always marked for repaint.
        if(type==0)this.dirty=true;
        if(this.type == 15){
            // Focus can only move while the container is not animating; during animation every
            // child is updated as if focused.
            if(!animating){
                if(focusIndex>=0){
                    if(Screen.canvas.consumePressed(1)){
                        ((MenuPanel)children.elementAt(focusIndex)).dirty=true;
                        // Both old and new child are marked dirty so the old loses and the new
                        // gains the focus ring on the next render.
                        focusIndex = this.nextSelectable(-1);
                        MenuPanel child = (MenuPanel)children.elementAt(focusIndex);
                        child.dirty=true;
                        int posY = child.posY;
                        // Finds the page holding the new child by subtracting page heights from
                        // its posY; with pages of 190 and 180 a child at 200 lands on page 1 at
                        // offset 10, and a page change calls onEnter to refade and repaint.
                        for (int row = 0; row < 5; ++row) {
                            if (posY < this.columnHeights[row]) {
                                if (this.selectedColumn != row){
                                    this.onEnter();
                                    selectedColumn = row;
                                }
                                break;
                            }
                            posY -= this.columnHeights[row];
                        }
                    }else if(Screen.canvas.consumePressed(2)){
                        ((MenuPanel)children.elementAt(focusIndex)).dirty=true;
                        focusIndex = this.nextSelectable(1);
                        MenuPanel child = (MenuPanel)this.children.elementAt(focusIndex);
                        child.dirty=true;
                        int posY = child.posY;
                        for (int row = 0; row < 5; row++) {
                            if (posY < this.columnHeights[row]) {
                                if (this.selectedColumn != row){
                                    this.onEnter();
                                    this.selectedColumn = row;
                                }
                                break;
                            }
                            posY -= this.columnHeights[row];
                        }
                    }
                }
            }
            if(pressed){
                // The container reports the accept with the focused child's index and an empty
                // label.
                game.menuAction(this,focusIndex,"",(byte)0);
                return;
            }
            for(int index = 0; index < children.size(); index++){
                MenuPanel panel = (MenuPanel)this.children.elementAt(index);
                if(this.animating){
                    panel.updateInput(true);
                }else{
                    panel.updateInput(index==focusIndex);
                }
            }
            this.dirty=true;
        }else if(this.type==0){
            if(state == 2){
                dirty=true;
                if(Screen.canvas.consumePressed(4)) {
                    // Moving the logo selection restarts the cursor animation, which then steps
                    // through frames 0 to 2 and stays on 2.
                    this.cursorSprite.frameIndex = 0;
                    this.itemCount--;
                    if(this.itemCount<0) {
                        // The logo box has exactly six entries; the index wraps from 0 to 5 and
                        // from 5 back to 0.
                        this.itemCount = 5;
                    }
                }else if(Screen.canvas.consumePressed(8)){
                    this.cursorSprite.frameIndex = 0;
                    this.itemCount++;
                    if(this.itemCount>=6) {
                        this.itemCount = 0;
                    }
                }
                if(this.cursorSprite.frameIndex != 2) {
                    ++this.cursorSprite.frameIndex;
                }
                if(this.shake != 0){
                    // Shake halves toward zero each update, e.g. 10, 5, 3, 2, 1, 0; when it
                    // reaches 0 the background sprites are scattered again by updateSprites.
                    int shk = -this.shake/2;
                    if(shk==0){
                        this.shake = 0;
                    }else{
                        this.shake += shk;
                    }
                    if(this.shake==0) {
                        this.updateSprites();
                    }
                }
                if(pressed){
                    game.menuAction(this,this.itemCount,this.items[this.itemCount],(byte)0);
                    return;
                }
            }
        } else if(this.type != 13 && this.type != 14){
            if(this.type==3){
                if(this.scrollVelocity!=0){
                    // Halves the slide offset each update and snaps to 0 below 2, e.g. 20, 10, 5,
                    // 3, 2, 1, 0.
                    if(Math.abs(this.scrollVelocity)<2){
                        this.scrollVelocity=0;
                    }else{
                        this.scrollVelocity -= this.scrollVelocity/2;
                    }
                    this.dirty=true;
                }
                if(pressed){
                    game.menuAction(this,this.selected,this.items[this.selected],(byte)0);
                    return;
                }
                if(Screen.canvas.consumePressed(4)){
                    // If selected has wrapped below a wrapped firstVisible, lifting it by
                    // itemCount puts both in the same linear range before comparing.
                    if(this.selected<this.firstVisible){
                        this.selected+=this.itemCount;
                    }
                    --this.selected;
                    // Moving left past the first visible slot makes the new item the first one and
                    // slides the row in from the left; e.g. with 6 items, 4 slots and both at 0,
                    // selected becomes 5 and firstVisible 5, showing 5, 0, 1, 2.
                    if(this.selected<this.firstVisible){
                        if(this.selected<0) {
                            this.selected+=this.itemCount;
                        }
                        this.firstVisible = this.selected;
                        this.scrollVelocity = -this.lineHeight;
                    }
                    this.selected %= this.itemCount;
                    // Action code 2 reports a step back and 3 a step forward, passing the new
                    // index without a label.
                    game.menuAction(this,this.selected,null,(byte)2);
                    this.dirty=true;
                }else if(Screen.canvas.consumePressed(8)){
                    if(this.selected<this.firstVisible) {
                        this.selected += this.itemCount;
                    }
                    ++this.selected;
                    // Moving right past the last slot advances firstVisible by one, modulo
                    // itemCount, and slides the row in from the right.
                    if(this.selected>=this.firstVisible+this.visibleCount){
                        this.scrollVelocity = this.lineHeight;
                        this.firstVisible = (this.firstVisible+1)%this.itemCount;
                    }
                    // Reduces the lifted index back into 0..itemCount-1 before reporting it.
                    this.selected%=this.itemCount;
                    game.menuAction(this,this.selected,null,(byte)3);
                    this.dirty=true;
                }
            }else if(this.type != 10 && this.type !=7 && this.type != 11){
                if(this.type==8){
                    if(Screen.canvas.consumePressed(1)){
                        if(this.rowOffset>0){
                            --this.rowOffset;
                            this.dirty=true;
                        }
                    }else if(Screen.canvas.consumePressed(2) && (this.rowOffset+this.visibleRows)<this.gridRows){
                        ++this.rowOffset;
                        this.dirty = true;
                    }
                    if(Screen.canvas.consumePressed(4)){
                        if(this.colOffset>0) {
                            --this.colOffset;
                            this.dirty = true;
                        }
                    }else if(Screen.canvas.consumePressed(8) && (this.colOffset+this.visibleCols)<this.gridCols){
                        ++this.colOffset;
                        this.dirty = true;
                    }
                }
            }else{
                if(this.timer !=-1){
                    if(this.timer>0){
                        // The countdown drops 50 per update, so a timer of 500 switches to target
                        // on the eleventh update.
                        this.timer-=50;
                    }else{
                        Screen.canvas.setScreen(this.target);
                    }
                }
                if(this.scrollVelocity>0){
                    // The slide offset moves lineHeight/3+1 toward zero each update, e.g. with
                    // lineHeight 15: 15, 9, 3, 0, clamped so it never crosses zero.
                    this.scrollVelocity-=lineHeight/3+1;
                    if(this.scrollVelocity < 0){
                        this.scrollVelocity = 0;
                    }
                    this.dirty=true;
                }else if(this.scrollVelocity<0){
                    this.scrollVelocity+=lineHeight/3+1;
                    if(this.scrollVelocity>0){
                        this.scrollVelocity=0;
                    }
                    this.dirty=true;
                }
                // Keys are ignored until the slide finishes, which keeps at most one pending line
                // of offset for the renderer's single extra row.
                if(this.scrollVelocity == 0){
                    if(((this.type == 11) || this.type==10) && pressed){
                        game.menuAction(this, this.selected, this.items[this.selected], (byte)0);
                        return;
                    }
                    if(this.type !=7 && (Screen.canvas.consumePressed(1))){
                        // Only the selectable list moves a highlight; the other list types just
                        // scroll the text one line when it is not already at the top.
                        if(this.type == 11){
                            --this.selected;
                            if(this.selected<0){
                                // Wrapping from the first item to the last also scrolls the window
                                // so the last page is shown.
                                this.selected = this.itemCount - 1;
                                this.firstVisible = this.itemCount - this.visibleCount;
                                if(this.type==3){
                                    this.firstVisible = this.selected;
                                }
                            }else if(this.selected<this.firstVisible) {
                                this.scrollVelocity = -this.lineHeight;
                                --this.firstVisible;
                            }
                            game.menuAction(this, this.selected, null, (byte)2);
                            this.dirty = true;
                        }else if(this.firstVisible>0) {
                            this.scrollVelocity = -lineHeight;
                            --this.firstVisible;
                            this.dirty=true;
                        }
                        // Clearing the keys drops any other presses buffered this frame so one
                        // press moves only one line.
                        Screen.canvas.clearKeys();
                    }
                    // A text panel also accepts the right soft key as a request to scroll down.
                    if((Screen.canvas.consumePressed(2)) || (this.type==7 && Screen.canvas.consumePressed(GameCanvas2.softRightKey))){
                        if(this.type ==11){
                            ++this.selected;
                            if(this.selected>=this.itemCount){
                                // Wrapping past the last item returns both the highlight and the
                                // window to the top.
                                this.selected = this.firstVisible = 0;
                            }else if(this.selected>=this.firstVisible+this.visibleCount){
                                this.scrollVelocity = lineHeight;
                                ++this.firstVisible;
                            }
                            game.menuAction(this, this.selected, null, (byte)3);
                            this.dirty = true;
                        }else if((this.firstVisible+this.visibleCount)<this.items.length){
                            this.scrollVelocity = this.lineHeight;
                            ++this.firstVisible;
                            this.dirty = true;
                        }else if(this.type==7){
                            game.menuAction(this,0,null,(byte)0);
                            return;
                        }
                        Screen.canvas.clearKeys();
                    }
                }
            }
        }else if(Screen.canvas.consumePressed(4)){
            // Types 13 and 14 cycle the selection horizontally with wraparound; only type 14
            // reports each change, with code 2.
            --this.selected;
            if(this.selected<0) {
                this.selected = this.itemCount-1;
            }
            if(this.type==14){
                game.menuAction(this,this.selected,null,(byte)2);
            }
            this.dirty = true;
        }else if (Screen.canvas.consumePressed(8)){
            ++this.selected;
            if(this.selected>=this.itemCount){
                this.selected = 0;
            }
            if(this.type==14){
                game.menuAction(this,this.selected,null,(byte)2);
            }
            this.dirty = true;
        }else if(pressed){
            game.menuAction(this, this.selected, this.items[this.selected], (byte)0);
            return;
        }
        //cancel
        if((this.state == 2) && this.softKeys[1] && Screen.canvas.consumePressed(GameCanvas2.softRightKey)){
            Screen.canvas.releaseKey(GameCanvas2.softRightKey);
            Screen.canvas.clearKeys();
            if(this.target != null){
                Screen.canvas.setScreen(this.target);
            }
            if(this.items!=null){
                game.menuAction(this, this.selected, this.items[this.selected], (byte)1);
                return;
            }else{
                game.menuAction(this, -1, null, (byte)1);
                return;
            }
        }
    }
    // Blinking drives the minimap markers and arrows and the container's bouncing page arrows;
    // every phase flip forces a repaint.
    if(this.staticLayout && (++this.blinkCounter>=this.blinkPeriod)){
        if(this.blinkPhase==0) {
            this.blinkPhase=2;
        } else {
            this.blinkPhase=0;
        }
        this.blinkCounter=0;
        this.dirty=true;
    }
    switch(this.state){
        case 0:{
            if(this.type ==0){
                this.state=2;
            }else if(this.type==13){
                // The icon menu halves its distance to posX and jumps exactly onto it on the
                // second frame.
                this.curX+=(this.posX-this.curX)/2;
                if((++this.animFrames)==2){
                    this.state=2;
                    this.curX=this.posX;
                }
            }else{
                // Other panels slide a quarter of the remaining distance per update, at least one
                // pixel, and become interactive once curX equals posX.
                int deltaX = (this.posX - this.curX) / 4;
                if(deltaX<=0){
                    deltaX = 1;
                }
                this.curX+=deltaX;
                if(this.curX == this.posX){
                    this.state=2;
                }
            }
            this.dirty=true;
            return;
        }
        case 1:{
            // A closing panel becomes closed one update later; nothing here redraws it after that.
            this.state=3;
            return;
        }
    }
}
/**
 * Fills a rectangle with its four corner pixels left unpainted by drawing two overlapping bands,
 * one a pixel shorter top and bottom and one a pixel narrower left and right; rectangles 2 pixels
 * high or less are filled plainly.
 */
public static void drawBorderRect(final Graphics graphics, final int x, final int y,
                                  final int width, final int height) {
	if(height <= 2){
		graphics.fillRect(x, y, width, height);
		return;
	}
	graphics.fillRect(x, y + 1, width, height - 2);
	graphics.fillRect(x+1, y, width - 2, height);
}

/**
 * Draws a top-level panel at its own position with no focus ring.
 */
public final void render(final Graphics graphics) {
	renderAt(graphics, 0, 0, false);
}

/**
 * Draws only when dirty, clearing the flag first; offsetY lets a container shift children onto the
 * current page and highlightFocusRing outlines the focused child.
 */
private void renderAt(final Graphics graphics, final int offsetX,
                      final int offsetY, final boolean highlightFocusRing) {
	if (state == 3 || !dirty) {
		return;
	}
	dirty = false;

	// The HUD under the panel is repainted once after onEnter when this panel is the current
	// screen, and every frame for the logo box.
	if (((Screen.canvas.screen == this && this.redrawPending) ||
         type == 0)) {
		game.paintHud(graphics);
	}

	this.redrawPending = false;
	graphics.setClip(0, 0, this.width, this.height);

	if (this.subMessage != null) {
		this.subMessage.render(graphics);
	}

	int localX = this.curX + offsetX;
	int localY = this.curY + offsetY;

	// The icon menu draws its own strip; every other type gets the standard panel frame, after
	// which the clip is reset because drawPanel narrows it.
	if (type != 13) {
		drawPanel(graphics, localX, localY, panelWidth, panelHeight,
		          flags, fillColor, borderColor, fade, 5);
		graphics.setClip(0, 0, this.width, this.height);
	}

	int clientWidth = this.panelWidth;
	int clientHeight = this.panelHeight;
	// Each edge without its flag bit keeps a border inset: 5 pixels at top and bottom, 8 at left
	// and right, giving the client area the cases below draw in.
	if ((this.flags & 0x1) == 0) {
		clientHeight -= 5;
		localY += 5;
	}
	if ((this.flags & 0x2) == 0) {
		clientHeight -= 5;
	}
	if ((this.flags & 0x4) == 0) {
		localX += 8;
		clientWidth -= 8;
	}
	if ((this.flags & 0x8) == 0) {
		clientWidth -= 8;
	}
	// All drawing in the switch is relative to the client origin; the translation is undone after
	// the switch, so every case ends with break rather than return.
	graphics.translate(localX, localY);
	graphics.setFont(this.font);

	// The left icon is drawn only when there are no items or the first item is narrower than the
	// client width minus two icon widths.
	if (this.leftIcon != null &&
	    (this.items == null ||
	     this.font.stringWidth(this.items[0]) <
	     clientWidth - 2 * this.leftIcon.frameWidth)) {
		this.leftIcon.paint(graphics, 0,
		                    clientHeight / 2, 0x6);
	}

	if (highlightFocusRing) {
		graphics.setColor(5594742);
		drawBorderRect(graphics, 0, 0, clientWidth, clientHeight);
	}

	switch (type) {
		case 0: {
			background.paint(graphics, 0, 0);
			// Paints the logo entry frame for the current selection centred near the top, then the
			// cursor sprite at a fixed spot.
			itemSprite.paintFrame(graphics, itemCount, clientWidth>>1, 0x106, 0x21);
			cursorSprite.paintSprite(graphics, 80, 240);
		} break;

		case 2:
		case 5: {
			graphics.setClip(0, 0, clientWidth, clientHeight);

			int margin = MenuPanel.gap;
			int iconWidth = GameCanvas.charSets[0].frameWidth;
			int top = margin;

			// Subtracting the unit's own x and y cancels its map position so its sprite lands at
			// the panel margin.
			card.paintSprite(graphics, -this.card.x + margin, -this.card.y + top);

			int centerY = top + card.frameHeight / 2;

			graphics.setFont(GameCanvas.textFont);
			graphics.setColor(this.highlightColor);

			GameCanvas.drawText(graphics, this.card.label, margin + card.frameWidth + margin,
			                    centerY - GameCanvas.textBaseline / 2, 0x14);

			String str;
			// The build variant shows the cost with a cost icon left of the number; the info
			// variant shows the unit's health.
			if (this.type == 2) {
				str = "" + this.card.buildCost;
				this.game.costIcon.paintFrame(graphics, 1, clientWidth - margin -
				                                           GameCanvas.textWidth(
						                                           (byte) 1,
						                                           str), centerY,
				                              0xa);
			} else {
				str = "" + this.card.health;
			}
			GameCanvas.drawAligned(graphics, str, clientWidth - margin, centerY, 0x1, 0xa);

			this.contentHeight = GameCanvas.lineSpacing - GameCanvas.textBaseline;

			// The first separator sits one gap below the unit sprite.
			int lineY = top + (this.card.frameHeight + MenuPanel.gap);
			graphics.setColor(highlightColor);
			graphics.drawLine(margin, lineY, clientWidth - margin - margin, lineY);
			int rowY = lineY + (1 + MenuPanel.gap);

			if (this.type == 5) {
				// experience bar with level
				int barHeight = GameCanvas.textBaseline;
				int barCenterY = rowY + barHeight / 2;
				int labelX = margin;
				GameCanvas.drawText(graphics, Screen.getString(97), labelX, rowY, 0x14);
				int barX = labelX + (GameCanvas.textFont
						                     .stringWidth(Screen.getString(97)) +
				                     margin);
				int barWidth = clientWidth - barX - margin -
				               this.game.iconSprite.frameWidth -
				               iconWidth - margin;

				graphics.setColor(this.highlightColor);
				drawBorderRect(graphics, barX, rowY, barWidth, barHeight);
				graphics.setColor(2370117);
				int filled;
				// Bar fill is proportional to points over upgradeCost, at least 1 pixel, e.g.
				// width 60, 30 points and cost 120 fill 15.
				if ((filled = barWidth * this.card.points / this.card.upgradeCost()) <= 0) {
					filled = 1;
				}
				graphics.fillRect(barX + 1, rowY + 1, filled, barHeight - 2);
				int levelX = clientWidth - margin - iconWidth;
				this.game.iconSprite.paintFrame(graphics, 2, levelX, barCenterY, 0xa);
				GameCanvas.drawAligned(graphics, "" + this.card.level, levelX, barCenterY, 0x0, 0x6);
				int barLineY = rowY + (barHeight + MenuPanel.gap);
				graphics.setColor(this.highlightColor);
				graphics.drawLine(margin, barLineY, clientWidth - margin - margin, barLineY);
				rowY = barLineY + (1 + MenuPanel.gap);
			}

			// Two stat cells share a row with a margin at each side and between them.
			int cellWidth = (clientWidth - margin * 3) / 2;
			int iconHeight = this.game.iconSprite.frameHeight;
			int cardHeight;
			int halfCard = (cardHeight = this.game.cardSprite.frameHeight) / 2;

			// stat cells: attack, armor and unit type
			for (int row = 0; row < 2; ++row) {
				int barY = rowY + halfCard - iconHeight / 2;
				int cellX = margin;
				for (int col = 0; col < 2; ++col) {
					// Row 0 holds attack-defence (stat 0) and armour (stat 1); row 1 holds only
					// the left cell, move range (stat 2).
					if (row == 0 || col == 0) {
						int iconX = cellX + halfCard;
						drawBorderRect(graphics, iconX, barY, cellWidth - halfCard, iconHeight);
						this.game.cardSprite.paintSprite(graphics, cellX, rowY);
						int stat;
						if ((stat = row * 2 + col) == 0 || stat == 1) {
							this.game.iconSprite.paintFrame(graphics, stat, iconX, rowY + halfCard, 0x3);
						}

						int bonus = 0;

						// Only the info variant adds the unit's attack and defence scores against
						// no target; the resulting bonus adds an up or down arrow at the cell's
						// right end.
						if (stat == 0) {
							if (this.type == 5) {
								bonus = this.card.attackScoreAgainst(null);
							}
							str = (this.card.attack + bonus) + "-" + (this.card.defense + bonus);
						} else if (stat == 1) {
							if (this.type == 5) {
								bonus = this.card.defenseScoreAgainst(null);
							}
							str = "" + (this.card.armor + bonus);
						} else if (stat == 2) {
							this.game.iconSprites[5].paintSequence(graphics, iconX, rowY + halfCard, 0x3);
							str = "" + Unit.moveRange[this.card.unitType];
						}
						GameCanvas.drawAligned(graphics, str,
						                       cellX + cardHeight + 1, rowY + halfCard, 0x0, 0x6);

						if (bonus > 0) {
							this.game.changeArrows
									.paintFrame(graphics, 0, iconX + cellWidth - halfCard - 1, rowY + halfCard, 0xa);
						} else if (bonus < 0) {
							this.game.changeArrows
									.paintFrame(graphics, 1, iconX + cellWidth - halfCard - 1, rowY + halfCard, 0xa);
						}
						cellX += cellWidth + MenuPanel.gap;
					}
				}
				rowY += cardHeight;
			}
			int bottomY = rowY + MenuPanel.gap;
			graphics.setColor(this.highlightColor);
			graphics.drawLine(margin, bottomY, clientWidth - margin - margin, bottomY);
		} break;

		case 3: {
			graphics.setClip(0, 0, clientWidth, clientHeight);

			int lineY = MenuPanel.gap;

			graphics.setColor(11515819);
			graphics.drawLine(MenuPanel.gap, lineY, clientWidth -
			                                        2 * MenuPanel.gap, lineY);

			int centerY = lineY + (1 + MenuPanel.gap) +
			              game.listSprite.frameHeight / 2;
			// Items start after the left arrow and the centring padding, shifted by the current
			// slide offset.
			int x = game.arrowSprite.frameWidth + scrollVelocity + padding;
			int first = this.firstVisible,
					last = this.firstVisible + visibleCount;

			// While sliding, one extra item is drawn on the side it is coming from so no gap
			// opens: one slot before the window when the offset is positive, one after when
			// negative.
			if (scrollVelocity > 0) {
				--first;
				x -= lineHeight;
			} else if (scrollVelocity < 0) {
				++last;
			}
			for (int i = first; i < last; ++i) {
				int index;

				// Java's remainder keeps the sign, so -1 % 6 is -1 and is corrected to 5.
				if ((index = i % itemCount) < 0)
					index += itemCount;
				int itemX = x + lineHeight / 2;
				if (index == selected) {
					game.listSprite.paintFrame(graphics, 1, itemX, centerY, 0x3);
				} else {
					game.listSprite.paintFrame(graphics, 0, itemX, centerY, 0x3);
				}
				final Unit unit = cells[index];
				unit.paint(graphics, itemX - unit.x - unit.frameWidth / 2,
				           centerY - unit.y - unit.frameHeight / 2,
				           unit.buildCost > game.money[game.currentPlayer]);
				x += lineHeight;
			}
			game.arrowSprite.paintFrame(graphics, 0, 0, centerY, 0x6);
			game.arrowSprite.paintFrame(graphics, 1, clientWidth, centerY, 0xa);
		} break;

		case 10:
		case 7:
		case 11: {
			graphics.setFont(GameCanvas.textFont);

			if (iconIndex != -1) {
				game.iconStrip.paintFrame(graphics, iconIndex, -8, clientHeight, 0x24);
			}

			int listWidth = clientWidth - sideMargin;

			// Header lines are clipped above the bottom 10 pixels and centred across the text
			// width.
			graphics.setClip(0, 0, listWidth, panelHeight - 10);
			int headerBottom = 0;
			int y = 0;

			if (headerLines != null) {
				graphics.setColor(
						GameCanvas2.blend(0xffffff, fillColor, fade, 5));

				for (int l = 0; l < headerLines.length; ++l) {
					GameCanvas.drawText(graphics, this.headerLines[l],
					                    this.sideMargin + listWidth / 2,
					                    y + this.textOffset, 0x11);
					y += this.lineHeight;
				}
				graphics.setColor(10463131);
				graphics.drawLine(0, y, listWidth - 1, y);
				headerBottom = y;
			}

			// List rows start below the header, with the vertical padding layoutLines computed.
			int listTop = y + this.padding;
			graphics.setColor(highlightColor);

			int first = this.firstVisible;
			int last = this.firstVisible + visibleCount;

			// As with the carousel, a sliding list draws one extra row on the side the content is
			// moving from.
			if (scrollVelocity > 0) {
				--first;
				y -= lineHeight;
			} else if (scrollVelocity < 0) {
				++last;
			}
			int lineY = y + (scrollVelocity + padding);
			graphics.setClip(sideMargin, headerBottom, listWidth, clientHeight - headerBottom);

			int scrollWidth = listWidth;

			if (scrollable) {
				scrollWidth -= game.scrollArrow.frameWidth;
			}
			int centerX = sideMargin + scrollWidth / 2;
			for (int line = first; line < last; ++line) {
				// lines partly outside the list area fade out
				int hidden = 0;
				// A row partly outside the list area is dimmed in proportion to its hidden pixels:
				// with lineHeight 14 and 7 pixels hidden, the colour is halfway between the fill
				// and text colour.
				if (lineY < listTop) {
					hidden = listTop - lineY;
				} else if (lineY + lineHeight > clientHeight - padding) {
					hidden = lineY + lineHeight - clientHeight + padding;
				}
				int textColor;
				// Only the selectable list outlines the highlighted row, and draws that row's text
				// blended toward white instead of the highlight colour.
				if (type == 11 && line == selected) {
					graphics.setColor(5594742);
					drawBorderRect(graphics, 0, lineY, scrollWidth, lineHeight);
					textColor = GameCanvas2.blend(fillColor, 0xffffff,
					                              lineHeight - hidden, lineHeight);
				} else {
					textColor = GameCanvas2.blend(fillColor, highlightColor,
					                              lineHeight - hidden, lineHeight);
				}
				graphics.setColor(GameCanvas2.blend(textColor, fillColor, fade, 5));

				// A non-negative textOffsetX left-aligns text at that x; otherwise rows are
				// centred in the width left after the scroll bar.
				if (textOffsetX >= 0) {
					GameCanvas.drawText(graphics, items[line], textOffsetX,
					                    lineY + textOffset, 0x14);
				} else {
					GameCanvas.drawText(graphics, items[line], centerX, lineY + textOffset, 0x11);
				}
				lineY += lineHeight;
			}
			if(scrollable){
				int sprH = game.scrollArrow.frameHeight;
				int sprW = game.scrollArrow.frameWidth;
				int barW = game.scrollArrow.frameWidth/2;
				int barX = listWidth - (sprW + barW)/2;
				int barH = clientHeight - sprH*2 - 2;

				if(barH>2){
					graphics.setColor(this.highlightColor);
					drawBorderRect(graphics,
					               barX,
					               sprH + 1,
					               barW,
					               barH);
					// Thumb size and position scale with the window over the whole list, e.g. a
					// 50-pixel track with 5 of 20 rows visible and firstVisible 10 gives a
					// 12-pixel thumb 25 pixels down, at least 1 pixel tall.
					int btn = barH - 2;
					int pageH = btn*this.visibleCount/this.itemCount;
					if(pageH<1){
						pageH = 1;
					}
					graphics.setColor(2370117);
					drawBorderRect(graphics,
					               barX + 1,
					               sprH + btn*this.firstVisible/this.itemCount + 2,
					               barW - 2,
					               pageH);
					this.game.scrollArrow.paintFrame(graphics, 0, listWidth - sprW, 0, 0x14);
					this.game.scrollArrow.paintFrame(graphics, 1, listWidth - sprW, clientHeight, 0x24);
				}else{
					// When there is no room for a bar, only arrows are shown, each just where more
					// rows exist in that direction.
					if(this.firstVisible>0){
						this.game.scrollArrow.paintFrame(graphics, 0, listWidth -sprW, 0, 0x14);
					}
					if((this.firstVisible + this.visibleCount) < itemCount)
						this.game.scrollArrow.paintFrame(graphics,1,listWidth-sprW,clientHeight,0x24);
				}
			}
			// A text panel always shows a down arrow at its bottom right corner, below the bottom
			// border inset when that border is present.
			if(type==7){
				graphics.setClip(0,0,this.width,this.height);
				int arrowY = clientHeight;
				if((this.flags & 0x2)==0){
					arrowY += 5;
				}
				this.game.scrollArrow.paintFrame(graphics,1,listWidth+sideMargin,arrowY,0x28);
			}
		}
		break;
		case 8: { // map
			GameCanvas2.drawBox(graphics,0,0,panelWidth,panelHeight);

			int tileWidth = this.game.minimapTiles[0].frameWidth;
			int tileHeight = this.game.minimapTiles[0].frameHeight;
			int rowEnd = visibleRows+rowOffset;
			int colEnd = visibleCols+colOffset;

			// Tiles start 4 pixels in from each side, matching the 8 pixels initGrid adds to the
			// panel size.
			int tileY = 4;
			for (int row = rowOffset; row < rowEnd; row++){
				int tileX = 4;
				for(int col=colOffset;col<colEnd;col++){
					int tile = this.game.tileIndex[grid[col][row]];
					// Codes at or above extraTileBase add twice the half-distance from the base to
					// the looked-up tile, e.g. base 30 and code 33 add 2.
					if(grid[col][row] >= this.game.extraTileBase){
						tile += 2*((grid[col][row]-this.game.extraTileBase)/2);
					}
					this.game.minimapTiles[tile].paint(graphics,tileX,tileY);
					tileX += tileWidth;
				}
				tileY += tileHeight;
			}
			// Unit markers are drawn only in blink phase 0 and only for units inside the visible
			// window; markers is only tested for null, positions come from game.units.
			if(markers!=null && blinkPhase==0){
				int originX=-colOffset*tileWidth+4;
				int originY=-rowOffset*tileHeight+4;
				int count = this.game.units.size();
				for(int idx=0;idx<count;idx++){
					Unit u = ((Unit)this.game.units.elementAt(idx));
					if(u.tileX>=colOffset && u.tileX<colEnd && u.tileY >= rowOffset && u.tileY < rowEnd){
						this.game.markerSprite.paintFrame(graphics,this.game.playerColour[u.owner]-1,u.tileX*tileWidth+originX,u.tileY*tileHeight+originY,0);
					}
				}
			}
			// In blink phase 2 the scroll arrows are skipped as well, so markers and arrows blink
			// together.
			if(blinkPhase!=0) break;
			if(rowOffset>0)
				this.game.scrollArrow.paintFrame(graphics,0,clientWidth/2,0,0x11);
			if((rowOffset+visibleRows) < gridRows)
				this.game.scrollArrow.paintFrame(graphics,1,clientWidth/2,clientHeight,0x21);
			if(colOffset>0)
				this.game.arrowSprite.paintFrame(graphics,0,0,clientHeight/2,0x6);
			if((colOffset+visibleCols)<gridCols)
				this.game.arrowSprite.paintFrame(graphics,1,clientWidth,clientHeight/2,0xa);
		} break;
		case 13: { // icon menu
			int rowHeight = GameCanvas.lineSpacing;
			// The selected item's name sits on a bar centred vertically, with icons laid out from
			// the right edge leftward one lineHeight apart.
			int rowY = (this.panelHeight-rowHeight)/2;
			graphics.setColor(GameCanvas2.blend(1645370,0xffffff,this.fade,5));
			drawBorderRect(graphics,0,rowY,this.panelWidth,rowHeight);
			graphics.setFont(GameCanvas.textFont);
			graphics.setColor(0xffffff);
			GameCanvas.drawText(graphics,this.items[this.selected],16,rowY+this.textOffset,0x14);
			int iconX = this.panelWidth-this.lineHeight;
			for(int item=this.itemCount-1;item>=0;item--){
				if(item==this.selected){
					this.game.cardSprite.paintFrame(graphics,1,iconX,0,0x14);
				}else{
					this.game.cardSprite.paintFrame(graphics,0,iconX,0,0x14);
				}
				this.icons[item].paint(graphics, iconX+this.game.cardSprite.frameWidth/2,
				                          this.panelHeight/2, 0x3);
				iconX -= this.lineHeight;
			}
		} break;
		case 14: { // popup selector
			graphics.setFont(GameCanvas.textFont);
			graphics.setColor(GameCanvas2.blend(0xffffff,1645370,fade,5));
			int centerY=clientHeight/2;
			// The popup shows only the selected item, centred between two arrows.
			GameCanvas.drawText(graphics,this.items[this.selected],clientWidth/2,(clientHeight-GameCanvas.textBaseline)/2,0x11);
			game.arrowSprite.paintFrame(graphics,0,0,centerY,0x6);
			game.arrowSprite.paintFrame(graphics,1,clientWidth,centerY,0xa);
		} break;
		case 15:{
			int startY=0;
			int top=0;
			// Sums page heights to find the y range of the selected page, e.g. heights 190 and 180
			// give page 1 the range 190 to 370.
			int endY = columnHeights[0];
			for(int col=1;col<=this.selectedColumn;col++){
				startY=endY;
				endY += columnHeights[col];
			}
			if((selectedColumn>0)){
				// Pages after the first are shifted up by their start and down by the title bar
				// height, leaving room for the strip drawn over the top.
				top=-startY+game.titleBar.frameHeight;
			}
			for(int cell=0;cell <this.children.size();cell++){
				MenuPanel cellPanel = (MenuPanel)this.children.elementAt(cell);
				// Only children whose top lies on the selected page are drawn; the focused one
				// gets the focus ring.
				if(cellPanel.posY<startY || cellPanel.posY>=endY){
					continue;
				}
				cellPanel.renderAt(graphics,0,top,cell==this.focusIndex);
			}
			graphics.setClip(0,0,game.gameWidth,game.gameHeight);
			// On later pages the title strip is covered and an up arrow bounces with the blink
			// phase.
			if((selectedColumn>0)){
				graphics.setColor(2370117);
				graphics.fillRect(0,0,width,game.titleBar.frameHeight);
				this.game.scrollArrow.paintFrame(graphics,0,(this.game.width/2),-this.blinkPhase,0x11);
			}
			// When later pages exist, everything below the current page's end is covered and a
			// down arrow bounces at the bottom.
			if(selectedColumn<maxColumn){
				graphics.setColor(2370117);
				int fillY = this.columnHeights[this.selectedColumn];
				if(selectedColumn>0){
					fillY+=game.titleBar.frameHeight;
				}
				graphics.fillRect(0,fillY,width,game.gameHeight-fillY);
				game.scrollArrow.paintFrame(graphics,1,(game.gameWidth/2),game.gameHeight+this.blinkPhase,0x21);
			}
		}break;
	}
	graphics.translate(-localX, -localY);
	graphics.setClip(0, 0, this.width, this.height);

	// Soft keys are drawn only for the current screen while it takes input, which leaves container
	// children without them.
	if((((Screen.canvas.screen == this)) &&
        (this.state == 2)) &&
       this.softKeys[0]){
		this.game
				.drawSoftKey(graphics, GameCanvas2.softLeftKey, 0, game.gameHeight);
	}

	if(((Screen.canvas.screen==this) && (this.state==2)) && (this.softKeys[1])){
		this.game
				.drawSoftKey(graphics, GameCanvas2.softRightKey, 1, game.gameHeight);
	}
} // end render

/**
 * Paints a panel with equal fill and border colours, so the gradient loop, the only use of alpha
 * and step, is skipped.
 */
public static void drawFrame(final Graphics graphics,
                             final int x,
                             final int y, final int width,
                             final int height, final int flags) {
	drawPanel(graphics, x, y, width, height, flags,
	          2370117, 2370117, 0, 0);
}

/**
 * Fills the rectangle, optionally adds a top gradient, then tiles the border frames of
 * game.frameSprite around the edges whose flag bits are clear: 0x1 top, 0x2 bottom, 0x4 left, 0x8
 * right.
 */
public static void drawPanel(final Graphics graphics,
                             final int x,
                             final int y,
                             final int width,
                             final int height,
                             final int flags,
                             final int fillColor,
                             final int borderColor,
                             final int alpha,
                             final int step) {
	final Sprite sprite = game.frameSprite;
	// clipRect intersects with the current clip and is not undone here, so callers reset the clip
	// afterwards.
	graphics.clipRect(x, y, width, height);
	graphics.setColor(fillColor);
	graphics.fillRect(x, y, width, height);

	if (borderColor != fillColor) { // gradient band from borderColor to fillColor
		// The gradient covers two fifths of the height starting 5 pixels below the top, each line
		// blended from borderColor to fillColor and then toward fillColor by alpha out of step.
		final int gradientHeight = height * 2 / 5;
		int cursorY = y + 5;

		for (int i = 0; i < gradientHeight; ++i) {
			graphics.setColor(
					GameCanvas2
							.blend(GameCanvas2
					                       .blend(borderColor, fillColor, i,
					                              gradientHeight), fillColor,
					       alpha, step));
			graphics.fillRect(x, cursorY, width, 1);
			++cursorY;
		}
	}
	// With all four bits set no edges are drawn, so the frame sprite is not used.
	if (flags != 0xf) {
		final boolean left = (flags & 0x4) == 0x0;
		final boolean right = (flags & 0x8) == 0x0;
		final boolean top = (flags & 0x1) == 0x0;
		final boolean bottom = (flags & 0x2) == 0x0;
		// Counts edge tiles between the corners, adding one for a partial tile and one per missing
		// side edge since tiling then starts at the edge itself, e.g. width 50 with 8-pixel frames
		// gives 4 plus 1 for the remainder, the overhang trimmed by the clip.
		int i = width / sprite.frameWidth - 2;
		if (width % sprite.frameWidth != 0) {
			++i;
		}
		if (!left) {
			++i;
		}
		if (!right) {
			++i;
		}
		int frameCount = height / sprite.frameHeight - 2;
		if (height % sprite.frameHeight != 0) {
			++frameCount;
		}
		if (!top) {
			++frameCount;
		}
		if (!bottom) {
			++frameCount;
		}
		int currentX = x;

		if (left) {
			currentX += sprite.frameWidth;
		}
		final int bottomY = y + height - sprite.frameHeight;

		for (int l = 0; l < i; ++l) {
			if (top) {
				// Frames 1 and 6 are the top and bottom edges, 3 and 4 the left and right edges,
				// and 0, 2, 5 and 7 the corners drawn last over the edge ends.
				sprite.paintFrame(graphics, 1, currentX, y, 0);
			}
			if (bottom) {
				sprite.paintFrame(graphics, 6, currentX, bottomY, 0);
			}
			currentX += sprite.frameWidth;
		}
		int currentY = y;

		if (top) {
			currentY += sprite.frameHeight;
		}
		final int rightX = x + width - sprite.frameWidth;
		for (int m = 0; m < frameCount; ++m) {
			if (left) {
				sprite.paintFrame(graphics, 3, x, currentY, 0);
			}
			if (right) {
				sprite.paintFrame(graphics, 4, rightX, currentY, 0);
			}
			currentY += sprite.frameHeight;
		}

		if (left && top) {
			sprite.paintFrame(graphics, 0, x, y, 0);
		}
		if (right && top) {
			sprite.paintFrame(graphics, 2, rightX, y, 0);
		}
		if (left && bottom) {
			sprite.paintFrame(graphics, 5, x, bottomY, 0);
		}
		if (right && bottom) {
			sprite.paintFrame(graphics, 7, rightX, bottomY, 0);
		}
	}
}

/**
 * Called when the panel becomes visible: restarts the fade-in from 4, forces a full repaint and
 * asks game to refresh.
 */
public final void onEnter() {
	this.shake = 0;
	this.fade = 4;
	this.dirty = true;
	this.redrawPending = true;
	if (game != null) {
		this.game.refresh();
	}
	if (this.subMessage != null) {
		this.subMessage.dirty = true;
	}
	// A container passes this to its children but clears their redrawPending so only the container
	// repaints the HUD.
	if (this.type != 15) return;
	for (int i = 0; i < this.children.size(); ++i) {
		final MenuPanel panel = (MenuPanel) this.children.elementAt(i);
		panel.onEnter();
		panel.redrawPending = false;
	}
}

/**
 * Shows every background sprite at a random point within sourceSprite's frame with a random frame;
 * sprites and sourceSprite must both be set.
 */
private void updateSprites()
{
	for(int i = 0; i < this.sprites.length; i++)
	{
		this.sprites[i].visible = true;
		this.sprites[i].setPosition(GameCanvas.randomBelow(this.sourceSprite.frameWidth),
		                            GameCanvas.randomBelow(this.sourceSprite.frameHeight));
		this.sprites[i].setFrameIndex(GameCanvas.randomBelow(this.sprites[i].frameCount()));
	}
}

/**
 * Creates the item and cursor sprites used by the logo box and circle menu from game's shared
 * images.
 */
private void create()
{
	this.itemSprite = new Sprite(game.menuItems);
	this.cursorSprite = new Sprite(game.menuCursor);
	this.itemSprite.visible = true;
	this.cursorSprite.visible = true;
}

public final void setSoftKeyEnabled(final byte index, final boolean set) {
	this.softKeys[index] = set;
}

public final void setTarget(final Screen target) {
	this.target = target;
	// The right soft key is enabled exactly when a target screen exists.
	softKeys[1] = this.target != null;
}

/**
 * Prepares a ring of items; the type argument sets layoutMode, not the panel type, choosing the
 * list frame (1) or the card frame (2) as the item sprite.
 */
public final void initCircleMenu(final String[] items,
                                 final ImageSprite[] icons,
                                 final int posX,
                                 final int posY,
                                 int height,
                                 final int flags,
                                 final byte type) {
	this.layoutMode = type;
	this.items = items;
	this.icons = icons;
	this.itemCount = this.items.length;

	if (type == 1) {
		sourceSprite = game.listSprite;
	} else if (type == 2) {
		sourceSprite = game.cardSprite;
		// Card rings are padded with null entries to at least four positions.
		if (itemCount < 4) {
			final String[] array = new String[4];
			System.arraycopy(this.items, 0, array, 0, itemCount);
			this.items = array;
			itemCount = 4;
		}
	}
	contentHeight = GameCanvas.lineSpacing - GameCanvas.textBaseline;
	this.flags = 0xf;
	itemHalf = (itemSize = sourceSprite.frameWidth) >> 1;
	this.create();
	this.angles = new short[itemCount];
	// Items are spaced evenly around 360 degrees, e.g. 4 items at 0, 90, 180 and 270 with halfStep
	// 45.
	stepAngle = 360 / itemCount;
	halfStep = stepAngle / 2;
	halfAngle = halfStep;
	for (int i = 0; i < itemCount; ++i) {
		angles[i] = (short) (stepAngle * i);
	}
	// A single item sits at the centre, so the panel only needs one sprite width plus a text line.
	if (itemCount == 1) {
		radius = 0;
		radiusPx = sourceSprite.frameWidth / 2;
		if (height <= 0) {
			height = radiusPx * 2 + GameCanvas.lineSpacing + 2;
		}
	} else if (height <= 0) {
		// Without a given height the radius is derived from the frame width and Screen.sin(45),
		// and the height from that radius plus a text line and 2 pixels.
		radius = (sourceSprite.frameWidth << 10) / (2 *
				Screen.sin(45));
		radiusPx = this.radius + sourceSprite.frameWidth / 2;
		height = radiusPx * 2 + GameCanvas.lineSpacing + 2;
	} else {
		final int maxRadius = (sourceSprite.frameWidth << 10) /
		               Screen.sin(halfStep) +
		               sourceSprite.frameHeight / 2;
		// With a given height the radius fills the height left after a text line and 2 pixels,
		// capped by a limit derived from halfStep and the frame size.
		if ((radiusPx = (height - GameCanvas.lineSpacing) / 2 - 2) >
		    maxRadius) {
			radiusPx = maxRadius;
		}
		radius = radiusPx - sourceSprite.frameHeight / 2;
	}
	rotation = 0;
	this.panelWidth = radiusPx * 2;
	this.panelHeight = height;
	// Starts in the slide-in state at the position given.
	state = 0;
	this.setPosition(posX, posY, flags);
}

/**
 * Makes a single-row selector showing one item between two arrows; the height parameter is reused
 * as scratch for text widths once its value is saved.
 */
public final void initPopup(final String[] items, final int minWidth, int height) {
	this.items = items;
	this.itemCount = this.items.length;
	this.focusable = true;
	this.staticLayout = false;
	this.panelHeight = height;

	int width = 0;

	for (int i = 0; i < this.items.length; ++i) {
		height = GameCanvas.textFont.stringWidth(this.items[i]);
		if (height > width) {
			width = height;
		}
	}
	// Width fits the widest item plus 16 pixels of border and both arrows, at least minWidth.
	this.panelWidth = width + 16 + 2 * this.game.arrowSprite.frameWidth;

	if (this.panelWidth < minWidth) {
		this.panelWidth = minWidth;
	}
	// A negative height is replaced by the taller of a text line and an arrow, plus 5 pixels for
	// each border present.
	if (this.panelHeight < 0) {
		height = GameCanvas.lineSpacing;
		if (this.game.arrowSprite.frameHeight > height) {
			height = this.game.arrowSprite.frameHeight;
		}
		if ((this.flags & 0x1) == 0x0) {
			height += 5;
		}
		if ((this.flags & 0x2) == 0x0) {
			height += 5;
		}
		this.panelHeight = height;
	}
	this.type = 14;
	this.state = 2;
}

/**
 * Wraps the text to fit inside the borders, then lays it out; if it overflows, it is wrapped again
 * narrower by the scroll arrow width so the scroll bar does not cover text.
 */
public final void initWrapped(final String title, final String text, final int width,
                              final int height) {
	int textWidth = width - this.sideMargin;
	if ((this.flags & 0x4) == 0x0) {
		textWidth -= 8;
	}
	if ((this.flags & 0x8) == 0x0) {
		textWidth -= 8;
	}
	this.items = Screen.wrapText(text, textWidth, GameCanvas.textFont);
	this.layoutLines(title, this.items, width, height);
	if (this.scrollable) {
		this.items = Screen.wrapText(text,
		                             textWidth - this.game.scrollArrow.frameWidth,
		                             GameCanvas.textFont);
		this.layoutLines(title, this.items, width, height);
	}
}

/**
 * Shared layout for text lists: resets selection and scrolling, wraps the optional title into
 * header lines and works out how many lines fit; it always sets type 10, so callers wanting
 * another type set it afterwards.
 */
private void layoutLines(final String title, final String[] items, final int width, final int height) {
	this.staticLayout = false;
	this.panelWidth = width;
	this.panelHeight = height;
	this.itemCount = items.length;
	this.selected = 0;
	this.firstVisible = 0;
	this.scrollVelocity = 0;
	this.scrollable = false;
	final int headerWidth = width - this.sideMargin - 16;
	if (title != null) {
		headerLines = Screen.wrapText(title, headerWidth, GameCanvas.textFont);
	}
	this.items = items;
	this.lineHeight = GameCanvas.lineSpacing;
	this.contentHeight = GameCanvas.lineSpacing - GameCanvas.textBaseline;
	this.textOffset = this.contentHeight / 2;
	// A height of zero or less measures the list against the screen height; borders and header
	// lines are then subtracted.
	int listHeight = (height <= 0) ? this.height : height;
	if ((this.flags & 0x1) == 0x0) {
		listHeight -= 5;
	}
	if ((this.flags & 0x2) == 0x0) {
		listHeight -= 5;
	}
	if (title != null) {
		listHeight -= this.headerLines.length * this.lineHeight;
	}
	// Two pixels are kept free, e.g. 100 pixels with 14-pixel lines fit 7 lines; more lines than
	// that makes the list scrollable.
	this.visibleCount = (listHeight - 2) / this.lineHeight;
	if (this.visibleCount > this.items.length) {
		this.visibleCount = this.items.length;
	} else if (this.visibleCount < this.items.length) {
		this.scrollable = true;
	}
	// A negative height sizes the panel to its header, visible lines, borders and 2 pixels,
	// leaving 1 pixel of padding.
	if (height < 0) {
		this.panelHeight = 0;
		if (headerLines != null) {
			this.panelHeight =
					this.lineHeight * this.headerLines.length;
		}
		this.panelHeight += this.visibleCount * this.lineHeight;
		if ((this.flags & 0x1) == 0x0) {
			this.panelHeight += 5;
		}
		if ((this.flags & 0x2) == 0x0) {
			this.panelHeight += 5;
		}
		this.panelHeight += 2;
		this.padding = 1;
	} else {
		// With a fixed height the spare pixels are split evenly above and below the lines, e.g.
		// (100 - 98) / 2 = 1.
		this.padding = (listHeight - this.visibleCount * this.lineHeight) / 2;
	}
	this.type = 10;
	this.state = 2;
}

public final void initLogoBox(final String[] items,final int width, final int height){
try{
this.background = new ImageSprite("logobg",true);
}catch(Exception e){
	System.out.println(e.getMessage());
}
this.items=items;
this.flags=0xf;
this.create();
this.panelWidth=width;
this.panelHeight=height;
}

public final void initSizedMenu(final String[] items, final int posX,
                                final int posY, final int minWidth, final int maxHeight,
                                final int anchor, final int textAlign) {
	this.items = items;
	this.itemCount = this.items.length;
	this.contentHeight = GameCanvas.lineSpacing - GameCanvas.textBaseline;
	this.lineHeight = GameCanvas.lineSpacing;
	int maxTextWidth = 0;
	for (int i = 0; i < this.items.length; ++i) {
		final int stringWidth = GameCanvas.textFont.stringWidth(this.items[i]);
		if (stringWidth > maxTextWidth) {
			maxTextWidth = stringWidth;
		}
	}
	// Width fits the widest item plus 20 pixels, limited to the screen width.
	this.panelWidth = maxTextWidth + 4 + 16;
	if (this.panelWidth > this.width) {
		this.panelWidth = this.width;
	} else if (this.panelWidth < minWidth) {
		// For left-aligned text in a widened panel, the text is moved right by half the added
		// width.
		if (textAlign == Graphics.LEFT) {
			this.textOffsetX = (minWidth - this.panelWidth) / 2;
		}
		this.panelWidth = minWidth;
	}
	this.panelHeight = this.lineHeight * this.items.length + this.contentHeight + 16;
	if (this.panelHeight > maxHeight) {
		this.panelHeight = maxHeight;
	}
	// The layout reads flags and these sizes and sets type 10 and scrollable, so the scroll bar
	// widening and type 11 below must come after it.
	this.layoutLines(null, this.items, this.panelWidth, this.panelHeight);

	if ((this.panelWidth < this.width) && this.scrollable) {
		this.panelWidth += this.game.scrollArrow.frameWidth;
	}
	this.type = 11;
	this.setPosition(posX, posY, anchor);
}

public final void initIconMenu(final String[] items,
                               final ImageSprite[] icons, final int posX, final int posY, int anchor) {
	this.flags = 0xf;
	this.items = items;
	this.icons = icons;
	this.itemCount = this.items.length;

	this.panelWidth = 0;
	for (int i = 0; i < this.itemCount; ++i) {
		final int stringWidth;
		if ((stringWidth = GameCanvas.textFont.stringWidth(this.items[i])) > this.panelWidth) {
			this.panelWidth = stringWidth;
		}
	}
	this.contentHeight = GameCanvas.lineSpacing - GameCanvas.textBaseline;
	this.textOffset = this.contentHeight / 2;
	this.itemSize = this.game.cardSprite.frameWidth;
	this.lineHeight = this.itemSize + this.contentHeight;
	// Width holds the widest name plus one lineHeight per icon and 32 pixels, limited to the
	// screen width.
	this.panelWidth += this.itemCount * this.lineHeight + 32;
	if (this.panelWidth > this.width) {
		this.panelWidth = this.width;
	}
	this.panelHeight = this.itemSize;
	this.setPosition(posX, posY, anchor);
	this.type = 13;
	this.state = 2;
}

public final void initTextPanel(final String text, final int width, final int height, final byte iconIndex) {
	this.iconIndex = iconIndex;
	// Without an icon, flags 14 keep only the top border; with one, sideMargin reserves the icon
	// strip's width less 8 pixels.
	if (this.iconIndex == -1) {
		this.flags = 14;
	} else {
		this.sideMargin = this.game.iconStrip.frameWidth - 8;
	}
	this.items = Screen.wrapText(text, width - this.sideMargin - 16, GameCanvas.textFont);

	// Scrolling is turned off after layout and the type is set to 7, because layoutLines sets type
	// 10 and can enable scrolling.
	this.layoutLines(null, this.items, width, height);
	this.scrollable = false;
	this.type = 7;
}

/**
 * Sizes a minimap to the whole grid plus 4 pixels of margin on each side, or to as many whole
 * tiles as fit in the limits, e.g. 4-pixel tiles, 60 columns and maxWidth 120 give 28 visible
 * columns in 120 pixels.
 */
public final void initGrid(final int maxWidth, final int maxHeight, final byte[][] grid, final Vector markers) {
	this.flags = 0xf;
	this.grid = grid;
	this.markers = markers;
	this.blinkPeriod = 8;
	this.softKeys[0] = true;
	this.staticLayout = true;
	this.gridCols = grid.length;
	this.gridRows = grid[0].length;
	this.panelWidth = this.gridCols * this.game.minimapTiles[0].frameWidth + 8;
	this.panelHeight = this.gridRows * this.game.minimapTiles[0].frameHeight + 8;
	if (this.panelWidth > maxWidth) {
		final int frameWidth = this.game.minimapTiles[0].frameWidth;
		this.visibleCols = (maxWidth - 8) / frameWidth;
		this.panelWidth = frameWidth * this.visibleCols + 8;
	} else {
		this.visibleCols = this.gridCols;
	}
	if (this.panelHeight > maxHeight) {
		final int frameHeight = this.game.minimapTiles[0].frameHeight;
		this.visibleRows = (maxHeight - 8) / frameHeight;
		this.panelHeight = frameHeight * this.visibleRows + 8;
	} else {
		this.visibleRows = this.gridRows;
	}
	this.type = 8;
}

/**
 * Anchors the panel at the point given using the Graphics anchor bits: 0x1 centres and 0x8
 * right-aligns horizontally, 0x2 centres and 0x20 bottom-aligns vertically; the drawn position
 * jumps straight there.
 */
public final void setPosition(final int posX, final int posY, final int anchor) {
	this.posX = posX;
	this.posY = posY;
	if ((anchor & 0x1) != 0x0) {
		this.posX -= this.panelWidth >> 1;
	} else if ((anchor & 0x8) != 0x0) {
		this.posX -= this.panelWidth;
	}
	if ((anchor & 0x2) != 0x0) {
		this.posY -= this.panelHeight >> 1;
	} else if ((anchor & 0x20) != 0x0) {
		this.posY -= this.panelHeight;
	}
	this.curX = this.posX;
	this.curY = this.posY;
}

/**
 * Places a child in a type-15 container and assigns it to a page; children are expected in
 * top-to-bottom order because page heights change as they are added.
 */
public final void addChild(final MenuPanel panel, final int posX,
                           final int posY, final int anchor) {
	int panelY = 0;
	if (this.children == null) {
		this.children = new Vector();
	}
	// Pages start at the container's body height, later pages less the title bar, e.g. body 200
	// and bar 20 give 200, 180, 180, 180, 180.
	if (this.columnHeights == null) {
		this.columnHeights = new int[5];
		for (int j = 0; j < 5; ++j) {
			this.columnHeights[j] = this.bodyHeight;
			if (j > 0) {
				this.columnHeights[j] -= this.game.titleBar.frameHeight;
			}
		}
	}
	panel.setPosition(posX,posY,anchor);
	panelY = panel.posY;
	for (int i = 0; i < 5; ++i) {
		if (panelY < this.columnHeights[i]) {
			// A child that would cross its page end shortens that page to end at the child's top,
			// which puts the child on the next page; maxColumn records the last page index in use.
			if (panelY + panel.panelHeight > this.columnHeights[i]) {
				this.columnHeights[i] = panelY;
				if (i + 1 > this.maxColumn) {
					this.maxColumn = i + 1;
				}
			}
			break;
		}
		panelY -= this.columnHeights[i];
	}
	// Children never show or handle soft keys; the container handles accept for the focused child.
	panel.setSoftKeyEnabled((byte)0,false);
	panel.setSoftKeyEnabled((byte)1,false);
	this.children.addElement(panel);
}
}
