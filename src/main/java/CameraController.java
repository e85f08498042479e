/*
 * Drives one camera through two 3D APIs at once: an M3G Camera with its transform, and a
 * MascotCapsule FigureLayout. setupPerspective must run first to fix the field of view, aspect,
 * far distance and screen centre. updateCamera then places the eye on an orbit around a target and
 * fills viewMatrix, which projectPoints, getDepthScale and the eye getters read. All state is
 * static, and the transform objects are reused on every call.
 */
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

/** Static camera state: view matrix, projection and figure layout. */
public final class CameraController {
    private static float upX = 0.0F;
    private static float upY = 1.0F;
    private static float upZ = 0.0F;
    private static float fovDegrees;
    private static float tanHalfFov;
    private static float yaw;
    private static float far;
    private static float zoom;
    private static final Camera camera = new Camera();
    private static final Transform viewTransform = new Transform();
    private static final Transform inverseTransform = new Transform();
    private static final float[] viewMatrix = new float[16];
    private static final FigureLayout figureLayout = new FigureLayout();
    private static final Vector3D eyeVec = new Vector3D();
    private static final Vector3D lookVec = new Vector3D();
    private static final Vector3D upVec = new Vector3D();
    
    public static void setupPerspective(float fovDeg, int x, int y, int w, int h, float near, float farZ) {
        fovDegrees = fovDeg;
        far = farZ;
        zoom = 1.0F;
        // h must be nonzero; a 176 by 208 viewport, for example, gives an aspect of about 0.846.
        float aspect = (float) w / h;
        tanHalfFov = (float) Math.tan(MathUtil.degToRad(fovDeg / 2.0F));
        camera.setPerspective(fovDeg, aspect, 1.0F, farZ);
        figureLayout.setCenter(x + w / 2, y + h / 2);
        // Clamps the fixed-point planes so that near is at least 1, far exceeds near, and far fits
        // in a short.
        int asymNear = Math.max(1, Renderer3D.toFixed(1.0F));
        int asymFar = Math.max(asymNear + 1, Math.min(Renderer3D.toFixed(farZ), Short.MAX_VALUE));
        // Degrees are scaled by 11.377778 for FigureLayout, so a 60 degree field of view becomes
        // 682.
        figureLayout.setPerspective(asymNear, asymFar, (int) (11.377778F * fovDeg));
    }

    public static void updateCamera(float camX, float camY, float camZ, float yawDeg, float camDist, float heightOffset) {
        yaw = yawDeg;
        // The eye sits camDist behind the target along the yaw direction and heightOffset above
        // it. Yaw 0 and distance 10 put it at (camX, camY + heightOffset, camZ - 10), looking
        // toward +Z.
        float posX = camX - (camDist * ((float) Math.sin(MathUtil.degToRad(yawDeg))));
        float posY = heightOffset + camY;
        float posZ = camZ - (camDist * ((float) Math.cos(MathUtil.degToRad(yawDeg))));
        float targetX = camX;
        float targetY = camY;
        float targetZ = camZ;
        float forwardX = targetX - posX;
        float forwardY = targetY - posY;
        float forwardZ = targetZ - posZ;
        // camDist must be nonzero; otherwise the forward length is zero and its inverse is
        // infinite.
        float invLen = 1.0F / ((float) Math.sqrt((forwardX * forwardX) + (forwardY * forwardY) + (forwardZ * forwardZ)));
        float f = forwardX * invLen;
        float f2 = forwardY * invLen;
        float f3 = forwardZ * invLen;
        // Right is forward crossed with a world up of (0, 1, 0). Only upY enters, so rightY is
        // zero and the right vector stays horizontal; up is then right crossed with forward.
        float rightX = (-upY * f3) + (0.0F * f2);
        float rightY = (0.0F * f3) - (0.0F * f);
        float rightZ = (0.0F * f2) + (upY * f);
        float invRightLen = 1.0F / ((float) Math.sqrt((rightX * rightX) + (rightY * rightY) + (rightZ * rightZ)));
        float rX = rightX * invRightLen;
        float rY = rightY * invRightLen;
        float rZ = rightZ * invRightLen;
        float uX = (-f2 * rZ) + (f3 * rY);
        float uY = (f * rZ) - (f3 * rX);
        float uZ = (-f * rY) + (f2 * rX);
        // Stored row-major, the columns are right, up, negated forward and eye position, so this
        // is the camera-to-world transform with the camera looking down its own -Z.
        viewMatrix[0] = rX;
        viewMatrix[1] = uX;
        viewMatrix[2] = -f;
        viewMatrix[3] = posX;
        viewMatrix[4] = rY;
        viewMatrix[5] = uY;
        viewMatrix[6] = -f2;
        viewMatrix[7] = posY;
        viewMatrix[8] = rZ;
        viewMatrix[9] = uZ;
        viewMatrix[10] = -f3;
        viewMatrix[11] = posZ;
        viewMatrix[12] = 0.0F;
        viewMatrix[13] = 0.0F;
        viewMatrix[14] = 0.0F;
        viewMatrix[15] = 1.0F;
        viewTransform.set(viewMatrix);
        Renderer3D.setVector(eyeVec, posX, posY, posZ);
        Renderer3D.setVector(lookVec, f, f2, f3);
        Renderer3D.setVector(upVec, uX, uY, uZ);
        figureLayout.getAffineTrans().lookAt(eyeVec, lookVec, upVec);
    }

    public static FigureLayout getFigureLayout() {
        return figureLayout;
    }

    public static void projectPoints(float[] points) {
        // Inverting gives world-to-camera. The points are x, y, z, w quadruples transformed in
        // place, first into camera space and then by the projection matrix, which overwrites
        // inverseTransform. The results are not divided by w.
        inverseTransform.set(viewTransform);
        inverseTransform.invert();
        inverseTransform.transform(points);
        camera.getProjection(inverseTransform);
        inverseTransform.transform(points);
    }

    public static float getDepthScale() {
        // Splits the unit forward direction into a vertical part (the sine of the pitch) and a
        // horizontal part (the cosine), and combines them with the eye height. For a level view
        // this reduces to 1 - eyeY / (tanHalfFov * far); eyeY 10, far 100 and tanHalfFov 0.5 give
        // 0.8.
        float midY = viewMatrix[7];
        float fnX = -viewMatrix[2];
        float fnY = -viewMatrix[6];
        float fnZ = -viewMatrix[10];
        float horizLen = (float) Math.sqrt((fnX * fnX) + (fnZ * fnZ));
        float invHypotenuseLen = 1.0F / ((float) Math.sqrt((fnY * fnY) + (horizLen * horizLen)));
        float norm2D = fnY * invHypotenuseLen;
        horizLen *= invHypotenuseLen;
        float denom = (norm2D * midY) + (horizLen * far);
        return 1.0F - (((-norm2D) * far) + (horizLen * midY)) / (tanHalfFov * denom);
    }

    public static float getEyeX() {
        return viewMatrix[3];
    }

    public static float getEyeZ() {
        return viewMatrix[11];
    }

    public static float getFov() {
        return fovDegrees;
    }

    public static float getYaw() {
        return yaw;
    }

    public static float getZoom() {
        return zoom;
    }
}
