package rs.core.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.core.api.CoreFile;
import rs.core.api.KeyStore;

@RunWith(RobolectricTestRunner.class)
public class FtpFileTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private FtpServer server;
	private File root;
	private String url;
	private volatile String modes = "";

	@Before
	public void startServer() throws Exception
	{
		root = tmp.newFolder("ftp");
		new File(root, "dir/sub").mkdirs();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(0);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setIdleTime(10);
		lf.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		Listener listener = lf.createListener();
		factory.addListener("default", listener);
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("pass");
		user.setHomeDirectory(root.getPath());
		user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
		factory.getUserManager().save(user);
		BaseUser guest = new BaseUser();
		guest.setName("guest");
		guest.setHomeDirectory(root.getPath());
		factory.getUserManager().save(guest);
		Map<String, Ftplet> ftplets = new HashMap<String, Ftplet>();
		ftplets.put("modes", new DefaultFtplet()
		{
			@Override
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request)
			{
				if ("MODE".equals(request.getCommand())) modes += request.getArgument();
				return FtpletResult.DEFAULT;
			}
		});
		factory.setFtplets(ftplets);
		server = factory.createServer();
		server.start();
		url = "ftp://user:pass@127.0.0.1:" + listener.getPort();
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	private static Map<String, Object> byName(List<KeyStore> list)
	{
		Map<String, Object> r = new HashMap<String, Object>();
		for (KeyStore k : list) r.put((String) k.get("Name"), k.get("isFie"));
		return r;
	}

	@Test
	public void ftpFileListsWritesReadsAndDeletes() throws Exception
	{
		FtpFile dir = (FtpFile) LocalFileTest.openFile(url + "/dir?PASSIVE");
		assertTrue(dir.isDirectory());
		assertEquals("/dir", dir.path());
		CoreFile f = dir.open("data.bin");
		assertFalse(f.exists());
		assertEquals(4, f.write(42));
		assertEquals(8, f.write(1L << 40));
		long start = System.nanoTime();
		f.close();
		// the upload ends when its stream closes, not when the server gives up waiting (10 s)
		assertTrue(System.nanoTime() - start < 5e9);
		assertTrue(f.exists());
		assertEquals(12, new File(root, "dir/data.bin").length());
		f.setMode(CoreFile.MODE_READ);
		assertEquals(42, f.readInt());
		assertEquals(1L << 40, f.readLong());
		f.close();
		Map<String, Object> names = byName(dir.listFiles());
		assertEquals(true, names.get("data.bin"));
		assertEquals(false, names.get("sub"));
		((FtpFile) f).delete();
		assertFalse(new File(root, "dir/data.bin").exists());
		dir.closeConnection();

		assertNull(LocalFileTest.openFile(url.replace(":pass@", ":wrong@") + "/dir"));
		// a user with no password; commons-net sends data unframed, so never block mode
		assertTrue(LocalFileTest.openFile(url.replace("user:pass@", "guest@") + "/dir").isDirectory());
		assertFalse(modes.contains("B"));
	}

	@Test
	public void sessionSendsListsReceivesAndUnlinks() throws Exception
	{
		FTPSession s = new FTPSession();
		assertEquals(-2, s.open(url.replace(":pass@", ":wrong@")));
		assertEquals(0, s.open(url.replace("user:pass@", "guest@")));
		assertEquals(0, s.open(url));
		File local = tmp.newFile("up.txt");
		Files.write(local.toPath(), "hello".getBytes());
		assertTrue(s.chdir("/dir"));
		assertTrue(s.sendFile(local.getPath(), "up.txt"));
		assertEquals("hello", new String(Files.readAllBytes(new File(root, "dir/up.txt").toPath())));
		assertEquals(true, byName(s.listFiles()).get("up.txt"));
		File back = new File(tmp.getRoot(), "back.txt");
		assertTrue(s.receiveFile("up.txt", back.getPath()));
		assertEquals("hello", new String(Files.readAllBytes(back.toPath())));
		assertFalse(s.receiveFile("none.txt", back.getPath()));
		assertFalse(back.exists());
		assertTrue(s.unlink("up.txt"));
		assertFalse(new File(root, "dir/up.txt").exists());
		s.close();
		assertFalse(modes.contains("B"));
	}

	@Test
	public void switchingModeWithoutCloseFinishesTheTransfer() throws Throwable
	{
		FtpFile dir = (FtpFile) LocalFileTest.openFile(url + "/dir?PASSIVE");
		CoreFile f = dir.open("data.bin");
		f.write(42);
		f.setMode(CoreFile.MODE_READ);
		assertEquals(42, f.readInt());
		f.setMode(CoreFile.MODE_WRITE);
		assertEquals(4, f.write(6));
		f.close();
		assertArrayEquals(new byte[] {0, 0, 0, 6}, Files.readAllBytes(new File(root, "dir/data.bin").toPath()));
		((FtpFile) f).finalize(); // a collected child leaves the folder's connection open
		assertEquals(true, byName(dir.listFiles()).get("data.bin"));
		dir.closeConnection();
	}
}
