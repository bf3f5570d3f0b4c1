// Stand-in for the egress DNS library's tenant context: the environment the current thread
// resolves names for.
package io.confluent.networking.egress.resolver.v2;

public class TenantContextManager {
    private static final ThreadLocal<String> CONTEXT = new ThreadLocal<>();

    public static boolean hasTenantContext() {
        return CONTEXT.get() != null;
    }

    public static String getTenantContext() {
        return CONTEXT.get();
    }

    public static void setTenantContext(String environmentId) {
        CONTEXT.set(environmentId);
    }

    public static void clearTenantContext() {
        CONTEXT.remove();
    }
}
