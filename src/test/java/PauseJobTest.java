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
        press(53);                 // the loading screen waits for a key once it is done
        waitForScreen(14, 5000);
        press(21);                 // left soft key: pause
        waitForScreen(11, 5000);
        choose(84, "selectedIndex");
        waitForScreen(14, 5000);   // resumed
        press(21);
        waitForScreen(11, 5000);
        choose(68, "selectedIndex");
        waitForScreen(12, 5000);   // in-game options
        choose(29, "selectedIndex");
        waitForScreen(13, 5000);
        boolean was = (Boolean) get("soundEnabled");
        choose(was ? 35 : 34, "selectedIndex");
        waitForScreen(12, 5000);
        assertEquals("sound switched", !was, get("soundEnabled"));
        press(21);
        waitForScreen(11, 5000);
        choose(60, "selectedIndex");
        waitForScreen(35, 5000);   // "back to the main menu?"
        choose(6, "selectedIndex");
        waitForScreen(38, 30000);
    }
}
