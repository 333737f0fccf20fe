// Stand-in for the platform's helper that creates JAXP factories.
package com.systinet.platform.utils;

import javax.xml.transform.TransformerFactory;

public class XmlFactoriesHelper {

    private XmlFactoriesHelper() {
    }

    public static TransformerFactory newTransformerFactory() {
        return TransformerFactory.newInstance();
    }
}
