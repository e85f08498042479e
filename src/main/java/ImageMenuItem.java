/*
 * Menu item that shows one image, takes its width and height from that image, draws it at its
 * top-left corner and never takes focus.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * メニューアイテムとして表示する画像を保持するクラス.
 *  
 */
public final class ImageMenuItem extends MenuItem {

	/* 表示するImageオブジェクト. */
	private Image menu;

	/* 画像を指定してメニューアイテムを構築する. */
	public ImageMenuItem( int keyCode, Image image ) {
		super( 0 );
		this.menu = image;
	}

	public final int getHeight() {
		return menu.getHeight();
	}

	public final int getWidth() {
		return menu.getWidth();
	}

	public final boolean isFocusable() {
		return false;
	}

	protected final void paint( Graphics g ) {
		g.drawImage( menu, 0, 0, Graphics.TOP|Graphics.LEFT );
	}
}
