// Stand-in for the phone's MascotCapsule Micro3D v3 renderer (no registry serves it): an integer vector.
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
   public int x, y, z;

   public void set(int x, int y, int z) {
      this.x = x;
      this.y = y;
      this.z = z;
   }
}
