/*
 * Covers the utils package one area per test: array helpers, BitStream packing, sorting and random
 * helpers, file, class-loading and size helpers with the process lock, the task executor and
 * CallProtector, and the JavaLogger bridge. Each test builds its own inputs and checks worked
 * values. Where a test swaps shared state, a java.util.logging handler or System.err, it restores
 * it in a finally block. Base, Sub and echo serve as reflection targets for JarUtils.
 */
package melvavik.utils;

import static org.junit.Assert.*;

import melvavik.geometry.Point2D;
import melvavik.logger.JavaLogger;
import melvavik.logger.Logger;
import melvavik.utils.collections.Comparator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

public class UtilsTest
{
	public static class Base
	{
		void baseMethod() {}
	}
	
	public static class Sub extends Base {}
	
	public static Object echo(Object o)
	{
		return "echo " + o;
	}
	
	@Test
	public void arrays()
	{
		// c equals a but is a separate object. Since c is not found and remove returns the same
		// array, these helpers compare by identity.
		String a = "a", b = "b", c = new String("a");
		// add accepts a null array and starts a new one.
		String[] arr = ArrayUtils.add(ArrayUtils.add((String[]) null, a), b);
		assertArrayEquals(new String[] { "a", "b" }, arr);
		assertFalse(ArrayUtils.contains(arr, c));
		assertSame(arr, ArrayUtils.remove(arr, c));
		assertArrayEquals(new String[] { "b" }, ArrayUtils.remove(arr, a));
		// remove returned a new array, so arr is still a,b here.
		assertEquals(1, ArrayUtils.indexOf(arr, b, 0));
		assertArrayEquals(new String[] { "a", "b", "c" }, ArrayUtils.join(new String[][] { arr, { "c" } }));
		assertEquals("a,b", ArrayUtils.toString(arr));
		assertArrayEquals(new int[] { 3, 4 }, ArrayUtils.packToInt(Arrays.asList(3, 4)));
		assertEquals(4, ArrayUtils.resize(arr, 4).length);
		// merge keeps the whole first array and takes 2 bytes of the second.
		assertArrayEquals(new byte[] { 1, 2, 3 }, ArrayUtils.merge(new byte[] { 1 }, new byte[] { 2, 3, 4 }, 2));
		// Index 2 is past the end of arr, which gives null rather than an exception.
		assertNull(ArrayUtils.valid(arr, 2));
	}
	
	@Test
	public void bitStreamRoundTrip()
	{
		BitStream out = new BitStream();
		// Bits fill each byte from the most significant end. The 3 bits 101 of 5 come first, then
		// the top five bits 10101 of 0xAB, which gives 1011 0101, that is 0xB5. The 16 bits total
		// exactly two bytes.
		out.write(5, 3);
		out.write(0xAB, 8);
		out.write(1, 5);
		assertEquals(16, out.position());
		byte[] bytes = out.array();
		assertEquals((byte) 0xB5, bytes[0]);
		BitStream in = new BitStream(bytes, 2);
		assertEquals(5, in.read(3));
		assertEquals(0xAB, in.read(8));
		assertEquals(1, in.read(5));
		// 0x80 has only its top bit set, which fromByteArray reports as bit 0.
		assertTrue(BitUtils.fromByteArray(new byte[] { (byte) 0x80 }, 1).get(0));
		out = new BitStream();
		out.write(0x8000, 16);
		assertArrayEquals(new byte[] { (byte) 0x80, 0 }, out.array());
		out = new BitStream();
		// A single full byte comes out as exactly one byte.
		out.write(1, 8);
		assertArrayEquals(new byte[] { 1 }, out.array());
	}
	
	@Test
	public void collectionsSortAndSearch()
	{
		// Compares by length only, so b1 and b2 tie.
		Comparator<String> byLength = (x, y) -> x.length() - y.length();
		List<String> l = new ArrayList<String>(Arrays.asList("ccc", "b1", "a", "b2", ""));
		CollectionUtils.sort(l, byLength);
		// b1 stays ahead of b2, as in the input, so the sort keeps the order of ties.
		assertEquals(Arrays.asList("", "a", "b1", "b2", "ccc"), l);
		// indexOf uses the comparator, so zz matches the first length-2 entry at index 2, and a
		// length-4 string matches nothing.
		assertEquals(2, CollectionUtils.indexOf(l, "zz", byLength));
		assertEquals(-1, CollectionUtils.indexOf(l, "zzzz", byLength));
		assertNull(CollectionUtils.getRandomElement(Collections.emptyList()));
		assertTrue(l.contains(CollectionUtils.getRandomElement(l)));
		assertEquals(7, CollectionUtils.merge(l, Arrays.asList("x", "y")).size());
		for(int i = 0; i < 100; i++)
		{
			// Results must stay between 3 and 5 inclusive and below 2.
			int r = Rnd.get(3, 5);
			assertTrue(r >= 3 && r <= 5);
			assertTrue(Rnd.get(2) < 2);
		}
		assertFalse(Rnd.chance(0));
		assertTrue(Rnd.chance(100));
	}
	
	@Test
	public void filesJarsAndSizes() throws Exception
	{
		File base = Files.createTempDirectory("base").toFile();
		// Expected with forward slashes.
		assertEquals("x/y.txt", FileUtils.getRelativePath(base, new File(base, "x/y.txt")));
		base.delete();
		
		// Each package is tried in turn, with surrounding spaces ignored, until the class is
		// found; an unknown class gives null.
		assertSame(Rnd.class, JarUtils.loadClass(new String[] { "java.util", " melvavik.utils " }, "Rnd"));
		assertNull(JarUtils.loadClass("melvavik.utils", "Nope"));
		assertEquals("baseMethod", JarUtils.getMethod(Sub.class, "baseMethod").getName());
		// A plain name is looked up through Sub's superclasses, while a fully qualified name
		// reaches a static method of another class.
		assertSame(Rnd.class, JarUtils.getMethod(Sub.class, "melvavik.utils.Rnd.chance").getDeclaringClass());
		// callMethod takes the class and method names joined by a dot and passes the arguments on.
		assertEquals("echo 1", JarUtils.callMethod(UtilsTest.class.getName() + ".echo", 1));
		assertTrue(JarUtils.enumClasses("melvavik.geometry").contains(Point2D.class));
		
		// Expected: 4 for an Integer, 8 for a Long, more than the character count for a String,
		// and -1 for a plain Object.
		assertEquals(4, SizeOf.of(5));
		assertEquals(8, SizeOf.of(5L));
		assertTrue(SizeOf.of("abc") > 3);
		assertEquals(-1, SizeOf.of(new Object()));
		
		File lock = File.createTempFile("locker", ".lck");
		ProcessLocker locker = new ProcessLocker(lock.getPath());
		// lock writes the pid into the file. A second locker on the same path fails but can read
		// that pid, and its unlock leaves the file in place, while the owner's unlock deletes it.
		assertTrue(locker.lock(4321));
		assertEquals("4321", new String(Files.readAllBytes(lock.toPath()), "ASCII"));
		ProcessLocker second = new ProcessLocker(lock.getPath());
		assertFalse(second.lock(222));
		assertEquals(4321, second.getPID());
		second.unlock();
		assertTrue(lock.exists());
		locker.unlock();
		assertFalse(lock.exists());
		// A lock held directly through a FileChannel also makes lock fail.
		try (FileChannel held = new RandomAccessFile(lock, "rw").getChannel(); FileLock l = held.lock())
		{
			assertFalse(second.lock(222));
		}
	}
	
	@Test
	public void executorAndCallProtector() throws Exception
	{
		CountDownLatch done = new CountDownLatch(1);
		AtomicReference<Thread> ran = new AtomicReference<Thread>();
		SimpleTaskExecutor.getInstance().execute(() -> {
			ran.set(Thread.currentThread());
			done.countDown();
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// The task must run on a thread other than the caller's.
		assertNotSame(Thread.currentThread(), ran.get());
		
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf, true));
		try
		{
			// Given the calling class it prints nothing; given another class it prints to
			// System.err a trace that names this method.
			new CallProtector(UtilsTest.class);
			assertEquals("", buf.toString());
			new CallProtector(String.class);
		}
		finally
		{
			System.setErr(err);
		}
		assertTrue(buf.toString(), buf.toString().contains(UtilsTest.class.getName() + ".executorAndCallProtector"));
	}
	
	@Test
	public void javaLoggerFactory()
	{
		List<LogRecord> records = new ArrayList<LogRecord>();
		// The JUL logger named after the class receives JavaLogger's records. Parent handlers are
		// off, so only this handler sees them.
		java.util.logging.Logger jul = java.util.logging.Logger.getLogger(UtilsTest.class.getName());
		jul.setLevel(Level.ALL);
		jul.setUseParentHandlers(false);
		Handler h = new Handler()
		{
			@Override public void publish(LogRecord record) { records.add(record); }
			@Override public void flush() {}
			@Override public void close() {}
		};
		jul.addHandler(h);
		try
		{
			Logger.init(JavaLogger::new);
			Logger log = Logger.getLogger(UtilsTest.class);
			log.error("e", new RuntimeException());
			log.warn("w");
			log.debug("d");
			log.info("i");
		}
		finally
		{
			jul.removeHandler(h);
		}
		assertEquals(4, records.size());
		// error maps to SEVERE with the throwable attached, warn to WARNING, and debug to FINEST.
		assertEquals(Level.SEVERE, records.get(0).getLevel());
		assertNotNull(records.get(0).getThrown());
		assertEquals(Level.WARNING, records.get(1).getLevel());
		assertEquals(Level.FINEST, records.get(2).getLevel());
		assertEquals("i", records.get(3).getMessage());
	}
}
