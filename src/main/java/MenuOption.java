public final class MenuOption {
    private String label;
    public int group;
    public int variant;
    public int points;
    public boolean player;

    public MenuOption(String label, int group, int variant, boolean player) {
        this.label = label;
        this.group = group;
        this.variant = variant;
        this.player = player;
        // -1 means no points yet.
        this.points = -1;
    }

    public final String getLabel() {
        // The player's option shows the player name instead of its stored label.
        if (this.player) {
            return GameState2.getPlayerName();
        } else {
            return this.label;
        }
    }
}
