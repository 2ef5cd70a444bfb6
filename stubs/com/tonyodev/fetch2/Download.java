// Stand-in for the Fetch download library: the state of one download.
package com.tonyodev.fetch2;

public interface Download {
    int getId();

    String getUrl();

    String getFile();

    /** Percent done, or -1 while the size is unknown. */
    int getProgress();

    Error getError();
}
