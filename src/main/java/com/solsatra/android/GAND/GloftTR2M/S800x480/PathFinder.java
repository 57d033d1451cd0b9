package com.solsatra.android.GAND.GloftTR2M.S800x480;

// A* search over a grid of cells; cells whose block byte matches the mask are impassable.
final class PathFinder
{
  // x/y offsets: four straight directions followed by four diagonals
  private static int[] DIRECTIONS = { 0, -1, 0, 1, -1, 0, 1, 0, -1, -1, 1, -1, -1, 1, 1, 1 };
  private short[] parent;
  private short[] prev;
  private short[] next;
  private short[] cost;
  private short[] heuristic;
  private int openHead;
  private short[] path;
  private int pathLength;
  private int width;
  private int height;
  private int straightCost;
  private int diagonalCost;
  private int turnPenalty;
  private int directionCount;
  private byte[] blockData;
  private int blockMask;
  private boolean configured = false;
  
  public PathFinder() {}
  
  private int index(int paramInt1, int paramInt2)
  {
    return this.width * paramInt2 + paramInt1;
  }
  
  // Inserts a cell into the open list, kept sorted by cost + heuristic.
  private void insertOpen(int paramInt)
  {
    if (this.openHead != -1)
    {
      int i = this.cost[paramInt];
      int j = this.heuristic[paramInt] + i;
      for (int k = this.openHead; k != -1; k = this.next[k]) {
        if (j < this.cost[k] + this.heuristic[k])
        {
          if (this.prev[k] == -1) {
            this.openHead = paramInt;
          } else {
            this.next[this.prev[k]] = ((short)paramInt);
          }
          this.prev[paramInt] = this.prev[k];
          this.next[paramInt] = ((short)k);
          this.prev[k] = ((short)paramInt);
          return;
        }
        if (this.next[k] == -1)
        {
          this.next[k] = ((short)paramInt);
          this.prev[paramInt] = ((short)k);
          return;
        }
      }
    }
    else
    {
      this.openHead = paramInt;
    }
  }
  
  private void removeOpen(int paramInt)
  {
    if (this.next[paramInt] != -1) {
      this.prev[this.next[paramInt]] = this.prev[paramInt];
    }
    if (this.openHead == paramInt) {
      this.openHead = this.next[paramInt];
    } else if (this.prev[paramInt] != -1) {
      this.next[this.prev[paramInt]] = this.next[paramInt];
    }
    this.prev[paramInt] = -1;
    this.next[paramInt] = -1;
  }
  
  public final void configure(int paramInt1, int paramInt2, byte[] paramArrayOfByte, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    GLLib.debugCheck();
    this.width = paramInt1;
    this.height = paramInt2;
    this.blockData = paramArrayOfByte;
    this.blockMask = -1;
    this.straightCost = paramInt3;
    this.diagonalCost = paramInt4;
    this.turnPenalty = paramInt5;
    this.directionCount = paramInt6;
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
  
  final int getPathLength()
  {
    boolean bool = this.configured;
    GLLib.debugCheck();
    return this.pathLength + 1;
  }
  
  final int getPathX(int paramInt)
  {
    boolean bool = this.configured;
    GLLib.debugCheck();
    return this.path[paramInt] % this.width;
  }
  
  final void findPath(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    int i = this.width;
    int j = this.height;
    boolean bool = this.configured;
    GLLib.debugCheck();
    int k = 0;
    for (int m = 0; m < FeatureFlags.maxPathNodes; m++)
    {
      this.parent[m] = -1;
      this.prev[m] = -1;
      this.next[m] = -1;
      this.cost[m] = 0;
      this.heuristic[m] = 0;
      this.path[m] = 0;
    }
    this.openHead = -1;
    int m = paramInt2 * i + paramInt1;
    int n;
    while (m != -1)
    {
      removeOpen(m);
      int i1 = this.cost[m];
      this.cost[m] = -1;
      this.heuristic[m] = -1;
      int i2 = m % i;
      n = m / i;
      if ((i2 == paramInt3) && (n == paramInt4)) {
        break;
      }
      for (int i5 = 0; i5 < this.directionCount; i5++)
      {
        int i3 = i2 + DIRECTIONS[(i5 << 1)];
        int i4 = n + DIRECTIONS[((i5 << 1) + 1)];
        if ((i3 >= 0) && (i3 < i) && (i4 >= 0) && (i4 < j))
        {
          int i6 = i4 * i + i3;
          if (this.cost[i6] == -1) {
            continue;
          }
          int i7 = this.straightCost;
          if (i5 >= 4)
          {
            // diagonal moves may not cut past a blocked corner
            i7 = this.diagonalCost;
            int i8 = m % i;
            int i9 = m / i;
            if (i5 == 4)
            {
              if ((this.blockData[index(i8 - 1, i9)] & this.blockMask) != 0) {
                continue;
              }
              if ((this.blockData[index(i8, i9 - 1)] & this.blockMask) != 0) {
                continue;
              }
            }
            else if (i5 == 5)
            {
              if ((this.blockData[index(i8 + 1, i9)] & this.blockMask) != 0) {
                continue;
              }
              if ((this.blockData[index(i8, i9 - 1)] & this.blockMask) != 0) {
                continue;
              }
            }
            else if (i5 == 6)
            {
              if ((this.blockData[index(i8 - 1, i9)] & this.blockMask) != 0) {
                continue;
              }
              if ((this.blockData[index(i8, i9 + 1)] & this.blockMask) != 0) {
                continue;
              }
            }
            else if (i5 == 7)
            {
              if ((this.blockData[index(i8 + 1, i9)] & this.blockMask) != 0) {
                continue;
              }
              if ((this.blockData[index(i8, i9 + 1)] & this.blockMask) != 0) {
                continue;
              }
            }
          }
          if ((this.blockData[index(i3, i4)] & this.blockMask) == 0)
          {
            int i9 = i1 + i7;
            if (k != i5) {
              i9 += this.turnPenalty;
            }
            int i10 = Math.abs(i3 - paramInt3);
            int i12 = Math.abs(i4 - paramInt4);
            int i11;
            if (this.directionCount == 4) {
              i11 = (i10 + i12) * this.straightCost;
            } else if (i10 > i12) {
              i11 = this.diagonalCost * i12 + (i10 - i12) * this.straightCost;
            } else {
              i11 = this.diagonalCost * i10 + (i12 - i10) * this.straightCost;
            }
            if ((this.prev[i6] == -1) && (this.next[i6] == -1) && (this.openHead != i6))
            {
              this.parent[i6] = ((short)m);
              this.cost[i6] = ((short)i9);
              this.heuristic[i6] = ((short)i11);
              insertOpen(i6);
            }
            else if (this.cost[i6] > i9)
            {
              this.parent[i6] = ((short)m);
              this.cost[i6] = ((short)i9);
              removeOpen(i6);
              insertOpen(i6);
            }
          }
        }
      }
      m = this.openHead;
      if (m != -1)
      {
        // direction taken to reach the next cell, used for the turn penalty
        n = this.parent[m];
        if (m % i != n % i)
        {
          if (m % i > n % i) {
            k = 3;
          } else {
            k = 2;
          }
        }
        else if (m / i != n / i) {
          if (m / i > n / i) {
            k = 1;
          } else {
            k = 0;
          }
        } else {
          k = 0;
        }
      }
    }
    if (m == -1)
    {
      this.pathLength = -1;
    }
    else
    {
      this.pathLength = 0;
      while (m != -1)
      {
        int i6 = m % i;
        int i9 = m / i;
        this.path[(this.pathLength++)] = ((short)index(i6, i9));
        m = this.parent[m];
      }
      this.pathLength -= 1;
    }
  }
  
  final int getPathY(int paramInt)
  {
    boolean bool = this.configured;
    GLLib.debugCheck();
    return this.path[paramInt] / this.width;
  }
}
