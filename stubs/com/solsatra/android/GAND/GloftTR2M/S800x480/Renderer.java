package com.solsatra.android.GAND.GloftTR2M.S800x480;

/**
 * Stand-in for the wrapper's GL renderer set-up. The engine draws into GLLib's back buffer
 * through a.a.b.Graphics, so there is no renderer to prepare.
 */
final class Renderer
{
  static void init(GloftTR2M midlet, GLLib canvas, int width, int height)
  {
  }
}
