/*
 * Replaces a relationship with a fixed XML fragment chosen by its target path, deleting the
 * relationship file and inserting the fragment into the source artifact. getFragmentFromMapping
 * takes the first map entry whose "from" equals the target path, otherwise the fallback, otherwise
 * null. When the result is null the file is left untouched and no task is queued.
 */
package com.hp.systinet.soa.platform.migration.tasks;

import com.hp.systinet.platform.migration.model.xmlbeans.TMappingBean;
import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.impl.XPath;
import com.hp.systinet.soa.platform.migration.index.IndexRegistry;
import com.hp.systinet.soa.platform.migration.index.RelationKey;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.soa.platform.migration.resolvers.ArtifactInstanceResolver;
import com.hp.systinet.xmltransform.TransformRuleXmlInsert;
import com.hp.systinet.xmltransform.XmlInstanceTransformRule;
import com.hp.systinet.xmltransform.XmlUtils;
import com.hp.systinet.xmltransform.XmlValueProvider;

import java.util.List;

import org.apache.xmlbeans.XmlObject;

/**
 * Handles mapped custom relations migration.
 *
 */
public class NgSplitRelationshipMigrateTask extends MigrateTaskBase {

    /**
     * Old property name, used both for the index key and for stripping the old value from the
     * source.
     */
    private String propertyName;
    private TMappingBean mapping;

    public NgSplitRelationshipMigrateTask(TaskDescription taskDescription, String propertyName, TMappingBean mapping, InputResolver inputResolver) {
        super(taskDescription, inputResolver);
        this.propertyName = propertyName;
        this.mapping = mapping;
    }


    @Override
    public void execute(ArchiveFile input, MigrateTaskQueue queue) {
        XmlObject document = input.parseAsXml();

        String sourcePath = XmlUtils.getTextValue(document.selectPath(new XPath("http://systinet.com/2005/05/repository", "relationship", "source", "path").toString())[0]);
        String sourceRev = XmlUtils.getTextValue(document.selectPath(new XPath("http://systinet.com/2005/05/repository", "relationship", "source", "revision").toString())[0]);
        String targetPath = XmlUtils.getTextValue(document.selectPath(new XPath("http://systinet.com/2005/05/repository", "relationship", "target", "path").toString())[0]);
        // revisionTo is part of the relation key, so it must match the registered value for the
        // index removal to find the entry.
        int targetRevTo = Integer.valueOf(XmlUtils.getTextValue(document.selectPath(new XPath("http://systinet.com/2005/05/repository", "relationship", "target", "revisionTo").toString())[0]));
        String useType = XmlUtils.getTextValue(new XPath("http://systinet.com/2005/05/repository", "relationship", "useType").toString(), document, null);

        XmlValueProvider xmlFragment = getFragmentFromMapping(targetPath);

        if (xmlFragment != null) {
            // The file deletion and index removal happen right away, while the change to the
            // source artifact is only queued.
            input.delete();

            IndexRegistry indexRegistry = input.getIndexRegistry();
            indexRegistry.removeRelationshipFile(new RelationKey(sourcePath, targetPath, propertyName, useType, targetRevTo));

            // Rules that strip the old property value from the source, followed by one that
            // inserts the mapped fragment inside the descriptor's child element.
            List<XmlInstanceTransformRule> list = removeRelation(propertyName, useType, targetPath, targetRevTo);
            list.add(
                    new TransformRuleXmlInsert(new XPath("http://systinet.com/2005/05/repository", "meta", "extensions", "descriptor").addNq("child::*").toString(),
                            xmlFragment, TransformRuleXmlInsert.XmlPosition.INSIDE)
            );
            // Applies to the source artifact from its relationship revision through every later
            // revision.
            ArtifactInstanceResolver sources = new ArtifactInstanceResolver(sourcePath, Integer.valueOf(sourceRev), Integer.MAX_VALUE);
            queue.addTask(new XmlTransformMigrateTask(subTask(new L10nMigration("task.update.artifact.relations")), list, sources));
        }
    }

    private XmlValueProvider getFragmentFromMapping(String target) {
        // Matching is an exact string comparison on the target path, and the earliest matching
        // entry wins over later duplicates.
        for (TMappingBean.Map map : mapping.getMapArray()) {
            if (target.equals(map.getFrom())) {
                return XmlUtils.getContentXml(map);
            }
        }

        if (mapping.isSetFallback()) {
            return XmlUtils.getContentXml(mapping.getFallback());
        }

        return null;
    }
}
