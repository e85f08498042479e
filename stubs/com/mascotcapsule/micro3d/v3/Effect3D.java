// Stand-in for the phone's MascotCapsule Micro3D v3 renderer (no registry serves it): keeps its flag.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
   boolean transparency;

   public void setTransparency(boolean transparency) {
      this.transparency = transparency;
   }
}
