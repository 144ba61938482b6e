package rs.core.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.core.Application;
import rs.core.Start;
import rs.core.api.CoreFile;
import rs.core.api.RSEventHandler;
import rs.core.hw.HWDevice;

@RunWith(RobolectricTestRunner.class)
public class LocalFileTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Collects what a file reports to its handler. */
	static RSEventHandler collect(final BlockingQueue<Object> got)
	{
		return new RSEventHandler()
		{
			@Override
			public void onEvent(HWDevice source, Object data) { got.add(data); }

			@Override
			public void onTimeout(HWDevice source) { }
		};
	}

	/** Opens a file through the extension API as a script does. */
	static CoreFile openFile(String path)
	{
		Start.startService();
		return Application.getInstance().getExtension("RSCore").openFile(path);
	}

	@Test
	public void writesReadsMakesFoldersAndReportsNewFiles() throws Exception
	{
		CoreFile dir = openFile(tmp.getRoot().getPath());
		assertTrue(dir.isDirectory());
		CoreFile f = dir.open("data.bin");
		assertFalse(f.exists());
		assertEquals(2, f.write(new byte[] {1, 2}));
		assertEquals(4, f.write(42));
		assertEquals(8, f.write(1L << 40));
		assertEquals(4, f.write(1.5f));
		assertEquals(2, f.write("hi"));
		f.close();
		assertTrue(f.exists());
		assertFalse(f.isDirectory());
		assertEquals(20, new File(tmp.getRoot(), "data.bin").length());
		f.setMode(CoreFile.MODE_READ);
		assertEquals(2, f.read(new byte[2]));
		assertEquals(42, f.readInt());
		assertEquals(1L << 40, f.readLong());
		assertEquals(1.5f, Float.intBitsToFloat(f.readInt()), 0);
		assertEquals(2, f.available());
		byte[] s = new byte[2];
		f.read(s);
		assertEquals("hi", new String(s));
		f.close();

		assertTrue(dir.open("a").mkdir());
		assertTrue(dir.open("b/c").mkdirs());
		assertTrue(dir.open("b/c").isDirectory());

		BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
		dir.startListenChanges(collect(got));
		new FileOutputStream(new File(tmp.getRoot(), "new.txt")).close();
		Object changed = got.poll(10, TimeUnit.SECONDS);
		dir.stopListenChanges();
		assertEquals("new.txt", ((CoreFile) changed).fileName());
	}
}
