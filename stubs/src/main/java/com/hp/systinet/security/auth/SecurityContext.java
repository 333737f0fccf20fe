// Stand-in for the repository server's SecurityContext: a named user under whose identity work runs.
package com.hp.systinet.security.auth;

import java.util.concurrent.Callable;

public class SecurityContext {

    private static final ThreadLocal<SecurityContext> current = new ThreadLocal<SecurityContext>();

    private String userName;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * The context the current thread runs as, or null outside doAs.
     */
    public static SecurityContext getCurrent() {
        return current.get();
    }

    /**
     * Runs the callable as the given context; the previous context is restored afterwards.
     */
    public static void doAs(SecurityContext context, Callable<Object> callable) throws Exception {
        SecurityContext previous = current.get();
        current.set(context);
        try {
            callable.call();
        } finally {
            current.set(previous);
        }
    }
}
