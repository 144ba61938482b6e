package melvavik.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileLock;

/**
 * <p>Description:  Crea un archivo que actua como lockfile cuyo
 * contenido es el ID del proceso que ha lockeado el archivo.</p>
 */

public class ProcessLocker {

    /**
     * Shared by both getInstance overloads: whichever runs first fixes the lock file name, and
     * later names are ignored.
     */
    private static ProcessLocker _instance;
    private FileLock _lock;
    private String _lockFileName;
    private File _lockFile;
    private int _pid;

    public static ProcessLocker getInstance() {
        if (_instance == null) {
            // The default name is the calling thread's name plus ".lck", e.g. "main.lck" on the
            // main thread.
            _instance = new ProcessLocker(Thread.currentThread().getName() + ".lck");
        }
        return _instance;
    }

    public static ProcessLocker getInstance(String name) {
        if (_instance == null) {
            _instance = new ProcessLocker(name);
        }
        return _instance;
    }

    public ProcessLocker(String lock_file) {
        _lockFileName = lock_file;
    }

    /**
     *
     * @param pid int identifier of locking process
     * @return boolean true if locked
     */
    public boolean lock(int pid) {
        _pid = pid;
        _lockFile = new File(_lockFileName);
        RandomAccessFile raf = null;
        _lock = null;
        try {
            raf = new RandomAccessFile(_lockFileName, "rw");
            // An exclusive lock: absent while another locker (this process or another) holds it
            _lock = raf.getChannel().tryLock();
        } catch (Exception e) {
        }
        if (_lock != null) {
            try {
                byte[] bytes = String.valueOf(_pid).getBytes("ASCII");
                raf.setLength(0);
                raf.write(bytes);
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            // Lock file is held by another process: read its pid
            try {
                if (raf != null)
                    raf.close();
                raf = new RandomAccessFile(_lockFileName, "r");
                ByteBuffer bb;
                try {
                    bb = ByteBuffer.allocate((int) raf.getChannel().size());
                    raf.getChannel().read(bb);
                } finally {
                    raf.close();
                }
                // The file must hold only the decimal pid. If reading fails, getPID keeps
                // returning the caller's own pid.
                _pid = Integer.parseInt(new String(bb.array()));
            } catch (IOException | NumberFormatException e) {

            }
            return false;
        }
    }

    /**
     *
     * @return int pid
     */
    public int getPID() {
        return _pid;
    }

    public void unlock() {
        try {
            // Without a prior successful lock, _lock is null and the call does nothing, leaving
            // the file in place.
            _lock.release();
            _lock.channel().close();
            _lockFile.delete();
        } catch (Exception e) {
        }
    }

}
