/*
 * Abstract file handle. Subclasses supply raw byte reads and writes, directory operations and
 * change notification, and the base class adds primitive encoding on top. Primitives pass through
 * one 512-byte ByteBuffer per instance, so their bytes are big-endian, ByteBuffer's default order.
 * The mode is only stored here and not interpreted.
 */
package rs.core.api;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class CoreFile
{   
    private int _mode;
    private ByteBuffer _buffer;
    
    public static final int MODE_UNKNOWN = 0;
    public static final int MODE_READ = 1;
    public static final int MODE_WRITE = 2;
    
    public int getMode()
    {
        return _mode;
    }
    public void setMode(int mode)
    {
        _mode = mode;
    }
    
    
    public CoreFile(){
        _buffer = ByteBuffer.allocate(512);
        _mode = MODE_UNKNOWN;
    }
    
    public abstract CoreFile open(String name) throws IOException;
    
    public abstract boolean mkdir();
    public abstract boolean mkdirs();
    public abstract int write(byte[] buffer, int offset, int len);
    
    public int write(byte[] buffer){
        return write(buffer, 0, buffer.length);
    }
    
    public int write(byte b){
        return write(new byte[] {b});
    }
    
    /**
     * clear resets the position to 0, so after putInt the position is 4 and exactly four bytes are
     * written, e.g. 1 becomes 00 00 00 01.
     */
    public int write(int i){
        ((Buffer) _buffer).clear();
        _buffer.putInt(i);
        return write(_buffer.array(), 0, _buffer.position());
    }
    
    /**
     * Same scheme with eight bytes.
     */
    public int write(long l){
        ((Buffer) _buffer).clear();
        _buffer.putLong(l);
        return write(_buffer.array(), 0, _buffer.position());
    }
    
    public int write(float f){
        ((Buffer) _buffer).clear();
        _buffer.putFloat(f);
        return write(_buffer.array(), 0, _buffer.position());
    }
    
    /**
     * Uses the platform default charset.
     */
    public int write(String s)
    {
        return  write(s.getBytes());
    }
    
    public abstract int read(byte[] buffer, int offset, int len);
    
    public int read(byte[] buffer){
        return read(buffer, 0, buffer.length);
    }
    
    /**
     * A short read returns 0, which cannot be told apart from a stored zero.
     */
    public int readInt(){
        ((Buffer) _buffer).clear();
        if(read(_buffer.array(), 0, 4) == 4)
        {
            // bytes were written straight into the backing array, position is still 0
            return _buffer.getInt();
        }
        return 0;
    }

    public long readLong(){        
        ((Buffer) _buffer).clear();
        if(read(_buffer.array(), 0, 8) == 8)
        {
            return _buffer.getLong();
        }
        return 0;
    }

    public abstract int available();
    
    public abstract void close();
    
    public abstract String path();

    /**
     * Last path segment of path(), found with java.io.File rules.
     */
    public String fileName(){
        File f = new File(path());
        return f.getName();
    }
    
    public abstract void startListenChanges(RSEventHandler handler);

    public abstract boolean exists();
    public abstract boolean isDirectory();
    public abstract void stopListenChanges();
    
}
