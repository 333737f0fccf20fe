// Stand-in for the XML transform library's rule that renames the selected elements or attributes.
package com.hp.systinet.xmltransform;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

public class TransformRuleXmlRename extends XmlInstanceTransformRule {

    private final QName newName;
    private final String newLocalName;

    public TransformRuleXmlRename(String xpath, QName newName) {
        super(xpath);
        this.newName = newName;
        this.newLocalName = null;
    }

    /** Changes only the local name; the namespace of each match is kept. */
    public TransformRuleXmlRename(String xpath, String newLocalName) {
        super(xpath);
        this.newName = null;
        this.newLocalName = newLocalName;
    }

    protected boolean apply(XmlObject instance, XmlObject match) {
        XmlCursor cursor = match.newCursor();
        try {
            QName old = cursor.getName();
            QName name = newName != null ? newName : new QName(old.getNamespaceURI(), newLocalName, old.getPrefix());
            if (name.equals(old)) {
                return false;
            }
            cursor.setName(name);
            return true;
        } finally {
            cursor.close();
        }
    }
}
