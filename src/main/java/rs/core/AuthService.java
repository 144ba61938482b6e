/*
 * Hands the account manager a new CoreAccount authenticator's binder on each bind.
 */
package rs.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		CoreAccount account = new CoreAccount(this);
		return account.getIBinder();
	}
}
