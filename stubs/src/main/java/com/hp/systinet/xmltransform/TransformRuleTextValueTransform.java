// Stand-in for the XML transform library's rule that rewrites the text value of the selected elements or attributes with a regular expression.
package com.hp.systinet.xmltransform;

import java.util.regex.Pattern;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

public class TransformRuleTextValueTransform extends XmlInstanceTransformRule {

    private final Pattern pattern;
    private final String replacement;

    /**
     * Every match of the pattern in a text value is replaced; the replacement may refer to
     * groups as $1, $2, ... The values are the selected attribute or element if it holds no
     * elements, else each element under it that holds none, so the elements stay.
     */
    public TransformRuleTextValueTransform(String xpath, Pattern pattern, String replacement) {
        super(xpath);
        this.pattern = pattern;
        this.replacement = replacement;
    }

    protected boolean apply(XmlObject instance, XmlObject match) {
        boolean changed = false;
        XmlObject[] values = match.selectPath("(. | .//*)[not(*)]");
        for (int i = 0; i < values.length; i++) {
            XmlCursor cursor = values[i].newCursor();
            try {
                String old = cursor.getTextValue();
                String text = pattern.matcher(old).replaceAll(replacement);
                if (!text.equals(old)) {
                    cursor.setTextValue(text);
                    changed = true;
                }
            } finally {
                cursor.close();
            }
        }
        return changed;
    }
}
