// Stand-in for the repository server's SDM registries: the artifact, property group and property registries of one model, read from sdmConfig-ng.xml.
package com.hp.systinet.repository.sdm;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.hp.systinet.repository.sdm.desc.ArtifactDescriptor;
import com.hp.systinet.repository.sdm.desc.Cardinality;
import com.hp.systinet.repository.sdm.desc.PropertyDescriptor;
import com.hp.systinet.repository.sdm.desc.PropertyGroupDescriptor;
import com.hp.systinet.repository.structures.FileLocationHolder;

/**
 * Reads an sdmConfig-ng.xml of this form:
 *
 * <pre>
 * &lt;sdm artifactTypeTaxonomy="urn:..."&gt;
 *     &lt;property name="location" type="text" cardinality="single_optional"/&gt;
 *     &lt;property name="tool" type="relationship" cardinality="single_required"
 *         relation="outgoing" inverse="usedByTask" target="toolArtifact"/&gt;
 *     &lt;propertyGroup name="dataAttachmentProperties"&gt;
 *         &lt;property ref="location"/&gt;
 *     &lt;/propertyGroup&gt;
 *     &lt;artifact name="jobToolArtifact" parent="toolArtifact" abstract="false"
 *         uri="urn:...:jobTool" label="Job Tool"&gt;
 *         &lt;annotation name="sdm.artifact.topLevelDomain" value="true"/&gt;
 *         &lt;propertyGroup ref="dataAttachmentProperties"/&gt;
 *         &lt;property ref="jobClassId"/&gt;
 *     &lt;/artifact&gt;
 * &lt;/sdm&gt;
 * </pre>
 *
 * A property is defined once, with its type name and its cardinality (single_optional,
 * single_required, multiple_optional or multiple_required); groups and artifact types refer to it
 * by name. A relationship has relation="outgoing" or "incoming" (an incoming one is stored at the
 * other end, under its inverse), the inverse property and the artifact types at the other end
 * (target, separated by blanks). An artifact type has the groups and properties of its parent
 * too; abstract, uri (its value in the artifact type taxonomy named at the top), label (the name
 * of that category) and parent are optional. Artifact types and groups are enumerated in file
 * order.
 */
public class SdmModel implements ArtifactRegistry, PropertyGroupRegistry, PropertyRegistry {

    private final String artifactTypeTaxonomy;

    private final Map<String, PropertyDescriptor> properties = new LinkedHashMap<String, PropertyDescriptor>();

    private final Map<String, PropertyGroupDescriptor> groups = new LinkedHashMap<String, PropertyGroupDescriptor>();

    private final Map<String, ArtifactDescriptor> artifacts = new LinkedHashMap<String, ArtifactDescriptor>();

    public SdmModel(FileLocationHolder sdmConfig) throws Exception {
        Element root;
        InputStream in = sdmConfig.getInputStream();
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } finally {
            in.close();
        }
        artifactTypeTaxonomy = attribute(root, "artifactTypeTaxonomy");

        for (Element e : children(root, "property")) {
            String target = attribute(e, "target");
            properties.put(e.getAttribute("name"), new PropertyDescriptor(e.getAttribute("name"), e.getAttribute("type"),
                    Cardinality.valueOf(e.getAttribute("cardinality").toUpperCase()), attribute(e, "relation"),
                    attribute(e, "inverse"), target == null ? new String[0] : target.split("\\s+"), this, this));
        }
        for (Element e : children(root, "propertyGroup")) {
            groups.put(e.getAttribute("name"), new PropertyGroupDescriptor(e.getAttribute("name"), references(e, "property", properties)));
        }
        for (Element e : children(root, "artifact")) {
            Map<String, String> annotations = new HashMap<String, String>();
            for (Element a : children(e, "annotation")) {
                annotations.put(a.getAttribute("name"), a.getAttribute("value"));
            }
            artifacts.put(e.getAttribute("name"), new ArtifactDescriptor(e.getAttribute("name"), attribute(e, "parent"),
                    "true".equals(e.getAttribute("abstract")), attribute(e, "uri"), attribute(e, "label"), annotations,
                    references(e, "propertyGroup", groups), references(e, "property", properties), this));
        }
    }

    /**
     * @return the URI of the taxonomy whose values are the artifact type URIs
     */
    public String getArtifactTypeTaxonomy() {
        return artifactTypeTaxonomy;
    }

    public List<ArtifactDescriptor> enumerateArtifactDescriptors() {
        return new ArrayList<ArtifactDescriptor>(artifacts.values());
    }

    public ArtifactDescriptor getArtifactDescriptor(String sdmName) {
        return artifacts.get(sdmName);
    }

    public List<PropertyGroupDescriptor> enumeratePropertyGroupDescriptors() {
        return new ArrayList<PropertyGroupDescriptor>(groups.values());
    }

    public PropertyGroupDescriptor getPropertyGroupDescriptor(String sdmName) {
        return groups.get(sdmName);
    }

    public PropertyDescriptor getPropertyDescriptor(String sdmName) {
        return properties.get(sdmName);
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> ret = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(tag)) {
                ret.add((Element) n);
            }
        }
        return ret;
    }

    /**
     * The definitions named by the "ref" attributes of the children with the given tag name.
     */
    private static <T> List<T> references(Element parent, String tag, Map<String, T> defined) {
        List<T> ret = new ArrayList<T>();
        for (Element e : children(parent, tag)) {
            T definition = defined.get(e.getAttribute("ref"));
            if (definition == null) {
                throw new IllegalArgumentException(tag + " " + e.getAttribute("ref") + " is not defined");
            }
            ret.add(definition);
        }
        return ret;
    }

    /**
     * @return the attribute value, or null if the attribute is missing
     */
    private static String attribute(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }
}
