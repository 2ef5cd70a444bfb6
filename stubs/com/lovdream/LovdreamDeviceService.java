/*
 * Stand-in for the Nautiz X6's "lovd_device" service: writes the device file it is asked to,
 * under the device state folder (env STAGING_DEVICE_STATE) that stands in for the device's files.
 * The start and the tests add it to the ServiceManager.
 */
package com.lovdream;

import android.os.RemoteException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LovdreamDeviceService extends ILovdreamDevice.Stub {
    @Override
    public void writeToFile(String path, String value) throws RemoteException {
        String state = System.getenv("STAGING_DEVICE_STATE");
        File file = new File(state != null ? state : System.getProperty("java.io.tmpdir") + "/staging-device", path);
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(value);
        } catch (IOException e) {
            throw new RemoteException(e.getMessage());
        }
    }
}
