/**
 * Handles the answer to a confirmation prompt: state 1 means yes, other non-negative states mean
 * no, and negative states skip the action. The id picks the action; only id 0 acts on a no as
 * well, by resuming with false. Every call then removes pending timeline entries of kind id.
 */
final class KeyHandler extends ItemGroup {
   KeyHandler(ActionHandler listener, int action, String key) {
      super(null, action, key);
   }

   public final void notifySelect(int id, int state) {
      if (state >= 0) {
         boolean flag = state == 1;
         switch(id) {
         case 0:
            GameState2.resume(flag);
            break;
         case 4:
            if (flag) {
               SceneStack.clear();
               ActionTimeline.clear();
               GameEngine.startExitThread();
            }
            break;
         case 11:
            if (flag) {
               GameEngine.onAbortConfirmed();
            }
            break;
         case 19:
            if (flag) {
               GameEngine.leaveMultiplayer();
            }
            break;
         case 21:
            if (flag) {
               GameEngine.onRestartConfirmed();
            }
            break;
         case 23:
            if (flag) {
               GameEngine.startCareer(true);
            }
            break;
         case 25:
            if (flag) {
               GameEngine.retryCareerLevel();
            }
            break;
         case 29:
            if (flag) {
               GameEngine.resetLapRecords();
            }
         }
      }

      ActionTimeline.removeByKind(id);
   }
}
