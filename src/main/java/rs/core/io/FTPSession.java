/*
 * Wraps one Apache Commons Net FTPClient for a sequence of file operations against a server named
 * by a URL. open must succeed first; every other method checks that the client is connected, and
 * otherwise returns false or an empty list, or does nothing. Failures come back as return values
 * rather than exceptions, so callers see false or -2 but not the reason.
 */
package rs.core.io;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import rs.core.api.KeyStore;

public class FTPSession
{
	private FTPClient _client = new FTPClient();
	
	public FTPSession()
	{
		
	}
	
	/**
	 * Returns 0 on success and -2 when login is refused or when connecting, logging in or any
	 * later setup step throws IOException. Any existing connection is dropped first, so a session
	 * can be reopened with a new URL.
	 */
	public int open(String url)
	{
		if(_client.isConnected()) try
		{
			_client.disconnect();
		} catch (IOException e)
		{
		}
		Uri uri = Uri.parse(url);
        String username = uri.getEncodedUserInfo();
        String q = uri.getQuery();
        try
        {
			_client.connect(uri.getHost(), uri.getPort() == -1 ? FTP.DEFAULT_PORT : uri.getPort());

			if(username != null && !username.isEmpty())
			{
				// User info is split at '@' and then at ':', e.g. 'user:pw' logs in as user with
				// password pw, and 'user' alone logs in with an empty password.
				String[] u = username.split("@");
				if (u.length > 1) username = u[0];
				u = username.split(":");
				if(!_client.login(u[0], u.length > 1 ? u[1] : "")) return -2;
			}
			else
			{
				// Without user info an anonymous login is tried.
				if(!_client.login("anonymous", "mail@site.net")) return -2;
			}
			String sysName = _client.getSystemName();
			if (sysName != null && sysName.startsWith("Windows"))
			{
				_client.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
			} 
			else
			{
				_client.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
			}
			_client.setFileType(FTP.BINARY_FILE_TYPE);
        
			if(q != null && "PASSIVE".equals(q))
			{
				_client.enterRemotePassiveMode();
				_client.enterLocalPassiveMode();
			}
			// Socket read timeout of 2000 ms, applied to the connection that is already open.
			_client.setSoTimeout(2000);
			
			String path = uri.getPath();
			if(path != null && !path.isEmpty()) _client.changeWorkingDirectory(path);
        } catch (IOException e)
		{
			return -2;
		}		

		return 0;
	}
	
	public boolean receiveFile(String remoteName, String localName)
	{
		if(!_client.isConnected()) return false;
		try
		{
			FileOutputStream f = new FileOutputStream(localName);
			boolean r = _client.retrieveFile(remoteName, f);
			f.close();
			// A failed transfer deletes the local file, so no partial copy is left behind.
			if(!r) new File(localName).delete();
			
			return r;
		} catch (IOException e)
		{
		}
		return false;
	}
	
	public boolean sendFile(String localName, String remoteName)
	{
		if(!_client.isConnected()) return false;
		try
		{
			FileInputStream f = new FileInputStream(localName);
			boolean r = _client.storeFile(remoteName, f);
			f.close();
			
			return r;
		} catch (IOException e)
		{
		}
		return false;
	}
	
	public boolean unlink(String remoteName)
	{
		if(!_client.isConnected()) return false;
		try
		{
			return _client.deleteFile(remoteName);
		} catch (IOException e)
		{
		}
		return false;
	}

	/**
	 * Each entry is a KeyStore with the keys Name and isFie. Any exception stops the listing and
	 * returns the entries gathered so far.
	 */
	public List<KeyStore> listFiles()
	{
		ArrayList<KeyStore> r = new ArrayList<KeyStore>();
		if(!_client.isConnected()) return r;
		try
		{
			FTPFile[] files = _client.listFiles();
			if(files != null) for (FTPFile file : files)
			{
				KeyStore s = new KeyStore();

				s.put("Name", file.getName());
				s.put("isFie", file.isFile());
				r.add(s);
			}
		} catch (Exception e)
		{
			
		}
		return   r;
	}

	public void close()
	{
		if(_client.isConnected()) try{_client.disconnect();} catch (IOException e) {}		
	}

	/**
	 * Returns false when not connected or when the server refuses the directory.
	 */
	public boolean chdir(String remotePath)
	{
		if (_client.isConnected()) try
		{
			return _client.changeWorkingDirectory(remotePath);
		} catch (IOException e)
		{
		}
		return false;
	}
}
