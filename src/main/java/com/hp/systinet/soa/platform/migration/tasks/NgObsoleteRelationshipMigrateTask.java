/*
 * Migrates one stored relationship file whose property is being replaced by a newly named
 * property. It rewrites the artifacts at both ends of the relationship and, where the relationship
 * survives, the relationship file itself. execute reads the relationship's ends from the XML and
 * asks the new model whether the source's artifact type carries the new property; if it does not,
 * the relation is inverted onto the target. It then queues XmlTransformMigrateTask steps that
 * strip the old property from the source, strip its inverse from the target, and insert the new
 * value. A loose (non-relationship) property ends with the relationship file deleted, while a real
 * relationship keeps its file, rewritten (with ends swapped when inverted) and re-registered in
 * the IndexRegistry.
 */
package com.hp.systinet.soa.platform.migration.tasks;

import com.hp.systinet.repository.sdm.desc.PropertyDescriptor;
import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.impl.MigrationXmlUtils;
import com.hp.systinet.soa.platform.migration.impl.XPath;
import com.hp.systinet.soa.platform.migration.index.IndexRegistry;
import com.hp.systinet.soa.platform.migration.index.RelationKey;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.soa.platform.migration.resolvers.ArtifactInstanceResolver;
import com.hp.systinet.soa.platform.migration.resolvers.EnumeratingInputResolver;
import com.hp.systinet.soa.platform.model.ModelSupport;
import com.hp.systinet.soa.tools.image.LogSupport;
import com.hp.systinet.soa.tools.image.migration.MigrationException;
import com.hp.systinet.xmltransform.TransformRuleXmlInsert;
import com.hp.systinet.xmltransform.TransformRuleXmlRemove;
import com.hp.systinet.xmltransform.TransformRuleXmlRename;
import com.hp.systinet.xmltransform.TransformRuleXmlSubstitute;
import com.hp.systinet.xmltransform.XmlInstanceTransformRule;
import com.hp.systinet.xmltransform.XmlUtils;
import com.hp.systinet.xmltransform.XmlValueProvider;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

/**
 * Handles custom relations migration.
 *
 */
public class NgObsoleteRelationshipMigrateTask extends MigrateTaskBase {
    private static final Log log = LogFactory.getLog(NgObsoleteRelationshipMigrateTask.class);

    //old model support definition
    private ModelSupport oldModelSupport;
    //model support representing actual repository data model (post migration) 
    private ModelSupport newModelSupport;
    //old property descriptor name (e.g. usedIn) 
    private String propertyName;
    //new property descriptor name mapped from old one (e.g. customUsedIn)
    private String newSdmName;
    //new relationship SdmName (use type)
    private String useType;

    /**
     * Constructor
     * @param taskDescription task description
     * @param oldModelSupport old model support definition
     * @param newModelSupport actual model support (i.e. with new name)
     * @param propertyName old property descriptor name (e.g. usedIn)
     * @param newSdmName new property descriptor name mapped from old one (e.g. customUsedIn)
     * @param useType the name of the new relationship sdm (null to keep the old one)
     */
    public NgObsoleteRelationshipMigrateTask(TaskDescription taskDescription, ModelSupport oldModelSupport, ModelSupport newModelSupport,
            String propertyName, String newSdmName, String useType, InputResolver inputResolver) {
        super(taskDescription, inputResolver);
        this.oldModelSupport = oldModelSupport;
        this.newModelSupport = newModelSupport;
        this.propertyName = propertyName;
        this.newSdmName = newSdmName;
        this.useType = useType;
    }


    @Override
    public void execute(ArchiveFile input, MigrateTaskQueue queue) {
        XmlObject document = input.parseAsXml();
        IndexRegistry indexRegistry = input.getIndexRegistry();

        // Each selectPath(...)[0] read expects the element to be present in the relationship XML;
        // if it is absent, indexing the empty result array throws.
        String sourcePath = XmlUtils.getTextValue(document.selectPath(new XPath("http://systinet.com/2005/05/repository", "relationship", "source", "path").toString())[0]);
        String sourceRev = XmlUtils.getTextValue(document.selectPath(new XPath("http://systinet.com/2005/05/repository", "relationship", "source", "revision").toString())[0]);
        String targetPath = XmlUtils.getTextValue(document.selectPath(new XPath("http://systinet.com/2005/05/repository", "relationship", "target", "path").toString())[0]);
        String targetRev = XmlUtils.getTextValue(document.selectPath(new XPath("http://systinet.com/2005/05/repository", "relationship", "target", "revision").toString())[0]);
        // revisionTo is parsed as an int, so non-numeric text throws NumberFormatException; a
        // value above zero is later reported as an error if the relation is inverted.
        int targetRevTo = Integer.valueOf(XmlUtils.getTextValue(document.selectPath(new XPath("http://systinet.com/2005/05/repository", "relationship", "target", "revisionTo").toString())[0]));
        // useType is optional, so this overload is used, returning null when the element is
        // missing instead of failing.
        String origUseType = XmlUtils.getTextValue(new XPath("http://systinet.com/2005/05/repository", "relationship", "useType").toString(), document, null);
        String targetDeleted = XmlUtils.getTextValue(document.selectPath(new XPath("http://systinet.com/2005/05/repository", "relationship", "target", "deleted").toString())[0]);
        String sourceDeleted = XmlUtils.getTextValue(document.selectPath(new XPath("http://systinet.com/2005/05/repository", "relationship", "deleted").toString())[0]);

        // Key of the relation as currently registered; it is later either removed from the index
        // or replaced by the new key.
        RelationKey oldRelation = new RelationKey(sourcePath, targetPath, propertyName, origUseType, targetRevTo);

        // A non-null useType passed to the constructor overrides the stored one; null keeps
        // whatever the file had, possibly null.
        String mergedUseType = useType == null ? origUseType : useType;

        String artifactSdmName = indexRegistry.getArtifactType(sourcePath);
        // check suggested new relation against model type descriptor
        PropertyDescriptor propertyDescriptor = newModelSupport.getPropertyDescriptor(artifactSdmName, newSdmName);
        // If the source's artifact type does not declare the new property, the relation is flipped
        // so that the target artifact owns it.
        boolean inverted = propertyDescriptor == null;
        String targetingSdmName;
        if (inverted) {
            // inverted relationship from target
            targetingSdmName = indexRegistry.getArtifactType(targetPath);
            // A null type means the target path is not indexed, so inversion is impossible; the
            // relationship is handed to a RemoveRelationshipMigrateTask on this same file and
            // nothing else is changed.
            if (targetingSdmName == null) {
                // fallback for non-existent targets
                LogSupport.warn(log, new L10nMigration("invert_relation_target_not_found", propertyName, sourcePath, targetPath));
                TaskDescription tdesc = subTask(new L10nMigration("task.delete.relationship", propertyName));
                queue.addTask(new RemoveRelationshipMigrateTask(tdesc, oldModelSupport, propertyName, new EnumeratingInputResolver(input)));
                return;
            }
        } else {
            // default source-to-target relationship
            targetingSdmName = artifactSdmName;
        }

        // Looked up again on the chosen owner type; in the non-inverted case this repeats the
        // first lookup, and in the inverted case a target type lacking the property aborts with
        // MigrationException.
        propertyDescriptor = newModelSupport.getPropertyDescriptor(targetingSdmName, newSdmName);
        if (propertyDescriptor == null) {
            throw new MigrationException(new L10nMigration("err_property_not_allowed_on_artifact", newSdmName, targetingSdmName, input.getPathInArchive()));
        }

        // A non-relationship descriptor means the value is stored on the artifact as a uuid
        // reference and no relationship file is kept.
        boolean loosely = !propertyDescriptor.isRelationship();

        // Multiple cardinality means values must sit inside a property group element rather than
        // directly in the descriptor.
        boolean multiple = propertyDescriptor.getPropertyCardinality().isMultiple();

        // common for all
        List<XmlInstanceTransformRule> removeRules = removeRelation(propertyName, origUseType, targetPath, targetRevTo);

        // Resolver covering the source artifact from the relationship's source revision up to
        // Integer.MAX_VALUE, i.e. that revision and every later one.
        ArtifactInstanceResolver sources = new ArtifactInstanceResolver(sourcePath, Integer.valueOf(sourceRev), Integer.MAX_VALUE);
        // update source
        queue.addTask(new XmlTransformMigrateTask(subTask(new L10nMigration("task.update.artifact.relations")), removeRules, sources));

        // remove inverse property descriptor
        String iProperty = oldModelSupport.getPropertyDescriptor(artifactSdmName, propertyName).getInversePropertyDescriptor().getSdmName();
        final XPath desc = new XPath("http://systinet.com/2005/05/repository", "meta", "extensions", "descriptor").addNq("child::*");

        List<XmlInstanceTransformRule> inverseRemoveRules = new ArrayList<>();
        // Both the "<inverse>Group" wrapper and a bare inverse property are removed, so the target
        // is cleared whichever cardinality shape it held.
        inverseRemoveRules.add(new TransformRuleXmlRemove(desc.add("http://systinet.com/2005/05/soa/model/propertyGroup", iProperty + "Group").toString()));
        inverseRemoveRules.add(new TransformRuleXmlRemove(desc.add("http://systinet.com/2005/05/soa/model/property", iProperty).toString()));

        ArtifactInstanceResolver targets = new ArtifactInstanceResolver(targetPath, Integer.valueOf(targetRev), Integer.MAX_VALUE);
        // update target
        queue.addTask(new XmlTransformMigrateTask(subTask(new L10nMigration("task.update.artifact.relations")), inverseRemoveRules, targets));

        // Both removal tasks are already queued at this point, so old values are stripped even
        // when a loose relation is dropped because its target artifact has no index metadata.
        if (loosely && indexRegistry.getArtifactMeta(targetPath) == null) {
            // loosely relation broken, because artifact doesn't exist
            LogSupport.warn(log, new L10nMigration("invert_relation_target_not_found", propertyName, sourcePath, targetPath));
            indexRegistry.removeRelationshipFile(oldRelation);
            input.delete();
            return;
        }

        List<XmlInstanceTransformRule> insertRules = new LinkedList<XmlInstanceTransformRule>();

        //add extended property to the descriptors
        final ArtifactInstanceResolver newSources = inverted ? targets : sources;

        final XPath descPath = new XPath("http://systinet.com/2005/05/repository", "meta", "extensions", "descriptor").addNq("child::*");
        final XPath tpath;

        // For multiple values the group is inserted only unless it already exists, and the value
        // goes inside it; e.g. newSdmName "customUsedIn" gives group "customUsedInGroup", and the
        // value path ends in that group.
        if (multiple) {
            TransformRuleXmlInsert insertGroup = new TransformRuleXmlInsert(
                    descPath.toString(), MigrationXmlUtils.groupFragment(newSdmName), TransformRuleXmlInsert.XmlPosition.INSIDE);
            insertGroup.setUnlessCondition(new XPath("http://systinet.com/2005/05/soa/model/propertyGroup", newSdmName + "Group").toString());
            insertRules.add(insertGroup);

            tpath = descPath.add("http://systinet.com/2005/05/soa/model/propertyGroup", newSdmName + "Group");
        } else {
            tpath = descPath;

        }

        // add relation property values
        final XmlValueProvider relationFragment;

        if (loosely) {
            // The reference points at the opposite end from the owner: the source when inverted,
            // otherwise the target.
            final String uuid = indexRegistry.getArtifactUuid(inverted ? sourcePath : targetPath);

            // The name attribute is emitted only when a use type is known, so a null mergedUseType
            // yields just the element with its uuid.
            relationFragment = XmlUtils.xmlFragment("<p:" + newSdmName + " xmlns:p='" + "http://systinet.com/2005/05/soa/model/property" + "'" + (mergedUseType == null ? "" : " name='" + mergedUseType + "'") + " uuid='" + uuid + "'/>");

        } else {
            // When inverted, the fragment points to the source path with revision 0 and uses the
            // target's deleted flag; otherwise it points to the target with targetRevTo and uses
            // the relationship's own deleted flag.
            relationFragment = MigrationXmlUtils.relationFragment(newSdmName, inverted ? sourcePath : targetPath, mergedUseType, "1".equals(inverted ? targetDeleted : sourceDeleted), inverted ? 0 : targetRevTo);
        }
        insertRules.add(new TransformRuleXmlInsert(tpath.toString(), relationFragment, TransformRuleXmlInsert.XmlPosition.INSIDE));

        // The insert task runs over targets when inverted and over sources otherwise, the same
        // resolver objects used for the removal tasks.
        queue.addTask(new XmlTransformMigrateTask(subTask(new L10nMigration("task.update.artifact.relations")), insertRules, newSources));

        // now alter the relationship file
        if (loosely) {
            // remove it
            indexRegistry.removeRelationshipFile(oldRelation);
            // The index entry is dropped before the file is deleted, so the registry no longer
            // refers to the removed file.
            input.delete();
            return;
        }

        // update the relation file 
        // translate the new sdm name for type
        if (useType != null) {
            // Removing and then inserting makes the replacement work whether or not the file
            // already had a useType element.
            new TransformRuleXmlRemove(new XPath("http://systinet.com/2005/05/repository", "relationship", "useType").toString())
                    .execute(document);
            XmlValueProvider xmlFragment = XmlUtils.xmlTextElement("http://systinet.com/2005/05/repository", "r", "useType", useType);
            new TransformRuleXmlInsert(new XPath("http://systinet.com/2005/05/repository", "relationship").toString(), xmlFragment, TransformRuleXmlInsert.XmlPosition.INSIDE)
                    .execute(document);
        }

        XmlValueProvider relationTypeFragment = MigrationXmlUtils.relationTypeFragment(newSdmName);

        // The relationship's type element is replaced so that the file names the new property.
        new TransformRuleXmlSubstitute(new XPath("http://systinet.com/2005/05/repository", "relationship", "type").toString(), relationTypeFragment)
                .execute(document);

        // Deleted flags: target/deleted is removed before the swap, and the two flags are
        // reapplied on the swapped ends afterwards.
        if (inverted) {
            // swap source - target
            new TransformRuleXmlRemove(new XPath("http://systinet.com/2005/05/repository", "relationship", "target", "deleted").toString())
                    .execute(document);

            // Rename through the temporary name source_tmp so the three renames do not collide:
            // source to source_tmp, target to source, source_tmp to target.
            new TransformRuleXmlRename(
                    new XPath("http://systinet.com/2005/05/repository", "relationship", "source").toString(),
                    "source_tmp").execute(document);

            new TransformRuleXmlRename(
                    new XPath("http://systinet.com/2005/05/repository", "relationship", "target").toString(),
                    "source").execute(document);

            new TransformRuleXmlRename(
                    new XPath("http://systinet.com/2005/05/repository", "relationship", "source_tmp").toString(),
                    "target").execute(document);

            // The new target (formerly the source) receives the relationship-level deleted flag,
            // and the relationship-level flag takes the old target's flag, so the two flags trade
            // places.
            XmlValueProvider delFragment = XmlUtils.xmlTextElement("http://systinet.com/2005/05/repository", "r", "deleted", sourceDeleted);
            new TransformRuleXmlInsert(new XPath("http://systinet.com/2005/05/repository", "relationship", "target").toString(), delFragment, TransformRuleXmlInsert.XmlPosition.INSIDE)
                    .execute(document);

            delFragment = XmlUtils.xmlTextElement("http://systinet.com/2005/05/repository", "r", "deleted", targetDeleted);
            new TransformRuleXmlSubstitute(new XPath("http://systinet.com/2005/05/repository", "relationship", "deleted")
                    .toString(), delFragment).execute(document);

            // A pinned target revision cannot carry over to the swapped ends; it is logged as an
            // error, but the migration continues and the new key still records targetRevTo.
            if (targetRevTo > 0) {
                LogSupport.error(log, new L10nMigration("err_invert_fixed_relation", sourcePath, targetPath, (targetRevTo)));
            }
        }

        // The new key uses the new property name and the merged use type, with its ends swapped
        // when inverted.
        RelationKey newRelation = new RelationKey(inverted ? targetPath : sourcePath, inverted ? sourcePath : targetPath,
                newSdmName, mergedUseType, targetRevTo);

        //register new relation model
        indexRegistry.updateRelationshipFile(newRelation, oldRelation);

        // Marks the in-memory document as changed, since the edits above were applied directly to
        // it rather than queued.
        input.setDirty(true);
    }

}
