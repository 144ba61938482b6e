/*
 * Builds the app's AuthService under Robolectric and drives its account authenticator through the
 * AIDL stub. A response stub keeps the result bundle or error code in fields. The first addAccount
 * creates one account of the app's type, named from a string resource. A second addAccount is
 * refused with ERROR_CODE_UNSUPPORTED_OPERATION and returns no result. editProperties returns an
 * Intent that resolves to the Settings activity.
 */
package rs.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.core.ui.Settings;

@RunWith(RobolectricTestRunner.class)
public class CoreAccountTest {
	private Bundle result;
	private int error;

	@Test
	public void oneAccountWithSettings() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Accounts are added only after this permission is granted.
		shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		IAccountAuthenticator auth = IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(AuthService.class)
				.create().get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
		IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
			public void onResult(Bundle b) { result = b; }
			public void onRequestContinued() {}
			public void onError(int code, String message) { error = code; }
		};
		String type = app.getString(R.string.acc_type);
		auth.addAccount(response, type, null, null, new Bundle());
		assertEquals(app.getString(R.string.rightscan), result.getString(AccountManager.KEY_ACCOUNT_NAME));
		assertEquals(1, AccountManager.get(app).getAccountsByType(type).length);

		// Cleared so the next check shows that the second call returned no result.
		result = null;
		auth.addAccount(response, type, null, null, new Bundle());
		assertNull(result);
		assertEquals(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, error);

		auth.editProperties(response, type);
		Intent edit = result.getParcelable(AccountManager.KEY_INTENT);
		assertEquals(Settings.class.getName(), app.getPackageManager().resolveActivity(edit, 0).activityInfo.name);
	}
}
