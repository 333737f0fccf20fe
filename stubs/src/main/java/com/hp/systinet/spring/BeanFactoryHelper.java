// Stand-in for the repository server's BeanFactoryHelper: a shared Spring context of the repository services and the online import.
package com.hp.systinet.spring;

import org.springframework.context.support.GenericXmlApplicationContext;

public class BeanFactoryHelper {

    private static final String[] CONFIG_LOCATIONS = new String[] { "classpath:META-INF/repositoryContext.xml",
            "classpath:com/hp/systinet/soa/platform/online/migrationImportContext.xml" };

    private static GenericXmlApplicationContext context;

    private static int users;

    /**
     * Starts the context for the first user; later users share it.
     */
    public static synchronized void use() {
        if (users == 0) {
            context = new GenericXmlApplicationContext(CONFIG_LOCATIONS);
        }
        users++;
    }

    public static synchronized Object getBean(String name) {
        if (context == null) {
            throw new IllegalStateException("BeanFactoryHelper.use() was not called");
        }
        return context.getBean(name);
    }

    /**
     * Closes the context when its last user releases it.
     */
    public static synchronized void release() {
        if (users > 0 && --users == 0) {
            context.close();
            context = null;
        }
    }
}
