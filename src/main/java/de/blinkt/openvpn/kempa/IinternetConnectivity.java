package de.blinkt.openvpn.kempa;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The binder interface of com.mitavio.helper.InternetConnectivity, written by hand in the form
 * the AIDL tool gives. The service runs in the app's process, so its binder is the local one.
 */
public interface IinternetConnectivity extends IInterface {
    void isOnline(String sampleFiles) throws RemoteException;

    abstract class Stub extends Binder implements IinternetConnectivity {
        private static final String DESCRIPTOR = "de.blinkt.openvpn.kempa.IinternetConnectivity";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IinternetConnectivity asInterface(IBinder binder) {
            if (binder == null) return null;
            return (IinternetConnectivity) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
