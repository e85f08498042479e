public final class MenuOption {
    private String label;
    public int id;
    public int value;
    public int selected;
    public boolean localized;

    public MenuOption(String label, int id, int value, boolean localized) {
        this.label = label;
        this.id = id;
        this.value = value;
        this.localized = localized;
        // -1 means nothing is selected yet.
        this.selected = -1;
    }

    public final String getLabel() {
        // A localized option shows the player name instead of its stored label.
        if (this.localized) {
            return GameState2.getPlayerName();
        } else {
            return this.label;
        }
    }
}
