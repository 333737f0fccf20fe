// Stand-in for the platform's ClassPathXmlApplicationContext: a Spring context read from class path XML files.
package com.hp.systinet.spring;

public class ClassPathXmlApplicationContext extends org.springframework.context.support.ClassPathXmlApplicationContext {

    public ClassPathXmlApplicationContext(String[] configLocations) {
        super(configLocations);
    }
}
