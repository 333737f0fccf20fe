/*
 * Indexes relationship XML documents kept under collections/relations of the meta directory. Each
 * document gets a RelationKey made from its source path, target path, type local name, optional
 * use type and target revision. ContentBased supplies the storage and key bookkeeping; this class
 * adds key extraction and lookup by endpoint path.
 */
package com.hp.systinet.soa.platform.migration.index;

import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.impl.XPath;
import com.hp.systinet.xmltransform.XmlUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.xmlbeans.XmlObject;

/**
 * Relation index. It indexes relations by source and target nodes.
 */
public class RelationIndex extends ContentBased<RelationKey> {

    /**
     * Documents are stored under relations/documents/xml and their names under
     * relations/document.names.properties.
     */
    RelationIndex(ArchiveFile metaDir) {
        super(metaDir.getPath("collections", "relations", "documents", "xml"),
                metaDir.getPath("collections", "relations", "document.names.properties"));
    }

    public Set<RelationKey> listAllRelations(String sourceOrTargetPath) {
        Set<RelationKey> relations = fetchAll();
        // With a null path the full set is returned as a read-only view. Otherwise a new set holds
        // the relations whose source or target equals the path exactly.
        if (sourceOrTargetPath == null) {
            return Collections.unmodifiableSet(relations);
        }
        Set<RelationKey> ret = new HashSet<RelationKey>();
        for (RelationKey relation : relations) {

            if (relation.getTargetPath().equals(sourceOrTargetPath) || relation.getSourcePath().equals(sourceOrTargetPath)) {
                ret.add(relation);
            }
        }
        return ret;
    }

    public ArchiveFile createNewFile(XmlObject instance) {
        // The key is extracted from the same instance whose XML stream becomes the file content.
        return super.createNewFile(instance.newInputStream(), doExtractKey(instance), "-1");
    }

    @Override
    protected RelationKey extractKey(ArchiveFile file) {
        return doExtractKey(file);
    }

    public static RelationKey doExtractKey(ArchiveFile file) {
        return doExtractKey(file.parseAsXml());
    }

    /**
     * The type text has the form "{namespace}local"; only the part after '}' is kept, and without
     * a '}' the whole text stays. useType defaults to null when absent. A non-numeric revisionTo
     * makes Integer.valueOf throw NumberFormatException.
     */
    public static RelationKey doExtractKey(XmlObject xmlObject) {
        final String src = XmlUtils.getTextValue(new XPath("http://systinet.com/2005/05/repository", "relationship", "source", "path").singleFrom(xmlObject));
        final String tgt = XmlUtils.getTextValue(new XPath("http://systinet.com/2005/05/repository", "relationship", "target", "path").singleFrom(xmlObject));
        final String type = XmlUtils.getTextValue(new XPath("http://systinet.com/2005/05/repository", "relationship", "type").singleFrom(xmlObject));
        final String useType = XmlUtils.getTextValue(new XPath("http://systinet.com/2005/05/repository", "relationship", "useType").singleFrom(xmlObject), null);
        final int rev = Integer.valueOf(XmlUtils.getTextValue(new XPath("http://systinet.com/2005/05/repository", "relationship", "target", "revisionTo").singleFrom(xmlObject)));
        return new RelationKey(src, tgt, type.substring(type.indexOf('}') + 1), useType, rev);
    }
}
