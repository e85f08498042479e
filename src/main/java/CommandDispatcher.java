/**
 * Action listener implementation that delegates events to
 * RaceMenus handler methods.
 */

final class CommandDispatcher 
	implements IntEventListener {

	/**
	 * Sends each event type to one RaceMenus handler and passes the result value through
	 * unchanged. Each case ends in a break, so exactly one handler runs per event, and the order
	 * of the cases does not matter.
	 */
	public final void handle(int eventType, int result) {
		
		switch(eventType) {
		
		case 7:
	    	RaceMenus.handleLapRecordsCommand(result);
			break;
			
		case 5:
	    	RaceMenus.handleStatsCommand(result);
			break;
		
		case 9:
	    	RaceMenus.handleScoreCommand(result);
			break;
		
		case 8:
	    	RaceMenus.handleBluetoothCommand(result);
			break;
		
		case 0:
	    	RaceMenus.handleEditCommand(result);
			break;
			
		case 2:
	    	RaceMenus.handleHostCommand(result);
			break;
		
		case 15:
	    	RaceMenus.handleServerErrorCommand(result);
			break;
			
		case 3:
	    	RaceMenus.handleConnectCommand(result);
			break;
			
		case 6:
	    	RaceMenus.handleArenaCommand(result);
			break;
			
		case 10:
	    	RaceMenus.handleRankingCommand(result);
			break;
			
		case 16:
	    	RaceMenus.handleServerStatusCommand(result);
			break;
		
		case 13:
	    	RaceMenus.handleDemoCommand(result);
			break;
			
		case 14:
	    	RaceMenus.handleRegisterCommand(result);
			break;
			
		case 11:
	    	RaceMenus.handleNewRecordCommand(result);
			break;
			
		case 12:
	    	RaceMenus.handleAboutCommand(result);
			break;
			
		case 1:
	    	RaceMenus.handleControlsCommand(result);
			break;
			
		case 19:
			RaceMenus.handleCareerCommand(result);
			break;
			
		case 17:
	    	RaceMenus.handleUnlocksCommand(result);
			break;
			
		// Event types with no case here, such as 4 or 18, are ignored without error.
		default:
			break;
		
		}
	}
}
