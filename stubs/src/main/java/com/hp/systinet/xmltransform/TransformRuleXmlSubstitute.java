// Stand-in for the XML transform library's rule that replaces each selected element with provided XML.
package com.hp.systinet.xmltransform;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

public class TransformRuleXmlSubstitute extends XmlInstanceTransformRule {

    private final XmlValueProvider valueProvider;

    /**
     * The provider is asked for the value once per match, with the whole instance as context. A
     * null provider or a null value replaces the match with nothing.
     */
    public TransformRuleXmlSubstitute(String xpath, XmlValueProvider valueProvider) {
        super(xpath);
        this.valueProvider = valueProvider;
    }

    protected boolean apply(XmlObject instance, XmlObject match) {
        XmlObject value = valueProvider == null ? null : valueProvider.getXmlValue(instance);
        XmlCursor at = match.newCursor();
        if (value != null) {
            XmlUtils.copyValue(value, at);
        }
        at.removeXml();
        at.close();
        return true;
    }
}
