import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Pause in play: its pages, resume, the in-game sound option, and back to the main menu after a "yes". */
public class PauseJobTest extends MidletDriver {

    /** Presses key until the pause menu shows tab (the page painted and its list). */
    static void turnTo(int key, int tab) throws Exception {
        for (int n = 0; n < 5 && (Integer) get("pageTab") != tab; n++) {
            press(key);
        }
        Thread.sleep(200);
        assertEquals("tab", tab, get("pageTab"));
    }

    static java.util.List<Integer> list(int... ids) {
        java.util.List<Integer> out = new java.util.ArrayList<Integer>();
        for (int id : ids) {
            out.add(id);
        }
        return out;
    }

    @Test
    public void pauseResumesChangesSoundAndLeavesForTheMainMenu() throws Exception {
        toMainMenu();
        choose(rows().contains(106) ? 106 : 83, "mainMenuCursor");   // new game, or continue a save
        waitForScreen(4, 5000);
        long end = System.currentTimeMillis() + 30000;
        while (!(Boolean) get("loadFinished") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        pressUntil(53, 14);        // the loading screen waits for a key once it is done
        pressUntil(21, 11);        // left soft key: pause
        // right turns the pages (tabs 1-4 and round to tab 0), left turns back
        int[][] pages = {{556, 557}, {258, 259, 260, 261, 262, 263, 264, 265},
                {550, 551, 552, 553, 554, 555}, {545, 546, 547, 548, 549}, {84, 68, 60, 73}};
        for (int tab = 1; tab <= 5; tab++) {
            turnTo(54, tab % 5);
            assertEquals("tab " + tab % 5 + "'s list", list(pages[tab - 1]), rows());
        }
        turnTo(52, 4);
        assertEquals("tab 4's list", list(pages[3]), rows());
        turnTo(54, 0);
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
