/**
 * Routes menu events by group id: onChange reacts to a changed position and onSelect to a
 * confirmed choice, passing selectedIndex to MenuScreens, GameEngine, RaceMenus or GameState2.
 * Language (3) and volume (26) go to the same methods from both, with false from onChange and true
 * from onSelect. In several groups a negative index means leaving, handled by
 * ActionTimeline.removeByKind with the group's own id or by the engine's leave method. In some
 * groups selectedIndex carries item ids such as 10 to 16 or 31, 32 and 37 to 39 rather than list
 * positions. Group ids without a case are ignored.
 */
final class MenuFactoryImpl implements ActionHandler {
   
   public final void onChange( int groupId, int selectedIndex ) {
      switch( groupId ) {
         case 3:     MenuScreens.applyLanguage( selectedIndex, false ); break;
         case 5:     GameEngine.selectArena( selectedIndex ); break;
         case 6:     GameEngine.selectCarGroup( selectedIndex ); break;
         // In group 10 a negative index removes group 10's entry instead of picking a variant.
         case 10:    if( selectedIndex >= 0 ) {
                        GameEngine.selectCarVariant( selectedIndex );
                     }else {
                        ActionTimeline.removeByKind( 10 );
                     }
                     break;
         case 26:    MenuScreens.applyVolume( selectedIndex, false ); break;
      }
   }

   public final void onSelect( int groupId, int selectedIndex ) {
      switch( groupId ) {
         case 1:      
            MenuScreens.onMenuAction( selectedIndex );
            break;
         case 2: 
            MenuScreens.onSetupChoice( selectedIndex );
            break;
         case 3:
            MenuScreens.applyLanguage( selectedIndex, true );
            break;
         case 5: 
            if( selectedIndex >= 0 ) GameEngine.onArenaChosen( selectedIndex );
            else GameEngine.leaveArenaSelection();
            break;
         case 6: 
            if( selectedIndex>=0 ) GameEngine.onCarChosen( selectedIndex );
            else GameEngine.leaveCarSelection();
            break;
         case 7: 
            MenuScreens.onGameMenuChoice( selectedIndex );
            break;
         case 9:
            if( selectedIndex >= 0 ) {
               // Only item ids 10, 11 and 12 act; any other non-negative index does nothing, while
               // a negative one removes group 9 and shows car selection with false.
               if( selectedIndex == 11 ) GameEngine.onStartChosen();
               else if( selectedIndex == 10 ) MenuScreens.showPaintingMenu();
               else if( selectedIndex == 12 ) GameEngine.startTestDrive();
            } else {
               ActionTimeline.removeByKind( 9 );
               GameEngine.showCarSelection( false );
            }
            break;
         case 10:
            ActionTimeline.removeByKind( 10 );
            break;
         case 12:
            // Any value other than 13, 14 or 15, negative included, removes group 12.
            switch( selectedIndex )
            {
               case 13:
                  GameEngine.startQuickGame();
                  break;
               case 14:
                  MenuScreens.showCareerMenu();
                  break;
               case 15:
                  MenuScreens.showBtModeMenu();
                  break;
               default:
                  ActionTimeline.removeByKind( 12 );
                  break;
            }
            break;
         case 13:
            if( selectedIndex<0 ) ActionTimeline.removeByKind( 13 );
            else GameEngine.startBluetoothGame( selectedIndex==16 );
            break;
         case 14:
            // While devices are present the disconnect prompt is shown and group 14 stays;
            // otherwise group 14 is removed and the engine returns to the menu.
            if( BluetoothManager.hasDevices() ) MenuScreens.showDisconnectPrompt();
            else {
               ActionTimeline.removeByKind( 14 );
               GameEngine.returnToMenu();
            }
            break;
         case 15:
            MenuScreens.onGraphicsChoice( selectedIndex );
            break;
         case 20:
            // A negative index leaves the bot count as it is, but the menu entry is removed either
            // way.
            if( selectedIndex >= 0 ) GameState2.setBotCount( selectedIndex );
            ActionTimeline.removeByKind( 20 );
            break;
         case 22:      MenuScreens.onCareerChoice( selectedIndex );    break;
         case 24:      MenuScreens.onRaceMenuChoice( selectedIndex );    break;
         case 26: 
            MenuScreens.applyVolume( selectedIndex, true ); 
            break;
         case 27:
            switch( selectedIndex )
            {
               case 31:
                  // Lap records are built before they are shown, and the link menu is opened
                  // after.
                  RaceMenus.buildLapRecords();
                  RaceMenus.showLapRecords();
                  MenuScreens.showLinkMenu();
                  break;
               case 32:
                  MenuScreens.showRecordsFull();
                  break;
               default:
                  ActionTimeline.removeByKind( 27 );
                  break;
            }
            break;
         case 28:      MenuScreens.onLinkChoice( selectedIndex ); break;
         case 30: 
            // Groups 30 and 31 both use 37 for a rank view and 38 for a top-ten view; group 31
            // adds 39 to choose the arena.
            switch( selectedIndex )
            {
               case 38:
            	   GameEngine.showArenaTopTen();
                  break;
               case 37:
            	   GameEngine.showArenaRank();
                  break;
               default:
            	   ActionTimeline.removeByKind( 30 );
                  break;
            }
            break;
         case 31:
            switch( selectedIndex )
            {
               case 38:
                  GameEngine.showTopTen();
                  break;
               case 37:
                  GameEngine.showMyRank();
                  break;
               case 39:
                  GameEngine.chooseRecordsArena();
                  break;
               default:
                  ActionTimeline.removeByKind( 31 );
                  break;
            }
            break;
      }
   }
}
