/**
 * Holds one keyed, typed value and turns it into a byte frame. The frame is a 7 byte header
 * followed by the payload: the key as two little-endian bytes, the type code, then the payload
 * length as four little-endian bytes. Types 1 to 5 (boolean, byte, short, int and long) are
 * written little-endian, type 6 is a string converted by ArrayCodec, and type 7 is a raw byte
 * array.
 */
public final class TypedMessage { 
    public int key;
    public int type;
    public int flags;
    public Object value;

    public TypedMessage() {
    }

    public TypedMessage(int key, int type, int flags, Object value) {
        set(key, type, flags, value);
    }

    public final void set(int key, int type, int flags, Object value) {
        this.key = key;
        this.type = type;
        this.flags = flags;
        this.value = value;
    }

    /**
     * value must match its type's class, or a ClassCastException is thrown. An unknown type, a
     * failed string conversion or a null byte array returns null instead of a frame.
     */
    public final byte[] serialize() {
        byte[] payload = null;
        switch (this.type) {
            case 1:
            	payload = new byte[1];
            	// Only Boolean.TRUE writes 1; FALSE writes 0.
            	payload[0] = (byte)(((Boolean)value).equals(Boolean.TRUE) ? 1 : 0);
                break;
            case 2:
            	payload = new byte[1];
            	payload[0] = ((Byte)value).byteValue();
                break;
            case 3:
            	payload = new byte[2];
            	long val16 = (long)(((Short)value).shortValue()) & 0xFFFFL;
            	payload[0] = (byte)(val16 & 0xFF);
            	payload[1] = (byte)((val16 >>> 8) & 0xFF);
            	break;
            case 4:
            	payload = new byte[4];
            	long val32 = (long)(((Integer)value).intValue()) & 0xFFFFFFFFL;
            	payload[0] = (byte)(val32 & 0xFF);
            	payload[1] = (byte)((val32 >>> 8) & 0xFF);
            	payload[2] = (byte)((val32 >>> 16) & 0xFF);
            	payload[3] = (byte)((val32 >>> 24) & 0xFF);            	
            	break;
            case 5:
            	payload = new byte[8];
            	int index = 0;
            	long v;
            	v = (long)(((Long)value).longValue());
            	// Takes the seven low bytes in two's complement, as ValueReader reads them back.
            	while (index < 7) {
            		payload[index] = (byte)(v & 0xFFL);
            		v >>= 8;
            		index++;
            	}
            	// The remaining high byte, sign included, goes into the top byte.
            	payload[index] = (byte)v;
                break;
            case 6:
                byte[] buf = null;
                try {
                    buf = ArrayCodec.toBytes((String) value);
                } catch (Exception e) {
                    new StringBuffer().append("String->bytes:").append(e.toString()).toString();
                }
                payload = buf;
                break;
            case 7:
                payload = (byte[])value ;
                break;
        }
        if (payload != null) {
            int len = payload.length;
            byte[] out = new byte[7 + len];
            
            // Key 0x0102, type 4 and value 1 give 02 01 04 04 00 00 00 followed by 01 00 00 00, 11
            // bytes in all.
            out[0] = (byte)key;
            out[1] = (byte)((key >>> 8) & 0xFF);
            out[2] = (byte)type;
            out[3] = (byte)len;
            out[4] = (byte)((len >>> 8) & 0xFF);
            out[5] = (byte)((len >>> 16) & 0xFF);
            out[6] = (byte)((len >>> 24) & 0xFF);
            for (int i = 0; i < len; i++) {
                out[7 + i] = payload[i];
            }
            return out;
        }
        return null;
    }
}
