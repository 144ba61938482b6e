package melvavik.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Each width is measured as the byte count DataOutputStream writes for that type.
 */
public class SizeOf {
  public static int BYTE;
  public static int INT;
  public static int LONG;
  public static int CHAR;

  static {
    try {
      // Get the specific size for numeric types
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeByte(1);
      BYTE = baos.toByteArray().length;
      // A fresh stream per type makes each length count one value only: 1, 4, 8 and 2 bytes for
      // byte, int, long and char.
      baos = new ByteArrayOutputStream();
      dos = new DataOutputStream(baos);
      dos.writeInt(1);
      INT = baos.toByteArray().length;
      baos = new ByteArrayOutputStream();
      dos = new DataOutputStream(baos);
      dos.writeLong(1l);
      LONG = baos.toByteArray().length;
      baos = new ByteArrayOutputStream();
      dos = new DataOutputStream(baos);
      dos.writeChar(99);
      CHAR = baos.toByteArray().length;
    } catch (IOException e) {
    }
  }

  /**
   * Returns an estimate of the number of bytes that the given object would occupy
   * when serialized, using the normal Java serialization for Externalizable and
   * Serializable objects. Returns -1 if the estimation failed.
   * 
   * @param object
   * @return int the estimated size in bytes
   */
  public static int of(Object object) {
    // Boxed primitives return the raw width without stream overhead, and Boolean counts as one
    // byte. Short, Float and Double fall through to full serialization.
    if (object instanceof Long) { return LONG; }
    if (object instanceof Byte || object instanceof Boolean) {  return BYTE; }
    if (object instanceof Integer) { return INT; }
    if (object instanceof Character) { return CHAR;}
    // Externalizable is checked first since it extends Serializable. Only writeExternal output
    // plus the stream header is counted.
    if (object instanceof Externalizable) {
      try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutput oout = new ObjectOutputStream(baos);
        ((Externalizable)object).writeExternal(oout);
        oout.flush();
        return baos.toByteArray().length;
      } catch (IOException e) {
      }
    } else if (object instanceof Serializable) {
      try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutput oout = new ObjectOutputStream(baos);
        oout.writeObject(object);
        oout.flush();
        return baos.toByteArray().length;
      } catch (IOException e) {
      }
    }
    // Also returned for null, for other types, and when writing throws.
    return -1;
  }
}
