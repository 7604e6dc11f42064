import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * An NPC following the hero along PathFinder's route, on the first level (MakeData.py's FIRST):
 * character 3 (kind 2), left of the hero, says its line and runs script 137 (AI state 3, follow).
 * It appears behind the hero and, while the hero keeps its facing and walks, walks after it
 * through the level's path finder (Actor2.handleWalk; the level has 19 x 19 cells, within
 * PathFinder's 400).
 */
public class FollowJobTest extends MidletDriver {

    @Test
    public void character3FollowsTheWalkingHeroAlongThePathFinder() throws Exception {
        toNewGame();
        press(52);                                   // face character 3, on the left
        press(53);
        java.lang.reflect.Method find = engine.getClassLoader().loadClass("Actor2").getDeclaredMethod("findActor", int.class);
        find.setAccessible(true);
        Object npc = find.invoke(null, 3);
        long end = System.currentTimeMillis() + 10000;
        while (((int[]) field(npc, "attrs"))[24] != 3 && System.currentTimeMillis() < end) {
            press(53);                               // its line, then command 137
            Thread.sleep(500);
        }
        assertEquals("follow state", 3, ((int[]) field(npc, "attrs"))[24]);
        int startX = ((Integer) field(npc, "x")).intValue() >> 8;
        for (int i = 0; i < 5; i++) {
            press(52);                               // the hero walks left, keeping its facing
        }
        int[] goal = (int[]) field(npc, "pathGoal");
        int[] attrs = (int[]) field(npc, "attrs");
        assertEquals("the route's goal cell is the follow point's", attrs[10] / 9, goal[0]);
        assertEquals(attrs[11] / 9, goal[1]);
        assertTrue("a route", ((Integer) field(npc, "pathLen")).intValue() > 0);
        assertTrue("it walked after the hero", (((Integer) field(npc, "x")).intValue() >> 8) < startX);
    }
}
