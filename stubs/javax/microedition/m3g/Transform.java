// Stand-in for the phone's M3G renderer (JSR-184, no registry serves it): a 4x4 float matrix, row-major,
// with the math the game reads back computed for real.
package javax.microedition.m3g;

public class Transform {
   final float[] m = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

   public void set(float[] matrix) {
      System.arraycopy(matrix, 0, m, 0, 16);
   }

   public void set(Transform t) {
      set(t.m);
   }

   /** Inverts in place by Gauss-Jordan elimination. */
   public void invert() {
      double[][] a = new double[4][8];
      for (int i = 0; i < 4; i++) {
         for (int j = 0; j < 4; j++) {
            a[i][j] = m[i * 4 + j];
         }
         a[i][4 + i] = 1;
      }
      for (int c = 0; c < 4; c++) {
         int p = c;
         for (int r = c + 1; r < 4; r++) {
            if (Math.abs(a[r][c]) > Math.abs(a[p][c])) {
               p = r;
            }
         }
         if (a[p][c] == 0) {
            throw new ArithmeticException("singular transform");
         }
         double[] t = a[p]; a[p] = a[c]; a[c] = t;
         double d = a[c][c];
         for (int j = 0; j < 8; j++) {
            a[c][j] /= d;
         }
         for (int r = 0; r < 4; r++) {
            if (r != c && a[r][c] != 0) {
               double f = a[r][c];
               for (int j = 0; j < 8; j++) {
                  a[r][j] -= f * a[c][j];
               }
            }
         }
      }
      for (int i = 0; i < 4; i++) {
         for (int j = 0; j < 4; j++) {
            m[i * 4 + j] = (float) a[i][4 + j];
         }
      }
   }

   /** Transforms each 4-vector of the array in place. */
   public void transform(float[] v) {
      // Elements left over past a multiple of four are skipped here; M3G throws
      // IllegalArgumentException instead.
      for (int k = 0; k + 3 < v.length; k += 4) {
         float x = v[k], y = v[k + 1], z = v[k + 2], w = v[k + 3];
         for (int i = 0; i < 4; i++) {
            v[k + i] = m[i * 4] * x + m[i * 4 + 1] * y + m[i * 4 + 2] * z + m[i * 4 + 3] * w;
         }
      }
   }
}
