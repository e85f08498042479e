// Stand-in for the phone's MascotCapsule Micro3D v3 renderer (no registry serves it): a 3x4 affine
// matrix in 4096 fixed point, with the math the game reads back computed for real.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
   public int m00, m01, m02, m03;
   public int m10, m11, m12, m13;
   public int m20, m21, m22, m23;

   public AffineTrans() {
      setIdentity();
   }

   public void setIdentity() {
      m00 = m11 = m22 = 4096;
      m01 = m02 = m03 = m10 = m12 = m13 = m20 = m21 = m23 = 0;
   }

   public void set(AffineTrans a) {
      m00 = a.m00; m01 = a.m01; m02 = a.m02; m03 = a.m03;
      m10 = a.m10; m11 = a.m11; m12 = a.m12; m13 = a.m13;
      m20 = a.m20; m21 = a.m21; m22 = a.m22; m23 = a.m23;
   }

   /** this = this * a. */
   public void mul(AffineTrans a) {
      mul(this, a);
   }

   /** this = a * b; either argument may be this. */
   public void mul(AffineTrans a, AffineTrans b) {
      int[] r = new int[12];
      int[] x = {a.m00, a.m01, a.m02, a.m03, a.m10, a.m11, a.m12, a.m13, a.m20, a.m21, a.m22, a.m23};
      int[] y = {b.m00, b.m01, b.m02, b.m03, b.m10, b.m11, b.m12, b.m13, b.m20, b.m21, b.m22, b.m23};
      for (int i = 0; i < 3; i++) {
         for (int j = 0; j < 4; j++) {
            long s = (long) x[i * 4] * y[j] + (long) x[i * 4 + 1] * y[4 + j] + (long) x[i * 4 + 2] * y[8 + j];
            r[i * 4 + j] = (int) (s >> 12) + (j == 3 ? x[i * 4 + 3] : 0);
         }
      }
      m00 = r[0]; m01 = r[1]; m02 = r[2]; m03 = r[3];
      m10 = r[4]; m11 = r[5]; m12 = r[6]; m13 = r[7];
      m20 = r[8]; m21 = r[9]; m22 = r[10]; m23 = r[11];
   }

   private static int cos(int angle) {
      return (int) Math.round(4096.0 * Math.cos(angle * Math.PI / 2048.0));
   }

   private static int sin(int angle) {
      return (int) Math.round(4096.0 * Math.sin(angle * Math.PI / 2048.0));
   }

   /** Sets a rotation about X; 4096 is a full turn. */
   public void rotationX(int angle) {
      setIdentity();
      m11 = m22 = cos(angle);
      m21 = sin(angle);
      m12 = -m21;
   }

   public void rotationY(int angle) {
      setIdentity();
      m00 = m22 = cos(angle);
      m02 = sin(angle);
      m20 = -m02;
   }

   public void rotationZ(int angle) {
      setIdentity();
      m00 = m11 = cos(angle);
      m10 = sin(angle);
      m01 = -m10;
   }

   /** Sets the view transform of an eye at pos looking along look with the given up vector. */
   public void lookAt(Vector3D pos, Vector3D look, Vector3D up) {
      double[] z = unit(-look.x, -look.y, -look.z);
      double[] x = unit(up.y * z[2] - up.z * z[1], up.z * z[0] - up.x * z[2], up.x * z[1] - up.y * z[0]);
      double[] y = {z[1] * x[2] - z[2] * x[1], z[2] * x[0] - z[0] * x[2], z[0] * x[1] - z[1] * x[0]};
      m00 = (int) (4096 * x[0]); m01 = (int) (4096 * x[1]); m02 = (int) (4096 * x[2]);
      m10 = (int) (4096 * y[0]); m11 = (int) (4096 * y[1]); m12 = (int) (4096 * y[2]);
      m20 = (int) (4096 * z[0]); m21 = (int) (4096 * z[1]); m22 = (int) (4096 * z[2]);
      m03 = (int) -(x[0] * pos.x + x[1] * pos.y + x[2] * pos.z);
      m13 = (int) -(y[0] * pos.x + y[1] * pos.y + y[2] * pos.z);
      m23 = (int) -(z[0] * pos.x + z[1] * pos.y + z[2] * pos.z);
   }

   private static double[] unit(double x, double y, double z) {
      double len = Math.sqrt(x * x + y * y + z * z);
      return len == 0 ? new double[] {0, 0, 0} : new double[] {x / len, y / len, z / len};
   }
}
