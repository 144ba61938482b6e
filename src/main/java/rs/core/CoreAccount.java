/*
 * Implements the account authenticator for the app's own account type. Adding creates one account
 * when none of that type exists, and editing properties points to the app's settings screen.
 * Credential, token, label and feature requests are only logged and answered with null.
 */
package rs.core;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import rs.core.api.RSCoreLog;

/**
 * Аутентификатор учётной записи приложения
 */
public class CoreAccount extends AbstractAccountAuthenticator {
	private Context _ctx;

	public CoreAccount(Context context) {
		super(context);
		_ctx = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String []requiredFeatures, Bundle options) throws NetworkErrorException {
		Bundle reply = new Bundle();
		// Only one account of this type may exist; a second add throws
		// UnsupportedOperationException instead of returning an error bundle.
		Account []accs = AccountManager.get(_ctx).getAccountsByType(_ctx.getString(R.string.acc_type));
		if(accs != null && accs.length > 0)
			throw new UnsupportedOperationException();
		reply.putString(AccountManager.KEY_ACCOUNT_NAME, _ctx.getString(R.string.rightscan));
		reply.putString(AccountManager.KEY_ACCOUNT_TYPE, _ctx.getString(R.string.acc_type));
		// Creates the account directly with no password or extras; the reply carries its name and
		// type so the caller sees what was added.
		AccountManager.get(_ctx).addAccountExplicitly(new Account(_ctx.getString(R.string.rightscan), _ctx.getString(R.string.acc_type)), null, null);
		return reply;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
		RSCoreLog.d("getconfirmCredentials");
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		RSCoreLog.d("editProperties");
		Bundle result = new Bundle();
		// The intent is limited to this package, so only the app's own activity can handle the
		// settings action.
		result.putParcelable(AccountManager.KEY_INTENT, new Intent("rs.core.account.SETTINGS")
			.setPackage(_ctx.getPackageName())
		);
		return result;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
		// No tokens are issued; the request is only logged.
		RSCoreLog.d("getAuthToken");
		return null;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		RSCoreLog.d("getAuthTokenLabel");
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String []features) throws NetworkErrorException {
		RSCoreLog.d("hasFeatures");
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
		RSCoreLog.d("updateCredentials");
		return null;
	}
}
