import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A won challenge ends in the results pages and pays the round money and the stake. */
public class FinishTest {
    @Test
    public void winAChallengeAndReadTheResults() throws Exception {
        Phone.toMenu(Phone.SOFT_RIGHT);
        // The cheat opens the challenge; Race, Challenge, Easy, then the first car.
        for (char key : "2319".toCharArray()) {
            Phone.press(key);
        }
        // The 2 also turned the carousel up to the last item.
        Phone.turn(Phone.DOWN, 2);
        Phone.press('5');
        assertTrue(Phone.challenge(0));
        assertEquals(1, Phone.num("gameMode"));
        assertEquals(5000, Phone.num("stake"));
        // Two laps are taken as driven, so the last one decides, and no stars bring the police.
        Phone.set("lap", 2);
        Phone.set("score", 0);
        Object player = Phone.get("player");
        while (Phone.num("finishPlace") == -1 || Phone.actor(player, "speed") >= 256) {
            Phone.steer(16);
        }
        assertEquals("first of two", 0, Phone.num("finishPlace"));
        Phone.frames(12);
        Phone.save("finish");
        int money = Phone.num("roundEarnings");
        Phone.press('5');
        assertTrue(Phone.waitState(20, 15000));
        Phone.frames(3);
        Phone.save("results");
        for (int page = 0; page < 3; page++) {
            Phone.press('5');
            Phone.frames(6);
            Phone.save("results" + page);
        }
        assertEquals(1, Phone.num("endingStage"));
        Phone.press('5');
        assertTrue(Phone.waitState(3, 3000));
        assertEquals(money + 5000, Phone.num("cash"));
        assertEquals(0, Phone.num("roundEarnings"));
    }
}
