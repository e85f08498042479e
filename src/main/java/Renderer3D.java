/*
 * Draws command lists and figures through the camera's FigureLayout. For each object it
 * temporarily combines the layout's transform with a per-object transform, then puts the saved
 * transform back after drawing. The static tmpTrans and effect are shared by every call, so draws
 * must not overlap. The transparency set by drawCommands or drawTextured stays on effect and is
 * used by later drawFigure calls.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class Renderer3D
{
   /**
    * Divisor in toFixed; with 200, x = 100.0 gives 100 * 32767 / 200 = 16383.5, which the int cast
    * cuts to 16383.
    */
   private static float scale = 200.0F;

   private static final AffineTrans tmpTrans = new AffineTrans();
   private static final Effect3D effect = new Effect3D();

   public static final void setVector(Vector3D vector, float x, float y, float z)
   {
      vector.set(toFixed(x), toFixed(y), toFixed(z));
   }

   public static final int toFixed(float value)
   {
      return (int)(value * 32767.0F / scale);
   }

   public static final void drawCommands(Graphics3D g3d, int[] commands)
   {
      effect.setTransparency(false);
      g3d.drawCommandList((Texture)null, 0, 0, CameraController.getFigureLayout(), effect, commands);
   }

   public static final void drawTextured(Graphics3D g3d, Texture texture, int[] commands, AffineTrans trans, boolean transparent)
   {
      effect.setTransparency(transparent);
      FigureLayout layout;
      AffineTrans savedTrans = (layout = CameraController.getFigureLayout()).getAffineTrans();
      tmpTrans.set(trans);
      // Computes saved × trans, so vertices pass through the object transform before the layout's
      // own transform.
      tmpTrans.mul(savedTrans, tmpTrans);
      layout.setAffineTrans(tmpTrans);
      g3d.drawCommandList(texture, 0, 0, layout, effect, commands);
      layout.setAffineTrans(savedTrans);
   }

   private static final AffineTrans rotationFix = new AffineTrans();

   static
   {
	  // Built once here and appended after the object transform in every drawFigure call.
	  rotationFix.rotationX(-1024);
   }

   public static final void drawFigure(Graphics3D g3d, Figure figure, AffineTrans trs)
   {
      FigureLayout layout;
      AffineTrans trs_backup = (layout = CameraController.getFigureLayout()).getAffineTrans();
      if (trs != null)
      {
         tmpTrans.set(trs);
      }
      else
      {
         tmpTrans.setIdentity();
      }

      tmpTrans.mul(trs_backup, tmpTrans);
      tmpTrans.mul(rotationFix);
      layout.setAffineTrans(tmpTrans);
      g3d.renderFigure(figure, 0, 0, layout, effect);
      layout.setAffineTrans(trs_backup);
   }
}
