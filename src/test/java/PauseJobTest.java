import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Pause in play: resume, the in-game sound option, and back to the main menu after a "yes". */
public class PauseJobTest extends MidletDriver {

    @Test
    public void pauseResumesChangesSoundAndLeavesForTheMainMenu() throws Exception {
        toMainMenu();
        choose(rows().contains(106) ? 106 : 83, "awardTimer");   // new game, or continue a save
        waitForScreen(4, 5000);
        long end = System.currentTimeMillis() + 30000;
        while (!(Boolean) get("loadFinished") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        pressUntil(53, 14);        // the loading screen waits for a key once it is done
        pressUntil(21, 11);        // left soft key: pause
        choose(84, "selectedIndex");
        waitForScreen(14, 5000);   // resumed
        pressUntil(21, 11);
        choose(68, "selectedIndex");
        waitForScreen(12, 5000);   // in-game options
        choose(29, "selectedIndex");
        waitForScreen(13, 5000);
        boolean was = (Boolean) get("soundEnabled");
        choose(was ? 35 : 34, "selectedIndex");
        waitForScreen(12, 5000);
        assertEquals("sound switched", !was, get("soundEnabled"));
        pressUntil(21, 11);
        choose(60, "selectedIndex");
        waitForScreen(35, 5000);   // "back to the main menu?"
        choose(6, "selectedIndex");
        waitForScreen(38, 30000);
    }
}
