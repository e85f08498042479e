// Stand-in for the phone's MascotCapsule Micro3D v3 renderer (no registry serves it): binds to a
// Graphics and draws nothing.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
   private Graphics target;

   public void bind(Graphics g) {
      target = g;
   }

   public void release(Graphics g) {
      target = null;
   }

   public void flush() {
   }

   /**
    * Draws nothing here; Micro3D renders the figure.
    */
   public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
   }

   public void drawCommandList(Texture texture, int x, int y, FigureLayout layout, Effect3D effect, int[] commands) {
   }
}
