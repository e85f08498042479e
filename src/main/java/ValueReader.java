import java.io.IOException;
import java.io.InputStream;

/**
 * Number and object framework reader implementation.
 *
 */

public final class ValueReader {
	private ValueReader() {}
	
	/** Byte counter, decreased by every read and reset at end of stream. */
	private static int remaining = 0;
	
	/**
	 * Ensures that a buffer is filled with data.
	 * 
	 * @param in Stream to read.
	 * @param buffer Buffer to fill.
	 * @return Negative on EOF, buffer size on success.
	 * @throws IOException
	 */
	private static int readFully(InputStream in, byte[] buffer) 
		throws IOException {
		
		int bytesRead = 0, k = 0;
		do {
			bytesRead = 
			    in.read(buffer, k, buffer.length - k);
			k += bytesRead;
		} while(bytesRead >= 0     && 
		    k < buffer.length);
		
		// A negative result means end of stream even if some bytes were read before it.
		return (bytesRead < 0 ? bytesRead: buffer.length);
	}
	
	/**
	 * Reads a value record from the given stream.
	 * 
	 * @param in Stream to read.
	 */
	public static TypedMessage readValue(InputStream in) {
		TypedMessage msg = new TypedMessage();
		byte[] k0, k1, k2, k3;
		
		// Sanity check.
		if(in == null) {
			return msg;
		}
		
		try {
			// Read the two-byte key.
			k0 = new byte[2];
			int n = readFully(in, k0);
			// remaining goes negative as bytes are read; only end of stream sets it back.
			remaining -= n;
			
			// End of stream on the key ends the records; inside a record it also gives null.
			if(n == -1) {
				// End of stream. Reset the counter.
				remaining = 0;
				return null;
			} else{
				// Read successful. Build the two-byte key using a
				// bitwise OR.
				msg.key = 
					(k0[0] & 0xff) | 
					((k0[1] & 0xff) << 8);
			}
			
			// Read type byte.
			k1 = new byte[1];
			n = readFully(in, k1);
			remaining -= n;
			if(n < 0) return null;
			msg.type = k1[0] & 0xff;
			
			// Read data size as a 32-bit value.
			k2 = new byte[4];
			n = readFully(in, k2);
			remaining -= n;
			if(n < 0) return null;
			// The length is little-endian, like the key.
			msg.flags = 
				(k2[0] & 0xff) 			|
				((k2[1] & 0xff) << 8) 	|
				((k2[2] & 0xff) << 16)  |
				((k2[3] & 0xff) << 24) 	;
			
			/*
			 * Validate the data length against the datatype. Other types
			 * are limited in size.
			 */
			switch(msg.type){
			case 5:
				// Fixed-size types must give exactly their width: 8, 4, 2 or 1 bytes.
				if(msg.flags != 8) {
					return null;
				}
				break;
				
			case 4:
				if(msg.flags != 4) {
					return null;
				}
				break;
			case 3:
				if(msg.flags != 2) {
					return null;
				}
				break;
			case 2:
				if(msg.flags != 1) {
					return null;
				}
				break;
			case 1:
				if(msg.flags != 1) {
					return null;
				}
				break;
			
			default:
				// Cap it.
				if(msg.flags > 1 << 19) return null;
				break;
			}
			
			// Read data.
			k3 = new byte[msg.flags];
			n = readFully(in, k3);
			remaining -= n;
			if(n < 0) return null;
			
			// Parse data by type.
			switch(msg.type){
			case 6:{
			     // Decode the byte array.
			     try {
			    	 msg.value = ArrayCodec.decode(k3);
			      }
			      catch (IOException e) {
			    	// A payload that does not decode makes the record null.
			    	new StringBuffer().append("Array->string").
	                    append(e.toString()).toString();
			    	return null;
			      }

			     break;
			}
			
			case 5:{		
				long l = 0L;				
				l |= (k3[0] & 0xff);			
				for(int i = 1; i < 8; i++) {				
					// Bytes are little-endian; byte i is shifted by 8·i bits.
					l |= ((k3[i] & 0xffL)) << (i << 3);
				}				
				msg.value = new Long(l);			
				
				break;
			}
            
           case 2:
            	msg.value = new Byte(k3[0]);
                break;
            case 4:
            	msg.value = new Integer((k3[0] & 0xff)        | 
                    ((k3[1] & 0xff) << 8 )  |
                    ((k3[2] & 0xff) << 16)  |
                    ((k3[3] & 0xff) << 24)
                );
                break;
            case 3:
            	msg.value = new Short((short)( (k3[0] & 0xff)       | 
                        ((k3[1] & 0xff) << 8) 
                    ));
                break;
            case 1:
            	// Only the byte 1 counts as true.
            	msg.value = new Boolean(k3[0] == 1);
                break;
            case 7:
            	msg.value = k3;
            	break;
            // Types outside 1 to 7 return null after their data has been read.
            default: return null;
            }
		} catch(Exception ex) {
			// Read failure.
			return null;
		}
		
		return msg;
	}
}
