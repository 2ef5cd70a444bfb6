// Stand-in for the Fetch download library (fetch2core): one block of a download; this stand-in
// downloads sequentially, so onStarted gets an empty list of blocks.
package com.tonyodev.fetch2core;

public interface DownloadBlock {
}
