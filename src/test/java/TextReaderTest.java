import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The text readers, called at the main menu (nothing else reading then): a text slot stored under
 * another number than the one requested, and the string table read while a pack is open.
 */
public class TextReaderTest extends MidletDriver {

    static Object call(String name, Class<?> type, Object arg) throws Exception {
        java.lang.reflect.Method m = type == null ? engine.getDeclaredMethod(name) : engine.getDeclaredMethod(name, type);
        m.setAccessible(true);
        return type == null ? m.invoke(null) : m.invoke(null, arg);
    }

    static void atMenu() throws Exception {
        if (screen() != 38) {
            toMainMenu();
        }
    }

    @Test
    public void aSlotStoredUnderAnotherNumberIsReadByTheRequestedOne() throws Exception {
        atMenu();
        byte[] entry = {40, 1, 0, 0, 0, 2, 0, 0, 0, 'O', 'K'};   // stored as slot 40: one string, ending at 2
        int stored = (Integer) call("readSlot", java.io.InputStream.class, new java.io.ByteArrayInputStream(entry));
        ((int[]) get("textSlotIndex"))[41] = stored;             // as loadToSlot(path, 41) records it
        assertEquals("OK", call("readString", int.class, 41 << 8));
    }

    @Test
    public void theStringTableLeavesAnOpenPackWhereItWas() throws Exception {
        atMenu();
        call("openResource", String.class, "/52");
        byte[] wanted = (byte[]) call("readEntry", int.class, 4);
        call("readEntry", int.class, 2);
        java.lang.reflect.Field table = engine.getDeclaredField("dataTables");
        table.setAccessible(true);
        table.set(null, null);
        call("loadStringTable", String.class, "/0");             // /0 read while /52 stands after entry 2
        byte[] read = (byte[]) call("readEntry", int.class, 4);
        call("closeChunk", null, null);
        assertArrayEquals("entry 4 of /52", wanted, read);
        assertEquals("the string table", "S3", call("getString", int.class, 3));
    }
}
