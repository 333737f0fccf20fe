// Stand-in for the XML transform library's source of the XML that a rule inserts or substitutes.
package com.hp.systinet.xmltransform;

import org.apache.xmlbeans.XmlObject;

public interface XmlValueProvider {

    /**
     * Returns the XML to put into the instance: a document whose children are the nodes to use,
     * or a single element. The context is the instance being transformed and may be null. A null
     * result means there is nothing to put.
     */
    XmlObject getXmlValue(XmlObject context);
}
