/*
 * Wraps a jcifs SmbFile as a CoreFile, giving byte streams, directory operations and change
 * notifications over SMB. The string constructor turns a URI's user info into NTLM credentials and
 * connects at once, and open() resolves children relative to a directory. setMode creates the
 * input or output stream lazily, and read and write pick a mode on first use if none is set; close
 * drops both streams. startListenChanges starts a background thread that lists the directory every
 * 500 ms while _canRun is true and reports entries not seen in the previous listing.
 */
package rs.core.io;

import android.net.Uri;

import java.io.IOException;
import java.net.MalformedURLException;

import jcifs.Config;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import rs.core.api.CoreFile;
import rs.core.api.RSEventHandler;

public class SambaFile extends CoreFile {
	private SmbFile _smbFile;
	private SmbFileInputStream _is;
	private SmbFileOutputStream _os;
	private RSEventHandler _listenHandler;
	private ListenerThread _scaner;
	/**
	 * Read by the listener thread on each loop; stopListenChanges clears it to end that loop.
	 */
	private volatile boolean _canRun;


	public SambaFile(SmbFile smbFile) {
		_smbFile = smbFile;
	}

	public SambaFile(SambaFile file, String uri) throws IOException {
		_smbFile = new SmbFile(file._smbFile, uri);
	}

	public SambaFile(String uri) throws IOException {
		Uri u = Uri.parse(uri);
		String host = u.getPort() == -1 ? u.getHost() : u.getHost() + ":" + u.getPort();
		String path = u.getPath();
		String query = u.getQuery();
		String auth = u.getEncodedUserInfo();
		// Only a query of exactly "PAP" disables plain-text passwords; any other query, or none,
		// enables them. The setting goes on the static jcifs Config, so it applies beyond this one
		// file.
		if(query != null && query.equals("PAP"))
			Config.setProperty("jcifs.smb.client.disablePlainTextPasswords", "true");
		else
			Config.setProperty("jcifs.smb.client.disablePlainTextPasswords", "false");
		NtlmPasswordAuthentication credentials;
		// No user info gives credentials with all three fields null.
		if (auth == null || auth.isEmpty())
			credentials = new NtlmPasswordAuthentication(null, null, null);
		else {
			// Keeps the text before the first '@', so "user:pw@x" becomes "user:pw".
			if(auth.split("@").length > 1)
				auth = auth.split("@")[0];
			String[] userPassword = auth.split(":");
			// A backslash splits domain from user: "CORP\bob:secret" gives domain CORP, user bob,
			// password secret; a missing password becomes "".
			String[] domainUser = userPassword[0].split("\\\\");
			if (domainUser.length > 1)
				credentials = new NtlmPasswordAuthentication(domainUser[0], domainUser[1],
						userPassword.length > 1 ? userPassword[1] : "");
			else
				credentials = new NtlmPasswordAuthentication(null, userPassword[0],
						userPassword.length > 1 ? userPassword[1] : "");
		}
		try {
			_smbFile = new SmbFile("smb://" + host + path, credentials);
			// Connecting here makes a bad host or bad credentials fail in the constructor; the
			// exception is printed and then rethrown.
			_smbFile.connect();
		}catch (IOException e){
			e.printStackTrace();
			throw e;
		}
	}

	public static boolean doAuth(String server, String auth, String pass){
		String[] s = auth.split("@");
		NtlmPasswordAuthentication credentials;
		if(pass == null)
			pass = "";
		if(s.length>1)
			credentials = new NtlmPasswordAuthentication(s[1], s[0], pass);
		else {
			s = auth.split("\\\\");
			if (s.length > 1)
				credentials = new NtlmPasswordAuthentication(s[0], s[1], pass);
			else
				credentials = new NtlmPasswordAuthentication(null, s[0], pass);
		}

		try {
			return new SmbFile(server + "/IPC$", credentials).exists();
		} catch (MalformedURLException|SmbException e1) {
			return false;
		}
	}

	@Override
	public int available(){
		// Returns 0 when no input stream is open or the call fails.
		if(_is != null)
			try {
				return _is.available();
			} catch (IOException e) { }
		return 0;
	}

	@Override
	public boolean exists(){
		try {
			return _smbFile.exists();
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean isDirectory(){
		if(_smbFile == null)
			return false;
		try {
			return _smbFile.isDirectory();
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void setMode(int mode){
		// Changing mode closes both streams, so only the new mode's stream is live; setting the
		// same mode again keeps the open stream. super.setMode still runs if creating the stream
		// fails, and read or write then return 0.
		if(getMode() != mode)
			close();
		try {
			if(mode == MODE_READ) {
				if(_is == null)
					_is = new SmbFileInputStream(_smbFile);
			} else if(mode == MODE_WRITE){
				if(_os == null)
					_os = new SmbFileOutputStream(_smbFile);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.setMode(mode);
	}

	@Override
	public boolean mkdir(){
		try {
			_smbFile.mkdir();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean mkdirs(){
		try {
			_smbFile.mkdirs();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public int write(byte buff[], int st, int count){
		// Returns count on success, and 0 if no stream could be opened or the write failed.
		if(getMode() == MODE_UNKNOWN) setMode(MODE_WRITE);
		if(_os == null)
			return 0;
		try {
			_os.write(buff, st, count);
			return count;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public int read(byte buff[], int st, int count){
		if(getMode() == MODE_UNKNOWN) setMode(MODE_READ);
		if(_is == null)
			return 0;
		try {
			// Passes on the stream's result, which is -1 at end of stream; an IOException gives 0.
			return _is.read(buff,st,count);
		} catch (IOException e) { }
		return 0;
	}

	@Override
	public void close(){
		if(_is != null)
			try {
				_is.close();
			} catch (IOException e) {}
		if(_os != null)
			try {
				_os.close();
			} catch (IOException e) {}
		// Nulling the fields makes the next setMode create fresh streams.
		_is = null;
		_os = null;
	}

	@Override
	public void startListenChanges(RSEventHandler listenHandler){
		// Stopping any earlier poller first keeps at most one thread listening per file.
		stopListenChanges();
		_listenHandler = listenHandler;
		_canRun = true;
		_scaner=new ListenerThread();
		_scaner.start();
	}

	@Override
	public void stopListenChanges(){
		if(_scaner != null){
			_canRun = false;
			try {
				// The join returns only after the poller sees the cleared flag, which can take one
				// listing plus up to a 500 ms sleep.
				_scaner.join();
			} catch (InterruptedException e) {
				return;
			}
		}
		_scaner=null;
		_listenHandler = null;
	}

	@Override
	public String path(){
		return _smbFile.getPath();
	}

	@Override
	public SambaFile open(String child) throws IOException {
		// Non-directories give null; the child is resolved relative to this SmbFile.
		if(isDirectory())
			return new SambaFile(this, child);
		else
			return null;
	}

	// Polls the directory listing and reports changed entries to the handler
	private class ListenerThread extends Thread{
		/**
		 * Listing from the previous poll; it is null before the first poll, so the first listing
		 * reports nothing.
		 */
		private SmbFile[] _files;
		@Override
		public void run() {
			while(_canRun){
				try {
					SmbFile[] files = _smbFile.listFiles();
					if(_files != null){
						for(SmbFile f: files){
							boolean known = false;
							// Entries are matched by path; entries that disappear are not
							// reported.
							for(SmbFile f1: _files)
								if(f1.getPath().equals(f.getPath())){
									known = true;
									break;
								}
							if(!known)
								_listenHandler.onEvent(null, new SambaFile(f));
						}
					}
					_files = files;
					Thread.sleep(500);
				} catch (SmbException | InterruptedException e) { }
			}
		}
	}
}
