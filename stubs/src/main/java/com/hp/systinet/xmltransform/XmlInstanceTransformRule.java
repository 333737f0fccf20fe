// Stand-in for the XML transform library's rule base: selects nodes of an XML instance with an XPath and changes each match.
package com.hp.systinet.xmltransform;

import java.util.Iterator;
import java.util.Map;

import org.apache.xmlbeans.XmlObject;

public abstract class XmlInstanceTransformRule {

    private final String xpath;
    private String ifCondition;
    private String unlessCondition;
    private Map<String, String> namespaceMap;

    /**
     * The XPath is evaluated on the instance given to execute; it may start with
     * "declare namespace p='uri';" declarations.
     */
    protected XmlInstanceTransformRule(String xpath) {
        this.xpath = xpath;
    }

    /** XPath relative to a match; the match is changed only when it selects something. */
    public void setIfCondition(String ifCondition) {
        this.ifCondition = ifCondition;
    }

    /** XPath relative to a match; the match is left alone when it selects anything. */
    public void setUnlessCondition(String unlessCondition) {
        this.unlessCondition = unlessCondition;
    }

    /** Prefix to namespace bindings declared for every XPath of this rule. */
    public void setNamespaceMap(Map<String, String> namespaceMap) {
        this.namespaceMap = namespaceMap;
    }

    /**
     * Changes every match in document order. The conditions of a match are evaluated just before
     * it is changed, so they see the changes made for earlier matches.
     *
     * @return true when the instance was changed
     */
    public boolean execute(XmlObject instance) {
        boolean changed = false;
        XmlObject[] matches = instance.selectPath(declared(xpath));
        for (int i = 0; i < matches.length; i++) {
            XmlObject match = matches[i];
            if (ifCondition != null && match.selectPath(declared(ifCondition)).length == 0) {
                continue;
            }
            if (unlessCondition != null && match.selectPath(declared(unlessCondition)).length > 0) {
                continue;
            }
            if (apply(instance, match)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Changes one match of the instance.
     *
     * @return true when something was changed
     */
    protected abstract boolean apply(XmlObject instance, XmlObject match);

    private String declared(String path) {
        if (namespaceMap == null || namespaceMap.isEmpty()) {
            return path;
        }
        StringBuffer decl = new StringBuffer();
        for (Iterator<Map.Entry<String, String>> it = namespaceMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, String> ns = it.next();
            decl.append("declare namespace ").append(ns.getKey()).append("='").append(ns.getValue()).append("'; ");
        }
        return decl.append(path).toString();
    }
}
