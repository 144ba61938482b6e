package rs.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import rs.core.api.CoreExtension;
import rs.core.api.DataType;
import rs.core.data.ScriptResult;
import rs.core.ui.SuperUser;

@RunWith(RobolectricTestRunner.class)
public class ScriptExtensionTest {
	private static final String SCRIPT = "import rs.core.api.CoreExtension;\n"
			+ "import rs.core.api.DataType;\n"
			+ "public class Calc extends CoreExtension {\n"
			+ "	public void onLoad() { PARAMS().declare(\"mode\", \"Mode\", DataType.string); }\n"
			+ "	public int add(int a, int b) { return a + b; }\n"
			+ "}\n"
			+ "new Calc();\n";

	@Before
	public void setUp() throws Exception {
		ShadowSystemProperties.override("ro.product.manufacturer", "Zebra");
		File dir = new File(Environment.getExternalStorageDirectory(), "RS");
		dir.mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "calc.bundle")));
		zip.putNextEntry(new ZipEntry("__info__.json"));
		zip.write("{\"Name\":\"calc\",\"Version\":1,\"Description\":\"Calculator\"}".getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry("__init__.rcs"));
		zip.write(SCRIPT.getBytes("UTF-8"));
		zip.close();
	}

	@Test
	public void bundleScriptIsLoadedCalledAndUnloaded() throws Exception {
		Application app = new Application(RuntimeEnvironment.getApplication());
		assertTrue(app.isExtensionAvailable("RSCore"));
		assertTrue(app.isExtensionAvailable("calc"));
		CoreExtension ext = app.getExtension("calc");
		assertEquals("calc", ext.NAME);
		assertEquals(5, ext.getClass().getMethod("add", int.class, int.class).invoke(ext, 2, 3));
		// declaring a parameter again with another type replaces it
		ext.PARAMS().declare("mode", "Mode", DataType.bool);
		assertEquals(1, ext.PARAMS().size());
		app.unloadExtension("calc");
		assertFalse(ext.isInitialized());
		assertNull(app.getExtension("calc"));
	}

	@Test
	public void scenarioHandsResultOrError() {
		final String[] got = new String[2];
		ScriptResult result = new ScriptResult.Stub() {
			@Override
			public void onResult(String r) { got[0] = r; }

			@Override
			public void onError(String e) { got[1] = e; }
		};
		new SuperUser(RuntimeEnvironment.getApplication(), result).execute("context.getPackageName() + 1");
		assertEquals("rs.core1", got[0]);
		new SuperUser(RuntimeEnvironment.getApplication(), result).execute("no such thing(");
		assertNotNull(got[1]);
	}
}
