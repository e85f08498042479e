import com.mascotcapsule.micro3d.v3.Graphics3D;

/**
 * Scene node with position, size and angle queries, plus the render entry point.
 */
public interface Node3D
{
    int getType();
    
    void transformPoint(final float p0, final float p1, final float[] p2);
    
    boolean isAncestorOf(final Node3D p0);
    
    float getX();
    
    float getY();
    
    float getZ();
    
    float getRadius();
    
    float computeAngle(final float p0, final float p1);
    
    float getSpeed();
    
    float getHeight();
    
    float getDepth();
    
    void setViewport(final float p0, final float p1, final float p2, final float p3, final float p4);
    
    void setTransform(final float p0, final float p1, final float p2, final float p3, final float p4, final float p5);
    
    void render(final Graphics3D p0, final float p1, final float p2);
}
