// Stand-in: com.sun.comm.Win32Driver (Java Communications API, Windows serial driver). The
// simulated readers are reached over loopback, so there are no serial ports to set up.
package com.sun.comm;

public class Win32Driver implements javax.comm.CommDriver {
    public Win32Driver() {
    }

    public void initialize() {
    }
}
