// Stand-in for the phone's MascotCapsule Micro3D v3 renderer (no registry serves it): keeps the layout
// it is given; getAffineTrans returns the live transform.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
   private AffineTrans trans = new AffineTrans();
   int centerX, centerY, near, far, angle;

   public void setCenter(int x, int y) {
      centerX = x;
      centerY = y;
   }

   public void setPerspective(int near, int far, int angle) {
      this.near = near;
      this.far = far;
      this.angle = angle;
   }

   public void setAffineTrans(AffineTrans trans) {
      this.trans = trans;
   }

   public AffineTrans getAffineTrans() {
      return trans;
   }
}
