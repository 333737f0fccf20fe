// Stand-in for the repository server's CollectionNamingStrategy: artifact type to collection, read from collectionMapping.xml.
package com.hp.systinet.repository.sdm;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.hp.systinet.repository.structures.FileLocationHolder;

/**
 * Reads a collectionMapping.xml of this form:
 *
 * <pre>
 * &lt;collections&gt;
 *     &lt;collection artifact="taskArtifact" name="tasks"/&gt;
 * &lt;/collections&gt;
 * </pre>
 *
 * Every artifact type stored in a collection has its own line, a child type too; several types
 * may share one collection. A type without a line (e.g. an abstract one) has no collection.
 */
public class CollectionNamingStrategy {

    private final Map<String, String> collections = new HashMap<String, String>();

    public CollectionNamingStrategy(FileLocationHolder collectionMapping) throws Exception {
        InputStream in = collectionMapping.getInputStream();
        try {
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getDocumentElement().getElementsByTagName("collection");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                collections.put(e.getAttribute("artifact"), e.getAttribute("name"));
            }
        } finally {
            in.close();
        }
    }

    /**
     * @return the collection name, or null if the type has no collection
     */
    public String getCollectionName(String artifactSdmName) {
        return collections.get(artifactSdmName);
    }
}
