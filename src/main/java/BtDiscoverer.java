/*
 * Runs Bluetooth discovery in two phases. First, an inquiry collects remote devices whose major
 * device class code is 512. Then a service search for one UUID runs on each collected device in
 * turn and gathers connection URL strings into services. DiscoveryAgent callbacks only record
 * results, change state and call notifyAll on the worker thread object, so the worker can move to
 * the next step. state is 0 before a search and after a cancel with no agent, 1 during the
 * inquiry, 2 during service searches, 3 when every device has been searched, and -1 after a cancel
 * or failure.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

public abstract class BtDiscoverer implements DiscoveryListener {
   /**
    * Handed to searchServices as the listener; it refers to this same object.
    */
   BtDiscoverer listener = this;
   DiscoveryAgent agent = null;
   private int searchId;
   Vector devices = new Vector();
   private int deviceIndex;
   Vector services = new Vector();
   private String serviceUuid;
   private String urlPrefix;
   private Thread worker = null;
   protected volatile int state;

   public BtDiscoverer(String uuid, String l2capPrefix) {
      this.serviceUuid = uuid;
      this.urlPrefix = l2capPrefix;
      this.state = 0;
   }

   public final synchronized void startInquiry() {
      this.worker = new DeviceDiscoveryThread(this);
      this.worker.start();
   }

   /**
    * The previous state is saved so the right agent call can stop the running phase. state becomes
    * -1 first, so callbacks that arrive after the cancel see it. Waking the worker lets it leave
    * its wait. With no agent yet, state simply returns to 0.
    */
   public final synchronized void cancel() {
      if (this.state != 0) {
         if (this.agent != null) {
            int s = this.state;
            this.state = -1;
            if (s == 1) {
               this.agent.cancelInquiry(this);
            } else if (this.searchId >= 0) {
               this.agent.cancelServiceSearch(this.searchId);
            }

            synchronized(this.worker) {
               this.worker.notifyAll();
            }
         } else {
            this.state = 0;
         }
      }

   }

   /**
    * Needs agent set and devices already filled by the inquiry; clears the previous results and
    * starts the search on the first device.
    */
   final void beginServiceSearch() {
      this.state = 2;
      this.deviceIndex = 0;
      this.services.removeAllElements();
      this.searchNextDevice();
   }

   /**
    * Each call starts one search and advances deviceIndex; once the index passes the end, state
    * becomes 3. With two devices, calls one and two start searches and call three sets state 3. A
    * BluetoothStateException leaves searchId at -1 and state unchanged.
    */
   final void searchNextDevice() {
      this.searchId = -1;
      if (this.deviceIndex < this.devices.size()) {
         RemoteDevice d = (RemoteDevice)this.devices.elementAt(this.deviceIndex++);

         try {
            UUID[] uuid = new UUID[]{new UUID(this.serviceUuid, false)};
            this.searchId = this.agent.searchServices((int[])null, uuid, d, this.listener);
         } catch (BluetoothStateException e) {
            this.searchId = -1;
            return;
         }
      } else {
         this.state = 3;
      }

   }

   public abstract void onSearchComplete(Vector results);

   public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
      int deviceClassCode = deviceClass.getMajorDeviceClass();
      // Devices of any other major class are ignored; a repeated report of the same device is
      // added again.
      if (deviceClassCode == 512) {
         this.devices.addElement(remoteDevice);
      }

   }

   public void inquiryCompleted(int discType) {
      // 0 is INQUIRY_COMPLETED in JSR-82; a terminated or failed inquiry marks the search failed
      // and drops the devices.
      if (discType != 0) {
         this.state = -1;
         this.devices.removeAllElements();
      }

      synchronized(this.worker) {
         this.worker.notifyAll();
      }
   }

   public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
      for(int i = 0; i < servRecord.length; ++i) {
         // Requests a URL with no authentication or encryption; when the record yields none, one
         // is built below.
         String url = servRecord[i].getConnectionURL(0, false);
         if (url == null) {
            // build the URL from the protocol descriptor list (attribute 4)
            String arg = ";authenticate=false;encrypt=false;master=false";
            StringBuffer buf = new StringBuffer(this.urlPrefix.length() + 20 + arg.length());
            buf.append(this.urlPrefix);
            buf.append("://");
            buf.append(servRecord[i].getHostDevice().getBluetoothAddress());
            buf.append(":");
            // The protocol descriptor list is a sequence whose first element is itself a sequence.
            // The code skips that element's first entry, reads the next one as a number and
            // appends it in hex, so 4097 becomes "1001".
            DataElement proto = servRecord[i].getAttributeValue(4);
            Enumeration e1 = (Enumeration)proto.getValue();
            proto = (DataElement)e1.nextElement();
            e1 = (Enumeration)proto.getValue();
            e1.nextElement();
            proto = (DataElement)e1.nextElement();
            buf.append(Long.toString(proto.getLong(), 16));
            buf.append(arg);
            url = buf.toString();
         }

         // The MTU suffix is added to every URL, whether returned or built. Only URLs starting
         // with urlPrefix and not already stored are kept.
         url = url + ";ReceiveMTU=256;TransmitMTU=256";
         if (url.startsWith(this.urlPrefix) && this.services.indexOf(url) < 0) {
            this.services.addElement(url);
         }
      }

   }

   public void serviceSearchCompleted(int transID, int respCode) {
      // 2 is SERVICE_SEARCH_TERMINATED in JSR-82 and wipes all results; other codes, errors
      // included, only wake the worker.
      if (respCode == 2) {
         this.state = -1;
         this.devices.removeAllElements();
         this.services.removeAllElements();
      }

      synchronized(this.worker) {
         this.worker.notifyAll();
      }
   }
}
