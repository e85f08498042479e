/*
 * Runs a Bluetooth discovery on its own thread for a BtDiscoverer, whose fields it reads and
 * writes directly. It clears the device list, starts a general inquiry with the controller's
 * listener and sets state to 1. It then waits on its own monitor, and after each wake it begins
 * the service search while state is 1 or searches the next device while state is 2. When state
 * leaves 1 and 2, or an exception ends the run, it reports the collected services unless state is
 * -1, then sets state to 0.
 */
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;

final class DeviceDiscoveryThread extends Thread {

   private final BtDiscoverer	controller;

   DeviceDiscoveryThread( BtDiscoverer controller ){
      this.controller = controller;
   }
   
   public final void run(){

      try{

         controller.devices.removeAllElements();

         // wait() needs this thread's own monitor, so the inquiry and the loop run inside the
         // block, and any notify must synchronize on this same thread object.
         synchronized(this){
            controller.agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            controller.agent.startInquiry( DiscoveryAgent.GIAC, controller.listener );

            controller.state = 1;
            /*
             * 最初にinquiry処理が走る。
             */
            while( controller.state==1 ||
                   controller.state==2 ){
               try{
            	   
            	   /* 待機状態になる。
            	    * 次に進むのは、コントローラでnotify()が呼ばれたとき。
            	    */
                  wait();
                  
               }catch( InterruptedException ie ){
            	   
               }
               /*
                * 状態に応じてサービス検索を開始するか、次のデバイスを検索する。
                */
               if( controller.state==1 ){
                	   	controller.beginServiceSearch();
               }else if( controller.state==2 ){
                     controller.searchNextDevice();

               }
               
            }
         }
      }catch( BluetoothStateException e ){
         new StringBuffer().append("BTDiscoverer.startDevicesDiscovery() exception: ").append(e).toString();
      }catch( Exception e1 ){
         new StringBuffer().append("Other exception: ").append(e1).toString();
      }

      if( controller.state != -1 ){
      	/*
      	 * コントローラに完了通知する。
      	 * */
        controller.onSearchComplete( controller.services );
      }
      
	 /*
	  * 待機状態にする
	  * 
	  * */      
      controller.state = 0;

   }
}
