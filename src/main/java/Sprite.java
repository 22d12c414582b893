/*
 * Builds, moves and draws the game's animated pictures and short-lived effects. load picks a
 * branch by resource name. Each branch fills frames with ImageSprite objects, one per numbered
 * file or cells cut from one strip image, and sets sequence, the list of frame numbers that
 * nextFrame steps through. The public fields hold a sprite's motion and effect state. update
 * advances that state by one tick according to type, and only while active is true. paintSequence,
 * paintFrame or paintSprite then draw it, with paintFrame handing types 2, 3 and 4 to paintSprite.
 * create and createEffect build text and effect sprites whose end is marked by active turning
 * false.
 */
import javax.microedition.lcdui.Graphics;

/**
 * type selects the behaviour in update and paintSprite: 2 and 4 are five-particle bursts, 3 a
 * moving short line, 5 bouncing text and 6 a blinking band, while 0 and any value without its own
 * case move and step through frames.
 */
public class Sprite {

    /**
     * Frame images indexed by the values in sequence. In the branches that pass flip value 1, it
     * is passed for the upper half of frames, and setSequenceIndex reaches that half by adding
     * frameCount() / 2.
     */
    public ImageSprite[] frames;
    /**
     * Positions into frames, read at frameIndex. Entries may repeat so a frame is held for several
     * steps, and the array may be shared with sequences or with a copied sprite.
     */
    private byte[] sequence;
    /**
     * Position within sequence, not within frames; nextFrame and setFrameIndex keep it below
     * sequence.length, and type 6 toggles it between 0 and 1 as a colour switch.
     */
    public int frameIndex = 0;
    /**
     * Screen offsets added to the x and y passed to the paint methods; setPosition stores them
     * after a cast to short.
     */
    public int x = 0;
    public int y = 0;
    /**
     * Checked only on the frame and text drawing paths; the particle, line and band types draw
     * regardless of it.
     */
    public boolean visible = true;
    /**
     * Cell size, set by load or the size constructors and used to cut strip images; for text
     * sprites it holds the measured text width and character height.
     */
    public int frameWidth;
    public int frameHeight;
    /**
     * Alternative frame-number lists chosen by setSequenceIndex; null unless the load branch built
     * them, in which case setSequenceIndex does nothing.
     */
    public byte[][] sequences;
    /**
     * Accumulates fallSpeed on every update of the default and bouncing-text types; in bouncing
     * text it stays at or below zero and is reset to 0 at each bounce.
     */
    public int moveCounter;

    /**
     * Behaviour selector read by update, paintFrame and paintSprite; 0 is the default and the only
     * type whose loops count down.
     */
    public byte type = 0;
    /**
     * -1 repeats without end on the default path and means still bouncing for type 5; a positive
     * value counts sequence wraps for type 0, and 0 stops frame stepping.
     */
    public int loops = -1;
    /**
     * Grows by 50 on every active update; compared with duration, or with 400 for settled text,
     * and reset to 0 where update or setSequence clears it.
     */
    public int timer;
    /**
     * Per-frame interval on the default path, and total lifetime for the particle and band types,
     * in the same units as timer.
     */
    public int duration;
    /**
     * xSpeed is added to x and ySpeed to y on each update by the moving types; the sign of xSpeed
     * also picks the drawing direction of types 3 and 6.
     */
    public int xSpeed;
    public int ySpeed;
    /**
     * In bouncing text this acts as a vertical velocity: it grows by 1 per tick while moveCounter
     * is negative, and it is halved and reversed at each bounce.
     */
    public int fallSpeed; // added to moveCounter each update
    /**
     * Cleared when an animation or effect ends; update returns at once while it is false.
     */
    public boolean active = true;
    /**
     * Makes a type 0 sprite inactive once its loops reach zero; createEffect sets it for every
     * effect it builds.
     */
    public boolean removeOnEnd;
    public boolean flipped;
    /**
     * Decremented each update while it is non-negative; while above zero the frame drawing path
     * jitters the sprite. A value of 10 reaches 0 after ten updates, ending the shake, and then
     * settles at -1.
     */
    public int countdown = -1;
    public byte subtype = -1;
    public boolean hasLabel;
    public int progress;
    
    /**
     * When non-null, the default drawing path draws this string instead of a frame, anchored at
     * its horizontal centre and bottom.
     */
    public String text;
    /**
     * Font code passed to GameCanvas for measuring and drawing the text.
     */
    public int font;
    
    /**
     * Drawn after the main frame at the same position; its frame index is set from the main frame
     * number folded into the first half of frames.
     */
    public Sprite overlay;
    /**
     * Drawn instead of overlay when that folded frame number is 2.
     */
    public Sprite overlayFrame;

    /**
     * Particle positions in fixed point with 10 fractional bits, relative to the sprite position;
     * drawing shifts right by 10, so 5120 draws 5 pixels away.
     */
    public int[][] particlePos;
    /**
     * Particle velocities on the same fixed-point scale, added to particlePos each tick; stored as
     * short, so magnitudes stay below 32768, that is under 32 pixels per tick.
     */
    public short[][] particleVel;

    /**
     * Fill colour for particles as 0xRRGGBB; type 2 subtracts 0x040400 from it each tick, lowering
     * red and green by 4.
     */
    public int colour = 0xFFE000;
    
    /**
     * Side length in pixels of each square particle, 1 or 2.
     */
    public byte[] particleSize;

    /**
     * Only particles marked true are moved and drawn; createEffect marks all five true.
     */
    boolean[] particleAlive;

    /** Creates a new instance of Sprite */
    public Sprite(String name) throws Exception {
        // Uses group 1, which only the "man" branch reads, giving its 14-frame set.
        load(name,1);
    }

    /**
     * Wraps ready-made frames with the identity sequence 0..n-1. frames must hold at least one
     * entry because frame 0 supplies the cell size, and the byte counter and byte entries suit at
     * most 127 frames.
     */
    public Sprite(ImageSprite[] frames) {
        this.frames = frames;
        sequence = new byte[this.frames.length];
        for (byte i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }

        frameWidth = this.frames[0].frameWidth;
        frameHeight = this.frames[0].frameHeight;
    }
    
    /**
     * whichGroup reaches load as index; only "man" reads it, with 0 selecting a 7-frame set.
     */
    public Sprite(String name, byte whichGroup) throws Exception {
            load(name, whichGroup);
    }

    /**
     * load sets this to the same literal whatever name it is given.
     */
    String imageName;

    /**
     * Each branch matches one resource name, sets frameWidth and frameHeight, fills frames, sets
     * sequence (and sequences for animated sets) and returns; a name with no branch leaves frames
     * and sequence unset. Branches either load numbered files named by the base name plus an
     * index, or cut one strip image into cells. Inside a try block the first failed load ends the
     * loop silently and leaves the remaining slots null; branches without try let the exception
     * leave the constructor.
     */
    private void load(String fileName, int index) throws Exception {
        imageName = "arrow_icons";

        // Four frames from two files. The images table maps frames 0 and 1 to file planef0 and
        // frames 2 and 3 to planef1, and the latter two get flip value 1. Sequence {0, 1}
        // alternates the first pair, and setSequenceIndex(0, true) adds 4 / 2 = 2 to give {2, 3}.
        if (fileName.equals("planef")) {
            int width = 32;
            int height = 8;
            int numFrames = 4;
            // actually flipping a sprite means you have to create another sprite
            int imageRows = 2;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];
            try {
                for (int i = 0; i < imageRows; i++) {
                    // The resource name is the base name followed by the loop index, e.g.
                    // "planef1" for i = 1.
                    StringBuffer sb = new StringBuffer(fileName);
                    sb.append(i);
                    frameImage[i] = new ImageSprite(sb.toString(), true);
                }
            } catch (Exception e) {
            }

            byte[] images = {
                0, 0, 1, 1
            };

            // flip stays 1 once set, so it is 0 for frames 0 and 1 and 1 for frames 2 and 3.
            int flip = 0;


            for (int i = 0; i < numFrames; i++) {
                if (i > 1) {
                    flip = 1;
                }
                frames[i] = new ImageSprite(frameImage[images[i]], flip);
            }

            // A single alternative sequence, which is also the starting one.
            sequences = new byte[1][];

            sequences[0] = new byte[]{
                0, 1
            };


            sequence = sequences[0];
                  
            return;
        }

        // Six numbered files, with flip value 1 for frames 3 to 5. Each sequence lists a frame
        // three times, so each picture is held for three steps; sequences 0 and 2 hold the same
        // numbers. Mirrored selection adds 3, turning {1,1,1,2,2,2} into {4,4,4,5,5,5}.
        if (fileName.equals("plane")) {
            int width = 54;
            int height = 41;
            int numFrames = 6;
            int imageRows = numFrames;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];
            try {
                for (int i = 0; i < imageRows; i++) {
                    StringBuffer sb = new StringBuffer(fileName);
                    sb.append(i);
                    frameImage[i] = new ImageSprite(sb.toString(), true);
                }
            } catch (Exception e) {
            }

            int flip = 0;


            for (int i = 0; i < numFrames; i++) {
                if (i > 2) {
                    flip = 1;
                }
                frames[i] = new ImageSprite(frameImage[i], flip);
            }

            sequences = new byte[3][];
            sequences[0] = new byte[]{
                0, 0, 0, 1, 1, 1
            };
            sequences[1] = new byte[]{
                1, 1, 1, 2, 2, 2
            };
            sequences[2] = new byte[]{
                0, 0, 0, 1, 1, 1
            };
            sequence = sequences[0];
                  
            return;
        }


        // Two 7 by 7 icons from arrow_icons0 and arrow_icons1, shown in order.
        if (fileName.equals("arrow_icons")) {
            int width = 7;
            int height = 7;
            int numFrames = 2;
            int imageRows = numFrames;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];
            try {
                for (int i = 0; i < imageRows; i++) {
                    StringBuffer sb = new StringBuffer(fileName);
                    sb.append(i);
                    frameImage[i] = new ImageSprite(sb.toString(), true);
                }
            } catch (Exception e) {
            }

            // Flip value 0 for every frame, so nothing here lands in a mirrored half.
            for (int i = 0; i < numFrames; i++) {
                frames[i] = new ImageSprite(frameImage[i], 0);
            }

            sequence = new byte[numFrames];
            for (byte i = 0; i < sequence.length; i++) {
                sequence[i] = i;
            }

            return;
        }


        // Eight numbered files, menub0 to menub7, with an identity sequence.
        if (fileName.equals("menub")) {
            int width = 7;
            int height = 7;
            int numFrames = 8;
            int imageRows = numFrames;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];
            try {
                for (int i = 0; i < imageRows; i++) {
                    StringBuffer sb = new StringBuffer(fileName);
                    sb.append(i);
                    frameImage[i] = new ImageSprite(sb.toString(), true);
                }
            } catch (Exception e) {
            }

            for (int i = 0; i < numFrames; i++) {
                frames[i] = new ImageSprite(frameImage[i], 0);
            }

            sequence = new byte[numFrames];
            for (byte i = 0; i < sequence.length; i++) {
                sequence[i] = i;
            }

            return;
        }


        // Cuts one strip into 14 by 8 cells. The row count is the image height divided by 8, and
        // each row yields n = 2 cells, so frameImage has room for one row only. An image 8 to 15
        // pixels high gives exactly the two frames, while a taller one would index past the array.
        if (fileName.equals("arrow")) {
            int width = 14;
            int height = 8;
            int numFrames = 2;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];

            ImageSprite image = new ImageSprite(fileName, true);

            int i = 0;
            int n = 2;
            // Cells are taken row by row, at column k and row j, filling frameImage in reading
            // order.
            for (int j = 0; j < (image.frameHeight / frameHeight); j++) {
                for (int k = 0; k < n; k++) {
                    frameImage[i] = new ImageSprite(image, k, j, frameWidth, frameHeight);
                    i++;
                }
            }

            for (i = 0; i < numFrames; i++) {
                frames[i] = new ImageSprite(frameImage[i], 0);
            }

            sequence = new byte[numFrames];
            for (byte j = 0; j < sequence.length; j++) {
                sequence[j] = j;
            }

            return;
        }



        // Same strip cutting as "arrow" with an upright 8 by 14 cell, so the image must be 14 to
        // 27 pixels high for the two cells to fit.
        if (fileName.equals("side_arrow")) {
            int width = 8;
            int height = 14;
            int numFrames = 2;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];

            ImageSprite image = new ImageSprite(fileName, true);

            int i = 0;
            int n = 2;
            for (int j = 0; j < (image.frameHeight / frameHeight); j++) {
                for (int k = 0; k < n; k++) {
                    frameImage[i] = new ImageSprite(image, k, j, frameWidth, frameHeight);
                    i++;
                }
            }

            for (i = 0; i < numFrames; i++) {
                frames[i] = new ImageSprite(frameImage[i], 0);
            }

            sequence = new byte[numFrames];
            for (byte j = 0; j < sequence.length; j++) {
                sequence[j] = j;
            }

            return;
        }


        // Built like "planef": two files, four frames, the upper two with flip value 1, and
        // sequence {0, 1} that mirrors to {2, 3}.
        if (fileName.equals("tanke")) {
            int width = 31;
            int height = 16;
            int numFrames = 4;
            // actually flipping a sprite means you have to create another sprite
            int imageRows = 2;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];
            try {
                for (int i = 0; i < imageRows; i++) {
                    StringBuffer sb = new StringBuffer(fileName);
                    sb.append(i);
                    frameImage[i] = new ImageSprite(sb.toString(), true);
                }
            } catch (Exception e) {
            }

            byte[] images = {
                0, 0, 1, 1
            };

            int flip = 0;


            for (int i = 0; i < numFrames; i++) {
                if (i > 1) {
                    flip = 1;
                }
                frames[i] = new ImageSprite(frameImage[images[i]], flip);
            }

            sequences = new byte[1][];

            sequences[0] = new byte[]{
                0, 1
            };

            sequence = sequences[0];
                  
            return;
        }

        // Built like "plane": six numbered files of 42 by 36, flip value 1 from frame 3 on, and
        // three sequences of held frames.
        if (fileName.equals("tank")) {
            int width = 42;
            int height = 36;
            int numFrames = 6;
            int imageRows = numFrames;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];
            try {
                for (int i = 0; i < imageRows; i++) {
                    StringBuffer sb = new StringBuffer(fileName);
                    sb.append(i);
                    frameImage[i] = new ImageSprite(sb.toString(), true);
                }
            } catch (Exception e) {
            }

            int flip = 0;


            for (int i = 0; i < numFrames; i++) {
                if (i > 2) {
                    flip = 1;
                }
                frames[i] = new ImageSprite(frameImage[i], flip);
            }

            sequences = new byte[3][];
            sequences[0] = new byte[]{
                0, 0, 0, 1, 1, 1
            };
            sequences[1] = new byte[]{
                1, 1, 1, 2, 2, 2
            };
            sequences[2] = new byte[]{
                0, 0, 0, 1, 1, 1
            };
            sequence = sequences[0];
                  
            return;
        }




        // Fourteen 10 by 10 files, m0 to m13; the suffix is not zero padded, so m10 follows m9.
        if (fileName.equals("m")) {
            int width = 10;
            int height = 10;
            int numFrames = 14;
            int imageRows = numFrames;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];
            try {
                for (int i = 0; i < imageRows; i++) {
                    StringBuffer sb = new StringBuffer(fileName);
                    sb.append(i);
                    frameImage[i] = new ImageSprite(sb.toString(), true);
                }
            } catch (Exception e) {
            }

            for (int i = 0; i < numFrames; i++) {
                frames[i] = new ImageSprite(frameImage[i], 0);
            }

            sequence = new byte[numFrames];
            for (byte i = 0; i < sequence.length; i++) {
                sequence[i] = i;
            }

            return;
        }

        // Strip with n = 6 cells of 24 by 24 per row; as with the other fixed-n strips, only one
        // row fits the six-slot array.
        if (fileName.equals("spark")) {
            int width = 24;
            int height = 24;
            int numFrames = 6;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];

            ImageSprite image = new ImageSprite(fileName, true);

            int i = 0;
            int n = 6;
            for (int j = 0; j < (image.frameHeight / frameHeight); j++) {
                for (int k = 0; k < n; k++) {
                    frameImage[i] = new ImageSprite(image, k, j, frameWidth, frameHeight);
                    i++;
                }
            }

            for (i = 0; i < numFrames; i++) {
                frames[i] = new ImageSprite(frameImage[i], 0);
            }

            sequence = new byte[numFrames];
            for (byte j = 0; j < sequence.length; j++) {
                sequence[j] = j;
            }

            return;
        }

        // Two numbered files of 32 by 33, stepped in order.
        if (fileName.equals("bigcircle")) {
            int width = 32;
            int height = 33;
            int numFrames = 2;
            int imageRows = numFrames;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];
            try {
                for (int i = 0; i < imageRows; i++) {
                    StringBuffer sb = new StringBuffer(fileName);
                    sb.append(i);
                    frameImage[i] = new ImageSprite(sb.toString(), true);
                }
            } catch (Exception e) {
            }

            for (int i = 0; i < numFrames; i++) {
                frames[i] = new ImageSprite(frameImage[i], 0);
            }

            sequence = new byte[numFrames];
            for (byte i = 0; i < sequence.length; i++) {
                sequence[i] = i;
            }

            return;
        }

        // Three numbered 24 by 24 files, stepped in order.
        if (fileName.equals("bridge")) {
            int width = 24;
            int height = 24;
            int numFrames = 3;
            int imageRows = numFrames;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];
            try {
                for (int i = 0; i < imageRows; i++) {
                    StringBuffer sb = new StringBuffer(fileName);
                    sb.append(i);
                    frameImage[i] = new ImageSprite(sb.toString(), true);
                }
            } catch (Exception e) {
            }

            for (int i = 0; i < numFrames; i++) {
                frames[i] = new ImageSprite(frameImage[i], 0);
            }

            sequence = new byte[numFrames];
            for (byte i = 0; i < sequence.length; i++) {
                sequence[i] = i;
            }

            return;
        }

        
        // Single-frame tile, so the sequence is just {0}.
        if (fileName.equals("grass")) {
            int width = 24;
            int height = 24;
            int numFrames = 1;
            int imageRows = numFrames;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];
            try {
                for (int i = 0; i < imageRows; i++) {
                    StringBuffer sb = new StringBuffer(fileName);
                    sb.append(i);
                    frameImage[i] = new ImageSprite(sb.toString(), true);
                }
            } catch (Exception e) {
            }

            for (int i = 0; i < numFrames; i++) {
                frames[i] = new ImageSprite(frameImage[i], 0);
            }

            sequence = new byte[numFrames];
            for (byte i = 0; i < sequence.length; i++) {
                sequence[i] = i;
            }

            return;
        }


        // Single-frame tile loaded from town0.
        if (fileName.equals("town")) {
            int width = 24;
            int height = 24;
            int numFrames = 1;
            int imageRows = numFrames;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];
            try {
                for (int i = 0; i < imageRows; i++) {
                    StringBuffer sb = new StringBuffer(fileName);
                    sb.append(i);
                    frameImage[i] = new ImageSprite(sb.toString(), true);
                }
            } catch (Exception e) {
            }

            for (int i = 0; i < numFrames; i++) {
                frames[i] = new ImageSprite(frameImage[i], 0);
            }

            sequence = new byte[numFrames];
            for (byte i = 0; i < sequence.length; i++) {
                sequence[i] = i;
            }

            return;
        }


        // Single-frame tile loaded from road0.
        if (fileName.equals("road")) {
            int width = 24;
            int height = 24;
            int numFrames = 1;
            int imageRows = numFrames;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];
            try {
                for (int i = 0; i < imageRows; i++) {
                    StringBuffer sb = new StringBuffer(fileName);
                    sb.append(i);
                    frameImage[i] = new ImageSprite(sb.toString(), true);
                }
            } catch (Exception e) {
            }

            for (int i = 0; i < numFrames; i++) {
                frames[i] = new ImageSprite(frameImage[i], 0);
            }

            sequence = new byte[numFrames];
            for (byte i = 0; i < sequence.length; i++) {
                sequence[i] = i;
            }

            return;
        }


        // The loop bound of 1 equals numFrames here, so one file, woods0, is loaded.
        if (fileName.equals("woods")) {
            int width = 24;
            int height = 24;
            int numFrames = 1;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];
            try {
                for (int i = 0; i < 1; i++) {
                    StringBuffer sb = new StringBuffer(fileName);
                    sb.append(i);
                    frameImage[i] = new ImageSprite(sb.toString(), true);
                }
            } catch (Exception e) {
            }

            for (int i = 0; i < numFrames; i++) {
                frames[i] = new ImageSprite(frameImage[i], 0);
            }

            sequence = new byte[numFrames];
            for (byte i = 0; i < sequence.length; i++) {
                sequence[i] = i;
            }

            return;
        }


        // Four numbered files, with flip value 1 on frames 2 and 3. Sequence {0,0,0,1,1,1} holds
        // each of the first two frames for three steps and mirrors to {2,2,2,3,3,3}.
        if (fileName.equals("bking")) {
            int width = 63;
            int height = 44;
            int numFrames = 4;
            // actually flipping a sprite means you have to create another sprite
            int imageRows = numFrames;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];
            try {
                for (int i = 0; i < imageRows; i++) {
                    StringBuffer sb = new StringBuffer(fileName);
                    sb.append(i);
                    frameImage[i] = new ImageSprite(sb.toString(), true);
                }
            } catch (Exception e) {
            }

            int flip = 0;


            for (int i = 0; i < numFrames; i++) {
                if (i > 1) {
                    flip = 1;
                }
                frames[i] = new ImageSprite(frameImage[i], flip);
            }

            sequences = new byte[1][];
            sequences[0] = new byte[]{
                0, 0, 0, 1, 1, 1
            };
            sequence = sequences[0];
                  
            return;
        }


        // Same frame layout as "planef" at 30 by 36: it loads daoe0 to daoe3, and the images table
        // takes frames from the first two files.
        if (fileName.equals("daoe")) {
            int width = 30;
            int height = 36;
            int numFrames = 4;
            // actually flipping a sprite means you have to create another sprite
            int imageRows = numFrames;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];
            try {
                for (int i = 0; i < imageRows; i++) {
                    StringBuffer sb = new StringBuffer(fileName);
                    sb.append(i);
                    frameImage[i] = new ImageSprite(sb.toString(), true);
                }
            } catch (Exception e) {
            }

            byte[] images = {
                0, 0, 1, 1
            };

            int flip = 0;


            for (int i = 0; i < numFrames; i++) {
                if (i > 1) {
                    flip = 1;
                }
                frames[i] = new ImageSprite(frameImage[images[i]], flip);
            }

            sequences = new byte[1][];

            sequences[0] = new byte[]{
                0, 1
            };


            sequence = sequences[0];
                  
            return;
        }


        // Laid out like "bking": four files, flip value 1 on frames 2 and 3, and a sequence
        // holding each frame for three steps.
        if (fileName.equals("dbbing")) {
            int width = 63;
            int height = 44;
            int numFrames = 4;
            // actually flipping a sprite means you have to create another sprite
            int imageRows = numFrames;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];
            try {
                for (int i = 0; i < imageRows; i++) {
                    StringBuffer sb = new StringBuffer(fileName);
                    sb.append(i);
                    frameImage[i] = new ImageSprite(sb.toString(), true);
                }
            } catch (Exception e) {
            }

            int flip = 0;


            for (int i = 0; i < numFrames; i++) {
                if (i > 1) {
                    flip = 1;
                }
                frames[i] = new ImageSprite(frameImage[i], flip);
            }

            sequences = new byte[1][];
            sequences[0] = new byte[]{
                0, 0, 0, 1, 1, 1
            };
            sequence = sequences[0];
                  
            return;
        }


         // Same mapping as "daoe": frames 0 and 1 from file 0, frames 2 and 3 from file 1 with
         // flip value 1, and sequence {0, 1}.
         if (fileName.equals("paoEf")) {
            int width = 30;
            int height = 36;
            int numFrames = 4;
            // actually flipping a sprite means you have to create another sprite
            int imageRows = numFrames;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];
            try {
                for (int i = 0; i < imageRows; i++) {
                    StringBuffer sb = new StringBuffer(fileName);
                    sb.append(i);
                    frameImage[i] = new ImageSprite(sb.toString(), true);
                }
            } catch (Exception e) {
            }

            byte[] images = {
                0, 0, 1, 1
            };

            int flip = 0;


            for (int i = 0; i < numFrames; i++) {
                if (i > 1) {
                    flip = 1;
                }
                frames[i] = new ImageSprite(frameImage[images[i]], flip);
            }

            sequences = new byte[1][];

            sequences[0] = new byte[]{
                0, 1
            };
            

            sequence = sequences[0];

                  
            return;
        }

        // Same mapping as "paoEf" with larger 38 by 45 cells.
        if (fileName.equals("paoE")) {
            int width = 38;
            int height = 45;
            int numFrames = 4;
            // actually flipping a sprite means you have to create another sprite
            int imageRows = numFrames;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];
            try {
                for (int i = 0; i < imageRows; i++) {
                    StringBuffer sb = new StringBuffer(fileName);
                    sb.append(i);
                    frameImage[i] = new ImageSprite(sb.toString(), true);
                }
            } catch (Exception e) {
            }

            byte[] images = {
                0, 0, 1, 1
            };

            int flip = 0;


            for (int i = 0; i < numFrames; i++) {
                if (i > 1) {
                    flip = 1;
                }
                frames[i] = new ImageSprite(frameImage[images[i]], flip);
            }

            sequences = new byte[1][];

            sequences[0] = new byte[]{
                0, 1
            };
            

            sequence = sequences[0];

                  
            return;
        }


        // Same six-frame layout as "plane" and "tank", at 50 by 36.
        if (fileName.equals("bubing")) {
            int width = 50;
            int height = 36;
            int numFrames = 6;
            int imageRows = numFrames;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];
            try {
                for (int i = 0; i < imageRows; i++) {
                    StringBuffer sb = new StringBuffer(fileName);
                    sb.append(i);
                    frameImage[i] = new ImageSprite(sb.toString(), true);
                }
            } catch (Exception e) {
            }

            int flip = 0;


            for (int i = 0; i < numFrames; i++) {
                if (i > 2) {
                    flip = 1;
                }
                frames[i] = new ImageSprite(frameImage[i], flip);
            }
            sequences = new byte[3][];
            sequences[0] = new byte[]{
                0, 0, 0, 1, 1, 1
            };
            sequences[1] = new byte[]{
                1, 1, 1, 2, 2, 2
            };
            sequences[2] = new byte[]{
                0, 0, 0, 1, 1, 1
            };
            sequence = sequences[0];
             
            return;
        }
    
          // Strip cut into 20 by 20 cells, with the column count taken from the image width. Rows
          // times columns must not exceed 4; an 80 by 20 strip gives exactly frames 0 to 3.
          if (fileName.equals("blast")) {
            int width = 20;
            int height = 20;
            int numFrames = 4;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];

            ImageSprite image = new ImageSprite(fileName, true);

            int i = 0;
            for (int j = 0; j < (image.frameHeight / frameHeight); j++) {
                for (int k = 0; k < (image.frameWidth / frameWidth); k++) {
                    frameImage[i] = new ImageSprite(image, k, j, frameWidth, frameHeight);
                    i++;
                }
            }

            for (i = 0; i < numFrames; i++) {
                frames[i] = new ImageSprite(frameImage[i], 0);
            }

            sequence = new byte[numFrames];
            for (byte j = 0; j < sequence.length; j++) {
                sequence[j] = j;
            }

            return;
        }


         // Same grid cutting as "blast" with 10 by 10 cells. A 40 by 10 strip and a 20 by 20
         // square both give four cells, read left to right, then top to bottom.
         if (fileName.equals("mini_icons")) {
            int width = 10;
            int height = 10;
            int numFrames = 4;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];

            ImageSprite image = new ImageSprite(fileName, true);

            int i = 0;
            for (int j = 0; j < (image.frameHeight / frameHeight); j++) {
                for (int k = 0; k < (image.frameWidth / frameWidth); k++) {
                    frameImage[i] = new ImageSprite(image, k, j, frameWidth, frameHeight);
                    i++;
                }
            }

            for (i = 0; i < numFrames; i++) {
                frames[i] = new ImageSprite(frameImage[i], 0);
            }

            sequence = new byte[numFrames];
            for (byte j = 0; j < sequence.length; j++) {
                sequence[j] = j;
            }

            return;
        }


        // Two 11 by 11 files shown in order.
        if (fileName.equals("hud_icons_2")) {
            int width = 11;
            int height = 11;
            int numFrames = 2;
            int imageRows = numFrames;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];
            try {
                for (int i = 0; i < imageRows; i++) {
                    StringBuffer sb = new StringBuffer(fileName);
                    sb.append(i);
                    frameImage[i] = new ImageSprite(sb.toString(), true);
                }
            } catch (Exception e) {
            }

            for (int i = 0; i < numFrames; i++) {
                frames[i] = new ImageSprite(frameImage[i], 0);
            }

            sequence = new byte[numFrames];
            for (byte i = 0; i < sequence.length; i++) {
                sequence[i] = i;
            }

            return;
        }

        // Three 13 by 16 files shown in order.
        if (fileName.equals("hud_icons")) {
            int width = 13;
            int height = 16;
            int numFrames = 3;
            int imageRows = numFrames;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];
            try {
                for (int i = 0; i < imageRows; i++) {
                    StringBuffer sb = new StringBuffer(fileName);
                    sb.append(i);
                    frameImage[i] = new ImageSprite(sb.toString(), true);
                }
            } catch (Exception e) {
            }

            for (int i = 0; i < numFrames; i++) {
                frames[i] = new ImageSprite(frameImage[i], 0);
            }

            sequence = new byte[numFrames];
            for (byte i = 0; i < sequence.length; i++) {
                sequence[i] = i;
            }

            return;
        }

         // Eight files are requested. The images table builds frame 0 from file 0 and frame k from
         // file k - 1 for k of 2 and above, so frames 1 and 2 share file 1 and frame 7 shows file
         // 6.
         if (fileName.equals("action_icons")) {
            int width = 16;
            int height = 16;
            int numFrames = 8;
            int imageRows = numFrames;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];
            try {
                for (int i = 0; i < imageRows; i++) {
                    StringBuffer sb = new StringBuffer(fileName);
                    sb.append(i);
                    frameImage[i] = new ImageSprite(sb.toString(), true);
                }
            } catch (Exception e) {
            }

            byte[] images = {
                0, 1, 1, 2, 3, 4, 5, 6
            };
            for (int i = 0; i < numFrames; i++) {
                frames[i] = new ImageSprite(frameImage[images[i]], 0);
            }

            sequence = new byte[numFrames];
            for (byte i = 0; i < sequence.length; i++) {
                sequence[i] = i;
            }

            return;
        }


         // Strip with n = 4 cells of 14 by 12 per row, so it must be a single row 12 to 23 pixels
         // high.
         if (fileName.equals("buttons")) {

            int width = 14;
            int height = 12;
            int numFrames = 4;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];
            ImageSprite image = new ImageSprite(fileName, true);
            int i = 0;
            int n = 4;
            for (int j = 0; j < (image.frameHeight / frameHeight); j++) {
                for (int k = 0; k < n; k++) {
                    frameImage[i] = new ImageSprite(image, k, j,
                            frameWidth, frameHeight);
                    i++;
                }
            }

            for (i = 0; i < numFrames; i++) {
                frames[i] = new ImageSprite(frameImage[i], 0);
            }

            sequence = new byte[numFrames];
            for (byte j = 0; j < sequence.length; j++) {
                sequence[j] = j;
            }

            return;
        }


        // Grid cut with 20 by 21 cells; at most two cells fit, e.g. from a 40 by 21 strip.
        if (fileName.equals("small_circle")) {
            int width = 20;
            int height = 21;
            int numFrames = 2;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];

            ImageSprite image = new ImageSprite(fileName, true);

            int i = 0;
            for (int j = 0; j < (image.frameHeight / frameHeight); j++) {
                for (int k = 0; k < (image.frameWidth / frameWidth); k++) {
                    frameImage[i] = new ImageSprite(image, k, j, frameWidth, frameHeight);
                    i++;
                }
            }

            for (i = 0; i < numFrames; i++) {
                frames[i] = new ImageSprite(frameImage[i], 0);
            }

            sequence = new byte[numFrames];
            for (byte j = 0; j < sequence.length; j++) {
                sequence[j] = j;
            }

            return;
        }


        // Three portrait files; each frame gets anchor VCENTER | LEFT through setAnchor, together
        // with the cell size.
        if (fileName.equals("portraits")) {

            int width = 43;
            int height = 60;
            int numFrames = 3;
            int imageRows = numFrames;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];
            try {
                for (int i = 0; i < imageRows; i++) {
                    StringBuffer sb = new StringBuffer(fileName);
                    sb.append(i);
                    frameImage[i] = new ImageSprite(sb.toString(), true);
                }
            } catch (Exception e) {
            }

            for (int i = 0; i < numFrames; i++) {
                frames[i] = new ImageSprite(frameImage[i], 0);
                frames[i].setAnchor(Graphics.VCENTER | Graphics.LEFT, frameWidth, frameHeight);
            }

            sequence = new byte[numFrames];
            for (byte i = 0; i < sequence.length; i++) {
                sequence[i] = i;
            }
            
            return;
        }



        // Four files with flip value 1 on frames 2 and 3 and anchor LEFT | BOTTOM on every frame;
        // sequence {0, 1} mirrors to {2, 3}.
        if (fileName.equals("boute")) {
            int width = 38;
            int height = 34;
            int numFrames = 4;
            // actually flipping a sprite means you have to create another sprite
            int imageRows = numFrames;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];
            try {
                for (int i = 0; i < imageRows; i++) {
                    StringBuffer sb = new StringBuffer(fileName);
                    sb.append(i);
                    frameImage[i] = new ImageSprite(sb.toString(), true);
                }
            } catch (Exception e) {
            }

            int flip = 0;


            for (int i = 0; i < numFrames; i++) {
                if (i > 1) {
                    flip = 1;
                }
                frames[i] = new ImageSprite(frameImage[i], flip);
                frames[i].setAnchor(Graphics.LEFT | Graphics.BOTTOM, frameWidth, frameHeight);
            }

            sequences = new byte[1][];

            sequences[0] = new byte[]{
                0, 1
            };
            
            sequence = sequences[0];

                  
            return;
        }
        
         // Three 8 by 19 files stepped in order.
         if (fileName.equals("bwater")) {
            int width = 8;
            int height = 19;
            int numFrames = 3;
            int imageRows = numFrames;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];
            try {
                for (int i = 0; i < imageRows; i++) {
                    StringBuffer sb = new StringBuffer(fileName);
                    sb.append(i);
                    frameImage[i] = new ImageSprite(sb.toString(), true);
                }
            } catch (Exception e) {
            }

            for (int i = 0; i < numFrames; i++) {
                frames[i] = new ImageSprite(frameImage[i], 0);
            }

            sequence = new byte[numFrames];
            for (byte i = 0; i < sequence.length; i++) {
                sequence[i] = i;
            }

            return;
        }

        
          // Four 13 by 10 files stepped in order.
          if (fileName.equals("b_smoke")) {
            int width = 13;
            int height = 10;
            int numFrames = 4;
            int imageRows = numFrames;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];
            try {
                for (int i = 0; i < imageRows; i++) {
                    StringBuffer sb = new StringBuffer(fileName);
                    sb.append(i);
                    frameImage[i] = new ImageSprite(sb.toString(), true);
                }
            } catch (Exception e) {
            }

            for (int i = 0; i < numFrames; i++) {
                frames[i] = new ImageSprite(frameImage[i], 0);
            }

            sequence = new byte[numFrames];
            for (byte i = 0; i < sequence.length; i++) {
                sequence[i] = i;
            }

            return;
        }

           // The loop bound 3 matches numFrames, loading waterb0 to waterb2.
           if (fileName.equals("waterb")) {
            int width = 24;
            int height = 24;
            int numFrames = 3;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];
            try {
                for (int i = 0; i < 3; i++) {
                    StringBuffer sb = new StringBuffer(fileName);
                    sb.append(i);
                    frameImage[i] = new ImageSprite(sb.toString(), true);
                }
            } catch (Exception e) {
            }

            for (int i = 0; i < numFrames; i++) {
                frames[i] = new ImageSprite(frameImage[i], 0);
            }

            sequence = new byte[numFrames];
            for (byte i = 0; i < sequence.length; i++) {
                sequence[i] = i;
            }

            return;
        }

        
          // Two files make four frames through the images table, the upper two with flip value 1.
          // The sequence holds frames 0 and 1 for three steps each and mirrors to {2,2,2,3,3,3}.
          if (fileName.equals("boutfe")) {
            int width = 32;
            int height = 16;
            int numFrames = 4;
            // actually flipping a sprite means you have to create another sprite
            int imageRows = 2;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];
            try {
                for (int i = 0; i < imageRows; i++) {
                    StringBuffer sb = new StringBuffer(fileName);
                    sb.append(i);
                    frameImage[i] = new ImageSprite(sb.toString(), true);
                }
            } catch (Exception e) {
            }

            byte[] images = {
                0, 0, 1, 1
            };

            int flip = 0;


            for (int i = 0; i < numFrames; i++) {
                if (i > 1) {
                    flip = 1;
                }
                frames[i] = new ImageSprite(frameImage[images[i]], flip);
            }

            sequences = new byte[1][];
            sequences[0] = new byte[]{
                0, 0, 0, 1, 1, 1
            };
            sequence = sequences[0];
                  
            return;
        }

          // Four files feed six frames through images {0,1,1,2,3,3}: frames 1 and 2 share file 1,
          // frames 4 and 5 share file 3, and frames 3 to 5 get flip value 1. Sequence 0 holds
          // frames 0 and 1, and the one- and two-entry sequences 1 to 3 pick single frames.
          // Mirrored selection adds 3, so sequence 2 becomes {5, 5}.
          if (fileName.equals("boutf")) {
            int width = 65;
            int height = 85;
            int numFrames = 6;
            // actually flipping a sprite means you have to create another sprite
            int imageRows = 4;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];
            try {
                for (int i = 0; i < imageRows; i++) {
                    StringBuffer sb = new StringBuffer(fileName);
                    sb.append(i);
                    frameImage[i] = new ImageSprite(sb.toString(), true);
                }
            } catch (Exception e) {
            }

            byte[] images = {
                0, 1, 1, 2, 3, 3
            };

            int flip = 0;


            for (int i = 0; i < numFrames; i++) {
                if (i > 2) {
                    flip = 1;
                }
                frames[i] = new ImageSprite(frameImage[images[i]], flip);
            }

            sequences = new byte[4][];
            sequences[0] = new byte[]{
                0, 0, 0, 1, 1, 1
            };
            sequences[1] = new byte[]{
                1
            };
            sequences[2] = new byte[]{
                2, 2
            };
            sequences[3] = new byte[]{
                1
            };
            sequence = sequences[0];
                  
            return;
        }


          // One image loaded under the bare name with no index suffix and used directly as frame
          // 0, without the flip-value wrapper the other branches add.
          if (fileName.equals("levelup")) {
            int width = 47;
            int height = 11;
            int numFrames = 1;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];

            StringBuffer sb = new StringBuffer(fileName);
            frames[0] = new ImageSprite(sb.toString(), true);


            sequence = new byte[1];

            sequence[0] = 0;

            return;
        }

       // Thirteen 8 by 11 files; there is no try here, so a failed load throws out of the
       // constructor.
       if (fileName.equals("lchars")) {
            int width = 8;
            int height = 11;
            int numFrames = 13;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];

            for (int i = 0; i < numFrames; i++) {
                StringBuffer sb = new StringBuffer(fileName);
                sb.append(i);
                frameImage[i] = new ImageSprite(sb.toString(), true);
            }

            for (int i = 0; i < numFrames; i++) {
                frames[i] = new ImageSprite(frameImage[i], 0);
            }

            sequence = new byte[numFrames];
            for (byte i = 0; i < sequence.length; i++) {
                sequence[i] = i;
            }

            return;
        }

         // Twelve 6 by 7 files, also loaded without a try.
         if (fileName.equals("chars")) {
            int width = 6;
            int height = 7;
            int numFrames = 12;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];

            for (int i = 0; i < numFrames; i++) {
                StringBuffer sb = new StringBuffer(fileName);
                sb.append(i);
                frameImage[i] = new ImageSprite(sb.toString(), true);
            }

            for (int i = 0; i < numFrames; i++) {
                frames[i] = new ImageSprite(frameImage[i], 0);
            }

            sequence = new byte[numFrames];
            for (byte i = 0; i < sequence.length; i++) {
                sequence[i] = i;
            }

            return;
        }

        // Five 18 by 18 files stepped in order.
        if (fileName.equals("cursor")) {
            int width = 18;
            int height = 18;
            int numFrames = 5;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];

            for (int i = 0; i < numFrames; i++) {
                StringBuffer sb = new StringBuffer(fileName);
                sb.append(i);
                frameImage[i] = new ImageSprite(sb.toString(), true);
            }

            for (int i = 0; i < numFrames; i++) {
                frames[i] = new ImageSprite(frameImage[i], 0);
            }

            sequence = new byte[numFrames];
            for (byte i = 0; i < sequence.length; i++) {
                sequence[i] = i;
            }

            return;
        }


          // Three 79 by 33 files stepped in order.
          if (fileName.equals("gamemenud")) {
            int width = 79;
            int height = 33;
            int numFrames = 3;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];

            for (int i = 0; i < numFrames; i++) {
                StringBuffer sb = new StringBuffer(fileName);
                sb.append(i);
                frameImage[i] = new ImageSprite(sb.toString(), true);
            }

            for (int i = 0; i < numFrames; i++) {
                frames[i] = new ImageSprite(frameImage[i], 0);
            }

            sequence = new byte[numFrames];
            for (byte i = 0; i < sequence.length; i++) {
                sequence[i] = i;
            }

            return;
        }

          // Grid cut into 49 by 13 cells; up to six fit, e.g. a single 49 by 78 column gives six
          // rows of one cell each.
          if (fileName.equals("gamemenu")) {
            int width = 49;
            int height = 13;
            int numFrames = 6;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];

            ImageSprite image = new ImageSprite(fileName, true);

            int i = 0;
            for (int j = 0; j < (image.frameHeight / frameHeight); j++) {
                for (int k = 0; k < (image.frameWidth / frameWidth); k++) {
                    frameImage[i] = new ImageSprite(image, k, j, frameWidth, frameHeight);
                    i++;
                }
            }

            for (i = 0; i < numFrames; i++) {
                frames[i] = new ImageSprite(frameImage[i], 0);
            }

            sequence = new byte[numFrames];
            for (byte j = 0; j < sequence.length; j++) {
                sequence[j] = j;
            }

            return;
        }

        
        
         // Two 24 by 24 files loaded without a try.
         if (fileName.equals("alpha")) {
            int width = 24;
            int height = 24;
            int numFrames = 2;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];

            for (int i = 0; i < numFrames; i++) {
                StringBuffer sb = new StringBuffer(fileName);
                sb.append(i);
                frameImage[i] = new ImageSprite(sb.toString(), true);
            }

            for (int i = 0; i < numFrames; i++) {
                frames[i] = new ImageSprite(frameImage[i], 0);
            }

            sequence = new byte[numFrames];
            for (byte i = 0; i < sequence.length; i++) {
                sequence[i] = i;
            }

            return;
        }


        // Index 0 selects seven files named man0_00 to man0_06; any other index selects fourteen
        // files named with that index, e.g. index 1 gives man1_00 to man1_13.
        if (fileName.equals("man")) {
            int width = 24;
            int height = 24;
            int numFrames = 14;
			
			if(index==0)
				numFrames = 7;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];

            for (int i = 0; i < numFrames; i++) {
				
				if(index==0)
				{
					StringBuffer sb = new StringBuffer(fileName);
					sb.append(index);
					// "_0" + i always writes a 0 before the number, which yields two digits only
					// because i stays below 10 in this seven-frame set.
					sb.append("_0" + i);	
					frameImage[i] = new ImageSprite(sb.toString(), true);
				}
				else
				{
					StringBuffer sb = new StringBuffer(fileName);
					// Other groups pad with a 0 below 10, so i = 3 gives "man1_03" and i = 12
					// gives "man1_12".
					sb.append(index+"_");
					if(i<10)	
						sb.append("0");
					sb.append(i);
					frameImage[i] = new ImageSprite(sb.toString(), true);
				}
            }

            for (int i = 0; i < numFrames; i++) {
                frames[i] = new ImageSprite(frameImage[i], 0);
            }

            sequence = new byte[numFrames];
            for (byte i = 0; i < sequence.length; i++) {
                sequence[i] = i;
            }
            return;
        }

         // Forty-one tiles named with two-digit suffixes, map00 to map40.
         if (fileName.equals("map")) {
            int width = 24;
            int height = 24;
            int numFrames = 41;

            frameWidth = width;
            frameHeight = height;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];

            for (int i = 0; i < numFrames; i++) {
                StringBuffer sb = new StringBuffer(fileName);
                if (i < 10) {
                    sb.append('0');
                }
                sb.append(i);
                frameImage[i] = new ImageSprite(sb.toString(), true);
            }

            for (int i = 0; i < numFrames; i++) {
                frames[i] = new ImageSprite(frameImage[i], 0);
            }

            sequence = new byte[numFrames];
            for (byte i = 0; i < sequence.length; i++) {
                sequence[i] = i;
            }

            return;
        }


         // Three numbered files with 175 by 84 frames, the size set directly on the fields.
         if (fileName.equals("logo")) {          
            int numFrames = 3;
            frameWidth = 175;
            frameHeight = 84;
            frames = new ImageSprite[numFrames];
            ImageSprite[] frameImage = new ImageSprite[numFrames];

            for (int i = 0; i < numFrames; i++) {
                StringBuffer sb = new StringBuffer(fileName);
                sb.append(i);
                frameImage[i] = new ImageSprite(sb.toString(), true);
            }

            for (int i = 0; i < numFrames; i++) {
                frames[i] = new ImageSprite(frameImage[i], 0);
            }

            sequence = new byte[numFrames];
            for (byte i = 0; i < sequence.length; i++) {
                sequence[i] = i;
            }

            return;
        }


    }

	/**
	 * Copies position, frame state, size, duration and the frame arrays. frames, sequence and
	 * sequences are shared references, so writes into those arrays show in both sprites. Type,
	 * speeds, loops, text, overlays and particle arrays are not copied and keep their field
	 * defaults.
	 */
	public Sprite(Sprite newSprite)
{
	frames = newSprite.frames;
	sequence = newSprite.sequence;
	frameIndex = newSprite.frameIndex;
	x = newSprite.x;
	y = newSprite.y;
	moveCounter = newSprite.moveCounter;
	visible = newSprite.visible;

	frameWidth = newSprite.frameWidth;
	frameHeight = newSprite.frameHeight;
	
	duration = newSprite.duration;
	sequences = newSprite.sequences;
}

    /**
     * Frameless sprite of a given size, used by create and createEffect for text and particle
     * sprites that draw without frames.
     */
    public Sprite(int w, int h) {
        frameWidth = w;
        frameHeight = h;
    }
    
    private Sprite() {}

    /**
     * Number of steps in the current sequence, which can exceed frameCount when entries repeat.
     */
    public final int sequenceLength() {
        return sequence.length;
    }

    public final int frameCount() {
        return frames.length;
    }

    /**
     * Values at or beyond sequence.length are ignored and leave frameIndex unchanged; an accepted
     * value is narrowed to byte before it is stored.
     */
    public final void setFrameIndex(int index) {
        if (index < sequence.length) {
            frameIndex = (byte) index;
        }
    }

    /**
     * The short cast wraps coordinates outside -32768 to 32767: 40000 becomes 40000 - 65536 =
     * -25536.
     */
    public final void setPosition(int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
    }

    /**
     * Advances one step and wraps to 0 past the end, so with length 3 the steps run 0, 1, 2, 0.
     */
    public final void nextFrame() {
        frameIndex++;
        if (frameIndex >= sequence.length) {
            frameIndex = 0;
        }
    }

    /**
     * Stores the array by reference and restarts at its first entry with timer cleared, so the
     * first new frame gets the full interval.
     */
    public final void setSequence(byte[] sequence) {
        this.sequence = sequence;
        frameIndex = 0;
        timer = 0;
    }

    /**
     * Picks sequences[index]; a null sequences or a too-large index leaves the current sequence in
     * place. With mirrored set, a new array is built with frameCount() / 2 added to each entry, so
     * for a six-frame set {0,0,0,1,1,1} becomes {3,3,3,4,4,4}. That reaches the upper half that
     * load built with flip value 1. Without mirrored, the stored array itself is used.
     */
    public final void setSequenceIndex(int index, boolean mirrored) {
        if (sequences == null || index >= sequences.length) {
            return;
        }
        byte[] temp = sequences[index];

        if (mirrored) {
            temp = new byte[temp.length];
            for (int i = 0; i < temp.length; i++) {
                temp[i] = (byte) (sequences[index][i] + frameCount() / 2);
            }
        }

        setSequence(temp);
    }

    /**
     * Draws the frame named by the current sequence step.
     */
    public final void paintSequence(Graphics g, int x, int y, int trans) {
        paintFrame(g, sequence[frameIndex], x, y, trans);
    }

    /**
     * Types 2, 3 and 4 ignore index and trans and draw through paintSprite; other types draw
     * frames[index] offset by the sprite position, if visible.
     */
    public final void paintFrame(Graphics g, int index, int x, int y, int trans) {
        if (type == 2 || type == 4 || type == 3) {
            paintSprite(g, x, y);
        } else if (visible) {
            int paintX = this.x + x;
            int paintY = this.y + y;
            frames[index].paint(g, paintX, paintY, trans);
        }
    }

    /**
     * Dispatches on type. Types 2 and 4 draw up to five square particles, type 6 a circle with a
     * band, type 3 a line, and the rest text or the current frame with an optional overlay. x and
     * y are an extra offset on the particle and frame paths, while types 3 and 6 use only the
     * sprite's own position.
     */
    public void paintSprite(Graphics g, int x, int y) {
        if (type == 2 || type == 4) {
            // particles
            g.setColor(colour);
            // The fixed-point x is shifted down by 10 bits to pixels before both offsets are
            // added.
            int px;
            for (int i = 0; i < 5; i++) {
                if (particleAlive[i]) {
                    px = (particlePos[i][0] >> 10);
                    g.fillRect(px + x + this.x,
                            (particlePos[i][1] >> 10) + y + this.y,
                            particleSize[i], particleSize[i]);
                }
            }
        } else if (type == 6) {
            // blinking band from this point to the screen edge
            if (frameIndex == 0) {
                // update alternates frameIndex between 0 and 1, so the colour swaps every tick.
                g.setColor(0xEFD700);
            } else {
                g.setColor(0xFFFFFF);
            }
            // With a positive xSpeed, the 30-wide circle starts at x and the band runs from its
            // centre at x + 15 to the screen width. Otherwise the circle ends at x and the band
            // runs from 0 to that centre at x - 15; both are 30 high, centred on y.
            if (xSpeed > 0) {
                g.fillArc(this.x, this.y - 15, 30, 30, 0, 360);
                g.fillRect(this.x + 15, this.y - 15, GameCanvas.screenWidth - (this.x + 15), 30);
            } else {
                g.fillArc(this.x - 30, this.y - 15, 30, 30, 0, 360);
                g.fillRect(0, this.y - 15, this.x - 15, 30);
            }
        } else if (type == 3) {
            // short line
            g.setColor(0x000000);
            // A 4 by 2 pixel slanted stroke: from the position forward and up when moving right,
            // or from 4 left and 2 up to the position when moving left.
            if (xSpeed > 0) {
                g.drawLine(this.x, this.y, this.x + 4, this.y - 2);
            } else {
                g.drawLine(this.x - 4, this.y - 2, this.x, this.y);
            }
        } else {
            if (visible) {
            int paintX = this.x + x;
            int paintY = this.y + y;

                // Text takes precedence over frames; the paint position marks the bottom centre of
                // the string.
                if (text != null) {
                    GameCanvas.drawAligned(g, text, paintX, paintY, font, Graphics.HCENTER | Graphics.BOTTOM);
                } else {
                    // While countdown is positive the draw position gets a fresh random offset on
                    // each paint, and the overlay drawn afterwards follows the same shaken
                    // position.
                    if (countdown > 0) {
                        // shake
                        paintX += GameCanvas.randomRange(-4, 5);
                        paintY += GameCanvas.randomRange(-1, 2);
                    }
                    // The sequence entry, not frameIndex itself, selects the frame to draw.
                    byte actualFrame = sequence[frameIndex];
                    frames[actualFrame].paint(g, paintX, paintY);
                    if (overlay != null) {
                        // Folds mirrored frame numbers onto the first half: with 6 frames, frame 4
                        // becomes 4 % 3 = 1, so the overlay shows frame 1 for both halves.
                        actualFrame = (byte)(actualFrame % (frameCount() / 2));
                        Sprite o;
                        // Folded frame 2 draws overlayFrame unchanged; other values set overlay's
                        // frameIndex, which setFrameIndex ignores if it lies beyond overlay's own
                        // sequence.
                        if(actualFrame == 2) o = overlayFrame;
                        else {
                            o = overlay;
                            o.setFrameIndex(actualFrame);
                        }
                        // The overlay adds its own x and y on top of this paint position.
                        o.paintSprite(g, paintX, paintY);
                    }
                }
            }
        }
    }

    /**
     * Builds a type 5 bouncing text sprite sized to the text. loops keeps its default -1, which
     * update treats as still bouncing; xv moves the text sideways each tick, and fallSpeed is the
     * starting vertical velocity applied to moveCounter.
     */
    public static Sprite create(String text, int xv, int fallSpeed, byte font) {
        int w = GameCanvas.textWidth(font, text);
        int h = GameCanvas.charHeight(font);
        Sprite s = new Sprite(w, h);
        s.font = font;
        s.text = text;
        s.xSpeed = xv;
        s.fallSpeed = fallSpeed;
        s.type = 5;
        return s;
    }

    /**
     * With src, copies its frames and position. Without it, builds a frameless sprite and, for
     * types 2 and 4, five particles at the origin with random velocities and sizes; particle
     * arrays are built only on this path. Either way it then sets type, loops, duration, speeds
     * and removeOnEnd.
     */
    public static Sprite createEffect(Sprite src, int xv, int yv, int fallSpeed, int loopCount, int time, byte type) {
        Sprite s = null;
        if (src != null) {
            s = new Sprite(src);
        } else {
            s = new Sprite(0, 0);
            if (type == 2 || type == 4) {
                // Type 4 gets a pale fill, while type 2 keeps the default colour.
                if (type == 4) {
                    s.colour = 0xEEEEFF;
                }
                s.particlePos = new int[5][2];
                s.particleVel = new short[5][2];
                s.particleSize = new byte[5];
                s.particleAlive = new boolean[5];
                for (int i = 0; i < 5; i++) {
                    s.particleAlive[i] = true;
					if (type == 4) {
						// nextInt() % 4 keeps the sign of nextInt, giving -3 to 3, and the shift
						// by 10 makes that -3072 to 3072 in steps of 1024, whole pixels per tick.
						s.particleVel[i][0] = (short) ((GameCanvas.random.nextInt()%4) << 10);
						s.particleVel[i][1] = (short) ((GameCanvas.random.nextInt()%4) << 10);
					}
					else
					{
						// Type 2 gets a horizontal velocity of -4096 to 4095 (about 4 pixels
						// either way) and a vertical one of -2048 to 2047, where negative values
						// start upward. Math.abs leaves Integer.MIN_VALUE negative, but that value
						// % 8192 is 0, so the result stays in range.
						s.particleVel[i][0] = (short) (Math.abs(GameCanvas.random.nextInt()) % 8192 - 4096);
						s.particleVel[i][1] = (short) (Math.abs(GameCanvas.random.nextInt()) % 4096 - 2048);
					}
					
					// Size comes out as 1 or 2 pixels.
					s.particleSize[i] = (byte) (Math.abs(GameCanvas.random.nextInt()) % 2 + 1);
                }
            }
        }
        s.type = type;
        s.loops = loopCount;
        s.duration = time;
        s.xSpeed = xv;
        s.ySpeed = yv;
        s.fallSpeed = fallSpeed;
        // removeOnEnd is read only on the type 0 path; the other types end through their own timer
        // checks.
        s.removeOnEnd = true;
        return s;
    }

    /**
     * Runs one tick. It skips inactive sprites, adds 50 to timer, counts countdown down, then acts
     * by type. The case chosen decides whether timer is compared with duration, compared with 400,
     * or reset.
     */
    public void update() {
        if (!active) {
            return;
        }
        // A fixed step of 50 per call, so a duration of 150 is reached on the third update after a
        // reset.
        timer += 50;
        if (countdown >= 0) {
            countdown--;
        }
        switch (type) {
            case 2:
            case 4:
                updateParticles();
                break;
            case 3:
                {
                    // Type 3 moves by its speeds each tick and has no end check in update.
                    setPosition(x + xSpeed, y + ySpeed);
                    break;
                }
            case 5:
                {
                    // bouncing text
                    if (loops == -1) {
                        // Still bouncing. For fallSpeed -4 from moveCounter 0, moveCounter sinks
                        // to -10 and is back at 0 on the ninth tick, then bounces with -2 and -1.
                        // -1 / 2 is 0 in integer division, so the third bounce sets loops to 1.
                        setPosition(x + xSpeed, y);
                        moveCounter += fallSpeed;
                        if (moveCounter < 0) {
                            // Below zero the velocity grows by 1 each tick, turning the motion
                            // around.
                            fallSpeed++;
                        } else {
                            moveCounter = 0;
                            // At or past zero, moveCounter is clamped to 0 and the velocity
                            // reversed at half size, e.g. 4 becomes -2; a starting fallSpeed of 0
                            // settles on the first tick.
                            fallSpeed = -fallSpeed / 2;
                            if (fallSpeed == 0) {
                                loops = 1;
                                timer = 0;
                            }
                        }
                    } else if (timer >= 400) {
                        // Once settled, timer was reset at the last bounce, so the text stays for
                        // 400 / 50 = 8 more updates.
                        active = false;
                    }
                    break;
                }
            case 6:
                {
                    // Toggles between 0 and 1 for the colour switch in paintSprite; a duration of
                    // 500 ends the band after 10 updates.
                    frameIndex = (frameIndex + 1) % 2;
                    if (timer >= duration) {
                        active = false;                        
                    }
                    break;
                }
            default:
                {
                    // The default path moves every tick, but it changes frame only when timer
                    // reaches duration and loops is not 0; with a duration of 100 the frame steps
                    // on every second update.
                    setPosition(x + xSpeed, y + ySpeed);
                    moveCounter += fallSpeed;
                    if(loops == 0 || timer < duration)
                        return;

                    nextFrame();

                    // Only type 0 with positive loops counts wraps. With a three-step sequence and
                    // loops 2, the wraps at the 3rd and 6th steps bring loops to 0; frameIndex is
                    // then parked on the last step (2), and the sprite ends if removeOnEnd. With
                    // removeOnEnd false, loops 0 stops frame stepping on that last frame.
                    if (type == 0 && frameIndex == 0 && loops > 0) {
                        loops--;
                        if (loops <= 0) {
                            setFrameIndex(sequenceLength() - 1);
                            if (removeOnEnd) {
                                active = false;
                            }
                        }
                    }
                    // timer restarts only after a frame step, so each interval is measured from
                    // the last step.
                    timer = 0;
                }
        }
    }

    /**
     * Moves every live particle one tick and ends the effect when timer reaches duration; update
     * has already added 50 to timer before calling this.
     */
    public final void updateParticles() {
        if (type != 4) {
            // Type 2 fades its fill by 4 in the red and green bytes per tick.
            colour -= 0x040400;
        }
        for (int i = 0; i < 5; i++) {
            if (particleAlive[i]) {
                if (type == 4) {
                    // velocity decays toward zero
                    particlePos[i][0] += particleVel[i][0];
                    particlePos[i][1] += particleVel[i][1];
                    // Each axis moves 256 toward zero per tick. Type 4 velocities are multiples of
                    // 1024, so 3072 reaches exactly 0 after 12 ticks and the particle stops.
                    if (particleVel[i][0] < 0) {
                        particleVel[i][0] += 256;
                    } else if (particleVel[i][0] > 0) {
                        particleVel[i][0] -= 256;
                    }
                    if (particleVel[i][1] < 0) {
                        particleVel[i][1] += 256;
                    } else if (particleVel[i][1] > 0) {
                        particleVel[i][1] -= 256;
                    }
                } else // falling under gravity
                {

                    particlePos[i][0] += particleVel[i][0];
                    particlePos[i][1] += particleVel[i][1];
                    // Vertical velocity gains 256 each tick, and LCDUI y grows downward, so a
                    // particle starting at -2048 climbs for 8 ticks before falling.
                    particleVel[i][1] += 256;
                }
            }
        }
        // This lifetime check applies to both particle types.
        if (timer >= duration) {
            active = false;
        }
    }
}
