/*
 * Draws an Image either whole or as a rectangular cell cut from a larger sheet, plus an anchor
 * offset in pixels. The cell constructor adds its offset to the parent's offset, so cells can be
 * nested. Paint draws a cell by narrowing the Graphics clip to the cell and drawing the whole
 * sheet shifted back by the cell offset, then restoring the clip. setAnchor and moveAnchor change
 * the offset that paint adds, and setAnchor ignores cells.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite {
    public Image image;
    private boolean clipped = false;
    private int frameX;   // source x offset (for clipped frames)
    private int frameY;   // source y offset (for clipped frames)
    public int frameWidth;
    public int frameHeight;
    private int anchorX;
    private int anchorY;
    public int flipMode;

    // Constructor from existing ImageSprite and frame coordinates.
    public ImageSprite(ImageSprite other, int frameIndexX, int frameIndexY, int frameW, int frameH) {
        this.image = other.image;
        this.frameWidth = frameW;
        this.frameHeight = frameH;
        // Offsets add to the parent's: index 2 of 16-pixel frames under a parent at offset 8 gives
        // a source x of 40.
        this.frameX = frameIndexX * frameW + other.frameX;
        this.frameY = frameIndexY * frameH + other.frameY;
        this.clipped = true;
    }

    // Constructor copying another ImageSprite and flip mode.
    public ImageSprite(ImageSprite other, int flipMode) {
        this.image = other.image;
        this.frameWidth = other.frameWidth;
        this.frameHeight = other.frameHeight;
        this.anchorX = other.anchorX;
        this.anchorY = other.anchorY;
        this.frameX = other.frameX;
        this.frameY = other.frameY;
        this.clipped = other.clipped;
        this.flipMode = flipMode;
    }

    // Constructor loading from resource file.
    public ImageSprite(String resourceName, boolean loadImage) throws Exception {
        // image is still null at this point, so only loadImage decides. With false, the sprite has
        // no image and zero size. The file is read from the resource root as name plus ".png".
        if (this.image == null && loadImage) {
            this.image = Image.createImage("/" + resourceName + ".png");
        }
        if (this.image != null) {
            this.frameWidth = this.image.getWidth();
            this.frameHeight = this.image.getHeight();
        }
        this.clipped = false;
    }

    // Sets anchor position with flip consideration.
    public final void setAnchor(int flags, int sizeW, int sizeH) {
        if (clipped)
            return;

        // 0x0D keeps the horizontal anchor bits (HCENTER, LEFT, RIGHT) and 0x32 keeps the vertical
        // ones (VCENTER, TOP, BOTTOM).
        int horiz = flags & 0x0D;
        int vert = flags & 0x32;

        if (flipMode == 1) {
            if ((horiz & Graphics.LEFT) != 0)
                horiz = Graphics.RIGHT;
            else if ((horiz & Graphics.RIGHT) != 0)
                horiz = Graphics.LEFT;
        } else if (flipMode == 2) {
            if ((vert & Graphics.TOP) != 0)
                vert = Graphics.BOTTOM;
            else if ((vert & Graphics.BOTTOM) != 0)
                vert = Graphics.TOP;
        }

        int combined = horiz | vert;

        // LEFT and TOP leave the anchor as it was. Example: RIGHT with sizeW 40 and a 24-wide
        // frame gives anchorX 16, and HCENTER gives 8.
        if ((combined & Graphics.RIGHT) != 0) {
            this.anchorX = sizeW - this.frameWidth;
        } else if ((combined & Graphics.HCENTER) != 0) {
            this.anchorX = (sizeW - this.frameWidth) >> 1;
        }

        if ((combined & Graphics.BOTTOM) != 0) {
            this.anchorY = sizeH - this.frameHeight;
        } else if ((combined & Graphics.VCENTER) != 0) {
            this.anchorY = (sizeH - this.frameHeight) >> 1;
        }
    }

    public final void moveAnchor(int dx, int dy) {
        this.anchorX += dx;
        this.anchorY += dy;
    }

    public final void paint(Graphics g, int x, int y) {
        paint(g, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void paint(Graphics g, int x, int y, int anchorFlags) {
        // The sheet is drawn with TOP|LEFT, so the anchor flags become pixel shifts here: BOTTOM
        // on a 24-high cell moves y up by 24.
        if (clipped) {
            if ((anchorFlags & Graphics.RIGHT) != 0) {
                x -= this.frameWidth;
            } else if ((anchorFlags & Graphics.HCENTER) != 0) {
                x -= this.frameWidth >> 1;
            }

            if ((anchorFlags & Graphics.BOTTOM) != 0) {
                y -= this.frameHeight;
            } else if ((anchorFlags & Graphics.VCENTER) != 0) {
                y -= this.frameHeight >> 1;
            }

            // clipRect only intersects with the current clip, so the old clip is saved and put
            // back after drawing.
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();

            int frameScreenX = x + this.anchorX;
            int frameScreenY = y + this.anchorY;

            g.clipRect(frameScreenX, frameScreenY, this.frameWidth, this.frameHeight);
            // Shifting by the source offset puts the cell's pixels at the frame position, and the
            // clip hides the rest of the sheet.
            g.drawImage(this.image, frameScreenX - this.frameX, frameScreenY - this.frameY, 0);
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        } else {
            // Whole images let drawImage apply the anchor flags itself.
            g.drawImage(this.image, x + this.anchorX, y + this.anchorY, anchorFlags);
        }
    }
    /**
     * Loads "/intro" plus the index plus ".png" only when name is "intro". Any other name leaves
     * the image null and the size zero.
     */
    public ImageSprite(String name, int index) throws Exception {
        if (this.image == null && name.equals("intro")) {
            this.image = Image.createImage("/intro" + index + ".png");
            this.frameWidth = this.image.getWidth();
            this.frameHeight = this.image.getHeight();
            this.clipped = false;
        }
    }
}
