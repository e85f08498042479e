// Stand-in for the phone's MascotCapsule Micro3D v3 renderer (no registry serves it): keeps the
// texture bytes it is given.
package com.mascotcapsule.micro3d.v3;

public class Texture {
   final byte[] data;
   final boolean forModel;

   public Texture(byte[] data, boolean forModel) {
      this.data = data;
      this.forModel = forModel;
   }
}
