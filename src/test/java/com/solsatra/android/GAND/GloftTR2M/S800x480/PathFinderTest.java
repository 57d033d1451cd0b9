/*
 * Checks the grid search on a 5-wide byte grid: finder() sets it up and searches between cells
 * (0,0) and (4,0), and each test reads back the stored path, goal first, or an empty path.
 */
package com.solsatra.android.GAND.GloftTR2M.S800x480;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PathFinderTest
{
    private static final int W = 5;

    private static PathFinder finder(byte[] grid)
    {
        PathFinder finder = new PathFinder();
        // Height is the grid length over W: 3 rows in the first test, 2 in the closed one.
        finder.configure(W, grid.length / W, grid, 10, 14, 0, 4);
        finder.findPath(0, 0, 4, 0);
        return finder;
    }

    @Test
    public void findsTheShortestWayRoundAnObstacle()
    {
        byte[] grid = {
            0, 0, 1, 0, 0,
            0, 0, 1, 0, 0,
            0, 0, 0, 0, 0 };
        PathFinder finder = finder(grid);

        // down to the gap under the wall and up again: 8 steps, 9 cells, goal first
        assertEquals(9, finder.getPathLength());
        assertEquals(4, finder.getPathX(0));
        assertEquals(0, finder.getPathX(8));
        for (int i = 1; i < 9; i++)
        {
            int dx = finder.getPathX(i) - finder.getPathX(i - 1);
            int dy = finder.getPathY(i) - finder.getPathY(i - 1);
            // Each pair of neighbouring cells differs by one on a single axis, and each cell after
            // the first is free (0).
            assertEquals(1, Math.abs(dx) + Math.abs(dy));
            assertEquals(0, grid[finder.getPathY(i) * W + finder.getPathX(i)]);
        }
    }

    @Test
    public void findsNoWayThroughAClosedWall()
    {
        byte[] grid = {
            0, 0, 1, 0, 0,
            0, 0, 1, 0, 0 };

        assertEquals(0, finder(grid).getPathLength());
    }
}
