// Stand-in for the ads settings client of Google Mobile Ads (shrunk name arr); no network.
package com.google.android.gms.internal.ads;

import android.os.RemoteException;

import com.google.android.gms.b.b;

public final class arr {
    private boolean initialized;

    public void a() throws RemoteException {
        initialized = true;
    }

    public void a(ber adapterCreator) {
    }

    /** Runs the wrapped Runnable once the settings are set up. */
    public void a(String appId, b wrapped) throws RemoteException {
        if (!initialized) {
            throw new RemoteException("Settings client not initialized");
        }
        ((Runnable) wrapped.object).run();
    }
}
