/*
 * Draws one frame of a horizontal sprite strip as a textured quad turned to face the scene
 * heading. The constructor fills the shared vertex array with the quad's corners, centred on zero
 * in fixed point. render picks a frame from the elapsed time and writes that frame's texel
 * rectangle into the same array. It then composes a rotation and a lift into the caller's
 * transform before drawing.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public final class AnimatedSprite3D
{
	private Texture texture;
	private int frameCount;
	private float frameRate;
	private float height;
	private int originX;
	private int originY;
	private int frameWidth;
	private int frameHeight;
	private int[] vertices = new int[23];
	private AffineTrans transform = new AffineTrans();

	public AnimatedSprite3D(Texture texture, int originX, int originY, int totalWidth, int frameHeight, int frameCount, float frameRate, float width, float height)
	{
		this.texture = texture;
		this.height = height;

		vertices[0] = -33554431;
		vertices[1] = 67186704;

		float offsetX = width * 0.5F;
		float offsetY = height * 0.5F;
		vertices[2] = Renderer3D.toFixed(-offsetX);
		vertices[3] = Renderer3D.toFixed(-offsetY);
		vertices[4] = 0;
		vertices[5] = Renderer3D.toFixed(-offsetX);
		vertices[6] = Renderer3D.toFixed(offsetY);
		vertices[7] = 0;
		vertices[8] = Renderer3D.toFixed(offsetX);
		vertices[9] = Renderer3D.toFixed(offsetY);
		vertices[10] = 0;
		vertices[11] = Renderer3D.toFixed(offsetX);
		vertices[12] = Renderer3D.toFixed(-offsetY);
		vertices[13] = 0;

		// texture coordinates, filled per frame in render()
		vertices[14] = 0;
		vertices[15] = 0;
		vertices[16] = 0;
		vertices[17] = 0;
		vertices[18] = 0;
		vertices[19] = 0;
		vertices[20] = 0;
		vertices[21] = 0;

		vertices[22] = -2147483648;

		this.frameCount = frameCount;
		this.frameRate = frameRate;
		this.originX = originX;
		this.originY = originY;
		this.frameHeight = frameHeight;
		// Integer division: a 100-pixel strip of 3 frames gives 33-pixel frames, and a frameCount
		// of 0 throws ArithmeticException here.
		frameWidth = totalWidth / frameCount;
	}

	public final float getDuration()
	{
		return frameCount / frameRate;
	}
	
	public final int getFrameAt(float time)
	{
		return time > 0 ? (int) (time * frameRate / frameCount) : 0;
	}

	public final void render(Graphics3D g3d, AffineTrans transform, float time)
	{
		// Loops over the frames: at 10 fps with 4 frames, time 0.75 gives 7.5 % 4 = 3.5, which is
		// cast to 3. Non-positive time stays on frame 0.
		int frame = time > 0 ? (int)((time * frameRate) % frameCount) : 0;
		if ((frame < 0) || (frame >= frameCount))
			throw new IllegalArgumentException("Bad frame index: " + frame);

		int i = frameWidth * frame;
		int width = frameWidth;
		int height = frameHeight - 1;
		// Texel corners follow the same order as the vertex corners set in the constructor. The -1
		// keeps the right and bottom edges inside the frame.
		vertices[14] = originX + i;
		vertices[15] = originY + height;
		vertices[16] = originX + i;
		vertices[17] = originY;
		vertices[18] = originX + i + (width - 1);
		vertices[19] = originY;
		vertices[20] = originX + i + (width - 1);
		vertices[21] = originY + height;

		// 11.377778 = 4096 / 360, degrees to engine angle units
		this.transform.setIdentity();
		this.transform.rotationY((int)(11.377778F * MathUtil.radToDeg(SceneManager.getHeading())));
		// The caller's transform is changed in place. After the yaw it is shifted along Y by half
		// the height, so the quad spans 0 to height instead of being centred.
		transform.mul(this.transform);
		this.transform.setIdentity();
		this.transform.m13 = Renderer3D.toFixed(this.height/2.0f);
		transform.mul(this.transform);

		Renderer3D.drawTextured(g3d, texture, vertices, transform, true);
	}
}
