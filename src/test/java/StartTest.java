import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game loads, asks about sound, and the answer sets the volume. */
public class StartTest {
    @Test
    public void theSoundQuestionSetsTheVolumeAndLeadsToTheTitle() throws Exception {
        Phone.boot();
        int[] screen = Phone.screen();
        // The soft key plates stand in the bottom corners, and the question is written above.
        assertEquals(0xFF880000, screen[60 * 96 + 2]);
        assertEquals(0xFF880000, screen[60 * 96 + 93]);
        assertTrue(Phone.countColour(0, 14, 96, 8, 0xFFFFFFFF) > 20);

        Phone.press('5');
        assertEquals("5 does not answer", 24, Phone.num("state"));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitState(14, 3000));
        assertEquals(0, Phone.num("volume"));
    }
}
