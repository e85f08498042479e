import javax.microedition.media.Player;

/**
 * Plays one Player at a time on its own thread. enqueue hands over the next track, and the thread
 * stops the old one before starting it.
 */
public final class MusicPlayer implements Runnable {
   private boolean stopping = false;
   private Player currentPlayer = null;
   private Player pendingPlayer = null;
   private Object lock = new Object();

   public MusicPlayer(Player music) {
      this.pendingPlayer = music;

      try {
         (new Thread(this)).start();
      } catch (Exception e) {
      }

   }

   public final void enqueue(Player music) {
      synchronized(lock) {
         pendingPlayer = music;
         lock.notify();
      }

   }

   public final synchronized void stopPlayback() {
      if (isPlaying()) {
         try {
            currentPlayer.stop();
            this.wait(50L);
         } catch (Exception e) {
         }

      }
   }

   public final void shutdown() {
      // The null enqueue wakes the thread to see the flag. Not synchronized: run holds lock while
      // it calls stopPlayback.
      stopping = true;
      enqueue(null);
   }

   public final boolean isPlaying() {
      boolean playing = false;
      if (currentPlayer != null) {
         // 400 is Player.STARTED
         playing = currentPlayer.getState() == 400;
      }

      return playing;
   }

   public final void run() {
      while(!stopping) {
         synchronized(lock) {
            if (pendingPlayer != null) {
               // Re-enqueuing the track already playing does not restart it.
               if (!isPlaying() || pendingPlayer != currentPlayer) {
                  stopPlayback();
                  currentPlayer = pendingPlayer;

                  try {
                     currentPlayer.start();
                  } catch (Exception e) {
                  }
               }

               pendingPlayer = null;
            }

            try {
               // Waits for the next enqueue. A notify sent before this wait is not lost, because
               // pendingPlayer and stopping are checked first while the lock is held.
               if (!stopping) {
                  lock.wait();
               }
            } catch (InterruptedException e) {
            }
         }
      }

      stopPlayback();
      currentPlayer = null;
      pendingPlayer = null;
   }
}
