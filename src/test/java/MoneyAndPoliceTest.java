import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J7: hitting traffic pays; stars bring the police, and being stopped by them costs half. */
public class MoneyAndPoliceTest {
    @Test
    public void ramTrafficForMoneyThenGetBustedByThePolice() throws Exception {
        Phone.toMenu(Phone.SOFT_RIGHT);
        Phone.quickRace();
        int[] earned = (int[]) Phone.get("earningsByType");
        // The middle lane is the traffic's.
        for (int frame = 0; frame < 400 && earned[2] == 0; frame += 2) {
            Phone.steer(0);
        }
        assertTrue("a traffic car was hit", earned[2] > 0);
        assertTrue(Phone.num("roundEarnings") >= 200 * earned[2]);
        assertTrue(Phone.num("score") >= 15);

        // Two stars held for 150 frames bring a police car; braking to a stop beside it is a bust.
        Phone.set("score", 400);
        Phone.set("bossTimer", 150);
        Object police = null;
        for (int frame = 0; frame < 40 && police == null; frame += 2) {
            Phone.steer(24);
            police = Phone.get("bossActor");
        }
        assertTrue("the police came", police != null && Phone.actor(police, "type") == 5);
        int money = Phone.num("roundEarnings");
        Phone.keyDown('8');
        assertTrue(Phone.waitState(18, 30000));
        Phone.keyUp('8');
        assertEquals(2, Phone.num("bannerKind"));
        assertEquals(1, Phone.num("attemptCount"));
        assertEquals(money / 2 / 10 * 10, Phone.num("penalty"));
        assertEquals(0, Phone.num("score"));
        Phone.save("busted");
        assertTrue(Phone.waitState(8, 10000));
    }
}
