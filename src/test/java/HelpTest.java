import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The help pages turn with 5 and wrap; the left key goes back to the menu. */
public class HelpTest {
    @Test
    public void turnTheHelpPages() throws Exception {
        Phone.toMenu(Phone.SOFT_RIGHT);
        Phone.turn(Phone.UP, 2);
        Phone.press('5');
        assertEquals(15, Phone.num("state"));
        Phone.frames(2);
        assertTrue("a page of text", Phone.countColour(0, 14, 96, 36, 0xFFFFFFFF) > 100);
        for (int page = 1; page <= 5; page++) {
            Phone.press(Phone.SOFT_RIGHT);
            assertEquals(page % 5, Phone.num("pageIndex"));
        }
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(3, Phone.num("state"));
    }
}
