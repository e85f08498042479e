import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffer class for TypedMessaging's value primitives.
 */
public final class ByteBuffer {
    
    /** Current capacity of the byte array. */
    private int capacity = 512;
    
    /** Number of bytes used from the buffer. */
    private int count = 0;
    
    /** Byte count at the last flush, restored by rollback. */
    private int mark = 0;
    
    /** The buffer. */
    private byte[] buffer = null;

    /**
     * Allocates a new message buffer.
     */
    public ByteBuffer() {
        buffer = new byte[capacity];
        count = 0;
    }

    /**
     * Retrieves the number of bytes in the buffer.
     * 
     * @return Byte count.
     */
    public final synchronized int size() {
        return count;
    }

    /**
     * Appends a new byte array to the buffer. If the buffer cannot hold all
     * new bytes, it is automatically enlarged.
     * 
     * @param bytes Bytes to write.
     */
    private synchronized void append(byte[] bytes) {
        // Growth is exact plus 64 spare bytes, not doubling, so each enlargement leaves room for
        // only a little more data; a 600-byte append to an empty 512 buffer gives capacity 664.
        if (count + bytes.length > capacity) {
            /*
             * Buffer has to be enlarged. Allocate new arrays and copy the
             * existing bytes.
             */
            int new_capacity = count + bytes.length + 64;
            byte[] new_buffer = new byte[new_capacity];
            // Only the first count bytes are copied; bytes past count, including those a rollback
            // could restore, are not carried over.
            System.arraycopy(buffer, 0, new_buffer, 0, count);
            buffer = new_buffer;
            capacity = new_capacity;
        }
        
        // Append the bytes and update the counter.
        System.arraycopy(bytes, 0, buffer, count, bytes.length);
        count += bytes.length;
    }

    /**
     * Writes a value message instance to the buffer.
     * 
     * @param msg TypedMessage to write.
     */
    public final void writeRecord(TypedMessage msg) {
        // Serialization runs outside the buffer lock; only the append itself is synchronized.
        byte[] data = msg.serialize();
        append(data);
    }

    /**
     * Writes the buffer bytes into an OutputStream instance.
     * 
     * @param out Stream to use.
     * @throws IOException on OutputStream error.
     */
    public final synchronized void flushTo(OutputStream out)
                        throws IOException {

        // Write the whole buffer, remember its size in the mark and reset the
        // counter for reusing the buffer.
        out.write(buffer, 0, count);
        // The mark keeps the flushed length so rollback can make those bytes count again, as long
        // as no append has overwritten them.
        mark = count;
        // The bytes stay in the array; count alone decides what is valid.
        count = 0; //later writes overwrite the content
    }

    /**
     * Restores the byte count of the last flush, so the flushed bytes are
     * in the buffer again.
     */
    public final synchronized void rollback(){
        // Rollback also discards anything appended since the flush, since count is simply set back
        // to the mark.
        if(count != mark){
            count = mark; //simply reset counter, the old bytes are still there
        }
    }
}
