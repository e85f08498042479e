/**
 * Builds the game's menus, shows them and routes their choices. Show methods push an ItemGroup
 * onto ActionTimeline. The on and apply methods take the chosen entry id and then open a follow-up
 * menu, call into GameEngine, GameState or GameState2, or close a menu with
 * ActionTimeline.removeByKind. Each menu built with menuFactory is created on first use and cached
 * in menus at the index equal to its own id, which is also the kind passed to removeByKind. Later
 * shows only refresh its visibility, enabled flags or selection. Yes/no and on/off prompts are
 * rebuilt on every call, and init must run before any show method.
 */
public final class MenuScreens {
    /**
     * Lazy cache indexed by menu id; 32 slots cover the highest id used here, 31.
     */
    private static ItemGroup[] menus;
    /**
     * Handler for every cached menu; the rebuilt prompts get null instead.
     */
    private static ActionHandler menuFactory;

    /**
     * Replaces the cache, so a repeated call discards every built menu.
     */
    static void init() {
        menus = new ItemGroup[32];
        menuFactory = new MenuFactoryImpl();
    }

    /**
     * Entry ids are 1 for "_yes" and 0 for "_no"; a true flag preselects id 1, false preselects 0,
     * and id becomes the prompt's kind.
     */
    private static void showYesNoMenu(int id, String key, boolean defaultNo) {
        ItemGroup g = new KeyHandler(null, id, key);
        g.addItem(new MenuEntry(1, "_yes"));
        g.addItem(new MenuEntry(0, "_no"));
        g.selectById(defaultNo ? 1 : 0);
        ActionTimeline.add(g);
    }

    /**
     * Prompt ids 8, 16, 17 and 18 used with this are the kinds applySetting handles, where value 1
     * ("_on") means on.
     */
    private static void showOnOffMenu(int id, String key, boolean defaultOn) {
        ItemGroup g = new ActionItemGroup(null, id, key);
        g.addItem(new MenuEntry(1, "_on"));
        g.addItem(new MenuEntry(0, "_off"));
        g.selectById(defaultOn ? 1 : 0);
        ActionTimeline.add(g);
    }

    /**
     * A value of 0 or more applies the toggle and closes the prompt only when cancelled is set; a
     * negative value only closes it. For example, kind 16 with value 1 and not cancelled turns
     * surfaces on and leaves the prompt open.
     */
    static void applySetting(int kind, int value, boolean cancelled) {
        if (value >= 0) {
            boolean on = value == 1;
            switch (kind) {
                case 8:  // vibration
                    GameState2.setVibration(on);
                    // Vibrates as feedback only when the change turns vibration on and cancelled
                    // is false.
                    if (!cancelled && on) {
                        AudioManager.vibrate();
                    }
                    break;
                case 16: // surfaces
                    GameState2.setSurfaces(on);
                    break;
                case 17: // environment
                    GameState2.setEnvironment(on);
                    break;
                case 18: // dynamic shadows
                    GameState2.setDynamicShadows(on);
                    break;
            }
            if (cancelled) {
                ActionTimeline.removeByKind(kind);
            }
        } else {
            ActionTimeline.removeByKind(kind);
        }
    }

    static void showSoundMenu() {
        showYesNoMenu(0, "_sndstart", true);
    }

    /**
     * Hides the race HUD before showing, so returning here always leaves the race screen.
     */
    static void showMainMenu() {
        GameEngine.statusScreen.setVisible(false);
        // Built once with mode 2, enabled, with entry 2 preselected; later shows keep whatever
        // selection the group holds.
        if (menus[1] == null) {
            ItemGroup g = new ItemGroup(menuFactory, 1, "_mainmenu");
            g.addItem(new MenuEntry(36, "_buy"));
            g.addItem(new MenuEntry(2, "_newgame"));
            g.addItem(new MenuEntry(30, "_rec"));
            g.addItem(new MenuEntry(3, "_setup"));
            g.addItem(new MenuEntry(35, "_about"));
            g.addItem(new MenuEntry(40, "_mg"));
            g.setEnabled(true);
            g.setMode(2);
            g.selectById(2);
            menus[1] = g;
        }
        ItemGroup g = menus[1];
        // Entry 36 is re-evaluated on every show and is visible only while
        // GameEngine.canContinue() holds.
        g.findItemById(36).setVisible(GameEngine.canContinue());
        ActionTimeline.add(g);
    }

    /**
     * -1 asks for exit confirmation as prompt 4, and any unlisted id closes the main menu (kind
     * 1).
     */
    static final void onMenuAction(int cmd) {
        switch (cmd) {
            case -1: showYesNoMenu(4, "_exitmenu", true); return;
            case 2:  ActionTimeline.add(getGameModeMenu()); return;
            case 3:  showSetupMenu(); return;
            case 30:
                if (menus[27] == null) {
                    ItemGroup g = new ItemGroup(menuFactory, 27, "_rec");
                    g.addItem(new MenuEntry(31, "_per"));
                    g.addItem(new MenuEntry(32, "_net"));
                    menus[27] = g;
                }
                ActionTimeline.add(menus[27]);
                return;
            case 35: RaceMenus.showAbout(); return;
            case 36: RaceMenus.showDemo(); return;
            case 40: GameEngine.openWapLink(); return;
            default: ActionTimeline.removeByKind(1); return;
        }
    }

    /**
     * Shares the "_nr" title with the basic records menu but lives in slot 31, and only this one
     * offers entry 39.
     */
    static void showRecordsFull() {
        if (menus[31] == null) {
            ItemGroup g = new ItemGroup(menuFactory, 31, "_nr");
            g.addItem(new MenuEntry(38, "_t10"));
            g.addItem(new MenuEntry(37, "_mr"));
            g.addItem(new MenuEntry(39, "_ba"));
            menus[31] = g;
        }
        ActionTimeline.add(menus[31]);
    }

    static void showRecordsBasic() {
        if (menus[30] == null) {
            ItemGroup g = new ItemGroup(menuFactory, 30, "_nr");
            g.addItem(new MenuEntry(38, "_t10"));
            g.addItem(new MenuEntry(37, "_mr"));
            menus[30] = g;
        }
        ActionTimeline.add(menus[30]);
    }

    static void showLinkMenu() {
        ItemGroup g = menus[28];
        if (g == null) {
            g = new ItemGroup(menuFactory, 28, "_lr");
            g.addItem(new MenuEntry(33, "_pub"));
            g.addItem(new MenuEntry(34, "_res"));
            menus[28] = g;
        }
        // A car in slot 0 marks a stored record of the first arena that can be published;
        // otherwise only entry 34 is offered and selected.
        boolean hasLink = IntTable.getCar(0) >= 0;
        g.findItemById(33).setVisible(hasLink);
        g.selectById(hasLink ? 33 : 34);
        ActionTimeline.add(g);
    }

    /**
     * 34 asks confirmation as prompt 29 with "_no" preselected; unlisted ids close the link menu
     * and remove scene 7.
     */
    static final void onLinkChoice(int cmd) {
        if (cmd == 33) {
            GameEngine.publishRecords(-1);
        } else if (cmd == 34) {
            showYesNoMenu(29, "_rprq", false);
        } else {
            ActionTimeline.removeByKind(28);
            SceneStack.removeById(7);
        }
    }

    static void showGameModeMenu() {
        ActionTimeline.add(getGameModeMenu());
    }

    /**
     * Cached on first build, so its entry list stays fixed afterwards.
     */
    private static final ItemGroup getGameModeMenu() {
        if (menus[12] == null) {
            ItemGroup g = new ItemGroup(menuFactory, 12, "_gamemode");
            g.addItem(new MenuEntry(14, "_career"));
            g.addItem(new MenuEntry(13, "_quick"));
            boolean btSupported = false;
            // Throwable is caught because a missing class can surface as ClassNotFoundException or
            // as a linkage error; either way entry 15 is left out.
            try {
                Class.forName("javax.bluetooth.DiscoveryListener");
                btSupported = true;
            } catch (Throwable t) {
                btSupported = false;
            }
            if (btSupported) {
                g.addItem(new MenuEntry(15, "BLUETOOTH"));
            }
            menus[12] = g;
        }
        return menus[12];
    }

    static void showCareerMenu() {
        if (menus[22] == null) {
            ItemGroup g = new ItemGroup(menuFactory, 22, "_career");
            g.addItem(new MenuEntry(28, "_continue"));
            g.addItem(new MenuEntry(27, "_new"));
            menus[22] = g;
        }
        ItemGroup g = menus[22];
        if (g != null) {
            // Entry 28 shows only when a saved level exists, entry 27 only when no game can be
            // continued, and 28 is preselected.
            g.findItemById(28).setVisible(GameState.hasLevel());
            g.findItemById(27).setVisible(!GameEngine.canContinue());
            g.selectById(28);
        }
        ActionTimeline.add(menus[22]);
    }

    static final void onCareerChoice(int cmd) {
        // Negative ids close the career menu; ids other than 27 and 28 do nothing.
        if (cmd < 0) {
            ActionTimeline.removeByKind(22);
            return;
        }
        // A new career over an existing level goes through prompt 23; without one it starts at
        // once with true, while 28 continues with false.
        if (cmd == 27) {
            if (GameState.hasLevel()) {
                showYesNoMenu(23, "_asknwcr", true);
            } else {
                GameEngine.startCareer(true);
            }
        } else if (cmd == 28) {
            GameEngine.startCareer(false);
        }
    }

    static void showBtModeMenu() {
        if (menus[13] == null) {
            ItemGroup g = new ItemGroup(menuFactory, 13, "_btmode");
            g.addItem(new MenuEntry(17, "_client"));
            g.addItem(new MenuEntry(16, "_server"));
            menus[13] = g;
        }
        ActionTimeline.add(menus[13]);
    }

    private static void showSetupMenu() {
        if (menus[2] == null) {
            ItemGroup g = new ItemGroup(menuFactory, 2, "_setup");
            g.addItem(new MenuEntry(19, "_gd"));
            g.addItem(new MenuEntry(24, "_ctrls"));
            g.addItem(new MenuEntry(5, "_sound"));
            g.addItem(new MenuEntry(6, "_vibra"));
            g.addItem(new MenuEntry(23, "_plrname"));
            g.addItem(new MenuEntry(25, "_bots"));
            // Checked only when the menu is first built, so the language entry exists only if more
            // than one language name was present then.
            if (GameAssets.getLangNames().length > 1) {
                g.addItem(new MenuEntry(7, "_lang"));
            }
            menus[2] = g;
        }
        ActionTimeline.add(menus[2]);
    }

    /**
     * Sound, language and bot submenus preselect the stored value because their entry ids equal
     * those values, e.g. volume levels 0 to 3 and bot counts 0 to 2.
     */
    static final void onSetupChoice(int cmd) {
        switch (cmd) {
            case 5:
                if (menus[26] == null) {
                    ItemGroup g = new ItemGroup(menuFactory, 26, "_sound");
                    g.addItem(new MenuEntry(0, "_sndoff"));
                    g.addItem(new MenuEntry(1, "_sndmin"));
                    g.addItem(new MenuEntry(2, "_sndmed"));
                    g.addItem(new MenuEntry(3, "_sndmax"));
                    menus[26] = g;
                }
                menus[26].selectById(GameState2.getVolume());
                ActionTimeline.add(menus[26]);
                return;
            case 6:
                showOnOffMenu(8, "_vibra", GameState2.isVibration());
                return;
            case 7:
                if (menus[3] == null) {
                    ItemGroup g = new ItemGroup(menuFactory, 3, "_lang");
                    String[] langs = GameAssets.getLangValues();
                    for (int i = 0; i < langs.length; i++) {
                        // Entry ids are indexes into the language value list, and the current
                        // choice is read back through getLanguage.
                        g.addItem(new MenuEntry(i, langs[i]));
                    }
                    menus[3] = g;
                }
                menus[3].selectById(GameState2.getLanguage());
                ActionTimeline.add(menus[3]);
                return;
            case 19:
                if (menus[15] == null) {
                    ItemGroup g = new ItemGroup(menuFactory, 15, "_gamesetup");
                    g.addItem(new MenuEntry(22, "_dynshdw"));
                    g.addItem(new MenuEntry(20, "_surf"));
                    g.addItem(new MenuEntry(21, "_env"));
                    menus[15] = g;
                }
                ActionTimeline.add(menus[15]);
                return;
            case 23: RaceMenus.showEditor(); return;
            case 24: RaceMenus.showControls(); return;
            case 25:
                if (menus[20] == null) {
                    ItemGroup g = new ItemGroup(menuFactory, 20, "_bots");
                    g.addItem(new MenuEntry(0, "_off"));
                    g.addItem(new MenuEntry(1, "1"));
                    g.addItem(new MenuEntry(2, "2"));
                    menus[20] = g;
                }
                menus[20].selectById(GameState2.getBotCount());
                ActionTimeline.add(menus[20]);
                return;
            // Unlisted ids save settings before closing the setup menu, so leaving setup persists
            // changes.
            default:
                SaveManager.saveSettings(false);
                ActionTimeline.removeByKind(2);
                return;
        }
    }

    /**
     * Each entry opens an on/off prompt preselected from the current value; unlisted ids close the
     * graphics menu (15).
     */
    static final void onGraphicsChoice(int cmd) {
        if (cmd == 22) {
            showOnOffMenu(18, "_dynshdw", GameState2.isDynamicShadows());
        } else if (cmd == 20) {
            showOnOffMenu(16, "_surf", GameState2.isSurfaces());
        } else if (cmd == 21) {
            showOnOffMenu(17, "_env", GameState2.isEnvironment());
        } else {
            ActionTimeline.removeByKind(15);
        }
    }

    /**
     * A non-negative id sets that language and the menu stays open unless cancelled is set; a
     * negative id only closes slot 3.
     */
    static final void applyLanguage(int kind, boolean cancelled) {
        if (kind >= 0) {
            GameState2.setLanguage(kind, true);
            if (!cancelled) return;
        }
        ActionTimeline.removeByKind(3);
    }

    /**
     * Same pattern as applyLanguage, for the sound-level menu (slot 26).
     */
    static final void applyVolume(int kind, boolean cancelled) {
        if (kind >= 0) {
            GameState2.setVolume(kind);
            if (!cancelled) return;
        }
        ActionTimeline.removeByKind(26);
    }

    static void showArenaMenu() {
        if (menus[5] == null) {
            ItemGroup g = new ItemGroup(menuFactory, 5, "_arenaslct");
            for (int i = 0; i < 4; i++) {
                g.addItem(new MenuEntry(i, GameAssets.arenaKey(i)));
            }
            g.setEnabled(true);
            menus[5] = g;
        }
        ItemGroup g = menus[5];
        // Recomputed on every show: in mode 0 all four arenas are enabled, otherwise only those
        // canAdvance accepts, e.g. 2 and 3 are disabled if it accepts only 0 and 1.
        for (int i = 0; i < 4; i++) {
            MenuEntry item = g.findItemById(i);
            item.setEnabled(GameEngine.getCurrentMode() == 0 || GameState.canAdvance(i));
        }
        g.selectById(GameEngine.selectedArena);
        ActionTimeline.add(g);
    }

    static void showCarMenu() {
        if (menus[6] == null) {
            ItemGroup g = new ItemGroup(menuFactory, 6, "_carslct");
            for (int i = 0; i < 5; i++) {
                g.addItem(new MenuEntry(i, GameAssets.carKey(i)));
            }
            g.setEnabled(true);
            menus[6] = g;
        }
        ItemGroup g = menus[6];
        // With 2 unlocked, entries 0 and 1 are usable, 2 and 3 shown but disabled, 4 hidden; with
        // 4 unlocked, 0 to 3 are usable and 4 is shown but disabled.
        int unlocked = GameState.getSlotCount();
        int i;
        for (i = 0; i < unlocked; i++) {
            g.getItem(i).setVisible(true);
            g.getItem(i).setEnabled(true);
        }
        for (; i < 5; i++) {
            if (i == 4 && unlocked < 4) {
                g.getItem(i).setVisible(false);
            } else {
                g.getItem(i).setVisible(true);
            }
            g.getItem(i).setEnabled(false);
        }
        g.selectById(GameEngine.carGroup);
        ActionTimeline.add(g);
    }

    static void showParamsMenu() {
        if (menus[9] == null) {
            ItemGroup g = new ItemGroup(menuFactory, 9, "_params");
            // Created without text; the show below sets it before the menu is added.
            g.addItem(new MenuEntry(11, null));
            g.addItem(new MenuEntry(10, "_painting"));
            g.addItem(new MenuEntry(12, "_tdrive"));
            g.setEnabled(true);
            menus[9] = g;
        }
        ItemGroup g = menus[9];
        // Mode 3 labels the first entry "_continue", any other mode "_start".
        g.findItemById(11).setText(GameEngine.getCurrentMode() == 3 ? "_continue" : "_start");
        g.selectById(11);
        ActionTimeline.add(g);
    }

    static void showPaintingMenu() {
        if (menus[10] == null) {
            ItemGroup g = new ItemGroup(menuFactory, 10, "_painting");
            // Read once when the menu is built, so the labels keep the language active at that
            // moment.
            String variant = Localizer.getString("_variant");
            g.addItem(new MenuEntry(0, variant + " 1"));
            g.addItem(new MenuEntry(1, variant + " 2"));
            menus[10] = g;
        }
        ItemGroup g = menus[10];
        g.selectById(GameEngine.carVariant);
        ActionTimeline.add(g);
    }

    static void showGameMenu() {
        ActionTimeline.add(getGameMenu());
    }

    /**
     * Shared by showGameMenu and both setters, so the setters build the menu if needed; each fetch
     * resets the selection to entry 8.
     */
    private static final ItemGroup getGameMenu() {
        if (menus[7] == null) {
            ItemGroup g = new ItemGroup(menuFactory, 7, "_gamemenu");
            g.addItem(new MenuEntry(8, "_continue"));
            g.addItem(new MenuEntry(26, "_rst"));
            g.addItem(new MenuEntry(9, "_abort"));
            g.addItem(new MenuEntry(3, "_setup"));
            menus[7] = g;
        }
        ItemGroup g = menus[7];
        g.selectById(8);
        return g;
    }

    static final void setGameMenuItem(int id, boolean visible) {
        getGameMenu().findItemById(id).setVisible(visible);
    }

    static final void setGameMenuFlag(boolean enabled) {
        getGameMenu().setEnabled(enabled);
    }

    static final void onGameMenuChoice(int cmd) {
        switch (cmd) {
            case 8:
                GameEngine.onContinueChosen();
                return;
            case 9:
                // In scene mode 2 aborting asks for disconnection (prompt 19), otherwise for abort
                // confirmation (prompt 11).
                if (SceneManager.getMode() == 2) {
                    showDisconnectPrompt();
                } else {
                    showYesNoMenu(11, "_abquest", true);
                }
                return;
            // Unlisted ids resume the race and clear the whole timeline, not just this menu.
            default:
                GameEngine.resumeRace();
                ActionTimeline.clear();
                return;
            case 26:
                showYesNoMenu(21, "_rstq", true);
                return;
            case 3:
                showSetupMenu();
                return;
        }
    }

    static void showServerWait() {
        if (menus[14] == null) {
            ItemGroup g = new ItemGroup(menuFactory, 14, "_servwait");
            g.addItem(new MenuEntry(18, "_cancel"));
            menus[14] = g;
        }
        ActionTimeline.add(menus[14]);
    }

    static final void showDisconnectPrompt() {
        showYesNoMenu(19, "_askdisc", true);
    }

    static void showCareerRaceMenu() {
        ActionTimeline.add(getCareerRaceMenu());
    }

    private static final ItemGroup getCareerRaceMenu() {
        if (menus[24] == null) {
            ItemGroup g = new ItemGroup(menuFactory, 24, "_career");
            g.addItem(new MenuEntry(29, "_race"));
            g.addItem(new MenuEntry(26, "_rst"));
            g.setEnabled(true);
            menus[24] = g;
        }
        ItemGroup g = menus[24];
        g.selectById(29);
        return g;
    }

    /**
     * Changes the visibility of entry 29, building the career race menu first if needed.
     */
    static final void setRaceEnabled(boolean visible) {
        getCareerRaceMenu().findItemById(29).setVisible(visible);
    }

    /**
     * 26 asks reset confirmation as prompt 25; any id other than 29 and 26, negatives included,
     * returns to the career arenas.
     */
    static final void onRaceMenuChoice(int cmd) {
        if (cmd == 29) {
            GameEngine.showRacePoints();
        } else if (cmd == 26) {
            showYesNoMenu(25, "_rstaq", true);
        } else {
            GameEngine.showCareerArenas();
        }
    }
}
