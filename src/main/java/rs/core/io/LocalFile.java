/*
 * Adapts a java.io.File to CoreFile with lazily opened streams and optional change watching. read,
 * write and available move from MODE_UNKNOWN to the matching mode on first use, and a change of
 * mode closes the streams first. startListenChanges watches the path for modify and create events
 * and passes each changed entry, wrapped as a new LocalFile, to the handler.
 */
package rs.core.io;

import android.os.FileObserver;

import melvavik.utils.SimpleTaskExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import rs.core.DeviceDriver;
import rs.core.api.CoreFile;
import rs.core.api.RSEventHandler;

public class LocalFile extends CoreFile
{
	private File _file;
	private InputStream _is;
	private OutputStream _os;
	private RSEventHandler _changesHandler;
	private FileObserver _observer;
	
	public LocalFile(File f)
	{
		super();
		_file = f;
	}

	@Override
	public int available()
	{
		// Calling available switches an unopened file to read mode.
		if(getMode() == MODE_UNKNOWN) setMode(MODE_READ);
		if(getMode() != MODE_READ || _is == null) return 0;
		try
		{
			return _is.available();
		} catch (IOException e)
		{
		}
		return 0;
	}

	@Override
	public void setMode(int mode)
	{
		// Changing mode closes both streams. Because close does not reset the mode, calling
		// setMode again with the same mode reopens a stream thanks to the null checks.
		if(mode != getMode()) close();
		try
		{
		if(mode == MODE_READ && _is == null)
		{
			_is = new FileInputStream(_file);
		}
		else if(mode == MODE_WRITE && _os == null)
		{
			// FileOutputStream without append truncates an existing file.
			_os = new FileOutputStream(_file);
		}
		} catch (IOException e)
		{
			// If the stream cannot be opened, e.g. the file is missing when reading, the mode
			// stays unknown.
			mode = MODE_UNKNOWN;
		}
		super.setMode(mode);
	}

	@Override
	public boolean exists()
	{
		return _file.exists();
	}

	@Override
	public int write(byte[] buf, int offset, int len)
	{
		if(getMode() == MODE_UNKNOWN) setMode(MODE_WRITE);
		if(_os == null) return 0;
		try
		{
			_os.write(buf, offset, len);
			return len;
		} catch (IOException e)
		{
		}
		return 0;
	}

	@Override
	public int read(byte[] buf, int offset, int len)
	{
		if(getMode() == MODE_UNKNOWN) setMode(MODE_READ);
		if(_is == null) return 0;
		try
		{
			return _is.read(buf, offset, len);
		} catch (IOException e)
		{
		}
		return 0;
	}

    @Override
    protected void finalize() throws Throwable
    {
    	close();    	
    	stopListenChanges();
        super.finalize();
    }

	@Override
	public boolean isDirectory()
	{
		return _file.isDirectory();
	}

	@Override
	public boolean mkdir()
	{
		return _file.mkdir();
	}

	@Override
	public boolean mkdirs()
	{
		return _file.mkdirs();
	}

	@Override
	public void close()
	{		
		if(_is != null) try	{_is.close();} catch (IOException e) {}
		if(_os != null) try	{_os.close();} catch (IOException e) {}
		_is = null;
		_os = null;
	}
	
	
	@Override
	public void startListenChanges(RSEventHandler eventHandler)
	{
		// Any previous observer is stopped first, so only one watch is active at a time.
		stopListenChanges();
		_changesHandler = eventHandler;
		_observer = new FileObserver(_file.getAbsolutePath(), FileObserver.MODIFY | FileObserver.CREATE) 
		{
			@Override
			public void onEvent(int event, final String path)
			{
				// Event paths are relative to the watched path, so each one is resolved against
				// _file; events without a path are skipped.
				if(path != null)
				{
					final LocalFile f = new LocalFile(new File(_file, path));
					// The handler call is handed to SimpleTaskExecutor instead of running inside
					// onEvent.
					SimpleTaskExecutor.getInstance().execute(new Runnable()	{@Override public void run()
					{
						_changesHandler.onEvent(DeviceDriver.LOCAL_FILE_SYSTEM, f);
					}});
				}
			}
		};
		_observer.startWatching();
	}
	
	@Override
	public void stopListenChanges()
	{
		if(_observer != null) _observer.stopWatching();
		_observer = null;
		_changesHandler = null;
	}

	@Override
	public LocalFile open(String fName) throws IOException
	{
		// Children exist only under directories; for a plain file this returns null rather than
		// throwing.
		if(_file.isDirectory()) return new LocalFile(new File(_file, fName));
		return null;		
	}

	public File getFile()
	{
		return _file;
	}

	@Override
	public String path()
	{
		return _file.getAbsolutePath();
	}
}
