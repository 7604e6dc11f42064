import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Conversation 1 (MakeData.py's meter_dialog) with character 20, up-right of the hero on the
 * first level, in one MIDlet and in order: its second option moves the meter down (low result
 * page, no reward), its first moves it up (full meter: the good page and reward bit 3), and key 7
 * in the blink phase starts the meter round, which shows its summary and returns to play. The
 * meter is the HUD bar (meterValue over meterMax). Keys: 56 down, 53 select, 55 key 7.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConversationMeterTest extends MidletDriver {

    @BeforeClass
    public static void toCharacter20() throws Exception {
        toMainMenu();
        await("play", () -> screen() == 14, 60000, 53);   // new game
        Thread.sleep(1000);
        for (int i = 0; i < 30 && heroX() < 130; i++) {
            walkToward(150, 40);                           // up-right, up to character 20
        }
    }

    static int actor2(String field) throws Exception {
        java.lang.reflect.Field f = engine.getClassLoader().loadClass("Actor2").getDeclaredField(field);
        f.setAccessible(true);
        return f.getInt(null);
    }

    static int heroX() throws Exception {
        Object hero = get("player2");
        java.lang.reflect.Field f = hero.getClass().getDeclaredField("x");
        f.setAccessible(true);
        return f.getInt(hero) >> 8;
    }

    /** Waits until the condition holds, pressing key (if not -1) every half second meanwhile. */
    static void await(String what, Callable<Boolean> condition, long millis, int key) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call().booleanValue() && System.currentTimeMillis() < end) {
            if (key != -1) {
                press(key);
            }
            Thread.sleep(key != -1 ? 500 : 20);
        }
        assertTrue(what + " (gameState " + num("gameState") + ", menuMode " + num("menuMode") + ", text "
                + get("currentText") + ", line " + get("currentLine") + ", HUD " + num("meterValue") + ")",
                condition.call().booleanValue());
    }

    /** Talks to character 20 and waits for the two options of conversation 1. */
    static void startConversation() throws Exception {
        await("the conversation", () -> num("gameState") == 7, 5000, 53);   // a second talk
        await("its two options", () -> num("menuMode") == 2, 10000, 53);    // takes two presses
        assertEquals("T4.41", get("currentLine"));
    }

    /** Selects the option on the cursor until it is taken (a press is lost while the list opens), then waits for the closing line. */
    static void choose() throws Exception {
        Thread.sleep(500);
        await("an option taken", () -> num("menuMode") != 2, 5000, 53);
        await("the closing line", () -> "T4.48".equals(get("currentLine")) && num("menuMode") == 0, 5000, -1);
    }

    @Test
    public void a_choicesThatMoveTheMeterDownGiveTheLowResultPageAndNoReward() throws Exception {
        startConversation();
        await("the HUD meter eases to its start, the middle", () -> num("meterValue") == 50, 5000, -1);
        Thread.sleep(500);
        press(56);                                         // the second option: 7 -50, 14 -50
        choose();
        assertEquals("its reaction: bad", 1, num("failCount"));
        await("the HUD meter falls", () -> num("meterValue") < 30, 5000, -1);
        await("the low result page (label 4)", () -> "T4.47".equals(get("currentText")), 10000, 53);
        await("back to play", () -> num("gameState") == 0 && num("busyFlag") == 0, 10000, 53);
        assertEquals("no reward", 0, num("rewardFlags") & 8);
    }

    @Test
    public void b_choicesThatMoveTheMeterUpGiveTheGoodResultPageAndTheReward() throws Exception {
        startConversation();
        choose();                                          // the first option: 7 +50, 14 +50
        assertEquals("its reaction: great", 1, num("errorCount"));
        await("the HUD meter full", () -> num("meterValue") == 100, 5000, -1);
        assertTrue("the relationship marker moved up", actor2("barValue") > 0);
        await("the good result page (label 2)", () -> "T4.45".equals(get("currentText")), 10000, 53);
        await("the page read", () -> ((Boolean) get("exitPending")).booleanValue(), 5000, 53);
        await("the reward panel", () -> num("animTick") >= 1000 && ((Boolean) get("tallPanel")).booleanValue(), 5000, -1);
        await("the reward taken, back to play", () -> num("gameState") == 0 && num("busyFlag") == 0, 10000, 53);
        assertEquals("reward bit 3", 8, num("rewardFlags") & 8);
    }

    @Test
    public void c_key7InTheBlinkPhaseStartsTheMeterRoundWhichShowsItsSummaryAndReturnsToPlay() throws Exception {
        startConversation();
        choose();                                          // the first option: one rise (14 +50)
        await("the meter round", () -> num("gameState") == 8, 20000, 55);
        Object[] buttons = (Object[]) get("buttons");
        java.lang.reflect.Field anim = buttons[0].getClass().getDeclaredField("index");
        anim.setAccessible(true);
        await("its summary (buttons[0] on animation 10 in the round)",
                () -> anim.getInt(buttons[0]) == 10 && ((Boolean) get("bonusRound")).booleanValue(),
                3000, -1);
        await("the HUD meter at 50 + 10 x one rise", () -> num("meterValue") == 60, 5000, -1);
        await("back to play", () -> num("gameState") == 0 && !((Boolean) get("bonusRound")).booleanValue(), 5000, 53);
    }
}
