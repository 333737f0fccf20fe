/*
 * Removes every artifact whose metadata matches at least one condition. This covers revisions of
 * its meta and data and each relationship file listed for its path. Through queued
 * XmlTransformMigrateTasks it also removes the descriptor properties on other artifacts that point
 * at it. Conditions come either from a set of uuids or from TArtifactRemovedBean entries, each
 * with a uuid and optional if/unless XPaths. all() reports whether some condition carries no
 * constraint.
 */
package com.hp.systinet.soa.platform.migration.tasks;

import com.hp.systinet.platform.migration.model.xmlbeans.TArtifactRemovedBean;
import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.impl.MigrationXmlUtils;
import com.hp.systinet.soa.platform.migration.impl.XPath;
import com.hp.systinet.soa.platform.migration.index.RelationKey;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.soa.platform.migration.resolvers.EnumeratingInputResolver;
import com.hp.systinet.xmltransform.TransformRuleXmlRemove;
import com.hp.systinet.xmltransform.XmlInstanceTransformRule;
import com.hp.systinet.xmltransform.XmlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.xmlbeans.XmlObject;

/**
 * Migration task that removes all artifact data, metadata and related
 * relationship documents. For relationships whose source is another artifact,
 * the descriptor property pointing to the removed artifact is removed from
 * the source as well.
 */
public class RemoveArtifactMigrateTask extends MigrateTaskBase {

    /**
     * Alternatives: execute goes on as soon as any one condition matches the metadata.
     */
    private List<Condition> conds = new ArrayList<Condition>();

    public RemoveArtifactMigrateTask(TaskDescription taskDescription, Set<String> uuids, InputResolver inputResolver) {
        super(taskDescription, inputResolver);
        for (String uuid : uuids) {
            conds.add(new Condition(uuid));
        }
    }

    public RemoveArtifactMigrateTask(TaskDescription taskDescription, TArtifactRemovedBean[] removedArr, InputResolver inputResolver) {
        super(taskDescription, inputResolver);
        for (TArtifactRemovedBean removed : removedArr) {
            conds.add(new Condition(removed));
        }
    }

    /**
     * True when some condition has no uuid, if or unless, so it would match every artifact.
     */
    public boolean all() {
        for (Condition c : conds) {
            if (c.any()) {
                return true;
            }
        }
        return false;
    }

    public void execute(ArchiveFile input, MigrateTaskQueue queue) {
        XmlObject instance = input.parseAsXml();
        boolean matches = false;
        for (Condition c : conds) {
            if (c.matches(instance)) {
                matches = true;
                break;
            }
        }
        if (!matches) {
            return;
        }

        // The artifact path from r:meta/r:path keys all of the index operations below.
        String sourcePath = XmlUtils.getTextValue(new XPath("http://systinet.com/2005/05/repository", "meta", "path").singleFrom(instance));
        input.getIndexRegistry().removeArtifactMeta(sourcePath, 0);
        input.getIndexRegistry().removeArtifactData(sourcePath, 0);
        // delete the remaining meta/data revisions
        int rev = MigrationXmlUtils.getArtifactRevision(instance);
        // Revision 0 was removed above; for an artifact revision of 3, this loop also removes
        // revisions 1 and 2.
        for (int i = 1; i < rev; i++) {
            input.getIndexRegistry().removeArtifactMeta(sourcePath, i);
            input.getIndexRegistry().removeArtifactData(sourcePath, i);
        }
        for (RelationKey relation : input.getIndexRegistry().listRelations(sourcePath)) {
            if (!relation.getSourcePath().equals(sourcePath)) {  // only relationships coming from other artifacts
                // remove descriptor rule
                List<XmlInstanceTransformRule> list = new ArrayList<XmlInstanceTransformRule>();
                // Selects the property named after the relation type, at any depth under the
                // descriptor's child, whose href equals the target path without its first
                // character, e.g. /a/b becomes a/b.
                String xpath1 = "declare namespace r='http://systinet.com/2005/05/repository"
                    + "'; declare namespace p='http://systinet.com/2005/05/soa/model/property'; "
                    + "declare namespace xlink='http://www.w3.org/1999/xlink'; "
                    + "/r:meta/r:extensions/r:descriptor/child::*//p:" 
                    + relation.getType() + "[@xlink:href='" + relation.getTargetPath().substring(1) + "']";
                list.add(new TransformRuleXmlRemove(xpath1));
                String xpath2 = "declare namespace r='http://systinet.com/2005/05/repository" +
                        "'; declare namespace g='http://systinet.com/2005/05/soa/model/propertyGroup'; " +
                        "/r:meta/r:extensions/r:descriptor/child::*/g:" +
                        relation.getType() + "Group";
                TransformRuleXmlRemove removeGroup = new TransformRuleXmlRemove(xpath2);
                // The group wrapper is removed only when it has no child left, so this rule is
                // placed after the property removal.
                removeGroup.setUnlessCondition("./child::*");
                list.add(removeGroup);
                // Lists the source artifact's metadata revisions from 1 up to Integer.MAX_VALUE;
                // these are the files the queued transform edits.
                List<ArchiveFile> files = input.getIndexRegistry().listArtifactMetas(relation.getSourceCollection(), relation.getSourceName(), true, true,
                        1, Integer.MAX_VALUE);
                if (!files.isEmpty()) { // ... there is something to process
                    queue.addTask(new XmlTransformMigrateTask(subTask(new L10nMigration("task.delete.artifact.relationship", relation.getType())),
                            list, new EnumeratingInputResolver(files)));
                }
            }
            // remove the relationship file in any case
            input.getIndexRegistry().removeRelationshipFile(relation);
        }
    }

    /**
     * Instance is merely condition by uuid, logical if or unless elements
     */
    private static class Condition {
        // if not null, then this must be equal with removed uuid
        String uuid;
        // optional additional if/unless conditions (both must hold when present)
        String ifPath;
        String unlessPath;

        Condition(String uuid) {
            this.uuid = uuid;
        }

        Condition(TArtifactRemovedBean removed) {
            this.uuid = removed.getUuid();
            if (removed.getIf() != null) {
                // The if expression is resolved with the namespaces declared on the bean element,
                // so prefixes in the migration descriptor work here.
                ifPath = new XPath().usingNamespacesOf(removed).addNq(removed.getIf()).toString();
            }
            if (removed.getUnless() != null) {
                unlessPath = new XPath().usingNamespacesOf(removed).addNq(removed.getUnless()).toString();
            }
        }

        boolean any() {
            return uuid == null && ifPath == null && unlessPath == null;
        }

        /**
         * Every constraint present must hold: the uuid equals r:meta/r:uuid, the if-path selects
         * something, and the unless-path selects nothing. A uuid-only condition matches just that
         * artifact.
         */
        boolean matches(XmlObject artifactMetaInstance) {
            if (uuid != null) {
                String hisUuid = XmlUtils.getTextValue(new XPath("http://systinet.com/2005/05/repository", "meta", "uuid")
                    .singleFrom(artifactMetaInstance));
                if (!uuid.equals(hisUuid)) {
                    return false;
                }
            }

            if (ifPath != null && artifactMetaInstance.selectPath(ifPath).length == 0) {
                return false;
            }
            if (unlessPath != null && artifactMetaInstance.selectPath(unlessPath).length > 0) {
                return false;
            }

            return true;
        }
    }
}
