/*
 * Describes a body for physics on the X and Z axes. Collision code can test contact and read
 * velocity at a point, inverse mass and inertia, restitution and energy. It can then apply
 * impulses and damage, and render draws the body through MascotCapsule Graphics3D.
 */
import com.mascotcapsule.micro3d.v3.Graphics3D;

public interface Node3D
{
    int getType();
    
    void getPointVelocity(final float p0, final float p1, final float[] p2);
    
    boolean touches(final Node3D p0);
    
    float getInverseMass();
    
    float getInverseInertia();
    
    float getX();
    
    float getZ();
    
    float distanceTo(final float p0, final float p1);
    
    float getBoundingRadius();
    
    float getKineticEnergy();
    
    float getRestitution();
    
    void addDamage(final float p0, final float p1, final float p2, final float p3, final float p4);
    
    void applyImpulse(final float p0, final float p1, final float p2, final float p3, final float p4, final float p5);
    
    void render(final Graphics3D p0, final float p1, final float p2);
}
