/*
 * Handles a required relationship whose source revision is later than 1. It rewrites the
 * relationship so that it starts at source revision 1, with createdOn taken from the source
 * artifact's first revision timestamp. It then queues an XmlTransformMigrateTask over source
 * revisions 1 to sourceRev-1 that inserts the relation into each older meta. The model's
 * cardinality for the relation decides whether that insert goes directly into the artifact
 * descriptor or into a property group that is created when missing.
 */
package com.hp.systinet.soa.platform.migration.tasks;

import com.hp.systinet.repository.sdm.desc.PropertyDescriptor;
import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.impl.MigrationXmlUtils;
import com.hp.systinet.soa.platform.migration.impl.XPath;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.soa.platform.migration.resolvers.ArtifactInstanceResolver;
import com.hp.systinet.soa.platform.model.ModelSupport;
import com.hp.systinet.soa.tools.image.LogSupport;
import com.hp.systinet.xmltransform.TransformRuleTextValueTransform;
import com.hp.systinet.xmltransform.TransformRuleXmlInsert;
import com.hp.systinet.xmltransform.XmlInstanceTransformRule;
import com.hp.systinet.xmltransform.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

/**
 * MigrateTask implementation.
 * <p>
 * Extends the dependency specified by SDM required relation of a certain artifact into the past. Spawn an
 * XmlTransformMigrateTask to add the required relationship into all the revisions prior the current one.
 */
public class SpanRequiredRelationMigrateTask extends MigrateTaskBase {

    private static final Log log = LogFactory.getLog(SpanRequiredRelationMigrateTask.class);

    /**
     * Local element name of the artifact descriptor under meta/extensions/descriptor; it is also
     * the artifact key for the property lookup.
     */
    private String artifactSdmName;
    private String relationName;
    /**
     * Supplies the relation's property descriptor, whose cardinality selects between the grouped
     * and direct insert.
     */
    private ModelSupport newModelSupport;

    public SpanRequiredRelationMigrateTask(TaskDescription taskDescription, String artifactSdmName,
            String relationName, ModelSupport newModelSupport, InputResolver inputResolver) {

        super(taskDescription, inputResolver);
        this.artifactSdmName = artifactSdmName;
        this.relationName = relationName;
        this.newModelSupport = newModelSupport;
    }

    public void execute(ArchiveFile input, MigrateTaskQueue queue) {
        XmlObject instance = input.parseAsXml();

        // Relationship source revision; the document must contain this element, otherwise index
        // [0] throws.
        int sourceRev = Integer.valueOf(XmlUtils.getTextValue(instance.selectPath(
                    new XPath("http://systinet.com/2005/05/repository", "relationship", "source", "revision").toString())[0]));
        // At revision 1 there are no earlier revisions to extend into, so the file is left
        // unchanged.
        if (sourceRev > 1) {

            if (log.isDebugEnabled()) {
                LogSupport.debug(log, "required relation must be extended into the past (sourceRev was " + sourceRev + ")");
            }
            //fetch relationship source and target paths
            String sourcePath = XmlUtils.getTextValue(instance.selectPath(
                    new XPath("http://systinet.com/2005/05/repository", "relationship", "source", "path").toString())[0]);
            String targetPath = XmlUtils.getTextValue(instance.selectPath(
                    new XPath("http://systinet.com/2005/05/repository", "relationship", "target", "path").toString())[0]);
            // Fallback createdOn value, used when no revision-1 meta is listed or it has no
            // revision timestamp.
            String from = "1970-01-01T00:00:00.000Z"; // if meta has none, what else to use then? the "big bang"? :-)
            // fetch artifactMeta, find out timestampFrom
            List<ArchiveFile> first = input.getIndexRegistry().listArtifactMetas(sourcePath, false, true, 1, 1);
            if (!first.isEmpty()) {
                XmlObject firstInstance = first.get(0).parseAsXml();
                // The current fallback is passed as the default, so a missing timestamp keeps the
                // epoch value.
                from = XmlUtils.getTextValue(new XPath("http://systinet.com/2005/05/repository", "meta", "revision", "timestamp").toString(), firstInstance, from);
            }
            // change the source revision to 1
            new TransformRuleTextValueTransform(
                new XPath("http://systinet.com/2005/05/repository", "relationship", "source", "revision").toString(), ALL_PATTERN,
                "1").execute(instance);
            // change the timestampFrom to the one from artifact meta also
            new TransformRuleTextValueTransform(
                new XPath("http://systinet.com/2005/05/repository", "relationship", "createdOn").toString(),
                ALL_PATTERN,
                    from).execute(instance);
            // Marked dirty after both text rewrites above, which change the revision to 1 and
            // createdOn to the first revision's timestamp.
            input.setDirty(true);

            // spawn the task for every revision in the past
            List<XmlInstanceTransformRule> list = new ArrayList<XmlInstanceTransformRule>();
            // Path to the artifact's descriptor element inside a meta document; every insert rule
            // below targets it or its group.
            XPath desc = new XPath("http://systinet.com/2005/05/repository", "meta", "extensions", "descriptor")
                .add("http://systinet.com/2005/05/soa/model/artifact", artifactSdmName);
            PropertyDescriptor pdesc = newModelSupport.getPropertyDescriptor(artifactSdmName, relationName);
            // Multiple-valued relations live inside a <relationName>Group element, and
            // single-valued ones sit directly in the descriptor.
            boolean multiple = pdesc.getPropertyCardinality().isMultiple();
            XPath tPath;
            if (multiple) {
                TransformRuleXmlInsert insertGroup = new TransformRuleXmlInsert(desc.toString(), MigrationXmlUtils.groupFragment(relationName), TransformRuleXmlInsert.XmlPosition.INSIDE);
                // The unless condition skips the group insert in revisions that already contain
                // the group, so no duplicate group is created.
                insertGroup.setUnlessCondition(new XPath("http://systinet.com/2005/05/soa/model/propertyGroup", relationName + "Group").toString());
                list.add(insertGroup);
                // The relation insert then targets the group element, which the previous rule
                // guarantees to exist when both run in list order.
                tPath = desc.add("http://systinet.com/2005/05/soa/model/propertyGroup", relationName + "Group");
            } else {
                tPath = desc;
            }
            // Inserts a relation fragment pointing at the relationship's target path.
            TransformRuleXmlInsert insertRelation = new TransformRuleXmlInsert(tPath.toString(), MigrationXmlUtils.relationFragment(relationName, targetPath), TransformRuleXmlInsert.XmlPosition.INSIDE);
            list.add(insertRelation);
            // Covers the revisions before the current one. For example, sourceRev 4 selects
            // revisions 1 to 3.
            ArtifactInstanceResolver resolver = new ArtifactInstanceResolver(sourcePath, 1, sourceRev - 1);
            // The rules are applied in list order to every resolved meta, with the group insert
            // first and the relation insert second.
            queue.addTask(new XmlTransformMigrateTask(subTask(new L10nMigration("task.update.artifact.relations")), list, resolver));
        }
    }
}
