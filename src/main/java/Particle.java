/*
 * Holds one particle's position, velocity and age; it expires once life passes the duration of the
 * shared effect template.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;

public final class Particle {
   static AnimatedSprite3D effectTemplate;
   static AffineTrans scratchTransform;
   static AffineTrans scratchRotation;
   float posX;
   float posY;
   float posZ;
   float velocity;
   float life;

   final boolean isExpired() {
      return this.life > effectTemplate.getDuration();
   }
}
