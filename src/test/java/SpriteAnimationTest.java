import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.nokia.mid.ui.DirectUtils;

/** The sprite bank format: cells, frames as patch bounding boxes, run-length pixels, scaling. */
public class SpriteAnimationTest {
    private static final short BLUE = (short) 0xF00F, RED = (short) 0xFF00;

    /** Two images (10x8 blue, 6x6 red) in 4-bit runs, three patches, two frames, two sequences. */
    private static ByteArrayInputStream bank() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] bytes = {0x00, 0x00, 0x04, 0x00, 4, 20, 0, 1, 3, 0x00, 0x00, 0x0F, 0xF0, 0x00, 0xFF,
            0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41,
            0x82, 0x82, 0x82, 0x82,
            2, 0, 0, 0, 16, 0,
            2, 0, 10, 8, 6, 6,
            3, 0, 0, 0, -3 & 255, -2 & 255, 1, 0, 4, 1, 1, 0x20, 0, 0,
            2, 0, 2, 1,
            3, 0, 0x34, 0xC5, 3, 0, 0, 1, 0, 3, 0, 0, 0, 0, 0, 0, 0,
            2, 0, 1, 2,
            0x7E};
        for (int b : bytes) {
            out.write(b);
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Test
    public void cellsAndFramesDecode() {
        ByteArrayInputStream stream = bank();
        SpriteAnimation sprites = new SpriteAnimation();
        sprites.load(stream);
        assertEquals("the bank is read to its end and no further", 0x7E, stream.read());
        // Cell values keep 11 bits: the mirror bits of the second byte are not part of them.
        assertEquals(0x534, sprites.getCell(0, 0));
        assertEquals(1, sprites.getCell(1, 0));
        assertEquals(0, sprites.getCell(1, 1));
        // A frame is the bounding box of its patches: (-3,-2) 10x8 and (4,1) 6x6 give 13x9.
        sprites.setFrame(0);
        assertEquals(13, SpriteAnimation.curWidth);
        assertEquals(9, SpriteAnimation.curHeight);
        sprites.setFrame(1);
        assertEquals(6, SpriteAnimation.curWidth);
        sprites.setFrame(5);
        assertEquals("a frame past the end keeps the last size", 6, SpriteAnimation.curWidth);

        // Byte 0x41 is five pixels of colour 1, 0x82 nine of colour 2.
        short[] blue = new short[80];
        java.util.Arrays.fill(blue, BLUE);
        sprites.decodeImage(0, 80);
        assertArrayEquals(blue, java.util.Arrays.copyOf(SpriteAnimation.scratch, 80));
        sprites.decodeImage(1, 36);
        assertEquals(RED, SpriteAnimation.scratch[35]);
    }

    @Test
    public void flipsAndScaledCopies() {
        assertEquals(180, SpriteAnimation.transformAngle(0xC0));
        assertEquals(8192, SpriteAnimation.transformAngle(0x80));
        assertEquals(16384, SpriteAnimation.transformAngle(0x40));
        assertEquals(0, SpriteAnimation.transformAngle(0x20));

        SpriteAnimation sprites = new SpriteAnimation();
        sprites.load(bank());
        sprites.createSubFrames();
        assertEquals(102, sprites.rangeMin);
        assertEquals(102, sprites.subFrames[0].rangeMax);
        assertEquals(48, sprites.subFrames[0].rangeMin);
        assertEquals(48, sprites.subFrames[1].rangeMax);
        // At scale 102 the 13x9 frame becomes 5x3, and the 6x6 red image 2x2 of red.
        sprites.subFrames[0].setFrame(0);
        assertEquals(5, SpriteAnimation.curWidth);
        assertEquals(3, SpriteAnimation.curHeight);
        assertArrayEquals(new short[] {RED, RED, RED, RED}, sprites.subFrames[0].scaledImages[1]);
    }

    /** A bank of plain images (no patches): one 2x1 frame, blue then red, drawn mirrored. */
    @Test
    public void plainImagesTakeTheFlipBits() throws Exception {
        Phone.boot();
        // Flags 0x410 (one size for all frames, image offsets), 2x1, one frame, 4-bit runs, two
        // bytes of pixels, the palette 0, blue, red, the pixels 1 and 2, and row offset 0.
        int[] bytes = {0x10, 0x04, 0, 0, 2, 1, 1, 4, 2, 0, 1, 3, 0x00, 0x00, 0x0F, 0xF0, 0x00, 0xFF, 0x01, 0x02, 0, 0};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b : bytes) {
            out.write(b);
        }
        SpriteAnimation sprites = new SpriteAnimation();
        sprites.load(new ByteArrayInputStream(out.toByteArray()));
        Image image = Image.createImage(2, 1);
        GameCanvas.directGraphics = DirectUtils.getDirectGraphics(image.getGraphics());
        sprites.draw(0, 0, 0, 0x80, 0);
        int[] pixels = new int[2];
        image.getRGB(pixels, 0, 2, 0, 0, 2, 1);
        assertArrayEquals(new int[] {0xFFFF0000, 0xFF0000FF}, pixels);
    }
}
