// Stand-in for the XML transform library's helpers: text values of nodes and the usual XmlValueProviders.
package com.hp.systinet.xmltransform;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;

public class XmlUtils {

    private XmlUtils() {
    }

    /** The text value of an element (all its text) or an attribute; null for a null node. */
    public static String getTextValue(XmlObject node) {
        return getTextValue(node, null);
    }

    /** The text value of an element or an attribute; the default for a null node. */
    public static String getTextValue(XmlObject node, String defaultValue) {
        if (node == null) {
            return defaultValue;
        }
        XmlCursor cursor = node.newCursor();
        String text = cursor.getTextValue();
        cursor.close();
        return text;
    }

    /** The text value of the first node the XPath selects in the instance; the default if none. */
    public static String getTextValue(String xpath, XmlObject instance, String defaultValue) {
        XmlObject[] nodes = instance.selectPath(xpath);
        return nodes.length == 0 ? defaultValue : getTextValue(nodes[0], defaultValue);
    }

    /**
     * Gives a fresh copy of the node on every call, as a document: the element itself, or the
     * children of a document.
     */
    public static XmlValueProvider valueOf(final XmlObject node) {
        return new XmlValueProvider() {
            public XmlObject getXmlValue(XmlObject context) {
                try {
                    // loading from the DOM gives a whole document, which XPath can query
                    return XmlObject.Factory.parse(node.getDomNode());
                } catch (XmlException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    /** Gives the XML of the text, e.g. "&lt;p:a xmlns:p='...'/&gt;"; the text must be well-formed. */
    public static XmlValueProvider xmlFragment(String xml) {
        try {
            return valueOf(XmlObject.Factory.parse(xml));
        } catch (XmlException e) {
            throw new IllegalArgumentException("not well-formed XML: " + xml, e);
        }
    }

    /** Gives the element prefix:localName in the namespace, holding the text. */
    public static XmlValueProvider xmlTextElement(String namespace, String prefix, String localName, String text) {
        XmlObject doc = XmlObject.Factory.newInstance();
        XmlCursor end = doc.newCursor();
        end.toEndDoc();
        end.insertElementWithText(new QName(namespace, localName, prefix), text);
        end.close();
        return valueOf(doc);
    }

    /** Gives the child elements of the element (its XML content, without the element itself). */
    public static XmlValueProvider getContentXml(XmlObject element) {
        XmlObject doc = XmlObject.Factory.newInstance();
        XmlCursor end = doc.newCursor();
        end.toEndDoc();
        XmlCursor child = element.newCursor();
        if (child.toFirstChild()) {
            do {
                child.copyXml(end);
            } while (child.toNextSibling());
        }
        child.close();
        end.close();
        return valueOf(doc);
    }

    /**
     * Copies the value just before the cursor's token: a document's children, or the node
     * itself.
     */
    static void copyValue(XmlObject value, XmlCursor to) {
        XmlCursor from = value.newCursor();
        if (from.isStartdoc()) {
            from.copyXmlContents(to);
        } else {
            from.copyXml(to);
        }
        from.close();
    }
}
