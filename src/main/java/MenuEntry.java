/**
 * A menu option with a fixed id, a text key, and enabled and visible flags that both start on.
 */
public final class MenuEntry {
	  private final int id;
	  private String text;
	  private boolean enabled;
	  private boolean visible;
	  
	  public MenuEntry(int id,  String text) {
		enabled = true;
		visible = true;
		this.id = id;
	    this.text = text;
	}

	public final boolean isEnabled() {
	    return enabled;
	  }

	  public final void setEnabled(boolean enabled) {
	    this.enabled = enabled;
	  }

	  public final boolean isVisible() {
	    return visible;
	  }

	  public final void setVisible(boolean visible) {
	    this.visible = visible;
	  }

	  /**
	   * Localizes the stored key on every call, so a language change shows on the next read.
	   */
	  public final String getText() {
	    return Localizer.getString(text);
	  }

	  public final void setText(String text) {
	    this.text = text;
	  }

	  public final int getId() {
	    return id;
	  }
}
