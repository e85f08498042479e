/*
 * Keeps a stack of ItemGroup menus in a shared Vector and draws the last-added one as a horizontal
 * strip near the bottom of the screen. add, clear and removeByKind change the stack and restart
 * the render loop, and applyKey moves or confirms the selection in the last-added group.
 * scrollToward eases scrollOffset toward the measured centre of the selected entry. paint uses
 * scrollOffset to place the text and scrollDistance to size the highlight box. init must run
 * before add, clear or removeByKind, which lock on items without a null check.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ActionTimeline {
	private static MultiFont font;
	/**
	 * Pixel shift of the strip: paint starts entry 0 at screen centre minus this value.
	 */
	private static int scrollOffset = 0;
	/**
	 * Gap between scrollOffset and its target after the last step; paint draws the highlight box
	 * only while this is under 5.
	 */
	private static int scrollDistance;
	private static boolean paused = false;
	/**
	 * Only the last element is drawn and receives keys; the Vector is also the lock for every
	 * access.
	 */
	private static Vector items;

	/**
	 * Calling this again discards all groups.
	 */
	public static void init() {
		font = Screen.getFont(2);
		items = new Vector();
		paused = false;
	}

	public static void pause() {
		paused = true;
		resetScroll();
		Screen.startRenderLoop();
	}

	public static void resume() {
		paused = false;
		Screen.startRenderLoop();
	}

	public static boolean isPaused() {
		return paused;
	}

	/**
	 * Duplicates, by contains, are ignored and leave the scroll position untouched.
	 */
	public static void add(ItemGroup group) {
		synchronized (items) {
			if (!items.contains(group)) {
				items.addElement(group);
				resetScroll();
				scrollDistance = Math.abs(scrollOffset);
			}
		}

		Screen.startRenderLoop();
	}

	public static void clear() {
		synchronized (items) {
			items.removeAllElements();
		}

		resetScroll();
		Screen.startRenderLoop();
	}

	/**
	 * index-- after a removal re-examines the slot the next group shifted into: with ids [3, 3, 5]
	 * and id 3, slot 0 is removed twice, leaving [5].
	 */
	public static void removeByKind(int id) {
		synchronized (items) {
			for (int index = 0; index < size(); index++)
				if (((ItemGroup) items.elementAt(index)).getId() == id)
					items.removeElementAt(index--);
		}

		resetScroll();
		Screen.startRenderLoop();
	}

	public static ItemGroup peekLast() {
		ItemGroup group = null;

		if (items != null)
			synchronized (items) {
				int count;
				if ((count = size()) > 0)
					group = (ItemGroup) items.elementAt(count - 1);
			}

		return group;
	}

	/**
	 * Returns 0 before init.
	 */
	private static int size() {
		int count = 0;

		if (items != null)
			synchronized (items) {
				count = items.size();
			}

		return count;
	}

	public static boolean isActive() {
		return !paused && size() > 0;
	}

	/**
	 * True for two or more groups, or for a single group whose isEnabled is true.
	 */
	public static boolean hasMultiple() {
		if (items != null)
			synchronized (items) {
				int count;
				return (count = size()) > 1 || count == 1 && peekLast().isEnabled();
			}

		return false;
	}

	/**
	 * Only presses act: 0 and 1 step the selection and report it through notifyChange, 4 passes
	 * the selected id to notifySelect and 5 passes -1.
	 */
	static void applyKey(int action, boolean pressed) {
		ItemGroup group;
		if (pressed)
			switch (action) {
				case 0:
					if ((group = peekLast()) != null) {
						group.selectPrevious();
						group.notifyChange(group.getId(), group.getSelectedId());
						Screen.startRenderLoop();
					}
					break;
				case 1:
					if ((group = peekLast()) != null) {
						group.selectNext();
						group.notifyChange(group.getId(), group.getSelectedId());
						Screen.startRenderLoop();
					}
					break;
				case 4:
					if ((group = peekLast()) != null)
						group.notifySelect(group.getId(), group.getSelectedId());
					break;
				case 5:
					if ((group = peekLast()) != null)
						group.notifySelect(group.getId(), -1);
					break;
				default:
					break;
			}
	}

	static void scrollToward(int i) {
		int target;
		int delta;
		// The target is the offset that puts the selected entry's centre at screen centre.
		if ((delta = (target = measureAll(peekLast())) - ActionTimeline.scrollOffset) != 0) {
			int step;
			// Each call covers half the remaining gap, and at least one pixel once that rounds to
			// zero: offset -120 toward 100 steps by 110 to -10, then by 55; a gap of 1 or -1 gives
			// 0 from the division and falls back to ±1.
			if ((step = delta * 50 / 100) == 0)
				step = delta / Math.abs(delta);
			else if (Math.abs(step) > Math.abs(delta))
				step = delta;
			ActionTimeline.scrollOffset += step;
			ActionTimeline.scrollDistance = Math.abs(target - ActionTimeline.scrollOffset);
			Screen.requestRepaint();
		}
	}

	/**
	 * Needs at least one group, since measureAll reads from what peekLast returns.
	 */
	public static int getTargetDelta() {
		return measureAll(peekLast()) - scrollOffset;
	}

	// Width of the visible items before the given index plus half the width of the item at it
	private static int measureWidth(ItemGroup group, int upTo) {
		int index = 0;
		int width = 0;
		synchronized (items) {
			for (; index < upTo; index++)
				if (group.getItem(index).isVisible()) {
					width += font.getStringWidth(group.getItem(index).getText());
					// The same 10 px gap that paint adds after each drawn entry, so the measured
					// centre matches the drawn one.
					width += 10;
				}
			width += font.getStringWidth(group.getItem(index).getText()) / 2;
		}

		return width;
	}

	/**
	 * With width 240, the offset is -120, so paint starts entry 0 at 120 + 120 = 240, the right
	 * edge.
	 */
	static void resetScroll() {
		int offset = -Screen.getScreenWidth() >> 1;
		int start = offset;
		ActionTimeline.scrollOffset = offset;

		ActionTimeline.scrollDistance = Math.abs(offset);
	}

	private static int measureAll(ItemGroup group) {
		return measureWidth(group, group.getSelectedIndex());
	}

	public static int getHalfScreenWidth() {
		return Screen.getScreenWidth() >> 1;
	}

	public static int getBarY() {
		return Screen.getScreenHeight() - 33;
	}

	static void paint(Graphics graphics) {
		ItemGroup group = peekLast();

		if (paused || group == null)
			return;

		int screenH = Screen.getScreenHeight();
		int screenW = Screen.getScreenWidth();
		// The bar is 16 px tall and ends 17 px above the bottom, the same top as getBarY.
		int barY = screenH - 33;

		graphics.setColor(3106966);
		graphics.fillRect(0, barY, screenW, 16);

		graphics.setColor(14449664);
		// Everything below the one-pixel line is drawn one pixel lower.
		barY++;
		graphics.drawLine(0, barY, screenW, barY);

		int selectedIndex;
		// Moves forward until a visible entry is selected. selectNext goes round once, so a
		// selection that stays put means no entry is visible, and none is drawn.
		for (selectedIndex = group.getSelectedIndex(); group.getItem(selectedIndex).isVisible() != true; selectedIndex = group.getSelectedIndex()) {
			group.selectNext();
			if (group.getSelectedIndex() == selectedIndex)
				return;
		}

		int itemCount = group.getItemCount();
		MenuEntry selected = group.getItem(selectedIndex);
		int centerX = screenW >> 1;
		int index = 0;
		MenuEntry entry = group.getItem(0);
		int x = centerX - ActionTimeline.scrollOffset;
		int entryWidth = font.getStringWidth(entry.getText());

		// Skip the items that lie left of the screen
		while (index < itemCount) {
			// Hidden entries take no space, so only visible ones advance x.
			if (entry.isVisible()) {
				if (x + entryWidth >= 0)
					break;
				x += entryWidth;
				x += 10;
			}
			index++;
			entry = group.getItem(index);
			entryWidth = font.getStringWidth(entry.getText());
		}

		// Centres the text line in the 16 px bar: a line height of 10 gives (16 - 10 + 1) >> 1 =
		// 3.
		int textY = barY + (16 - font.getLineHeight() + 1 >> 1);

		if (ActionTimeline.scrollDistance < 5) {
			int selectedWidth;
			int boxWidth;
			int highlightWidth;
			// The box grows as the scroll settles and is made odd so it centres on centerX: text
			// width 40 gives 50 × 3 / 5 = 30, bumped to 31, at distance 2, and 51 at distance 0.
			if ((highlightWidth = (boxWidth = (selectedWidth = font.getStringWidth(selected.getText())) + 10)
					* (5 - ActionTimeline.scrollDistance) / 5) % 2 == 0)
				highlightWidth++;

			int highlightHeight = font.getLineHeight() + 4;
			graphics.setColor(selected.isEnabled() ? 14449664 : 10526880);
			graphics.fillRect(centerX - (highlightWidth >> 1), textY - 2, highlightWidth, highlightHeight);

			// Side lines appear only once the box is wider than the text.
			if (highlightWidth > selectedWidth) {
				graphics.setColor(3106966);
				int edge = (highlightWidth >> 1) - 1;
				graphics.drawLine(centerX - edge, textY - 2, centerX - edge, textY + highlightHeight - 2);
				graphics.drawLine(centerX + edge, textY - 2, centerX + edge, textY + highlightHeight - 2);
			}
		}

		// Stops at the first entry starting past the right edge.
		for (; index < itemCount && x < screenW; index++) {
			MenuEntry item;
			if ((item = group.getItem(index)).isVisible()) {
				String s = item.getText();
				graphics.setColor(index == selectedIndex ? 16777088
						: (item.isEnabled() ? 16777215 : 10526880));
				font.drawString(graphics, x, textY, s);
				x += font.getStringWidth(s) + 10;
			}
		}

		// The group name is centred one bar height below the entries.
		textY += 16;
		String s = group.getName();
		int nameHalfWidth = font.getStringWidth(s) >> 1;
		graphics.setColor(8635391);
		font.drawString(graphics, centerX - nameHalfWidth, textY, s);
	}
}
