package rs.core.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import rs.core.CoreService;
import rs.core.Start;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HelpActivityTest.ImplicitBindContext.class)
public class HelpActivityTest {
	/** Android allows the implicit service bind at the app's targetSdk 20; Robolectric refuses it at any level. */
	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class ImplicitBindContext extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent service) {
		}
	}

	@Test
	public void showsHelpAndServesExtensionFiles() throws Exception {
		ExtensionsTest.bundle(ExtensionsTest.rsFolder(), "alpha", 1, "", "help.html", "<img src=\"rscore://./pic.png\">",
				"pic.png", "PNG-alpha");
		ExtensionsTest.bundle(ExtensionsTest.rsFolder(), "beta", 1, "", "style.css", "p {}");
		CoreService service = Start.startService();
		Intent bind = new Intent("rs.core.service");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(service, CoreService.class), service.onBind(bind));
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class).putExtra("Extension", "alpha")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("alpha: Help", help.getTitle().toString());
		WebView view = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("<img src=\"rscore://./pic.png\">", shadowOf(view).getLastLoadData().data);
		WebViewClient client = shadowOf(view).getWebViewClient();
		assertArrayEquals("PNG-alpha".getBytes(), read(client.shouldInterceptRequest(view, "rscore://./pic.png")));
		assertArrayEquals("p {}".getBytes(), read(client.shouldInterceptRequest(view, "rscore://beta/style.css")));
		assertNull(client.shouldInterceptRequest(view, "rscore://beta/none.css"));
		assertNull(client.shouldInterceptRequest(view, "data:text/html,x"));
	}

	private static byte[] read(WebResourceResponse response) throws Exception {
		return response.getData().readAllBytes();
	}
}
