package daldelor.com.travelcalculator.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Lets the framework reach the Authenticator of the sync account.
 */
public class AuthenticatorService extends Service {

    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
