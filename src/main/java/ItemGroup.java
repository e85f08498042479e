import java.util.Vector;

/**
 * A simple menu entry group.
 *
 */

public class ItemGroup {
    
	/** Item layout mode. */
	private int mode = 1;
	
	/** Group id to identify this group by. */
	private final int id;
	
	/** List of entries. */
	private final Vector items;
	
	/** Currently selected entry index. */
	private int selectedIndex;
	
	/** Listener for changed events. */
	private final ActionHandler listener;
    
	/** Name of the group. */
	private String name;
	
	/** Enable flag. */
	private boolean enabled;
	
	/**
	 * This field is never read or written.
	 */
	private int generation = 0;
    
	/**
	 * Initializes a new item group instance.
	 * 
	 * @param itemListener Listener for item events, may be null.
	 * @param menuId Group id.
	 * @param itemName Name key of the group.
	 */
	public ItemGroup(ActionHandler itemListener, int menuId, String itemName) {
		this.id = menuId;
        this.name = itemName;
        this.items = new Vector();
        this.listener = itemListener;
        
    	// The index starts at -1 so the first added item becomes selected.
    	selectedIndex = -1;
    	enabled = false;
	}
	
	public final int getMode() {
		return mode;
	}
	
	public final void setMode(int mode) {
		// Always switches to mode 2.
		this.mode = 2;
	}
	
	public final boolean isEnabled() {
		return enabled;
	}

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

	public final int getId() {
		return id;
	}

	public final String getName() {
		return Localizer.getString(name);
	}
	
	public final synchronized int getItemCount() {
		return items.size();
	}
	
	public final synchronized void addItem(MenuEntry item){
		this.items.addElement(item);
		if(this.selectedIndex < 0) {
			// Later additions keep the existing selection.
			selectedIndex = 0;
		}
	}

	public final synchronized MenuEntry getItem(int index) {
		return (MenuEntry) items.elementAt(index);
	}
	
	public final synchronized MenuEntry findItemById(int buttonId) {
		int itemCount = getItemCount();
		
		for (int i = 0; i < itemCount; i++) {
			MenuEntry item = getItem(i);
			if(item.getId() == buttonId) {
				return item;
			}
		}
		
		return null;
	}

	public final synchronized int getSelectedIndex() {
		return selectedIndex;
	}

	public final int getSelectedId() {
		// With no items the index is -1, which is given back as the id.
		int index = getSelectedIndex();
		return index < 0 ? -1 : getItem(index).getId();
	}

	public final synchronized void selectById(int buttonId) {
		int itemCount = getItemCount();

		for (int i = 0; i < itemCount; i++) {
			MenuEntry item = getItem(i);
			if(item.getId() == buttonId) {
				this.selectedIndex = i;
				// Unknown ids leave the selection unchanged.
				break;
			}
		}
	}

	public final synchronized void selectNext() {
		// One round at most: with no item visible the selection comes back to where it was, and
		// an empty group keeps -1.
		int tries = getItemCount();
		while(tries-- > 0) {
			selectedIndex++;
			if(selectedIndex >= getItemCount()) {
				selectedIndex = 0;
			}
			if(getItem(selectedIndex).isVisible()) {
				break;
			}
		}
	}
	
	public final synchronized void selectPrevious() {
		int tries = getItemCount();
		while(tries-- > 0) {
			selectedIndex--;
			if(selectedIndex < 0) {
				// Wraps to the last item when moving before the first.
				selectedIndex = getItemCount() - 1;
			}
			if(getItem(selectedIndex).isVisible()) {
				break;
			}
		}
	}
	
    public void notifyChange(int senderId, int value) {
	    
	    // Custom event listener attached.
	    if(listener != null) {
	    	// A null listener silently drops the event.
	    	listener.onChange(senderId, value);
	    }
	}
    
    public void notifySelect(int senderId, int value) {
    	
        // Custom event listener attached.
        if (listener != null) {
            listener.onSelect(senderId, value);
        }
    }
}
