import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The redraw of the level's tiles over a unit (GameEngine.redrawTileArea with includeTiles) on the
 * first level: only where the range meets a type-20 actor's box, given in the screen pixels that
 * Actor2.updateScreenPos keeps, are tiles drawn.
 */
public class RedrawJobTest extends MidletDriver {

    @Test
    public void aRangeReachingBelowATypeTwentyBoxRedrawsWhereTheyMeet() throws Exception {
        toNewGame();
        ClassLoader loader = engine.getClassLoader();
        Class<?> actors = loader.loadClass("Actor2"), view = loader.loadClass("Actor");
        Method scrollX = view.getDeclaredMethod("scrollX"), scrollY = view.getDeclaredMethod("scrollY");
        scrollX.setAccessible(true);
        scrollY.setAccessible(true);
        int sx = (Integer) scrollX.invoke(null), sy = (Integer) scrollY.invoke(null);
        Method create = actors.getMethod("createActor", int.class, int[].class), id = actors.getMethod("nextFreeId");
        create.setAccessible(true);
        id.setAccessible(true);
        // an 18 x 18 box at (18, 18) on the screen, given as a level record gives it (world pixels)
        Object box = create.invoke(null, 1, new int[] {20, (Integer) id.invoke(null), sx + 18, sy + 18, 18, 18});
        for (long end = System.currentTimeMillis() + 5000; (Integer) field(box, "screenX") != 18 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        Method redraw = engine.getMethod("redrawTileArea", int[].class, boolean.class);
        assertTrue("a unit from y 18 to 60 meets the box: its rows are redrawn",
                (Boolean) redraw.invoke(null, new int[] {18, 18, 26, 60}, true));
        Method unlink = actors.getDeclaredMethod("unlink");
        unlink.setAccessible(true);
        unlink.invoke(box);
    }
}
