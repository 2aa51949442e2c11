import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Leaving from the main menu asks first, then saves and closes the game. */
public class ExitTest {
    @Test
    public void exitAsksThenSavesAndCloses() throws Exception {
        Phone.toMenu(Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(4, Phone.num("state"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("no goes back", 3, Phone.num("state"));

        Object game = MIDletBridge.getCurrentMIDlet();
        Phone.press(Phone.SOFT_LEFT);
        Phone.press('5');
        assertTrue(Phone.waitState(-1, 2000));
        Phone.frames(5);
        assertNotSame("the game has closed", game, MIDletBridge.getCurrentMIDlet());
        // The muted volume was saved on the way out.
        Phone.set("volume", 85);
        Phone.call("persistSettings", false);
        assertEquals(0, Phone.num("volume"));
    }
}
