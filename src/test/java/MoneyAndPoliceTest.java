import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Hitting traffic pays; stars bring the police, and being stopped by them costs half. */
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
        Phone.keyDown('8');
        assertTrue(Phone.waitState(18, 30000));
        Phone.keyUp('8');
        assertEquals(2, Phone.num("bannerKind"));
        assertEquals(1, Phone.num("bustCount"));
        // Half of the money at the bust, counting what was earned while braking.
        int penalty = Phone.num("penalty");
        assertTrue(penalty > 0);
        assertEquals((Phone.num("roundEarnings") + penalty) / 2 / 10 * 10, penalty);
        assertEquals(0, Phone.num("score"));
        Phone.save("busted");
        assertTrue(Phone.waitState(8, 10000));

        // A side touch pushes the two cars apart: a traffic car put just ahead beside the player
        // moves away from him in the frame of the touch, which also gives it a sideways speed
        // away from him in params[0].
        Object player = Phone.get("player"), traffic = null;
        int[] trafficVars = new int[1];
        int trafficX = 0;
        // A touch that leaves no overlap to undo moves neither, and is tried again.
        for (int round = 0; round < 300 && (trafficVars[0] == 0 || Phone.actor(traffic, "worldX") == trafficX); round++) {
            for (int frame = Phone.num("stateTimer"); frame == Phone.num("stateTimer");) {
                Thread.sleep(2);
            }
            trafficVars = new int[1];
            traffic = Phone.get("actorListHead");
            while (traffic != null && Phone.actor(traffic, "type") != 2) {
                traffic = traffic.getClass().getField("nextSprite").get(traffic);
            }
            if (traffic != null) {
                trafficVars = (int[]) traffic.getClass().getField("params").get(traffic);
                trafficVars[0] = 0;
                trafficX = Phone.actor(player, "worldX") - Phone.actor(player, "halfWidth") - 1;
                traffic.getClass().getField("worldX").setInt(traffic, trafficX);
                traffic.getClass().getField("trackPos").setInt(traffic, Phone.actor(player, "trackPos") + (320 << 8)
                        + Phone.actor(player, "speed") / 2);
                for (int wait = 0; wait < 60 && trafficVars[0] == 0; wait++) {
                    Thread.sleep(2);
                }
            }
        }
        assertTrue("a traffic car was touched from the side", trafficVars[0] != 0);
        assertTrue("the touched car moves away from the player, as its sideways speed does",
                (Phone.actor(traffic, "worldX") - trafficX) * trafficVars[0] > 0);
    }
}
