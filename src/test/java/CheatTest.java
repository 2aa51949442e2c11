import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** 2-3-1-9 on a menu opens every car and track and the challenge; a wrong key resets it. */
public class CheatTest {
    @Test
    public void theCheatOpensEverything() throws Exception {
        Phone.toMenu(Phone.SOFT_RIGHT);
        for (char key : "23719".toCharArray()) {
            Phone.press(key);
        }
        assertEquals(2, Phone.num("unlockedCars"));
        for (char key : "2319".toCharArray()) {
            Phone.press(key);
        }
        assertEquals(7, Phone.num("unlockedCars"));
        assertEquals(7, Phone.num("unlockedTracks"));
        assertFalse((Boolean) Phone.get("beginnerMode"));
    }
}
