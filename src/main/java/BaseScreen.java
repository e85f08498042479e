/*
 * Base for screens: subclasses must paint, and may override the empty key, enter, exit and tick
 * hooks.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen
{
	protected abstract void paint(Graphics g);

	protected void onKey(int code, boolean pressed)
	{
	}

	protected void onEnter()
	{
	}

	protected void onExit()
	{
	}

	protected void tick(int ms)
	{
	}
}
