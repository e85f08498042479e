// Stand-in for the phone's MascotCapsule Micro3D v3 renderer (no registry serves it): keeps the model
// bytes and texture it is given.
package com.mascotcapsule.micro3d.v3;

public class Figure {
   final byte[] data;
   Texture texture;

   public Figure(byte[] data) {
      this.data = data;
   }

   public void setTexture(Texture texture) {
      this.texture = texture;
   }
}
