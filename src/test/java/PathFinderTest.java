import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * An NPC's route as GameEngine.newPathFinder sets it up: the level's collision bytes, row by row
 * with mapWidth cells a row, blocked under isBlocked's mask 39. A wall at column 2 has its only
 * gap in the bottom row, so the route from the top-left to the top-right must go through it.
 */
public class PathFinderTest {

    static final int W = 5, H = 5;

    @Test
    public void routesAroundAWall() {
        byte[] grid = new byte[(W + 1) * (H + 1)];   // sized as buildCollisionMaps sizes it
        for (int y = 0; y < 4; y++) {
            grid[y * W + 2] = (byte) (y % 2 == 0 ? 1 : 2);   // tile bit 1, actor bit 2
        }
        grid[4 * W + 2] = 8;   // bit 8 alone does not block
        PathFinder finder = new PathFinder(W, H, grid, 39);

        finder.findPath(0, 0, 0, 4, 0);
        int n = finder.getLength();
        assertTrue("a route was found", n > 0);
        // index 0 is the goal, the last index the start; handleWalk reads it from the end
        assertEquals(4, finder.getX(0));
        assertEquals(0, finder.getY(0));
        assertEquals(0, finder.getX(n - 1));
        assertEquals(0, finder.getY(n - 1));
        boolean throughGap = false;
        for (int i = 0; i < n; i++) {
            int x = finder.getX(i), y = finder.getY(i);
            assertEquals("free cell", 0, grid[y * W + x] & 39);
            throughGap |= x == 2 && y == 4;
            if (i > 0) {
                int px = finder.getX(i - 1), py = finder.getY(i - 1);
                assertTrue("one step", Math.abs(x - px) <= 1 && Math.abs(y - py) <= 1 && (x != px || y != py));
                // a diagonal step never cuts past a blocked corner
                assertEquals(0, (grid[py * W + x] | grid[y * W + px]) & 39);
            }
        }
        assertTrue("the route goes through the gap", throughGap);

        // a new goal reuses the finder, as handleWalk does when the goal cell changes
        grid[4 * W + 2] = 1;
        finder.findPath(0, 0, 0, 4, 0);
        assertEquals("no route once the gap is closed", 0, finder.getLength());
        finder.findPath(0, 4, 0, 1, 0);
        assertEquals(5, finder.getLength());
    }

    /**
     * In a 3 by 4 grid blocked at (1, 1) and (1, 3), from the bottom right (2, 3) to the top left
     * (0, 0), the two shortest routes have five straight steps (the diagonals cut past blocked
     * corners): straight up the right side and then left along the top turns once, up one, left
     * along row 2 and up the left side turns twice. Starting upward (startDir 0, as handleWalk
     * passes it), the route with one turn wins.
     */
    @Test
    public void keepsGoingUpRatherThanTurning() {
        byte[] grid = new byte[(3 + 1) * (4 + 1)];
        grid[1 * 3 + 1] = 1;
        grid[3 * 3 + 1] = 1;
        PathFinder finder = new PathFinder(3, 4, grid, 39);

        finder.findPath(2, 3, 0, 0, 0);
        StringBuilder route = new StringBuilder();
        for (int i = finder.getLength() - 1; i >= 0; i--) {
            route.append("(" + finder.getX(i) + "," + finder.getY(i) + ")");
        }
        assertEquals("(2,3)(2,2)(2,1)(2,0)(1,0)(0,0)", route.toString());
    }
}
