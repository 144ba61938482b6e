/*
 * Presents an FTP directory or file as a CoreFile. The URL constructor opens its own FTPClient,
 * logs in and requires the path to be a directory; open creates children that share that client
 * and stand for files under it. Reading and writing open one data-transfer stream on first use
 * through setMode. close must finish that stream with completePendingCommand before the shared
 * client can issue another command. Closing the root's connection also ends the connection its
 * children use.
 */
package rs.core.io;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import rs.core.api.CoreFile;
import rs.core.api.KeyStore;
import rs.core.api.RSEventHandler;

public class FtpFile extends CoreFile
{
	private FTPClient _client;
	private boolean isDir;
	private InputStream _is;
	private OutputStream _os;
	private String _path;
	private FtpFile _parent;
	
	/**
	 * The child path joins with a single slash, e.g. parent /data and a.txt give /data/a.txt.
	 * Children are always files, and the constructor throws if the parent is a file.
	 */
	public FtpFile(FtpFile parent, String fName) throws IOException
	{
		_client = parent._client;
		_parent = parent;
		if(!parent.isDir) throw new IOException("This is a file!"); 
		_path = parent._path;
		_path += (_path.endsWith("/") ? "" : "/") + fName;
		isDir = false;
	}

	public FtpFile(String ftpUrl) throws IOException
	{
		Uri uri = Uri.parse(ftpUrl);
        String username = uri.getEncodedUserInfo();
        String q = uri.getQuery();
        _client = new FTPClient();
		 
		_client.connect(uri.getHost(), uri.getPort() == -1 ? FTP.DEFAULT_PORT : uri.getPort());
		 
	    if(username != null && !username.isEmpty())
		{
			String[] u = username.split("@");
			if (u.length > 1) username = u[0];
			u = username.split(":");
		    if(!_client.login(u[0], u.length > 1 ? u[1] : "")) throw new IOException("Login failed");
		}
		else
		{
		    if(!_client.login("anonymous", "mail@site.net")) throw new IOException("Login failed");
		}
		 
		_client.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
		_client.setFileType(FTP.BINARY_FILE_TYPE);
	        
		// Only local passive mode is set here, while FTPSession also requests remote passive mode.
		if(q != null && "PASSIVE".equals(q))
			_client.enterLocalPassiveMode();
		
		// An empty path becomes ~, and after the directory change succeeds the path is replaced
		// with the server's printed working directory.
		_path = uri.getPath();
		if(_path == null || _path.isEmpty())
			_path = "~";
		
		if(_client.changeWorkingDirectory(_path))
		{
			isDir = true;
		}			
		else
			throw new IOException("Not a folder!");

		_path = _client.printWorkingDirectory();
	}

	@Override
	public boolean exists()
	{
		try
		{
			// Sends STAT for the path; a reply starting with 2, the FTP positive-completion class,
			// counts as existing.
			String status = _client.getStatus(_path);
			if(status != null && status.startsWith("2")) return true;
		}
		catch (IOException e)
		{
		}
		return false;
	}

	@Override
	public boolean isDirectory()
	{
		return isDir;
	}

	@Override
	public boolean mkdir()
	{
		try
		{
			return _client.makeDirectory(_path);
		} catch (IOException e)
		{
		}
		return false;
	}

	@Override
	public boolean mkdirs()
	{
		// Always false; nested creation is not attempted.
		return false;
	}

	/**
	 * Absolute paths are used as given; relative ones are joined to _path only when this object is
	 * a directory, and otherwise null is returned. On success this same object becomes the new
	 * directory and is returned.
	 */
	public FtpFile chDir(String path)
	{
		if(!_client.isConnected()) return null;
		String name = path.startsWith("/") ? path : (!isDir ? null : _path + (_path.endsWith("/") ? "" : "/") + path);

		try
		{
			if(name != null && _client.changeWorkingDirectory(name))
			{
				_path = _client.printWorkingDirectory();
				isDir = true; 
				return this;
			}				
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	
	
	@Override
	public void startListenChanges(RSEventHandler eventHandler)
	{
	}

	@Override
	public void stopListenChanges()
	{
	}

	public List<KeyStore> listFiles()
	{
		ArrayList<KeyStore> r = new ArrayList<KeyStore>();
		if(!_client.isConnected()) return r;
		try
		{
			if(isDir)
			{
				FTPFile[] files = _client.listFiles();
				if (files != null) 
					for (FTPFile file : files)
					{
						KeyStore s = new KeyStore();
						
						s.put("Name", file.getName());
						s.put("isFie", file.isFile());
						r.add(s);
					}
			}
		} catch (Exception e)
		{
			
		}
		return r;
	}

	@Override
	public void setMode(int mode)
	{
		// close comes first so any earlier transfer is finished. A failed stream open falls back
		// to MODE_UNKNOWN; the Commons Net stream calls can also return null, which read and write
		// then treat as zero bytes.
		close();
		try
		{
		if(mode == MODE_WRITE)
		{
			_os = _client.storeFileStream(_path);
		}
		else if(mode == MODE_READ)
		{
			_is = _client.retrieveFileStream(_path);
		}
		} catch (IOException e)
		{
			e.printStackTrace();
			mode = MODE_UNKNOWN;
		}
		super.setMode(mode);
	}

	@Override
	public FtpFile open(String fName)
	{
		if(_client.isConnected() && isDir) try
		{
			return new FtpFile(this, fName);
		} catch (IOException e)
		{
		}
		return null;
	}

	@Override
	public int write(byte[] buf, int offset, int len)
	{
		// The first write without an explicit setMode lazily opens an upload stream.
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

	public void delete()
	{
		if(_client.isConnected() && !isDir) try
		{
			_client.deleteFile(_path);
		} catch (IOException e)
		{
		}
	}

	@Override
	public void close()
	{
		try
		{
			if(_os != null) _os.close();
			if(_is != null) _is.close();
			// completePendingCommand reads the server's final reply for the finished stream
			// transfer, which FTPClient requires before it sends the next command.
			if(_os != null || _is != null) _client.completePendingCommand();
		} catch (IOException e)
		{
		}
		_is = null;
		_os = null;
		super.setMode(MODE_UNKNOWN);
	}

	@Override
	public int available()
	{
		// Always 0, since no byte count is kept for the remote stream.
		return 0;
	}
	
	public void closeConnection()
	{
		close();
		if(_client.isConnected()) try
		{
			_client.disconnect();
		} catch (IOException e)
		{
		}		
	}

	@Override
	public String path()
	{
		return _path;
	}
	
    @Override
    protected void finalize() throws Throwable
    {
    	// Only the root owns the connection; a child just closes its stream, because its client is
    	// the parent's.
    	if(_parent == null) closeConnection(); else close();
    }
}
