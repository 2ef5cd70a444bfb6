package com.dortarix.staging.host;

import java.util.List;

/**
 * One mode of the start (./run MODE ARGS...). Runs inside Robolectric's sandbox, playing the parts
 * of Android and the device, and shows each screen with {@link Screens}.
 */
public interface HostMode {
    void run(List<String> args) throws Exception;
}
