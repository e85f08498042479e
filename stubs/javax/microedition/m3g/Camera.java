// Stand-in for the phone's M3G renderer (JSR-184, no registry serves it): a perspective camera whose
// projection matrix is computed for real; it draws nothing.
package javax.microedition.m3g;

public class Camera {
   private float fovy = 60, aspect = 1, near = 1, far = 100;

   public void setPerspective(float fovy, float aspectRatio, float near, float far) {
      this.fovy = fovy;
      this.aspect = aspectRatio;
      this.near = near;
      this.far = far;
   }

   /** Fills the transform with the perspective projection. */
   public void getProjection(Transform t) {
      // Takes any values here; M3G throws IllegalArgumentException for any argument that is not
      // above zero.
      float f = (float) (1.0 / Math.tan(Math.toRadians(fovy) / 2));
      t.set(new float[] {
         f / aspect, 0, 0, 0,
         0, f, 0, 0,
         0, 0, -(far + near) / (far - near), -2 * far * near / (far - near),
         0, 0, -1, 0});
   }
}
