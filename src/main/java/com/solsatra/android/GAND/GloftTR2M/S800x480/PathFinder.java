/*
 * Finds a cheapest route between two cells of a width × height grid with A*, using four or eight
 * move directions, separate straight and diagonal step costs and a penalty for changing direction.
 * configure must run first to store the grid and costs and allocate the per-cell arrays. findPath
 * resets them, grows an open list ordered by cost plus estimate from the start cell, and walks
 * parent links back from the goal into path, which getPathLength, getPathX and getPathY read with
 * step 0 as the goal.
 */
package com.solsatra.android.GAND.GloftTR2M.S800x480;

// A* search over a grid of cells; cells whose block byte matches the mask are impassable.
final class PathFinder
{
  // x/y offsets: four straight directions followed by four diagonals
  private static int[] DIRECTIONS = { 0, -1, 0, 1, -1, 0, 1, 0, -1, -1, 1, -1, -1, 1, 1, 1 };
  /**
   * Cell each cell was reached from; -1 at the start cell, where the route walk stops.
   */
  private short[] parent;
  /**
   * prev and next link the open list with -1 for no neighbour; a cell with both -1 that is not
   * openHead is outside the list.
   */
  private short[] prev;
  private short[] next;
  /**
   * Cost from the start, or -1 once the cell is closed so later expansions skip it; stored as
   * short, so totals must stay below 32768.
   */
  private short[] cost;
  private short[] heuristic;
  private int openHead;
  private short[] path;
  /**
   * One less than the route's cell count; -1 when no route exists or none was searched.
   */
  private int pathLength;
  private int width;
  private int height;
  private int straightCost;
  private int diagonalCost;
  private int turnPenalty;
  private int directionCount;
  private byte[] blockData;
  /**
   * configure sets -1, so any non-zero block byte makes a cell impassable.
   */
  private int blockMask;
  private boolean configured = false;
  
  public PathFinder() {}
  
  private int index(int x, int y)
  {
    return this.width * y + x;
  }
  
  // Inserts a cell into the open list, kept sorted by cost + heuristic.
  private void insertOpen(int cell)
  {
    // Links the cell before the first entry with a strictly higher total, or appends it at the
    // tail, so equal totals keep insertion order; the cell's own links must be -1 on entry.
    if (this.openHead != -1)
    {
      int cellCost = this.cost[cell];
      int estimate = this.heuristic[cell] + cellCost;
      for (int other = this.openHead; other != -1; other = this.next[other]) {
        if (estimate < this.cost[other] + this.heuristic[other])
        {
          if (this.prev[other] == -1) {
            this.openHead = cell;
          } else {
            this.next[this.prev[other]] = ((short)cell);
          }
          this.prev[cell] = this.prev[other];
          this.next[cell] = ((short)other);
          this.prev[other] = ((short)cell);
          return;
        }
        if (this.next[other] == -1)
        {
          this.next[other] = ((short)cell);
          this.prev[cell] = ((short)other);
          return;
        }
      }
    }
    else
    {
      this.openHead = cell;
    }
  }
  
  /**
   * Leaves both links at -1, which is how findPath tells a cell is out of the list; a cell not
   * listed is left unchanged.
   */
  private void removeOpen(int cell)
  {
    if (this.next[cell] != -1) {
      this.prev[this.next[cell]] = this.prev[cell];
    }
    if (this.openHead == cell) {
      this.openHead = this.next[cell];
    } else if (this.prev[cell] != -1) {
      this.next[this.prev[cell]] = this.next[cell];
    }
    this.prev[cell] = -1;
    this.next[cell] = -1;
  }
  
  /**
   * Must run before findPath. The arrays hold FeatureFlags.maxPathNodes cells, so width*height
   * must fit, and cell indices are kept as short; directionCount is 4 for straight moves or 8 to
   * add diagonals.
   */
  public final void configure(int width, int height, byte[] blockData, int straightCost, int diagonalCost, int turnPenalty, int directionCount)
  {
    GLLib.debugCheck();
    this.width = width;
    this.height = height;
    this.blockData = blockData;
    this.blockMask = -1;
    this.straightCost = straightCost;
    this.diagonalCost = diagonalCost;
    this.turnPenalty = turnPenalty;
    this.directionCount = directionCount;
    this.parent = new short[FeatureFlags.maxPathNodes];
    this.prev = new short[FeatureFlags.maxPathNodes];
    this.next = new short[FeatureFlags.maxPathNodes];
    this.cost = new short[FeatureFlags.maxPathNodes];
    this.heuristic = new short[FeatureFlags.maxPathNodes];
    this.openHead = -1;
    this.path = new short[FeatureFlags.maxPathNodes];
    this.pathLength = -1;
    this.configured = true;
  }
  
  /**
   * Cells on the route including start and goal; 0 when none was found.
   */
  final int getPathLength()
  {
    GLLib.debugCheck();
    return this.pathLength + 1;
  }
  
  /**
   * Step 0 is the goal; with width 10, cell 23 gives x 3.
   */
  final int getPathX(int step)
  {
    GLLib.debugCheck();
    return this.path[step] % this.width;
  }
  
  /**
   * The start cell is expanded first without a check against blockData; after that each expansion
   * takes openHead, so the loop stops when the goal is closed or the open list is empty.
   */
  final void findPath(int startX, int startY, int endX, int endY)
  {
    int gridWidth = this.width;
    int gridHeight = this.height;
    GLLib.debugCheck();
    int lastDirection = 0;
    for (int cell = 0; cell < FeatureFlags.maxPathNodes; cell++)
    {
      this.parent[cell] = -1;
      this.prev[cell] = -1;
      this.next[cell] = -1;
      this.cost[cell] = 0;
      this.heuristic[cell] = 0;
      this.path[cell] = 0;
    }
    this.openHead = -1;
    int cell = startY * gridWidth + startX;
    int n;
    while (cell != -1)
    {
      removeOpen(cell);
      int cellCost = this.cost[cell];
      this.cost[cell] = -1;
      this.heuristic[cell] = -1;
      int cellX = cell % gridWidth;
      n = cell / gridWidth;
      if ((cellX == endX) && (n == endY)) {
        break;
      }
      for (int direction = 0; direction < this.directionCount; direction++)
      {
        int nextX = cellX + DIRECTIONS[(direction << 1)];
        int nextY = n + DIRECTIONS[((direction << 1) + 1)];
        if ((nextX >= 0) && (nextX < gridWidth) && (nextY >= 0) && (nextY < gridHeight))
        {
          int nextCell = nextY * gridWidth + nextX;
          if (this.cost[nextCell] == -1) {
            continue;
          }
          int stepCost = this.straightCost;
          if (direction >= 4)
          {
            // diagonal moves may not cut past a blocked corner
            stepCost = this.diagonalCost;
            int fromX = cell % gridWidth;
            int fromY = cell / gridWidth;
            // Direction 4 moves by (-1,-1), so the cells at x-1 and at y-1 must both be free; 5 to
            // 7 check their own pair the same way.
            if (direction == 4)
            {
              if ((this.blockData[index(fromX - 1, fromY)] & this.blockMask) != 0) {
                continue;
              }
              if ((this.blockData[index(fromX, fromY - 1)] & this.blockMask) != 0) {
                continue;
              }
            }
            else if (direction == 5)
            {
              if ((this.blockData[index(fromX + 1, fromY)] & this.blockMask) != 0) {
                continue;
              }
              if ((this.blockData[index(fromX, fromY - 1)] & this.blockMask) != 0) {
                continue;
              }
            }
            else if (direction == 6)
            {
              if ((this.blockData[index(fromX - 1, fromY)] & this.blockMask) != 0) {
                continue;
              }
              if ((this.blockData[index(fromX, fromY + 1)] & this.blockMask) != 0) {
                continue;
              }
            }
            else if (direction == 7)
            {
              if ((this.blockData[index(fromX + 1, fromY)] & this.blockMask) != 0) {
                continue;
              }
              if ((this.blockData[index(fromX, fromY + 1)] & this.blockMask) != 0) {
                continue;
              }
            }
          }
          if ((this.blockData[index(nextX, nextY)] & this.blockMask) == 0)
          {
            int newCost = cellCost + stepCost;
            if (lastDirection != direction) {
              newCost += this.turnPenalty;
            }
            // Manhattan distance for four directions, else diagonal steps along the shorter axis
            // plus straight steps for the rest; e.g. dx 5, dy 2, straight 10, diagonal 14 gives
            // 14*2 + 10*3 = 58.
            int dx = Math.abs(nextX - endX);
            int dy = Math.abs(nextY - endY);
            int estimate;
            if (this.directionCount == 4) {
              estimate = (dx + dy) * this.straightCost;
            } else if (dx > dy) {
              estimate = this.diagonalCost * dy + (dx - dy) * this.straightCost;
            } else {
              estimate = this.diagonalCost * dx + (dy - dx) * this.straightCost;
            }
            // A cell not yet open gets its parent and costs and is inserted; an open cell reached
            // more cheaply takes the new parent and is reinserted to keep the order, its estimate
            // unchanged since the goal is fixed.
            if ((this.prev[nextCell] == -1) && (this.next[nextCell] == -1) && (this.openHead != nextCell))
            {
              this.parent[nextCell] = ((short)cell);
              this.cost[nextCell] = ((short)newCost);
              this.heuristic[nextCell] = ((short)estimate);
              insertOpen(nextCell);
            }
            else if (this.cost[nextCell] > newCost)
            {
              this.parent[nextCell] = ((short)cell);
              this.cost[nextCell] = ((short)newCost);
              removeOpen(nextCell);
              insertOpen(nextCell);
            }
          }
        }
      }
      cell = this.openHead;
      if (cell != -1)
      {
        // direction taken to reach the next cell, used for the turn penalty
        n = this.parent[cell];
        // Larger x gives 3, smaller x 2, else larger y 1 and smaller y 0, matching DIRECTIONS.
        // Only 0 to 3 are ever stored, so every diagonal move pays the turn penalty.
        if (cell % gridWidth != n % gridWidth)
        {
          if (cell % gridWidth > n % gridWidth) {
            lastDirection = 3;
          } else {
            lastDirection = 2;
          }
        }
        else if (cell / gridWidth != n / gridWidth) {
          if (cell / gridWidth > n / gridWidth) {
            lastDirection = 1;
          } else {
            lastDirection = 0;
          }
        } else {
          lastDirection = 0;
        }
      }
    }
    if (cell == -1)
    {
      this.pathLength = -1;
    }
    else
    {
      this.pathLength = 0;
      // Walks parent links from goal to start; start (0,0) to goal (2,0) stores cells 2, 1, 0 and
      // leaves pathLength 2.
      while (cell != -1)
      {
        int x = cell % gridWidth;
        int y = cell / gridWidth;
        this.path[(this.pathLength++)] = ((short)index(x, y));
        cell = this.parent[cell];
      }
      this.pathLength -= 1;
    }
  }
  
  /**
   * Step 0 is the goal; with width 10, cell 23 gives y 2.
   */
  final int getPathY(int step)
  {
    GLLib.debugCheck();
    return this.path[step] / this.width;
  }
}
