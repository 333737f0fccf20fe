// Stand-in for the XML transform library's rule that sets an attribute on each selected element.
package com.hp.systinet.xmltransform;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

public class TransformRuleXmlInsertAttribute extends XmlInstanceTransformRule {

    private final QName name;
    private final String value;
    private final boolean overwrite;

    /**
     * @param overwrite whether an attribute that is already there gets the new value; when false
     *            only elements without the attribute are changed
     */
    public TransformRuleXmlInsertAttribute(String xpath, QName name, String value, boolean overwrite) {
        super(xpath);
        this.name = name;
        this.value = value;
        this.overwrite = overwrite;
    }

    protected boolean apply(XmlObject instance, XmlObject match) {
        XmlCursor cursor = match.newCursor();
        try {
            String old = cursor.getAttributeText(name);
            if (old != null && (!overwrite || old.equals(value))) {
                return false;
            }
            return cursor.setAttributeText(name, value);
        } finally {
            cursor.close();
        }
    }
}
