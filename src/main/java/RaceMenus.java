/*
 * Builds the game's menu screens as ItemList objects and caches them in a 20-slot array, where
 * each slot index equals the screen id given to the ItemList and later to SceneStack.removeById.
 * Each screen is created lazily on first access and reused after that. The show methods push a
 * screen onto SceneStack, the build and set methods clear or update its items, and the handle
 * methods act on a command code and usually pop their own screen by id. initScreens must run
 * before anything else, since it allocates the cache, the shared header tables and the owner given
 * to every screen. The score and ranking builders parse leaderboard rows from a byte array with
 * DataInputStream.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class RaceMenus {

   /**
    * Screen cache indexed by screen id, so ids 0 to 19 once initScreens has sized it; a null slot
    * means that screen has not been built yet.
    */
   private static ItemList[] screens;
   /**
    * Owner handed to every ItemList built below; it is null until initScreens runs.
    */
   private static IntEventListener screenOwner;
   /**
    * Peer names for the first group, kept at three or fewer by addPeer and swapPeerEntry;
    * recreated only when the connect screen is first built.
    */
   private static ListMenu connectList;
   /**
    * Peer names that do not fit in connectList, and the destination when swapPeerEntry moves a
    * peer out of it.
    */
   private static ListMenu otherList;
   /**
    * Widths for the five racer columns: place, racer, car, time, points. Hiding the last width
    * (length - 1) drops the points column.
    */
   private static int[] racerWidths = { 7, 29, 31, 34, 18 };
   /**
    * Widths for the four leaderboard columns, shared by both leaderboard header tables and by
    * every row parsed into them.
    */
   private static int[] placeWidths = { 22, 33, 33, 29 };
   /**
    * Widths for the three lap-record columns: arena, car, time.
    */
   private static int[] arenaWidths = { 41, 40, 34 };
   /**
    * Two-column widths (label, value) used by the statistics rows.
    */
   private static int[] peerWidths = { 40, 24 };
   /**
    * Header rows built once in initScreens and re-added as the first item each time a screen is
    * cleared and rebuilt.
    */
   private static ColumnTable racerTable;
   private static ColumnTable racerPtsTable;
   private static ColumnTable arenaCarTable;
   private static ColumnTable placeTable;
   private static ColumnTable placeCarTable;
   /**
    * Place number for the next race-result row; clearRaceResults sets it to the racer count and
    * addRaceRow counts it down.
    */
   private static int nextPlace;

   static void initScreens() {
      // Every other method indexes this array or uses the header tables, so this must run first.
      screens = new ItemList[20];
      // Every header table takes item id 0, while the result, lap-record and leaderboard rows
      // below use ids from 1 upward.
      racerTable = new ColumnTable(0, 10, racerWidths);
      racerTable.setCellText(0, "#");
      racerTable.setCellText(1, "_racer");
      racerTable.setCellText(2, "_car");
      racerTable.setCellText(3, "_time");
      racerTable.setCellText(4, "_pts");
      racerTable.setTextColor(16777088);
      racerTable.setTopLineColor(16777088);
      racerTable.setBottomLineColor(16777088);
      racerPtsTable = new ColumnTable(0, 10, racerWidths);
      racerPtsTable.setCellText(0, "#");
      racerPtsTable.setCellText(1, "_racer");
      racerPtsTable.setCellText(2, "_car");
      racerPtsTable.setCellText(3, "_pts");
      racerPtsTable.setTextColor(16777088);
      // With the fifth column hidden, the "_pts" header sits in the fourth column, matching
      // buildArenaDetail rows that put points in cell 3.
      racerPtsTable.setVisibleColumns(racerWidths.length - 1);
      racerPtsTable.setTopLineColor(16777088);
      racerPtsTable.setBottomLineColor(16777088);
      arenaCarTable = new ColumnTable(0, 10, arenaWidths);
      arenaCarTable.setCellText(0, "_arena");
      arenaCarTable.setCellText(1, "_car");
      arenaCarTable.setCellText(2, "_time");
      arenaCarTable.setTextColor(16777088);
      arenaCarTable.setTopLineColor(16777088);
      arenaCarTable.setBottomLineColor(16777088);
      placeTable = new ColumnTable(0, 10, placeWidths);
      placeTable.setCellText(0, "_place");
      placeTable.setCellText(1, "_racer");
      placeTable.setCellText(2, "_arenas");
      placeTable.setCellText(3, "_time");
      placeTable.setTextColor(16777088);
      placeTable.setTopLineColor(16777088);
      placeTable.setBottomLineColor(16777088);
      placeCarTable = new ColumnTable(0, 10, placeWidths);
      placeCarTable.setCellText(0, "_place");
      placeCarTable.setCellText(1, "_racer");
      placeCarTable.setCellText(2, "_car");
      placeCarTable.setCellText(3, "_time");
      placeCarTable.setTextColor(16777088);
      placeCarTable.setTopLineColor(16777088);
      placeCarTable.setBottomLineColor(16777088);
      // Created last, yet only screens built after this call receive it, because each screen
      // builder reads the field at construction time.
      screenOwner = new CommandDispatcher();
   }

   static void showEditor() {
      ItemList list = editScreen();
      InputField inputfield = (InputField)list.findItem(0);
      // The field is reset to the stored player name on every show, so text left after a cancel is
      // not carried over.
      inputfield.setText(GameState2.getPlayerName());
      SceneStack.push(list);
   }

   private static ItemList editScreen() {
      if (screens[0] == null) {
         ItemList list = new ItemList(screenOwner, 0, "_editing");
         list.setAnchor(20, ActionTimeline.getHalfScreenWidth(), ActionTimeline.getBarY());
         // Id 0 is the key that showEditor and handleEditCommand use with findItem.
         InputField inputfield = new InputField(0, null, null, 8, 58, 11, 10);
         list.addItem(inputfield);
         screens[0] = list;
      }

      return screens[0];
   }

   static void handleEditCommand(int i) {
      if (i == 1) {
         ItemList list = editScreen();
         InputField inputfield = (InputField)list.findItem(0);
         // Compared after uppercasing, so the rename callback fires only when the uppercased entry
         // differs from the stored name.
         String s = inputfield.getText().toUpperCase();
         if (!s.equals(GameState2.getPlayerName())) {
            GameEngine.onRacerRenamed(-1, s);
         }
      }

      // The screen is popped for every command code, whether or not a rename happened.
      SceneStack.removeById(0);
   }

   static void showRegister() {
      ItemList list = registerScreen();
      InputField inputfield = (InputField)list.findItem(5);
      // Both fields are refilled from the connection's stored credentials each time the screen is
      // shown.
      inputfield.setText(ServerConnection.getUserName());
      InputField inputfield1 = (InputField)list.findItem(6);
      inputfield1.setText(ServerConnection.getPassword());
      SceneStack.push(list);
   }

   private static ItemList registerScreen() {
      if (screens[14] == null) {
         ItemList list = new ItemList(screenOwner, 14, "_reg");
         // Ids 5 and 6 are the lookup keys used by showRegister and handleRegisterCommand.
         InputField inputfield = new InputField(5, "_lgn", null, 8, 87, 11, 10);
         inputfield.center(0);
         list.addItem(inputfield);
         InputField inputfield1 = new InputField(6, "_pwd", null, 10, 87, 11, 65546);
         inputfield1.center(0);
         list.addItem(inputfield1);
         TextLabel textlabel = new TextLabel(9, "_lpi1", 10);
         textlabel.setFontStyle(1);
         textlabel.center(0);
         list.addItem(textlabel);
         TextLabel textlabel1 = new TextLabel(10, "_lpi2", 10);
         textlabel1.setFontStyle(1);
         textlabel1.setColor(15532032);
         textlabel1.center(0);
         list.addItem(textlabel1);
         screens[14] = list;
      }

      return screens[14];
   }

   static void handleRegisterCommand(int i) {
      if (i == 1) {
         ItemList list = registerScreen();
         InputField inputfield = (InputField)list.findItem(5);
         // The login is uppercased but the password is kept exactly as typed.
         String s = inputfield.getText().toUpperCase();
         InputField inputfield1 = (InputField)list.findItem(6);
         String s1 = inputfield1.getText();
         ServerConnection.setCredentials(s, s1, true);
      } else {
         // Any code other than 1 cancels the connection instead of saving credentials.
         ServerConnection.cancel();
      }

      SceneStack.removeById(14);
   }

   static void showControls() {
      if (screens[1] == null) {
         ItemList list = new ItemList(screenOwner, 1, "_ctrls");
         list.setAnchor(20, ActionTimeline.getHalfScreenWidth(), ActionTimeline.getBarY());

         // One blinking row per key binding, with ids 0 to n-1. The row count is fixed when the
         // screen is first built.
         for(int i = 0; i < KeyBindings.keyCodes.length; i++) {
            BlinkingTextItem blinkingtextitem = new BlinkingTextItem(i, 44, 42, 10);
            list.addItem(blinkingtextitem);
         }

         screens[1] = list;
      }

      SceneStack.push(screens[1]);
   }

   static void handleControlsCommand(int i) {
      SceneStack.removeById(1);
   }

   static void showConnect() {
      ItemList list = connectScreen();
      SceneStack.push(list);
   }

   static ItemList connectScreen() {
      if (screens[3] == null) {
         // Both lists are created with the screen but not added to it here; showConnectMenu adds
         // them. Their ids 1 and 2 are what swapPeerEntry looks up.
         connectList = new ListMenu("_btcnct", 1, 72, 3);
         connectList.center(0);
         otherList = new ListMenu("_btother", 2, 72, 5);
         otherList.center(0);
         screens[3] = new ItemList(screenOwner, 3, "_btneigh");
      }

      return screens[3];
   }

   static void addPeer(String s) {
      // The first three names go to connectList and later ones to otherList; for example, the
      // fourth peer found lands in otherList.
      if (connectList.size() < 3) {
         connectList.addItem(s);
      } else {
         otherList.addItem(s);
      }
   }

   static void showConnectMenu() {
      ItemList list = connectScreen();
      // Clearing first replaces the search label with the two lists, so calling this twice does
      // not add the lists twice.
      list.clearItems();
      list.addItem(connectList);
      list.addItem(otherList);
      list.enableOption(1);
   }

   static void showSearch() {
      ItemList list = connectScreen();
      list.clearItems();
      // Both lists are emptied here so that addPeer starts filling connectList again from zero for
      // the new search.
      connectList.clear();
      otherList.clear();
      // Id 3 is the label that showSearchResult later looks up and rewrites.
      TextLabel textlabel = new TextLabel(3, "_srch", 10);
      textlabel.setBlinking(true);
      textlabel.center(0);
      list.addItem(textlabel);
      list.disableOption(1);
   }

   static void showSearchResult() {
      ItemList list = connectScreen();
      // Depends on showSearch having put label 3 on the screen and on showConnectMenu not having
      // cleared it since.
      TextLabel textlabel = (TextLabel)list.findItem(3);
      textlabel.setBlinking(false);
      textlabel.setText("_srchf");
      textlabel.setColor(16711680);
   }

   static void handleConnectCommand(int i) {
      if (i == 1) {
         // Peers are shown first, and then a StringLoaderThread is started.
         GameEngine.showPeers();
         (new StringLoaderThread()).start();
      } else {
         GameEngine.returnToMenu();
      }

      SceneStack.removeById(3);
   }

   public static void swapPeerEntry(int i, int j) {
      ItemList list;
      // The lists are fetched by ids 1 and 2, so they are connectList and otherList only after
      // showConnectMenu has added them.
      ListMenu listmenu = (ListMenu)(list = connectScreen()).findItem(1);
      ListMenu listmenu1 = (ListMenu)list.findItem(2);
      // Code 2 moves entry j from the second list to the first, and only while the first holds
      // fewer than three; code 1 moves entry j the other way. For example, with three peers in the
      // first list, code 2 does nothing.
      if (i == 2) {
         if (listmenu.size() < 3) {
            String s = listmenu1.getItem(j);
            listmenu1.removeItem(j);
            listmenu.addItem(s);
         }
      } else if (i == 1) {
         String s1 = listmenu.getItem(j);
         listmenu.removeItem(j);
         listmenu1.addItem(s1);
      }

      ListMenu listmenu2 = listmenu;
      ItemList itemlist = list;
      // Option 1 stays enabled only while the first list has at least one peer.
      if (listmenu2.size() > 0) {
         itemlist.enableOption(1);
      } else {
         itemlist.disableOption(1);
      }
   }

   static void showPeers() {
      ItemList list = peersScreen();
      SceneStack.push(list);
   }

   private static ItemList peersScreen() {
      if (screens[2] == null) {
         ItemList list = new ItemList(screenOwner, 2, "_btpeers");
         list.setVisible(true);
         screens[2] = list;
      }

      return screens[2];
   }

   private static void addPeerEntry(int i, int j, String s) {
      // The label's item id is the peer id, which lets updatePeer find it again with findItem.
      TextLabel textlabel = new TextLabel(i, formatLabel(j, s), 11);
      textlabel.center(0);
      ItemList list = peersScreen();
      list.addItem(textlabel);
   }

   static void refreshPeers() {
      ItemList list = peersScreen();
      list.clearItems();
   }

   static void updatePeer(int i, ConnectionInfo connectioninfo) {
      ItemList list;
      // A peer with no label yet gets a new one appended; otherwise only its text is rewritten.
      TextLabel textlabel = (TextLabel)(list = peersScreen()).findItem(i);
      if (textlabel == null) {
         addPeerEntry(i, connectioninfo.group, connectioninfo.label);
      } else {
         textlabel.setText(formatLabel(connectioninfo.group, connectioninfo.label));
      }
   }

   static void updatePeers(ConnectionInfo[] aconnectioninfo, int i) {
      ItemList list = peersScreen();
      // Locks the screen's list so the add, rewrite and remove passes run as one unit with respect
      // to other code that locks the same object.
      synchronized (list) {
         int j = list.getItemCount();

         int k;
         TextLabel textlabel;
         // Entries are matched to labels by position: for the first i entries, an existing label
         // at position k gets new text, and a missing one is appended with the entry's extra field
         // as its id.
         for(k = 0; k < i; ++k) {
            if ((textlabel = (TextLabel)list.getItem(k)) == null) {
               addPeerEntry(aconnectioninfo[k].extra, aconnectioninfo[k].group, aconnectioninfo[k].label);
            } else {
               textlabel.setText(formatLabel(aconnectioninfo[k].group, aconnectioninfo[k].label));
            }
         }

         // Trims labels left over from a longer earlier list. Each pass removes the item now at
         // index k and lowers the count, so for j = 5 and i = 3 two items are removed.
         for(; k < j; --j) {
            list.removeItem(k);
         }
      }

   }

   private static String formatLabel(int i, String s) {
      // A null or empty name becomes "NONAME", and a negative group shows "--" instead of a car
      // name. For example, ("AL", -1) gives "AL ( -- )".
      String s1 = s != null && s.length() > 0 ? s : "NONAME";
      return s1 + " ( " + (i < 0 ? "--" : Localizer.getString(GameAssets.carKey(i))) + " )";
   }

   static void handleHostCommand(int i) {
      // Only code 2 does anything; any other code leaves the screen in place.
      if (i == 2) {
         GameEngine.returnToMenu();
         SceneStack.removeById(2);
      }

   }

   static void showRaceResults() {
      ItemList list = raceResultsScreen();
      SceneStack.push(list);
   }

   private static ItemList raceResultsScreen() {
      if (screens[4] == null) {
         ItemList list = new ItemList(screenOwner, 4, "_raceres");
         list.setVisible(false);
         screens[4] = list;
      }

      return screens[4];
   }

   /**
    * racerCount is the number of racers; rows are then added from last place to first, counting nextPlace
    * down.
    */
   static void clearRaceResults(int racerCount, boolean withPoints) {
      // Rows are numbered downward from here, so the first addRaceRow call fills the last place.
      nextPlace = racerCount;
      ItemList list = raceResultsScreen();
      list.clearItems();
      // The points column is shown only when withPoints is set.
      racerTable.setVisibleColumns(withPoints ? racerWidths.length : racerWidths.length - 1);
      list.addItem(racerTable);
   }

   /**
    * Each call fills the row for the current nextPlace and then decrements it. Every row is
    * inserted at position 1, just below the header, so rows added in the order 3, 2, 1 end up
    * shown as 1, 2, 3.
    */
   static void addRaceRow(String s, String s1, float f, boolean flag, boolean flag1) {
      // The row's item id equals its place number, and odd places take the other background color.
      ColumnTable columntable = new ColumnTable(nextPlace, 10, racerWidths);
      columntable.setTextColor(flag ? 15532032 : 16777215);
      columntable.setBackgroundColor(nextPlace % 2 != 0 ? 2916286 : 4560597);
      columntable.setCellText(0, Integer.toString(nextPlace));
      columntable.setCellText(1, s);
      columntable.setCellText(2, s1);
      columntable.setCellText(3, MathUtil.formatDuration(f));
      if (flag1) {
         // Points for place p come from index p - 1; for example, place 1 reads getPoints(0).
         columntable.setCellText(4, Integer.toString(GameState.getPoints(nextPlace - 1)));
      } else {
         // Without points the fifth column is hidden, matching the header when clearRaceResults
         // was called without points.
         columntable.setVisibleColumns(racerWidths.length - 1);
      }

      ItemList list;
      (list = raceResultsScreen()).insertItem(1, columntable);
      // Decremented after the insert, so the next row gets the place one higher up the table.
      --nextPlace;
   }

   static void showArenaList() {
      ItemList list = arenaListScreen();
      SceneStack.push(list);
   }

   private static ItemList arenaListScreen() {
      if (screens[6] == null) {
         ItemList list = new ItemList(screenOwner, 6, "_cpr");
         screens[6] = list;
      }

      return screens[6];
   }

   static void buildArenaDetail(int i, boolean flag) {
      ItemList list;
      (list = arenaListScreen()).clearItems();
      // j gives consecutive item ids: 0 and 1 for the two labels, then 2 to 6 for the five racer
      // rows.
      int j = 0;
      TextLabel textlabel;
      (textlabel = new TextLabel(j++, "_arena: " + GameAssets.arenaKey(i), 10)).center(0);
      list.addItem(textlabel);
      TextLabel textlabel1 = new TextLabel(j++, GameState.statusText(i), 10);
      textlabel1.center(0);
      list.addItem(textlabel1);
      list.addItem(racerPtsTable);
      // The row whose index equals this value gets the other text color.
      int k = GameState.findPlayer(i);

      for(int l = 0; l <= 4; ++l) {
         MenuOption menuoption = GameState.getCell(i, l);
         ColumnTable columntable = new ColumnTable(j++, 10, racerWidths);
         columntable.setBackgroundColor(l % 2 != 0 ? 2916286 : 4560597);
         columntable.setTextColor(k == l ? 15532032 : 16777215);
         columntable.setCellText(0, Integer.toString(l + 1));
         columntable.setCellText(1, menuoption.getLabel());
         columntable.setCellText(2, GameAssets.carKey(menuoption.group));
         // Negative points are shown as "--".
         columntable.setCellText(3, menuoption.points >= 0 ? Integer.toString(menuoption.points) : "--");
         columntable.setVisibleColumns(racerWidths.length - 1);
         list.addItem(columntable);
      }

      // Visibility is set last, after all rows have been built.
      list.setVisible(flag);
   }

   static void handleArenaCommand(int i) {
      // The command code is ignored; every command shows the career arenas.
      GameEngine.showCareerArenas();
   }

   static void showStatistics() {
      ItemList list = statisticsScreen();
      SceneStack.push(list);
   }

   private static ItemList statisticsScreen() {
      if (screens[5] == null) {
         ItemList list;
         (list = new ItemList(screenOwner, 5, "_strace")).enableOption(1);
         list.setVisible(true);
         screens[5] = list;
      }

      return screens[5];
   }

   static void buildStatistics(int i) {
      ItemList list;
      (list = statisticsScreen()).clearItems();
      int j = 0;
      TextLabel textlabel;
      (textlabel = new TextLabel(j++, GameState.raceLabel(i), 10)).center(0);
      list.addItem(textlabel);
      TextLabel textlabel1 = new TextLabel(j++, "_pp:", 10);
      textlabel1.setColor(16777088);
      textlabel1.center(0);
      list.addItem(textlabel1);

      // One row per points entry, labelled from key "_p" plus k + 1; for example, k = 0 uses
      // "_p1". Rows alternate background by parity.
      for(int k = 0; k < GameState.getPointCount(); ++k) {
         int l = GameState.getPoints(k);
         ColumnTable columntable = new ColumnTable(j++, 10, peerWidths);
         columntable.setBackgroundColor(k % 2 != 0 ? 2916286 : 4560597);
         columntable.setCellText(0, Localizer.formatKey("_p" + (k + 1)) + ":");
         columntable.setCellText(1, Integer.toString(l));
         columntable.center(0);
         list.addItem(columntable);
      }

   }

   static void handleStatsCommand(int i) {
      // The screen is popped before either branch, so code 1 starts the race and any other code
      // shows the current level.
      SceneStack.removeById(5);
      if (i == 1) {
         GameEngine.startCareerRace();
      } else {
         GameEngine.showCurrentCareerLevel();
      }

   }

   static void showLapRecords() {
      ItemList list = lapRecordsScreen();
      SceneStack.push(list);
   }

   private static ItemList lapRecordsScreen() {
      if (screens[7] == null) {
         ItemList list = new ItemList(screenOwner, 7, "_lr");
         list.setVisible(false);
         screens[7] = list;
      }

      return screens[7];
   }

   static void buildLapRecords() {
      ItemList list = lapRecordsScreen();
      list.clearItems();
      list.addItem(arenaCarTable);
      int i = 1;

      // One row each for arenas 0 to 3, with item ids 1 to 4.
      for(int j = 0; j < 4; ++j) {
         ColumnTable columntable = new ColumnTable(i++, 10, arenaWidths);
         columntable.setBackgroundColor(j % 2 != 0 ? 2916286 : 4560597);
         columntable.setCellText(0, GameAssets.arenaKey(j));
         int k;
         // A negative car index means no record car, shown as "--".
         columntable.setCellText(1, (k = IntTable.getCar(j)) >= 0 ? GameAssets.carKey(k) : "--");
         // The stored minimum is divided by 1000 before formatting.
         columntable.setCellText(2, MathUtil.formatDuration(IntTable.getMin(j) / 1000.0F));
         list.addItem(columntable);
      }

   }

   static void handleLapRecordsCommand(int i) {
      SceneStack.removeById(7);
   }

   static void showBluetooth() {
      ItemList list = bluetoothScreen();
      SceneStack.push(list);
   }

   private static ItemList bluetoothScreen() {
      if (screens[8] == null) {
         ItemList list;
         (list = new ItemList(screenOwner, 8, "BLUETOOTH")).setVisible(true);
         list.enableOption(1);
         list.disableOption(2);
         TextLabel textlabel;
         (textlabel = new TextLabel(4, null, 10)).center(0);
         textlabel.setColor(16711680);
         list.addItem(textlabel);
         screens[8] = list;
      }

      return screens[8];
   }

   static void setBluetoothStatus(String s) {
      TextLabel textlabel = (TextLabel)bluetoothScreen().findItem(4);
      textlabel.setText(s);
   }

   static void handleBluetoothCommand(int i) {
      SceneStack.removeById(8);
   }

   static void showWarnings() {
      if (screens[18] == null) {
         ItemList list = new ItemList(screenOwner, 18, "_wrn");
         list.setVisible(false);
         TextLabel textlabel = new TextLabel(0, "_bcw1", 10);
         textlabel.center(0);
         textlabel.setFontStyle(1);
         list.addItem(textlabel);
         TextLabel textlabel1 = new TextLabel(0, "_bcw2", 10);
         textlabel1.center(0);
         textlabel1.setColor(15532032);
         textlabel1.setFontStyle(1);
         list.addItem(textlabel1);
         screens[18] = list;
      }

      SceneStack.push(screens[18]);
   }

   static void showCareer() {
      if (screens[19] == null) {
         ItemList list;
         (list = new ItemList(screenOwner, 19, "_career")).setVisible(true);
         list.enableOption(1);
         list.disableOption(2);

         for(int i = 0; i < 6; ++i) {
            TextLabel textlabel = new TextLabel(4, "_ci" + (i + 1), 10);
            textlabel.center(0);
            textlabel.setFontStyle(1);
            list.addItem(textlabel);
         }

         screens[19] = list;
      }

      SceneStack.push(screens[19]);
   }

   static void handleCareerCommand(int i) {
      SceneStack.removeById(19);
   }

   static void showScoreTable() {
      ItemList list = scoreTableScreen();
      SceneStack.push(list);
   }

   private static ItemList scoreTableScreen() {
      if (screens[9] == null) {
         ItemList list = new ItemList(screenOwner, 9, null);
         screens[9] = list;
      }

      return screens[9];
   }

   static void buildScoreTable(boolean flag, byte[] abyte0) {
      ItemList list = scoreTableScreen();
      // The flag switches both option 1 and the title between the two variants.
      if (flag) {
         list.enableOption(1);
         list.setState(1, 3);
      } else {
         list.disableOption(1);
      }

      // Title key: "_t10" when the flag is set, otherwise "_mrg - _ov".
      list.setLabel(Localizer.formatKey(flag ? "_t10" : "_mrg - _ov"));
      list.clearItems();
      list.addItem(placeTable);
      int j = 1;
      // Expected stream: an int row count, then for each row an int place, a UTF name, an int time
      // in thousandths, an int trailing length that must be 4, and an int shown in column 2.
      DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
      int k = 0;
      String s = ServerConnection.getUserName();
      // A row's text takes the other color only when credentials are present and the row name
      // equals the stored user name.
      boolean flag1 = ServerConnection.hasCredentials();

      try {
         // At most 10 rows are read. A negative count skips the loop and leads to the placeholder
         // row below.
         k = Math.min(datainputstream.readInt(), 10);
         for(int l = 0; l < k; ++l) {
            ColumnTable columntable = new ColumnTable(j++, 10, placeWidths);
            columntable.setBackgroundColor(l % 2 != 0 ? 2916286 : 4560597);
            columntable.setCellText(0, Integer.toString(datainputstream.readInt()));
            String s1 = datainputstream.readUTF();
            columntable.setCellText(1, s1);
            columntable.setTextColor(flag1 && s.equals(s1) ? 15532032 : 16777215);
            columntable.setCellText(3, MathUtil.formatDuration(datainputstream.readInt() / 1000.0F));
            // size in bytes of the trailing data; only a single int is expected here
            if (datainputstream.readInt() != 4) {
               // A bad trailing length stops parsing; the row being built is dropped because
               // addItem has not run yet.
               break;
            }
            columntable.setCellText(2, Integer.toString(datainputstream.readInt()));
            list.addItem(columntable);
         }
      } catch (Exception exception) {
      }

      // The placeholder appears only when the count was zero or negative, or when reading the
      // count itself failed. It does not appear when rows were declared but none parsed.
      if (k <= 0) {
         ColumnTable columntable1 = new ColumnTable(j, 10, placeWidths);
         columntable1.setCellText(0, "--");
         columntable1.setCellText(1, "--");
         columntable1.setCellText(2, "--");
         columntable1.setCellText(3, MathUtil.formatDuration(-1.0F));
         list.addItem(columntable1);
      }

   }

   static void handleScoreCommand(int i) {
      if (i == 1) {
         GameEngine.openWapArena(-1);
      } else {
         SceneStack.removeById(9);
      }

   }

   static void showRanking() {
      ItemList list = rankingScreen();
      SceneStack.push(list);
   }

   private static ItemList rankingScreen() {
      if (screens[10] == null) {
         ItemList list = new ItemList(screenOwner, 10, null);
         screens[10] = list;
      }

      return screens[10];
   }

   static void buildRanking(boolean flag, int i, byte[] abyte0) {
      ItemList list = rankingScreen();
      if (flag) {
         list.enableOption(1);
         list.setState(1, 3);
      } else {
         list.disableOption(1);
      }

      // The title joins the variant key with the arena's key.
      list.setLabel(Localizer.formatKey((flag ? "_t10" : "_mrg") + " - " + GameAssets.arenaKey(i)));
      list.clearItems();
      list.addItem(placeCarTable);
      int k = 1;
      DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
      int l = 0;
      String s = ServerConnection.getUserName();
      boolean flag1 = ServerConnection.hasCredentials();

      try {
         // Same row layout as buildScoreTable up to the trailing length, which here must be 5: a
         // car byte plus one int.
         l = Math.min(datainputstream.readInt(), 10);
         for(int m = 0; m < l; ++m) {
            ColumnTable columntable = new ColumnTable(k++, 10, placeWidths);
            columntable.setBackgroundColor(m % 2 != 0 ? 2916286 : 4560597);
            columntable.setCellText(0, Integer.toString(datainputstream.readInt()));
            String s1 = datainputstream.readUTF();
            columntable.setCellText(1, s1);
            columntable.setTextColor(flag1 && s.equals(s1) ? 15532032 : 16777215);
            columntable.setCellText(3, MathUtil.formatDuration(datainputstream.readInt() / 1000.0F));
            // size in bytes of the trailing data; a byte and an int are expected here
            if (datainputstream.readInt() != 5) {
               break;
            }
            columntable.setCellText(2, GameAssets.carKey(datainputstream.readByte()));
            // This int is read and discarded so the stream stays aligned on the next row.
            datainputstream.readInt();
            list.addItem(columntable);
         }
      } catch (Exception exception) {
      }

      // As in buildScoreTable, the placeholder row depends only on the declared count.
      if (l <= 0) {
         ColumnTable columntable1 = new ColumnTable(k, 10, placeWidths);
         columntable1.setCellText(0, "--");
         columntable1.setCellText(1, "--");
         columntable1.setCellText(2, "--");
         columntable1.setCellText(3, MathUtil.formatDuration(-1.0F));
         list.addItem(columntable1);
      }

   }

   static void handleRankingCommand(int i) {
      if (i == 1) {
         // Reopens for the connection's current arena, whereas handleScoreCommand passes -1.
         GameEngine.openWapArena(ServerConnection.getArena());
      } else {
         SceneStack.removeById(10);
      }

   }

   static void showServerStatus() {
      ItemList list = serverStatusScreen();
      SceneStack.push(list);
   }

   private static ItemList serverStatusScreen() {
      if (screens[16] == null) {
         ItemList list = new ItemList(screenOwner, 16, "_cs");
         list.setVisible(true);
         TextLabel textlabel;
         (textlabel = new TextLabel(8, null, 10)).center(0);
         textlabel.setBlinking(true);
         list.addItem(textlabel);
         screens[16] = list;
      }

      return screens[16];
   }

   static void setServerStatusText(String s) {
      ItemList list = serverStatusScreen();
      TextLabel textlabel = (TextLabel)list.findItem(8);
      textlabel.setText(s);
   }

   static void handleServerStatusCommand(int i) {
      // Every command cancels the connection before the screen is popped.
      ServerConnection.cancel();
      SceneStack.removeById(16);
   }

   static void showServerError() {
      ItemList list = serverErrorScreen();
      SceneStack.push(list);
   }

   private static ItemList serverErrorScreen() {
      if (screens[15] == null) {
         ItemList list = new ItemList(screenOwner, 15, "_ne");
         list.setVisible(true);
         list.enableOption(1);
         list.disableOption(2);
         TextLabel textlabel;
         (textlabel = new TextLabel(7, null, 10)).center(0);
         textlabel.setColor(16711680);
         textlabel.setFontStyle(1);
         list.addItem(textlabel);
         screens[15] = list;
      }

      return screens[15];
   }

   static void setServerErrorText(String s) {
      ItemList list = serverErrorScreen();
      TextLabel textlabel = (TextLabel)list.findItem(7);
      textlabel.setText(s);
   }

   static void handleServerErrorCommand(int i) {
      SceneStack.removeById(15);
   }

   static void showNewRecord() {
      ItemList list = newRecordScreen();
      SceneStack.push(list);
   }

   private static ItemList newRecordScreen() {
      if (screens[11] == null) {
         ItemList list = new ItemList(screenOwner, 11, "_npr");
         list.enableOption(1);
         screens[11] = list;
      }

      return screens[11];
   }

   static void buildNewRecord(float f) {
      ItemList list;
      (list = newRecordScreen()).clearItems();
      TextLabel textlabel;
      (textlabel = new TextLabel(0, "_yt", 10, 1)).center(0);
      list.addItem(textlabel);
      TextLabel textlabel1 = new TextLabel(1, MathUtil.formatDuration(f), 15);
      textlabel1.center(0);
      textlabel1.setColor(15532032);
      list.addItem(textlabel1);
      TextLabel textlabel2 = new TextLabel(2, "_wsr", 10, 1);
      textlabel2.center(0);
      list.addItem(textlabel2);
   }

   static void handleNewRecordCommand(int i) {
      // The screen is popped first; records for the selected arena are published only on code 1,
      // and the main menu is shown in every case.
      SceneStack.removeById(11);
      if (i == 1) {
         GameEngine.publishRecords(GameEngine.selectedArena);
      }

      MenuScreens.showMainMenu();
   }

   static void showUnlocks() {
      ItemList list = unlocksScreen();
      SceneStack.push(list);
   }

   private static ItemList unlocksScreen() {
      if (screens[17] == null) {
         ItemList list = new ItemList(screenOwner, 17, null);
         list.enableOption(1);
         list.disableOption(2);
         screens[17] = list;
      }

      return screens[17];
   }

   /**
    * gameOver hides the extra car lines on the final level.
    */
   static void buildUnlocks(boolean gameOver) {
      ItemList list;
      (list = unlocksScreen()).clearItems();
      // On the final level the title is "_cgn", and the extra lines naming car 4 appear only when
      // gameOver is false.
      if (GameState.isFinalLevel()) {
         list.setLabel("_cgn");
         TextLabel textlabel;
         (textlabel = new TextLabel(0, "_cgs", 10, 1)).center(0);
         list.addItem(textlabel);
         if (!gameOver) {
            TextLabel textlabel1;
            (textlabel1 = new TextLabel(1, "_bcan", 10, 1)).center(0);
            list.addItem(textlabel1);
            TextLabel textlabel2;
            (textlabel2 = new TextLabel(2, GameAssets.carKey(4), 15)).center(0);
            textlabel2.setColor(15532032);
            list.addItem(textlabel2);
         }
      } else {
         list.setLabel("_cac");
         TextLabel textlabel3;
         (textlabel3 = new TextLabel(0, GameState.isGameOver() ? "_cgn" : "_can", 10, 1)).center(0);
         list.addItem(textlabel3);
         if (!GameState.isGameOver()) {
            TextLabel textlabel4;
            (textlabel4 = new TextLabel(1, GameAssets.carKey(GameState.getLevel()), 15)).center(0);
            textlabel4.setColor(15532032);
            list.addItem(textlabel4);
         }
      }

   }

   static void handleUnlocksCommand(int i) {
      SceneStack.removeById(17);
   }

   static void handleAboutCommand(int i) {
      SceneStack.removeById(12);
      if (i == 1) {
         GameEngine.openWap();
      }

   }

   static void showAbout() {
      // Built once, so the version text is read on the first show only.
      if (screens[12] == null) {
         ItemList list = new ItemList(screenOwner, 12, "_about");
         list.enableOption(1);
         list.setState(1, 3);
         TextLabel textlabel;
         (textlabel = new TextLabel(1, "_a1", 10)).center(0);
         textlabel.setColor(16777215);
         list.addItem(textlabel);
         ImageMenuItem imageitem;
         (imageitem = new ImageMenuItem(0, GameAssets.getImage(1))).center(0);
         list.addItem(imageitem);
         TextLabel textlabel1 = new TextLabel(1, "_ver: " + GameEngine.getVersion(), 10, 1);
         textlabel1.center(0);
         list.addItem(textlabel1);
         TextLabel textlabel2 = new TextLabel(2, "_a2", 10, 1);
         textlabel2.center(0);
         list.addItem(textlabel2);
         TextLabel textlabel3 = new TextLabel(3, "_a3", 10, 1);
         textlabel3.center(0);
         list.addItem(textlabel3);
         TextLabel textlabel4 = new TextLabel(4, "_a4", 10, 1);
         textlabel4.center(0);
         list.addItem(textlabel4);
         TextLabel textlabel5;
         (textlabel5 = new TextLabel(5, "WWW.GAMESTUDIO.EXAMPLE", 10, 1)).setColor(16777088);
         textlabel5.center(0);
         list.addItem(textlabel5);
         TextLabel textlabel6;
         (textlabel6 = new TextLabel(6, "WAP.GAMESTUDIO.EXAMPLE", 10, 1)).setColor(16777088);
         textlabel6.center(0);
         list.addItem(textlabel6);
         TextLabel textlabel7;
         (textlabel7 = new TextLabel(7, "FORUM.GAMESTUDIO.EXAMPLE", 10, 1)).setColor(15532032);
         textlabel7.center(0);
         list.addItem(textlabel7);
         screens[12] = list;
      }

      SceneStack.push(screens[12]);
   }

   static void handleDemoCommand(int i) {
      // The screen is popped first, and the game site opens only on code 1.
      SceneStack.removeById(13);
      if (i == 1) {
         GameEngine.openGameSite();
      }

   }

   static void showDemo() {
      if (screens[13] == null) {
         ItemList list = new ItemList(screenOwner, 13, "_demo");
         list.enableOption(1);
         list.setState(1, 3);
         TextLabel textlabel;
         (textlabel = new TextLabel(1, "_b1", 10, 1)).center(0);
         textlabel.setColor(15532032);
         list.addItem(textlabel);
         TextLabel textlabel1;
         (textlabel1 = new TextLabel(2, "_b2", 10, 1)).center(0);
         list.addItem(textlabel1);
         TextLabel textlabel2;
         (textlabel2 = new TextLabel(3, "_b3", 10, 1)).center(0);
         list.addItem(textlabel2);
         TextLabel textlabel3;
         (textlabel3 = new TextLabel(4, "_b4", 10, 1)).center(0);
         list.addItem(textlabel3);
         TextLabel textlabel4;
         (textlabel4 = new TextLabel(5, "_b5", 10, 1)).center(0);
         list.addItem(textlabel4);
         TextLabel textlabel5;
         (textlabel5 = new TextLabel(6, "_b6", 10, 1)).center(0);
         textlabel5.setBlinking(true);
         textlabel5.setColor(16777088);
         list.addItem(textlabel5);
         TextLabel textlabel6;
         (textlabel6 = new TextLabel(7, "_b7", 10, 1)).center(0);
         textlabel6.setColor(16777088);
         list.addItem(textlabel6);
         screens[13] = list;
      }

      SceneStack.push(screens[13]);
   }
}
