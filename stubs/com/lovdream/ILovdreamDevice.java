/*
 * Stand-in for the binder interface of the Nautiz X6's device service "lovd_device", which writes
 * device files for apps. Only a local service (see LovdreamDeviceService) answers it.
 */
package com.lovdream;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILovdreamDevice extends IInterface {
    String DESCRIPTOR = "com.lovdream.ILovdreamDevice";

    void writeToFile(String path, String value) throws RemoteException;

    abstract class Stub extends Binder implements ILovdreamDevice {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILovdreamDevice asInterface(IBinder binder) {
            return binder == null ? null : (ILovdreamDevice) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
