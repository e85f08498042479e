import java.io.IOException;
import java.io.UnsupportedEncodingException;

/** The string payload of a type-6 record: UTF-8 bytes; the record header holds the length. */
final class ArrayCodec {
   static byte[] toBytes(String value) throws UnsupportedEncodingException {
      return value.getBytes("UTF-8");
   }

   /**
    * The whole array is decoded as UTF-8, so it must hold only the payload bytes.
    */
   static String decode(byte[] data) throws IOException {
      return new String(data, "UTF-8");
   }
}
