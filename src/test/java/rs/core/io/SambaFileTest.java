package rs.core.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import jcifs.Config;
import jcifs.smb.NtlmPasswordAuthentication;

import rs.core.api.CoreFile;

/** Runs Debian's smbd (SMB1 allowed, as jcifs 1.3.17 needs) on a free port with a share in a temp folder. */
@RunWith(RobolectricTestRunner.class)
public class SambaFileTest
{
	private static final String PASS = "Secret1";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Process smbd;
	private File share;
	private String server;

	@Before
	public void startSmbd() throws Exception
	{
		File var = tmp.newFolder("var");
		share = tmp.newFolder("share");
		new File(share, "dir").mkdir();
		int port;
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		String v = var.getPath();
		File conf = new File(v, "smb.conf");
		Files.write(conf.toPath(), ("[global]\nserver role = standalone server\nsmb ports = " + port
				+ "\ninterfaces = 127.0.0.1\nbind interfaces only = yes\ndisable netbios = yes\n"
				+ "server min protocol = NT1\nntlm auth = ntlmv1-permitted\nlanman auth = yes\n"
				+ "load printers = no\nprintcap name = /dev/null\ndisable spoolss = yes\n"
				+ "private dir = " + v + "\nlock directory = " + v + "\nstate directory = " + v
				+ "\ncache directory = " + v + "\npid directory = " + v + "\nncalrpc dir = " + v + "/rpc\n"
				+ "passdb backend = tdbsam:" + v + "/passdb.tdb\n"
				+ "[share]\npath = " + share.getPath() + "\nread only = no\n").getBytes());
		// smbd and the samba user need root (CI runs the tests as root)
		Process p = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-a", "-s", "root")
				.redirectErrorStream(true).start();
		try (OutputStream o = p.getOutputStream()) { o.write((PASS + "\n" + PASS + "\n").getBytes()); }
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals("smbpasswd: " + out, 0, p.waitFor());
		File log = new File(v, "smbd.log");
		smbd = new ProcessBuilder("smbd", "-F", "--debug-stdout", "-s", conf.getPath())
				.redirectErrorStream(true).redirectOutput(log).start();
		server = "smb://127.0.0.1:" + port;
		for (int i = 0; ; i++)
		{
			try (Socket s = new Socket("127.0.0.1", port)) { return; }
			catch (Exception e)
			{
				if (i == 100 || !smbd.isAlive())
					fail("smbd did not start: " + new String(Files.readAllBytes(log.toPath())));
				Thread.sleep(100);
			}
		}
	}

	@After
	public void stopSmbd() throws Exception
	{
		if (smbd != null) smbd.destroy();
		if (smbd != null) smbd.waitFor();
	}

	@Test
	public void writesReadsAndReportsNewFiles() throws Exception
	{
		CoreFile dir = LocalFileTest.openFile(server.replace("//", "//root:" + PASS + "@") + "/share/dir/");
		assertTrue(dir.isDirectory());
		BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
		dir.startListenChanges(LocalFileTest.collect(got));
		Thread.sleep(1500); // the first listing is the one changes are seen against
		CoreFile f = dir.open("data.bin");
		assertFalse(f.exists());
		assertEquals(4, f.write(42));
		assertEquals(8, f.write(1L << 40));
		f.close();
		assertEquals(12, new File(share, "dir/data.bin").length());
		f.setMode(CoreFile.MODE_READ);
		assertEquals(42, f.readInt());
		assertEquals(1L << 40, f.readLong());
		f.close();
		assertEquals("data.bin", ((CoreFile) got.poll(10, TimeUnit.SECONDS)).fileName());
		assertNull(got.poll(1500, TimeUnit.MILLISECONDS)); // reported once
		dir.stopListenChanges();
	}

	@Test
	public void authAcceptsGoodAndRefusesBadCredentials() throws Exception
	{
		assertTrue(SambaFile.doAuth(server, "root", PASS));
		assertFalse(SambaFile.doAuth(server, "root", "wrong"));
		assertNull(LocalFileTest.openFile(server.replace("//", "//root:wrong@") + "/share/dir/"));
		// a url without credentials logs in as jcifs's default user, not as its host
		Config.setProperty("jcifs.smb.client.username", "root");
		Config.setProperty("jcifs.smb.client.password", PASS);
		ReflectionHelpers.setStaticField(NtlmPasswordAuthentication.class, "DEFAULT_DOMAIN", null);
		assertTrue(LocalFileTest.openFile(server + "/share/dir/").isDirectory());
	}
}
