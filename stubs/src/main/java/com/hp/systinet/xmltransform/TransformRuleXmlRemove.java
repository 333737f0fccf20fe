// Stand-in for the XML transform library's rule that removes the selected elements or attributes.
package com.hp.systinet.xmltransform;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

public class TransformRuleXmlRemove extends XmlInstanceTransformRule {

    public TransformRuleXmlRemove(String xpath) {
        super(xpath);
    }

    protected boolean apply(XmlObject instance, XmlObject match) {
        XmlCursor cursor = match.newCursor();
        cursor.removeXml();
        cursor.close();
        return true;
    }
}
