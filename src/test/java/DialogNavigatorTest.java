import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A conversation's script runner (MenuModel over DialogNavigator) as GameEngine's loading step
 * and conversation state use it: loaded from an entry of a resource, entered at a label and
 * advanced block by block. Its package-private methods are called through reflection in the
 * MIDlet's class loader, at the main menu, where the game reads no resource.
 */
public class DialogNavigatorTest extends MidletDriver {

    @BeforeClass
    public static void atTheMainMenu() throws Exception {
        toMainMenu();
    }

    static Object call(Object owner, String name, Class<?> type, Object arg) throws Exception {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Method m;
        try {
            m = c.getDeclaredMethod(name, type);
        } catch (NoSuchMethodException e) {
            m = c.getSuperclass().getDeclaredMethod(name, type);   // DialogNavigator's own
        }
        m.setAccessible(true);
        return m.invoke(owner instanceof Class ? null : owner, arg);
    }

    static Object call(Object owner, String name) throws Exception {
        Method m = owner.getClass().getSuperclass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(owner);
    }

    /** A new runner loaded from entry 0 of resource, as step 156 loads each conversation of /DIA. */
    static Object load(String resource) throws Exception {
        java.lang.reflect.Constructor<?> c = engine.getClassLoader().loadClass("MenuModel").getDeclaredConstructor();
        c.setAccessible(true);
        Object runner = c.newInstance();
        call(engine, "openResource", String.class, resource);
        call(runner, "load", int.class, 0);
        return runner;
    }

    static int textId(Object runner) throws Exception {
        Method m = runner.getClass().getDeclaredMethod("getTextId");
        m.setAccessible(true);
        return ((Integer) m.invoke(runner)).intValue();
    }

    @Test
    public void aConversationWithNoNodesLoadsAndHasNothingToSay() throws Exception {
        // MakeData.py's pack of one entry: its type byte, node count 0, start node 0, and one
        // label (line 0) on block 0, both past the end; written beside /DIA, where the game's
        // resources are read
        File file = new File(new File(engine.getClassLoader().getResource("DIA").toURI()).getParentFile(), "NONODES");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 0, 1, 0, 0, 0, 14, 0, 0, 0, 26, 0, 0, 0,
                    0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        }
        try {
            Object runner = load("/NONODES");
            call(runner, "enterLabel", int.class, 0);
            assertEquals("nothing to advance to", false, call(runner, "advance"));
            assertEquals("no text", -1, textId(runner));
        } finally {
            file.delete();
        }
    }

    @Test
    public void aBranchThatEndsWithAResumeIndexGoesOnInThatLabel() throws Exception {
        // conversation 0 of /DIA: labels 1 and 2 lead to the result pages 4 and 5 (their texts
        // 4.7 and 4.8), which are unchanged blocks, so entering a label leaves no current node
        Object runner = load("/DIA");
        call(runner, "enterLabel", int.class, 1);
        assertEquals(true, call(runner, "advance"));
        assertEquals(4 << 8 | 7, textId(runner));
        java.lang.reflect.Field resume = runner.getClass().getSuperclass().getDeclaredField("resumeIndex");
        resume.setAccessible(true);
        resume.setInt(runner, 2);                    // the page 4 branch ends: on to label 2
        assertEquals(true, call(runner, "advance"));
        assertEquals(4 << 8 | 8, textId(runner));
    }
}
