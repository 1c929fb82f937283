// Stand-in for the advertising id service of Google Play services, an ad service that is not
// rebuilt here: a Binder that answers getId, the first call transaction, with the id that it was
// made with, in the form that GtActivity's hand-written proxy reads.
package org.calmetix.growtopia64.stubs;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

public class AdvertisingIdService extends Binder {
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private final String id;

    public AdvertisingIdService(String id) {
        this.id = id;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        reply.writeString(id);
        return true;
    }
}
