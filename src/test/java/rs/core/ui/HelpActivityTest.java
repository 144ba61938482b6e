package rs.core.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import rs.core.Start;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
	@Test
	public void showsHelpAndServesExtensionFiles() throws Exception {
		// The help text contains '%' and '#', which have meaning in URLs, and refers to an image
		// in the same bundle through the rscore scheme.
		ExtensionsTest.bundle(ExtensionsTest.rsFolder(), "alpha", 1, "", "help.html", "<img src=\"rscore://./pic.png\"> 100% #1",
				"pic.png", "PNG-alpha");
		ExtensionsTest.bundle(ExtensionsTest.rsFolder(), "beta", 1, "", "style.css", "p {}");
		Start.startService();
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class).putExtra("Extension", "alpha")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The title is the extension name followed by ": Help".
		assertEquals("alpha: Help", help.getTitle().toString());
		WebView view = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		// '%' and '#' reach the page as text: the data goes as base64, not as URL syntax
		ShadowWebView.LoadData page = shadowOf(view).getLastLoadData();
		assertEquals("base64", page.encoding);
		assertEquals("<img src=\"rscore://./pic.png\"> 100% #1", new String(Base64.decode(page.data, 0), "UTF-8"));
		WebViewClient client = shadowOf(view).getWebViewClient();
		assertArrayEquals("PNG-alpha".getBytes(), read(client.shouldInterceptRequest(view, "rscore://./pic.png")));
		assertArrayEquals("p {}".getBytes(), read(client.shouldInterceptRequest(view, "rscore://beta/style.css")));
		// A null response lets the WebView load the request itself, and that is what happens for a
		// file beta lacks and for a non-rscore URL.
		assertNull(client.shouldInterceptRequest(view, "rscore://beta/none.css"));
		assertNull(client.shouldInterceptRequest(view, "data:text/html,x"));
	}

	private static byte[] read(WebResourceResponse response) throws Exception {
		return response.getData().readAllBytes();
	}
}
