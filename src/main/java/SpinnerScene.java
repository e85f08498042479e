import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scene that flips through a sequence of images, showing each one for a
 * delay, and shows a pulsing progress bar while the last one is shown.
 */
public final class SpinnerScene extends BaseScreen {
	/**
	 * The most recently constructed instance, used by {@link #tickAll}.
	 */
	private static SpinnerScene instance = null;

	/**
	 * Whether the image area should be redrawn at the next paint.
	 */
	private boolean redraw = true;

	/**
	 * Number of frames.
	 */
	private int frameCount;

	/**
	 * Array of animation frames.
	 */
	private Image[] frames;

	/**
	 * Display time of each frame in milliseconds.
	 */
	private int[] delays;

	/**
	 * Whether a key press may skip the shown frame.
	 */
	private boolean looping;

	/**
	 * Whether the scene is active; the animation only advances while set.
	 */
	private boolean active = false;

	/**
	 * Flip angle of the current frame in radians.
	 */
	private float angle = 0.0f;

	/**
	 * Index of the current frame.
	 */
	private int frameIndex;

	/**
	 * Current phase: 0 flipping in, 1 flipping out, 2 done, 3 shown.
	 * 
	 * @see #advance
	 */
	private int phase;

	/**
	 * Remaining display time of the shown frame.
	 */
	private int frameTimer;

	/**
	 * Whether the progress bar is suppressed.
	 */
	private boolean stopped = false;

	/**
	 * Hue of the progress bar.
	 */
	private static int score;

	/**
	 * Direction of the hue change.
	 */
	private static int scoreStep;

	/**
	 * Milliseconds since the last hue change.
	 */
	private static int scoreTicks;

	/**
	 * Number of calls to {@link #tickAll}; determines the progress bar length.
	 */
	private static int tickCount;

	/**
	 * Construct the scene based on a data stream.
	 * 
	 * @param stream The data stream to read from
	 */
	public SpinnerScene(DataInputStream stream) {
		boolean loop = false;
		int count = 0;
		int[] delayValues = null;
		Image[] imageValues = null;

		try {
			// A read failure leaves the frames read so far; count stays as read from the stream,
			// so later frame slots may be null.
			loop = stream.read() > 0;
			count = stream.read();
			delayValues = new int[count];
			imageValues = new Image[count];

			for (int index = 0; index < count; ++index) {
				delayValues[index] = stream.readShort();
				imageValues[index] = GameAssets.readImage(stream);
			}
		} catch (IOException e) { }

		frameCount = count;
		frames = imageValues;
		delays = delayValues;
		looping = loop;
		instance = this;
		frameIndex = 0;
		phase = 0;
		tickCount = 0;
		score = 0;
		scoreTicks = 0;
		scoreStep = 1;
	}

	/**
	 * Start flipping out the shown frame on a key press, if skipping is
	 * enabled and the last frame is not being shown.
	 */
	protected final synchronized void onKey(int code, boolean pressed) {
		// Skipping is blocked on the last frame, where waiting code expects the shown phase to
		// hold.
		if (pressed && looping && phase == 3 && !isLastFrameShown()) {
			phase = 1;
		}
	}

	/**
	 * Deactivate the scene.
	 */
	protected final void onExit() {
		active = false;
	}

	/**
	 * Activate the scene and request a full redraw.
	 */
	protected final void onEnter() {
		redraw = true;
		active = true;
	}

	/**
	 * Advance the animation while the scene is active.
	 */
	protected final void tick(int ms) {
		if (active) {
			// The elapsed argument is ignored; every tick advances by 100 ms.
			advance(100);
		}
	}

	/**
	 * Test if the scene is active and the last frame is being shown.
	 * 
	 * @return Whether this is true
	 */
	private final synchronized boolean isLastFrameShown() {
		return active && phase == 3 && frameIndex == frameCount - 1;
	}

	/**
	 * Test if the last frame is shown and the progress bar is not suppressed.
	 * 
	 * @return Whether this is true
	 */
	private final synchronized boolean isFinished() {
		return !stopped && isLastFrameShown();
	}

	/**
	 * Suppress the progress bar.
	 */
	final synchronized void stop() {
		stopped = true;
	}

	/**
	 * Advance the animation by a number of milliseconds.
	 * 
	 * @param ms Number of milliseconds to advance by
	 */
	private synchronized void advance(int ms) {
		// Phase 3 holds a frame until its delay runs out; on the last frame it only animates the
		// bar hue.
		if (phase == 3) {
			if (frameIndex < frameCount - 1) {
				frameTimer -= ms;
				if (frameTimer < 0) {
					phase = 1;
				}
			} else if ((scoreTicks += ms) >= 100) {
				// Swing the progress bar hue between 0 and 60
				if ((score += 10 * scoreStep) > 60) {
					score = 60;
					scoreStep = -1;
				} else if (score < 0) {
					score = 0;
					scoreStep = 1;
				}
				scoreTicks = 0;
				Screen.requestRepaint();
				return;
			}
		} else if (phase == 2) {
			return;
		} else {
			// 0.0031415927 rad per ms turns pi/2 in 500 ms, so each half of the flip takes five
			// 100 ms ticks.
			angle -= 0.0031415927f * ms;
			if (phase == 0) {
				if (angle < -1.5707964f) {
					angle = -1.5707964f;
					phase = 3;
					if (frameIndex == frameCount - 1) {
						// Wakes any caller in awaitSignal once the last frame is fully shown.
						notifyAll();
					} else {
						frameTimer = delays[frameIndex];
					}
				}
			} else if (phase == 1 && angle < -3.1415927f) {
				angle = 0.0f;
				++frameIndex;
				// Each frame is dropped as soon as it has flipped out to free memory.
				frames[frameIndex - 1] = null;
				if (frameIndex < frameCount) {
					phase = 0;
				} else {
					phase = 2;
					// Wakes waitForIdle once the final frame has flipped out.
					notifyAll();
				}
			}
			redraw = true;
			Screen.requestRepaint();
		}
	}

	/**
	 * Count a tick, request a frame while the last image is shown, and
	 * sleep for 25 milliseconds.
	 */
	public static synchronized void tickAll() {
		++tickCount;
		if (instance != null && instance.isLastFrameShown()) {
			// Only the last-frame wait makes the pump paint, so the progress bar keeps moving.
			Screen.requestFrameAndWait();
		}

		try {
			Thread.sleep(25L);
		} catch (InterruptedException e) {}
	}

	/**
	 * Wait until notified, which happens when the last frame is shown or the
	 * animation ends.
	 */
	public final synchronized void awaitSignal() {
		try {
			// Returns at once when the last frame is already shown or the animation has ended.
			while (phase != 2 && !(phase == 3 && frameIndex == frameCount - 1)) {
				wait();
			}
		} catch (InterruptedException e) {}
	}

	/**
	 * Start flipping out the shown frame and wait until notified.
	 */
	public final synchronized void waitForIdle() {
		phase = 1;

		try {
			wait();
		} catch (InterruptedException e) {}
	}

	/**
	 * Drop the references to all frames.
	 */
	public final void releaseFrames() {
		for (int index = 0; index < frames.length; ++index) {
			frames[index] = null;
		}
	}

	/**
	 * Paint the scene.
	 */
	protected final synchronized void paint(Graphics graphics) {
		int screenWidth = Screen.getScreenWidth();
		int screenHeight = Screen.getScreenHeight();
		if (redraw) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			if (phase == 2) {
				return;
			}
			// With phase 2 already returned above, frameIndex is below frameCount here.
			Image image = frames[frameIndex];
			int imageWidth = image.getWidth();
			int imageHeight = image.getHeight();
			int halfHeight = imageHeight >>> 1;
			int left = screenWidth - imageWidth >> 1;
			int centerY = screenHeight >>> 1;
			if (phase == 3) {
				graphics.drawImage(image, left, centerY - halfHeight, 20);
			} else {
				int clipX = graphics.getClipX();
				int clipY = graphics.getClipY();
				int clipWidth = graphics.getClipWidth();
				int clipHeight = graphics.getClipHeight();
				// Draw the image row by row, squeezed vertically by the flip angle
				float scale = (float) Math.sin(angle);
				int lastY = -1;
				int imageRow = 0;
				int step = 1;
				// Rows are drawn in the direction that gives increasing y, so lastY skips rows
				// squeezed onto the same line.
				if (scale > 0.0f) {
					imageRow = imageHeight - 1;
					step = -1;
				}
				for (; step > 0 ? imageRow < imageHeight : imageRow >= 0; imageRow += step) {
					int y;
					if ((y = (int) (centerY + (halfHeight - imageRow) * scale)) > lastY) {
						lastY = y;
						// A one-row clip plus an offset draw copies exactly one image row to line
						// lastY.
						graphics.setClip(left, lastY, imageWidth, 1);
						graphics.drawImage(image, left, lastY - imageRow, 20);
					}
				}
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			redraw = false;
		}

		if (isFinished()) {
			int barWidth;
			// The bar fills after 105 ticks; at 25 ms sleep each that is at least about 2.6 s,
			// then it stays full.
			if ((barWidth = screenWidth * tickCount / 105) > screenWidth) {
				barWidth = screenWidth;
			}

			graphics.setColor(MathUtil.hsvToRgb(score, 255));
			graphics.fillRect(0, screenHeight - 3, barWidth, 3);
		}
	}
}
