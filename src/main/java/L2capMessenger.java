/*
 * Exchanges framed messages over a JSR-82 L2CAP connection. Each message goes out as a two-byte
 * big-endian length followed by the payload, and incoming frames are reassembled across packets of
 * any split. The constructor starts two threads; receiveLoop and transmitLoop are the blocking
 * loops for the two directions. txBuffer is both the lock and the signal shared by transmitLoop,
 * send and sendAndWait. Subclasses receive frames through onMessage and a dropped link through
 * onClosed.
 */
import java.io.IOException;

import javax.bluetooth.L2CAPConnection;

public abstract class L2capMessenger {
   private L2CAPConnection connection;
   private final int channelId;
   private volatile boolean running = true;
   private boolean open = true;
   /**
    * 0 means the next byte starts a length header; otherwise a frame of that length is being
    * filled.
    */
   private int frameLength = 0;
   private int frameFilled;
   /**
    * Set when a packet ended right after the first header byte, which headerHigh then holds.
    */
   private boolean headerSplit = false;
   private byte headerHigh;
   private byte[] frameBuffer;
   private int txLength = 0;
   private int txOffset;
   private byte[] txBuffer;
   private Thread receiverThread;
   private Thread transmitterThread;

   public L2capMessenger(int id, L2CAPConnection con) {
      this.connection = con;
      this.channelId = id;
      // Holds one payload of at most 256 bytes, the largest length the receiver accepts.
      this.frameBuffer = new byte[256];
      this.txBuffer = new byte[256];
      this.receiverThread = new PrimaryLoopThread(this);
      this.receiverThread.start();
      this.transmitterThread = new ReceiverThread2(this);
      this.transmitterThread.start();
   }

   public final boolean isRunning() {
      return this.running;
   }

   protected final void receiveLoop() {
      try {
         // Sized to the receive MTU so one receive never truncates a packet.
         byte[] buf = new byte[this.connection.getReceiveMTU()];

         while(true) {
            int recv = this.connection.receive(buf);

            // One packet may carry several frames, part of one, or a header split across packets.
            while(recv > 0) {
               int pos = 0;
               int remaining = recv;
               if (this.frameLength == 0) {
                  // each message starts with a two-byte big-endian length
                  this.frameFilled = 0;
                  // A packet that ends after the first length byte keeps it for the next packet.
                  if (!this.headerSplit && remaining == 1) {
                     this.headerHigh = buf[0];
                     this.headerSplit = true;
                     recv = 0;
                     continue;
                  }

                  // Bytes 0x01 0x00 give 256. The high byte is signed, so a value of 0x80 or more
                  // gives a negative length, which the check below rejects.
                  int len = (this.headerSplit ? this.headerHigh : buf[pos++]) << 8;
                  len |= buf[pos++] & 255;
                  remaining -= this.headerSplit ? 1 : 2;
                  this.headerSplit = false;
                  // An invalid length drops the rest of the packet and waits for a new header.
                  if (len <= 0 || len > 256) {
                     this.frameLength = 0;
                     recv = 0;
                     continue;
                  }

                  this.frameLength = len;
               }

               int copyLen = Math.min(remaining, this.frameLength - this.frameFilled);
               System.arraycopy(buf, pos, this.frameBuffer, this.frameFilled, copyLen);
               this.frameFilled += copyLen;
               if (this.frameFilled >= this.frameLength) {
                  // onMessage receives the shared frameBuffer, which the next frame overwrites.
                  this.onMessage(this.channelId, this.frameBuffer, this.frameLength);
                  this.frameLength = 0;
                  this.frameFilled = 0;
               }

               remaining -= copyLen;
               // Moves unconsumed bytes to the front so the next pass starts at index 0. With recv
               // 10, a 2-byte header and a 5-byte frame, 3 bytes move from 7..9 to 0..2.
               System.arraycopy(buf, recv - remaining, buf, 0, remaining);
               recv = remaining;
            }
         }
      } catch (Exception e) {
         // After close sets running to false, the exception from the closed connection is not
         // reported.
         if (this.running) {
            this.onClosed(this.channelId);
         }

      }
   }

   protected final void transmitLoop() {
      byte[] chunk = null;

      try {
         int mtu = this.connection.getTransmitMTU();
         synchronized(this.txBuffer) {
            while(this.running) {
               if (this.txLength > 0) {
                  // Sends at most one MTU per packet, so a 300-byte frame with MTU 128 goes out as
                  // 128, 128 and 44 bytes. The chunk array is reused while the size stays the
                  // same.
                  int chunkLen = Math.min(mtu, this.txLength - this.txOffset);
                  if (chunk == null || chunk.length != chunkLen) {
                     chunk = new byte[chunkLen];
                  }

                  System.arraycopy(this.txBuffer, this.txOffset, chunk, 0, chunkLen);
                  this.connection.send(chunk);
                  this.txOffset += chunkLen;
                  if (this.txOffset >= this.txLength) {
                     this.txLength = 0;
                  }
               } else {
                  // An empty buffer wakes sendAndWait callers, then waits for the next frame or
                  // for close.
                  this.txBuffer.notifyAll();

                  try {
                     this.txBuffer.wait();
                  } catch (InterruptedException e) {
                  }
               }
            }
         }
      } catch (Exception e) {
         if (this.running) {
            this.onClosed(this.channelId);
         }

      }
   }

   public abstract void onMessage(int channelId, byte[] data, int length);

   public abstract void onClosed(int channelId);

   /**
    * Callers hold the txBuffer lock; a frame not yet fully sent is replaced.
    */
   private void prepareFrame(byte[] data, int length) {
      this.txLength = length + 2;
      this.txOffset = 0;
      this.txBuffer[0] = (byte)(length >>> 8);
      this.txBuffer[1] = (byte)length;
      System.arraycopy(data, 0, this.txBuffer, 2, length);
   }

   public final void send(byte[] data, int length) {
      if (this.txBuffer != null && this.running) {
         synchronized(this.txBuffer) {
            this.prepareFrame(data, length);
            this.txBuffer.notifyAll();
         }
      }
   }

   public final void sendAndWait(byte[] data, int length) {
      if (this.txBuffer != null && this.running) {
         synchronized(this.txBuffer) {
            this.prepareFrame(data, length);
            this.txBuffer.notifyAll();

            try {
               // Returns once the transmitter has drained the buffer and notified, or on
               // interrupt.
               this.txBuffer.wait();
            } catch (InterruptedException e) {
            }

         }
      }
   }

   /**
    * running goes false first so loop exceptions stay unreported. Closing the connection unblocks
    * receive, and the receiver is joined before frameBuffer is dropped. The notify wakes the
    * transmitter to see running is false, and it is joined before txBuffer is cleared.
    */
   public final synchronized void close() {
      if (this.open) {
         this.running = false;

         try {
            this.connection.close();
         } catch (IOException e) {
         }

         try {
            this.receiverThread.join();
         } catch (InterruptedException e) {
         }

         this.frameBuffer = null;
         synchronized(this.txBuffer) {
            this.txBuffer.notifyAll();
         }

         try {
            this.transmitterThread.join();
         } catch (InterruptedException e) {
         }

         this.txBuffer = null;
         this.open = false;
      }
   }

   public final void closeLater() {
      (new GameThread(this)).start();
   }

   public final int getChannelId() {
      return this.channelId;
   }
}
