import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen
{
	protected abstract void paint(Graphics g);

	protected void onFocusChanged(int index, boolean selected)
	{
	}

	protected void onEnter()
	{
	}

	protected void onExit()
	{
	}

	protected void onKeyPressed(int code)
	{
	}
}
