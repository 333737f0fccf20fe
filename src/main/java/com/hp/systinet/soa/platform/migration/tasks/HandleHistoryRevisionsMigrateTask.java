/*
 * Collapses an artifact's revision chain so that the revision in the given meta becomes revision
 * 1. Nothing happens for revision 1 or, unless forced, when the index lists all earlier metas.
 * Otherwise it takes the timestamp of revision 1, deletes the earlier meta and data entries from
 * the index, and rewrites the meta's revision fields to 1. Relationship files of this path are not
 * edited here: a queued XmlTransformMigrateTask later resets their source and target revision to 1
 * when they refer to this path.
 */
package com.hp.systinet.soa.platform.migration.tasks;

import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.impl.MigrationXmlUtils;
import com.hp.systinet.soa.platform.migration.impl.XPath;
import com.hp.systinet.soa.platform.migration.index.RelationKey;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.soa.platform.migration.resolvers.EnumeratingInputResolver;
import com.hp.systinet.soa.tools.image.LogSupport;
import com.hp.systinet.xmltransform.TransformRuleTextValueTransform;
import com.hp.systinet.xmltransform.XmlInstanceTransformRule;
import com.hp.systinet.xmltransform.XmlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

/**
 * Removes history revisions in the chain.
 *
 */
public class HandleHistoryRevisionsMigrateTask extends MigrateTaskBase {

    private final static Log log = LogFactory.getLog(HandleHistoryRevisionsMigrateTask.class);

    /**
     * When true, the chain is collapsed even if no earlier revision is missing.
     */
    private boolean force;

    public HandleHistoryRevisionsMigrateTask(TaskDescription taskDescription, boolean force, InputResolver inputResolver) {
        super(taskDescription, inputResolver);
        this.force = force;
    }

    public void execute(ArchiveFile input, MigrateTaskQueue queue) {
        XmlObject instance = input.parseAsXml();
        String sourcePath = MigrationXmlUtils.getSourcePath(instance);
        int revision = MigrationXmlUtils.getArtifactRevision(instance);

        // Revision 1 has no history to merge.
        if (revision == 1) {
            return;
        }

        if (!force) {
            List<ArchiveFile> files = input.getIndexRegistry().listArtifactMetas(sourcePath, false, true, 1, revision - 1);
            // Example: for revision 4 the chain is intact when metas 1 to 3 are all listed (3
            // files); with only 2 a warning is logged and the chain is collapsed.
            if (files.size() == revision - 1) {
                return;
            }
            LogSupport.warn(log, new L10nMigration("revisions_missing", sourcePath));
        }

        // Fallback timestamp when revision 1's meta is absent or has no timestamp.
        String from = "1970-01-01T00:00:00.000Z";

        List<ArchiveFile> first = input.getIndexRegistry().listArtifactMetas(sourcePath, false, true, 1, 1);
        if (!first.isEmpty()) {
            final XmlObject firstInstance = first.get(0).parseAsXml();
            // Read before the loop below deletes revision 1 from the index.
            from = XmlUtils.getTextValue(new XPath("http://systinet.com/2005/05/repository", "meta", "revision", "timestamp").toString(), firstInstance, from);
        }

        // Removes revisions 1 to revision - 1; the current revision stays and is renumbered below.
        for (int i = 1; i < revision; i++) {
            input.getIndexRegistry().removeArtifactMeta(sourcePath, i);
            input.getIndexRegistry().removeArtifactData(sourcePath, i);
        }

        /* merge history revisions - remove data revision */
        /* 1 in artifact meta */
        new TransformRuleTextValueTransform(new XPath("http://systinet.com/2005/05/repository", "meta", "revision", "timestamp").toString(), ALL_PATTERN, from).execute(instance);
        new TransformRuleTextValueTransform(new XPath("http://systinet.com/2005/05/repository", "meta", "revision", "number").toString(), ALL_PATTERN, "1").execute(instance);
        new TransformRuleTextValueTransform(new XPath("http://systinet.com/2005/05/repository", "meta", "extensions", "descriptor").addNq("child::*").add("http://systinet.com/2005/05/soa/model/property", "revision").toString(), ALL_PATTERN, "1").execute(instance);
        // The default "0" means a missing or zero lastDataRevision is left untouched; only a
        // non-zero value becomes 1.
        if (!"0".equals(XmlUtils.getTextValue(new XPath("http://systinet.com/2005/05/repository", "meta", "revision", "lastDataRevision").toString(), instance, "0"))) {
            new TransformRuleTextValueTransform(new XPath("http://systinet.com/2005/05/repository", "meta", "revision", "lastDataRevision").toString(), ALL_PATTERN, "1").execute(instance);
        }

        /* 2 in relationships */
        Set<RelationKey> list = input.getIndexRegistry().listRelations(sourcePath);
        List<ArchiveFile> relationFiles = new ArrayList<ArchiveFile>();
        // Collects one relationship file per indexed relation of this path, to serve as input of
        // the queued task.
        for (RelationKey relation : list) {
            relationFiles.add(input.getIndexRegistry().getRelationshipFile(relation, true));
        }

        InputResolver relationResolver = new EnumeratingInputResolver(relationFiles);

        List<XmlInstanceTransformRule> rules = new ArrayList<XmlInstanceTransformRule>();

        // The condition checks that the path element beside the revision equals this artifact's
        // path, so only the end of a relationship that points at this artifact is renumbered.
        String cond = new XPath().addNq("..").add("http://systinet.com/2005/05/repository", "path[text()='" + sourcePath + "']").toString();

        final TransformRuleTextValueTransform source = new TransformRuleTextValueTransform(
                new XPath("http://systinet.com/2005/05/repository", "relationship", "source", "revision").toString(),
                ALL_PATTERN, "1");
        source.setIfCondition(cond);
        rules.add(source);

        final TransformRuleTextValueTransform target = new TransformRuleTextValueTransform(
                new XPath("http://systinet.com/2005/05/repository", "relationship", "target", "revision").toString(),
                ALL_PATTERN, "1");
        target.setIfCondition(cond);
        rules.add(target);

        TaskDescription tdesc = subTask(new L10nMigration("task.trim.relationship"));
        // The relationship rewrite runs when the queue executes this task, not during execute.
        queue.addTask(new XmlTransformMigrateTask(tdesc, rules, relationResolver));

        // Set without checking the results of the meta rules above.
        input.setDirty(true);
    }
}
