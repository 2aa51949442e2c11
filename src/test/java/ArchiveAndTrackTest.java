import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The archives as the game's loaders read them from the jar: directory, texts, a track. */
public class ArchiveAndTrackTest {
    @BeforeClass
    public static void startTheGame() throws Exception {
        // At the sound question the game waits and reads nothing.
        Phone.boot();
    }

    @Test
    public void directoryLengthsAndTextTables() throws Exception {
        assertTrue((Boolean) Phone.call("openResource", "/S", -1));
        int[] lengths = (int[]) Phone.get("resourceLengths");
        assertEquals(15, Phone.num("resourceCount"));
        assertTrue("a sky image and the track picture of the same number differ in length", lengths[10] != lengths[3]);
        assertEquals("the last entry has no length", 0, lengths[14]);

        Phone.call("loadTextTable", 1);
        assertEquals(56, ((byte[][]) Phone.get("texts")).length);
        Phone.call("loadTextTable", 0);
        byte[][] texts = (byte[][]) Phone.get("texts");
        assertEquals(199, texts.length);
        assertEquals("Sound on?", new String(texts[182], "US-ASCII"));
    }

    @Test
    public void aTrackFillsTheRoadTables() throws Exception {
        Phone.call("loadTrack", 3);
        int[] along = (int[]) Phone.get("hillZ");
        for (int point = 1; point < along.length; point++) {
            assertTrue(along[point] > along[point - 1]);
        }
        assertEquals(160000, along[along.length - 1]);
        int[] curves = (int[]) Phone.get("curvatureDistances");
        assertTrue(curves[curves.length - 1] >= along[along.length - 1]);
        byte[][] slots = (byte[][]) Phone.get("laneScenery");
        // Slot x comes from the lane table; the lanes the rivals use lie inside the road.
        assertEquals(-8, slots[1][0]);
        assertEquals(0, slots[2][0]);
        assertEquals(46, Phone.num("edgeLimit"));
        byte[] rivals = (byte[]) Phone.get("rivalData");
        assertEquals(7 * 7, rivals.length);
        for (int rival = 0; rival < 7; rival++) {
            assertTrue(rivals[rival * 7 + 5] - rivals[rival * 7 + 4] >= 2);
        }
        int[] spans = (int[]) Phone.get("structures");
        assertEquals(3000 << 3, spans[5]);
        assertEquals("21 records, then one with z 0", 0, spans[21 * 6 + 5]);
        assertEquals(10, Phone.num("skyIndex"));
        // The sky image is read whole, by its own entry's length: its last row is the track's grey.
        int[] row = new int[96];
        ((Image) Phone.get("background")).getRGB(row, 0, 96, 0, 23, 96, 1);
        assertEquals(0xFF787878, row[95]);
    }
}
