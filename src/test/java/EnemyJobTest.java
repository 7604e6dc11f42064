import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A chasing enemy on the second screen (MakeData.py's SECOND): the hero walks through the first
 * level's gate, then up-left into zone 41,
 * whose script 40 sets enemy 40 (type 10) chasing (command 137, AI state 8, count script 41).
 * The enemy walks to the hero and hits it on its attack frames 11/12: the hero is knocked back
 * (mode 7), and the hit opens the enemy's attack gate, so it cools down (state 7) and counts
 * (state 8, Actor2.kills). The second count runs script 41: the enemy halts and says its line.
 */
public class EnemyJobTest extends MidletDriver {

    static int actor2(String name) throws Exception {
        java.lang.reflect.Field f = engine.getClassLoader().loadClass("Actor2").getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(null);
    }

    @Test
    public void theEnemyChasesHitsTheHeroAndItsCountRunsItsScript() throws Exception {
        toNewGame();
        long end = System.currentTimeMillis() + 20000;
        while (num("screenId") == 19 && System.currentTimeMillis() < end) {
            press(57);                               // down-right, into the gate to the second screen
        }
        for (int t = 0; t < 150 && screen() == 14; t++) {
            Thread.sleep(20);                        // the gate's loading screen
        }
        throughLoading();
        assertEquals("the second screen", 20, num("screenId"));
        java.lang.reflect.Method find = engine.getClassLoader().loadClass("Actor2").getDeclaredMethod("findActor", int.class);
        find.setAccessible(true);
        Object enemy = find.invoke(null, 40);
        Object hero = get("player2");
        end = System.currentTimeMillis() + 20000;
        while (((int[]) field(enemy, "attrs"))[17] != 3 && System.currentTimeMillis() < end) {
            press(49);                               // up-left, into zone 41
        }
        assertEquals("chasing (command 137)", 3, ((int[]) field(enemy, "attrs"))[17]);
        int startY = ((Integer) field(enemy, "y")).intValue();
        int heroY = ((Integer) field(hero, "y")).intValue();
        boolean knocked = false;
        end = System.currentTimeMillis() + 40000;
        while (!"T5.80".equals(get("currentText")) && System.currentTimeMillis() < end) {
            knocked |= actor2("mode") == 7;
            Thread.sleep(20);
        }
        assertTrue("the enemy came up to the hero", ((Integer) field(enemy, "y")).intValue() < startY);
        assertTrue("the hero was knocked back (mode 7)", knocked);
        assertTrue("pushed away from the enemy", ((Integer) field(hero, "y")).intValue() < heroY);
        assertEquals("two hits counted", 2, actor2("kills"));
        assertEquals("script 41's line", "T5.80", get("currentText"));
        assertEquals("halted (command 137, state 5)", 0, ((int[]) field(enemy, "attrs"))[5]);
    }
}
