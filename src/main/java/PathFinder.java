final class PathFinder
{

    /**
     * Pairs of (dx, dy): indices 0-3 are straight moves, 4-7 diagonals, so directionCount 4 limits
     * the search to straight steps.
     */
    private static int[] directionOffsets = {
        0, -1,
        0, 1,
        -1, 0,
        1, 0,
        -1, -1,
        1, -1,
        -1, 1,
        1, 1
    };
    private short[] parent;
    private short[] prev;
    private short[] next;
    private short[] cost;
    private short[] heuristic;
    private int straightCost;
    private int diagonalCost;
    private int turnPenalty;
    private int directionCount;
    private int width;
    private int height;
    private byte[] blocked;
    private int blockMask;
    private short[] path;
    private int pathLength;
    private int openHead;

    public PathFinder()
    {
    }

    /**
     * A search over width * height cells of blocked, row by row; a cell is blocked when its byte
     * has a bit of blockMask. The per-cell arrays hold the 400 cells findPath resets. Steps cost
     * 10 straight and 14 diagonal in all 8 directions, and a turn adds 1.
     */
    public PathFinder(int width, int height, byte[] blocked, int blockMask)
    {
        this.width = width;
        this.height = height;
        this.blocked = blocked;
        this.blockMask = blockMask;
        parent = new short[400];
        prev = new short[400];
        next = new short[400];
        cost = new short[400];
        heuristic = new short[400];
        path = new short[400];
        straightCost = 10;
        diagonalCost = 14;
        turnPenalty = 1;
        directionCount = 8;
    }

    /**
     * A* over a width-by-height grid; on success the path runs from goal back to start, and on
     * failure getLength() returns 0.
     */
    public final void findPath(int startX, int startY, int startDir, int goalX, int goalY)
    {
        int gridWidth = width;
        int gridHeight = height;

        // Every per-cell array is reset for 400 cells, so width * height must not exceed 400.
        for (int i = 0; i < 400; i++) {
            parent[i] = -1;
            prev[i] = -1;
            next[i] = -1;
            cost[i] = 0;
            heuristic[i] = 0;
            path[i] = 0;
        }

        openHead = -1;
        int bestCell = startY * gridWidth + startX;
        int direction = startDir;

        while (bestCell != -1) {
            removeOpen(bestCell);
            int bestCost = cost[bestCell];
            // A cost of -1 marks a cell as closed; it is never reopened.
            cost[bestCell] = -1;
            heuristic[bestCell] = -1;
            int curX = bestCell % gridWidth;
            int curY = bestCell / gridWidth;
            if (curX == goalX && curY == goalY) {
                break;
            }

            int d;

            for (int mvDir = 0; mvDir < directionCount; mvDir++) {
                d = directionOffsets[mvDir << 1];
                int dy = directionOffsets[(mvDir << 1) + 1];
                int mvCost;
                if (d != 0 && dy != 0) {
                    mvCost = diagonalCost;
                } else {
                    mvCost = straightCost;
                }

                int tgtX = d + curX;
                int tgtY = dy + curY;
                if (tgtX < 0 || tgtX >= gridWidth || tgtY < 0 || tgtY >= gridHeight) {
                    continue;
                }

                // Diagonal checks read the two orthogonal neighbours without bounds tests; the
                // target bounds check above keeps them inside the grid.
                if (mvDir >= 4) {
                    // a diagonal step is not allowed to cut past a blocked neighbour
                    int fromY = bestCell / gridWidth;
                    int fromX = bestCell % gridWidth;
                    boolean diagBlocked = false;
                    if (mvDir == 4) { // (dx=-1, dy=-1)
                        boolean ahead = (blocked[fromY * gridWidth + (fromX - 1)] & blockMask) != 0
                            || (blocked[(fromY - 1) * gridWidth + fromX] & blockMask) != 0;
                        if (ahead) {
                            diagBlocked = true;
                        }
                    } else if (mvDir == 5) { // (dx=1, dy=-1)
                        boolean ahead = (blocked[fromY * gridWidth + (fromX + 1)] & blockMask) != 0
                            || (blocked[(fromY - 1) * gridWidth + fromX] & blockMask) != 0;
                        if (ahead) {
                            diagBlocked = true;
                        }
                    } else if (mvDir == 6) { // (dx=-1, dy=1)
                        boolean ahead = (blocked[fromY * gridWidth + (fromX - 1)] & blockMask) != 0
                            || (blocked[(fromY + 1) * gridWidth + fromX] & blockMask) != 0;
                        if (ahead) {
                            diagBlocked = true;
                        }
                    } else if (mvDir == 7) { // (dx=1, dy=1)
                        boolean ahead = (blocked[fromY * gridWidth + (fromX + 1)] & blockMask) != 0
                            || (blocked[(fromY + 1) * gridWidth + fromX] & blockMask) != 0;
                        if (ahead) {
                            diagBlocked = true;
                        }
                    }

                    if (diagBlocked) {
                        continue;
                    }
                }

                int cellAt = tgtY * gridWidth + tgtX;
                if ((blocked[tgtY * gridWidth + tgtX] & blockMask) != 0 || cost[cellAt] == -1) {
                    continue;
                }

                // Changing direction adds turnPenalty, so straighter routes win among equal-length
                // ones.
                int newCost = bestCost + mvCost + (direction == mvDir ? 0 : turnPenalty);

                int hEst;
                int dxAbs = Math.abs(tgtX - goalX);
                int dyAbs = Math.abs(tgtY - goalY);
                // The heuristic matches the move costs: Manhattan distance for 4 directions,
                // octile otherwise. Example: dx=3, dy=1 gives diagonalCost + 2 * straightCost.
                if (directionCount == 4) {
                    // 4-directional (no diagonals)
                    hEst = straightCost * (dxAbs + dyAbs);
                } else if (dxAbs > dyAbs) {
                    // octile distance: more horizontal
                    hEst = diagonalCost * dyAbs + straightCost * (dxAbs - dyAbs);
                } else {
                    // octile distance: more vertical
                    hEst = diagonalCost * dxAbs + straightCost * (dyAbs - dxAbs);
                }

                // A cell that is neither linked nor the head is not yet open; the open list is
                // tracked only through prev/next/openHead.
                if (prev[cellAt] == -1 && next[cellAt] == -1 && openHead != cellAt) {
                    parent[cellAt] = (short)bestCell;
                    cost[cellAt] = (short)newCost;
                    heuristic[cellAt] = (short)hEst;
                    insertOpen(cellAt);
                } else if (cost[cellAt] > newCost) {
                    parent[cellAt] = (short)bestCell;
                    cost[cellAt] = (short)newCost;
                    removeOpen(cellAt);
                    insertOpen(cellAt);
                }
            }

            // The open list is kept sorted by f = g + h, so its head is the next cell to expand.
            bestCell = openHead;
            if (bestCell != -1) {
                short curParent = parent[bestCell];
                // Only four direction codes are produced here, so after a diagonal step the turn
                // penalty compares against a straight code.
                int dx = bestCell % gridWidth - curParent % gridWidth;
                d = bestCell / gridWidth - curParent / gridWidth;
                if (dx != 0) {
                    if (bestCell % gridWidth > curParent % gridWidth) {
                        direction = 3;
                    } else {
                        direction = 2;
                    }
                } else if (d > 0) {
                    direction = 1;
                } else {
                    direction = 0;
                }
            }
        }

        if (bestCell == -1) {
            pathLength = -1;
            return;
        }

        // Reconstruct path by following parent chain
        pathLength = 0;
        // The start cell has parent -1, which ends the walk; path[0] is the goal.
        while (bestCell != -1) {
            int pathX = bestCell % gridWidth;
            int pathY = bestCell / gridWidth;
            path[pathLength++] = (short)(pathY * width + pathX);
            bestCell = parent[bestCell];
        }

        // pathLength becomes the last index, and getLength() adds 1 back; -1 on failure yields 0.
        pathLength--;
    }

    public final int getLength()
    {
        return pathLength + 1;
    }

    public final int getX(int index)
    {
        return path[index] % width;
    }

    public final int getY(int index)
    {
        return path[index] / width;
    }

    /**
     * Ties go after existing entries with equal f, so earlier-inserted cells are expanded first.
     */
    private void insertOpen(int node)
    {
        if (openHead == -1) {
            openHead = node;
            return;
        }

        int nodeCost = cost[node] + heuristic[node];
        int current = openHead;

        // Insert into sorted linked-list by total cost (f = g + h)
        while (current != -1) {
            int currentCost = cost[current] + heuristic[current];
            if (nodeCost < currentCost) {
                // Insert before current
                if (prev[current] == -1) {
                    openHead = node;
                } else {
                    next[prev[current]] = (short)node;
                }
                prev[node] = prev[current];
                next[node] = (short)current;
                prev[current] = (short)node;
                return;
            }
            if (next[current] == -1) {
                // End of list — append
                next[current] = (short)node;
                prev[node] = (short)current;
                return;
            }

            current = next[current];
        }
    }

    /**
     * Only unlinks the node; on a node that is not in the list it just resets its links to -1.
     */
    private void removeOpen(int node)
    {
        if (next[node] != -1) {
            // Node has successor: update successor's prev
            prev[next[node]] = prev[node];
        }

        if (openHead == node) {
            // Node is head: advance head
            openHead = next[node];
        } else if (prev[node] != -1) {
            // Node has predecessor: update predecessor's next
            next[prev[node]] = next[node];
        }

        prev[node] = -1;
        next[node] = -1;
    }
}
