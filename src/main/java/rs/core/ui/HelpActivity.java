/*
 * Shows an extension's "help.html" in a WebView, reading it and the files it refers to through the
 * core service. The extension name comes from the "Extension" intent extra. The service is bound
 * in onCreate and unbound in onDestroy. Once connected, a WebViewClient serves rscore: urls from
 * service files, and the help page is loaded as Base64 data.
 */
package rs.core.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;

import rs.core.CoreInterface;
import rs.core.R;
import rs.core.Utils;

public class HelpActivity extends Activity {
	private ServiceConnection CORE_CONNECTION = new ServiceConnection() {
		private CoreInterface _core;
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			_wv.setWebViewClient(new WebViewClient(){
				@Override
				public WebResourceResponse shouldInterceptRequest(WebView view,
						String url) {
					// The help page itself is loaded as a data: url, so such urls are left to the
					// WebView.
					if (url.startsWith("data:")){
						//Default handling
						return null;
					}
					Uri u = Uri.parse(url);
					String scheme = u.getScheme();
					String extension = u.getHost();
					if ("rscore".equals(scheme)){
						if (".".equals(extension)){
							//Resource from same extension
							extension = _extension;
						}
						try {
							byte[] data = _core.readFile(extension, u.getPath());
							if (data!=null){
								// Files are served with a generic binary type; a null result or
								// any exception falls back to the WebView's normal loading.
								return new WebResourceResponse("application/octet-stream", null, new ByteArrayInputStream(data));
							}
						} catch (Exception e) {
						}
					}
					return null;
				}
				@Override
				public boolean shouldOverrideUrlLoading(WebView view,
						String url) {
					// Returning false keeps link navigation inside this WebView.
					return false;
				}
			});
			_core = CoreInterface.Stub.asInterface(service);
			try {
				byte[] b = _core.readFile(_extension, "help.html");
				if (b!=null)
					_wv.loadData(Base64.encodeToString(b, Base64.NO_WRAP), "text/html; charset=UTF-8", "base64");
			} catch (RemoteException e) {
				e.printStackTrace();
				// The activity closes if the help file cannot be read from the service.
				finish();
			}
		}
	};
	private WebView _wv ;
	private String _extension;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_wv = new WebView(this);
		_extension = getIntent().getStringExtra("Extension");
		setTitle(_extension+": "+getString(R.string.help));
		setContentView(_wv);
		bindService(Utils.CORE_SERVICE_INTENT, CORE_CONNECTION, BIND_AUTO_CREATE);
	}
	@Override
	protected void onDestroy() {
		unbindService(CORE_CONNECTION);
		super.onDestroy();
	}
}
