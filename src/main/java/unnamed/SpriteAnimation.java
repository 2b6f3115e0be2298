/*
 * Loads a sprite's region, frame and animation tables from a binary resource and draws the current
 * frame from one shared sheet image. createSprite must run before drawing: it parses the file and
 * attaches the image. copyFrom then takes position, sequence, mirroring and frame from a
 * SpritePlayer, and drawAt renders that frame relative to a view origin. Each frame is drawn as
 * several parts, each a sheet region with its own flip bits and offset.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {

    public Image sheet;
    public Image altSheet;

    /**
     * Four shorts per region, in the order drawFrame reads them: source x, source y, width,
     * height.
     */
    public short[] regionData;
    public short[][] frameParts;
    /**
     * After loading, each entry holds x, y, width, height.
     */
    public byte[][] frameBounds;
    public byte[][] frameOffsets;
    /**
     * Frame ids per animation, each indexing frameParts.
     */
    public short[][] animFrames;
    public short[][] animFrameOffsets;

    public int animIndex;
    public int frameIndex;

    public boolean flipX;
    public boolean flipY;
    public int posX;
    public int posY;
    public short offsetX = 0;
    public short offsetY = 0;

    public short[] animLengths;
    public short[] extraShorts;

    public SpriteAnimation() {
    }

    /**
     * The sections must be read in exactly this order; the two leading shorts, the int and the UTF
     * string are read only to skip past them. A truncated stream throws, and createSprite catches
     * it.
     */
    private void loadData(DataInputStream stream) throws Exception {
        stream.readShort();
        stream.readShort();
        stream.readInt();
        stream.readUTF();

        int regionCount = stream.readShort();
        // Ten regions give 40 shorts.
        int totalShorts = regionCount * 4;
        regionData = new short[totalShorts];
        readShorts(stream, regionData, 0, totalShorts);

        short partSetCount = stream.readShort();
        frameParts = new short[partSetCount][];
        for (int i = 0; i < partSetCount; i++) {
            // Unsigned count of parts; each part is four shorts: region index, flip bits, x
            // offset, y offset.
            int partGroupCount = stream.readUnsignedShort();
            frameParts[i] = new short[partGroupCount * 4];
            readShorts(stream, frameParts[i], 0, frameParts[i].length);
        }

        frameBounds = new byte[partSetCount][4];
        frameOffsets = new byte[partSetCount][4];
        for (int i = 0; i < partSetCount; i++) {
            frameBounds[i] = readBytes(stream, 4);
            // Turns the stored right and bottom corner into width and height; (2,3,10,12) becomes
            // (2,3,8,9). The compound assignment narrows the result back to a byte.
            frameBounds[i][2] -= frameBounds[i][0];
            frameBounds[i][3] -= frameBounds[i][1];
        }
        for (int i = 0; i < partSetCount; i++) {
            frameOffsets[i] = readBytes(stream, 4);
            frameOffsets[i][2] -= frameOffsets[i][0];
            frameOffsets[i][3] -= frameOffsets[i][1];
        }

        int animCount = stream.readUnsignedShort();
        animLengths = new short[animCount];
        animFrames = new short[animCount][];
        animFrameOffsets = new short[animCount][];
        int bytesToRead = animCount * 4;
        // Four shorts per animation, filled last from the stream.
        extraShorts = new short[bytesToRead];
        for (int i = 0; i < animCount; i++) {
            int frameCount = stream.readUnsignedShort();
            animLengths[i] = (short) frameCount;
            animFrames[i] = new short[frameCount];
            animFrameOffsets[i] = new short[frameCount];
            for (int j = 0; j < frameCount; j++) {
                animFrames[i][j] = stream.readShort();
                animFrameOffsets[i][j] = stream.readShort();
            }
        }

        // One byte per animation is read and discarded so the following shorts line up.
        readBytes(stream, animCount);
        readShorts(stream, extraShorts, 0, bytesToRead);
        reset();
    }

    private void reset() {
        setAnimation(0);
        flipX = false;
    }

    /**
     * Resolves "/res/<id>.dat" on the classpath. On any exception it prints the trace and still
     * returns the object, which may be only partly filled and may not have the sheet set yet.
     */
    public static SpriteAnimation createSprite(String resourceId, Image image) {
        String path = new StringBuffer().append("/res/").append(resourceId).append(".dat").toString();
        SpriteAnimation spriteAnimation = null;
        DataInputStream dataInputStream = null;
        try {
            spriteAnimation = new SpriteAnimation();
            dataInputStream = new DataInputStream("".getClass().getResourceAsStream(path));
            spriteAnimation.loadData(dataInputStream);
            spriteAnimation.sheet = image;
            spriteAnimation.sheet.getWidth();
            spriteAnimation.sheet.getHeight();
            return spriteAnimation;
        } catch (Exception e) {
            e.printStackTrace();
            return spriteAnimation;
        } finally {
            try {
                dataInputStream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Resets the frame only when the id changes, so calling it again with the current animation
     * keeps playback going.
     */
    private void setAnimation(int id) {
        if (animIndex == id) {
            return;
        }
        animIndex = id;
        frameIndex = 0;
    }

    public final void copyFrom(SpritePlayer spritePlayer) {
        posX = spritePlayer.offsetX;
        posY = spritePlayer.offsetY;
        animIndex = spritePlayer.sequenceIndex;
        flipX = spritePlayer.mirrorX;
        frameIndex = spritePlayer.frameIndex;
    }

    /**
     * Shifts the position by the view origin only for the duration of the draw and then restores
     * it. With posX 150 and x 100, the frame is drawn at 50.
     */
    public final void drawAt(Graphics graphics, int x, int y) {
        int savedPosX = posX;
        int savedPosY = posY;
        posX -= x;
        posY -= y;
        drawFrame(graphics);
        posX = savedPosX;
        posY = savedPosY;
    }

    private void drawFrame(Graphics graphics) {
        // If the frame index is outside the current animation, nothing is drawn.
        if (frameIndex < 0 || frameIndex >= animFrames[animIndex].length) {
            return;
        }
        int baseX = posX;
        int baseY = posY;
        boolean usedHeightX = flipX;
        boolean usedHeightY = flipY;
        short frameId = animFrames[animIndex][frameIndex];
        short[] parts = frameParts[frameId];
        int index = 0;

        for (int i = 0; i < parts.length; i += 4) {
            // Multiplying the unsigned region index by four gives its offset into regionData.
            index = (parts[i] & 0xFFFF) << 2;
            int flip = parts[i + 1] & 0xFFFF;
            short srcX = regionData[index];
            short srcY = regionData[index + 1];
            short width = regionData[index + 2];
            short height = regionData[index + 3];

            // Bit 0 of the part's flags toggles horizontal flipping against the sprite's flip, and
            // bit 1 does the same vertically; a flipped sprite with bit 0 set draws that part
            // unflipped.
            boolean flipXPart = usedHeightX ^ (flip & 1) != 0;
            boolean flipYPart = usedHeightY ^ (flip & 2) != 0;

            boolean xFlip = flipXPart;
            int drawX = baseX;
            int drawY = baseY;
            boolean yFlip = flipYPart;

            // Part offsets are mirrored by the sprite's own flip, not the part's
            int offsetY;
            int offsetX;
            if (usedHeightX) {
                offsetX = drawX - parts[i + 2];
            } else {
                offsetX = drawX + parts[i + 2];
            }

            if (usedHeightY) {
                offsetY = drawY - parts[i + 3];
            } else {
                offsetY = drawY + parts[i + 3];
            }

            short srcWidth = 0;
            if (xFlip) {
                srcWidth = width;
            }
            int srcHeight = 0;
            if (yFlip) {
                srcHeight = height;
            }

            // A flipped part is moved back by its size so that its mirrored image ends at the
            // offset point. With posX 100, offset 10, width 16 and the sprite flipped, x becomes
            // 90 - 16 = 74, covering 74 to 90.
            offsetX -= srcWidth;
            offsetY -= srcHeight;
            int transform = flipFlags(xFlip, yFlip);
            // Anchor 20 is TOP | LEFT in MIDP Graphics.
            drawRegionClipped(graphics, sheet, srcX, srcY, width, height, transform, offsetX, offsetY, 20);
        }
    }

    /**
     * Applies the right, center and bottom anchor bits and clips to the destination rectangle. For
     * transform values of 4 and above, width and height are swapped in the clip because those
     * transforms rotate the region. The clip is then reset to a fixed 320 by 240 area.
     */
    private static void drawRegionClipped(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        int drawX = x;
        int drawY = y;
        // Anchor bits: 8 right, 1 horizontal center, 32 bottom, 2 vertical center
        if ((8 & anchor) != 0) {
            drawX -= width;
        } else if ((1 & anchor) != 0) {
            drawX -= width / 2;
        }
        if ((32 & anchor) != 0) {
            drawY -= height;
        } else if ((2 & anchor) != 0) {
            drawY -= height / 2;
        }
        if (transform < 4) {
            graphics.setClip(drawX, drawY, width, height);
        } else {
            graphics.setClip(drawX, drawY, height, width);
        }
        graphics.drawRegion(image, srcX, srcY, width, height, transform, drawX, drawY, 20);
        graphics.setClip(0, 0, 320, 240);
    }

    /**
     * The values are MIDP Sprite transforms: 2 is TRANS_MIRROR, 1 is TRANS_MIRROR_ROT180 (a
     * vertical flip), and 3 is TRANS_ROT180 (both flips).
     */
    private static int flipFlags(boolean flipX, boolean flipY) {
        if (!flipX && !flipY) {
            return 0;
        }
        if (flipX && !flipY) {
            return 2;
        }
        if (!flipX && flipY) {
            return 1;
        }
        return 3;
    }

    /**
     * readFully throws EOFException if the stream ends before count bytes have been read.
     */
    private static byte[] readBytes(DataInputStream dataInputStream, int count) throws Exception {
        byte[] bytes = new byte[count];
        dataInputStream.readFully(bytes, 0, count);
        return bytes;
    }

    /**
     * Reads big-endian 16-bit values into the array starting at offset.
     */
    private static void readShorts(DataInputStream dataInputStream, short[] array, int offset, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            array[i + offset] = dataInputStream.readShort();
        }
    }
}
