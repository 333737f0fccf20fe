// Stand-in for the XML transform library's rule that inserts a copy of provided XML before, after, inside or around each selected element.
package com.hp.systinet.xmltransform;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

public class TransformRuleXmlInsert extends XmlInstanceTransformRule {

    public enum XmlPosition {
        /** As the previous sibling(s) of the match. */
        BEFORE,
        /** As the next sibling(s) of the match. */
        AFTER,
        /** As the last child(ren) of the match. */
        INSIDE,
        /** The first provided element takes the place of the match, which becomes its last child. */
        WRAP
    }

    private final XmlValueProvider valueProvider;
    private final XmlPosition position;

    /**
     * The provider is asked for the value once per match, with the whole instance as context. A
     * null provider or a null value inserts nothing.
     */
    public TransformRuleXmlInsert(String xpath, XmlValueProvider valueProvider, XmlPosition position) {
        super(xpath);
        this.valueProvider = valueProvider;
        this.position = position;
    }

    protected boolean apply(XmlObject instance, XmlObject match) {
        XmlObject value = valueProvider == null ? null : valueProvider.getXmlValue(instance);
        if (value == null) {
            return false;
        }
        XmlCursor at = match.newCursor();
        try {
            if (position == XmlPosition.INSIDE) {
                at.toEndToken();
            } else if (position == XmlPosition.AFTER) {
                at.toEndToken();
                at.toNextToken();
            } else if (position == XmlPosition.WRAP) {
                return wrap(value, at);
            }
            XmlUtils.copyValue(value, at);
            return true;
        } finally {
            at.close();
        }
    }

    private boolean wrap(XmlObject value, XmlCursor at) {
        XmlCursor from = value.newCursor();
        boolean found = !from.isStartdoc() || from.toFirstChild();
        if (found) {
            // the copy lands just before the match, which then moves to the copy's end
            from.copyXml(at);
            XmlCursor wrapper = at.newCursor();
            wrapper.toPrevSibling();
            wrapper.toEndToken();
            at.moveXml(wrapper);
            wrapper.close();
        }
        from.close();
        return found;
    }
}
