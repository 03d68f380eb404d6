// Stand-in: opencard.core.util.SystemAccess (OpenCard Framework): the browser privilege hook; on a
// plain JVM there is nothing to ask for.
package opencard.core.util;

public class SystemAccess {
    private static SystemAccess systemAccess = new SystemAccess();

    public static void setSystemAccess(SystemAccess access) {
        systemAccess = access;
    }
}
