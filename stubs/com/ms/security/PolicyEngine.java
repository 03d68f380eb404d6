// Stand-in: com.ms.security.PolicyEngine (Microsoft VM permissions). A plain JVM grants everything,
// so asserting a permission does nothing.
package com.ms.security;

public class PolicyEngine {
    public static void assertPermission(PermissionID id) {
    }
}
