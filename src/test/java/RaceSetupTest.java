import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The race item opens track select and then car select; only open items can be chosen. */
public class RaceSetupTest {
    @Test
    public void chooseATrackAndACarThenRace() throws Exception {
        Phone.toMenu(Phone.SOFT_RIGHT);
        int[][] menus = (int[][]) Phone.get("menuItems");
        Phone.turn(Phone.DOWN, 1);
        Phone.press('5');
        assertSame("a beginner skips the mode page", menus[2], Phone.get("currentMenu"));
        Phone.frames(3);
        // The preview is the track's picture read back from the screen: its colour fills it.
        assertTrue(Phone.countColour(18, 15, 60, 24, 0xFF3377CC) > 1000);

        Phone.press(Phone.RIGHT);
        assertEquals("the arrows do not browse here", 0, Phone.num("selectedTrack"));
        Phone.press('6');
        Phone.press('6');
        assertEquals(2, Phone.num("selectedTrack"));
        Phone.press('5');
        assertSame("a locked track cannot be chosen", menus[2], Phone.get("currentMenu"));
        Phone.press('4');
        Phone.press('5');
        assertSame(menus[3], Phone.get("currentMenu"));

        Phone.press('4');
        assertEquals(6, Phone.num("selectedCar"));
        Phone.press('5');
        assertSame("a locked car cannot be chosen", menus[3], Phone.get("currentMenu"));
        Phone.press('6');
        Phone.press('6');
        Phone.press('5');
        assertTrue(Phone.waitState(7, 15000));
        assertEquals(1, Phone.num("selectedTrack"));
        assertEquals(1, Phone.num("selectedCar"));
    }
}
