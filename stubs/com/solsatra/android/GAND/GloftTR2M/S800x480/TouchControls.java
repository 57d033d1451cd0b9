package com.solsatra.android.GAND.GloftTR2M.S800x480;

/**
 * Stand-in for the wrapper's on-screen touch pad, which the engine forwards its pointer events
 * to. The game reads its own touch zones, so the pad has nothing to do here.
 */
final class TouchControls
{
  static void onPointerPressed(int x, int y)
  {
  }

  static void onPointerDragged(int x, int y)
  {
  }

  static void onPointerReleased(int x, int y)
  {
  }
}
