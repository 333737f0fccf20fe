/*
 * For one artifact revision, removes relationship links from its descriptor XML when the index
 * holds no relationship record whose revision range covers that revision. execute parses the
 * archive file and reads the source path, revision and model type name, then walks the relations
 * the old model lists for that type. For each link it builds a RelationKey, looks the record up in
 * the index registry and collects removal rules from removeRelation when the record is absent or
 * out of range. It then drops emptied property groups and finally removes the relations listed
 * with the true flag outright, marking the input dirty whenever a rule changes it.
 */
package com.hp.systinet.soa.platform.migration.tasks;

import com.hp.systinet.repository.sdm.desc.PropertyDescriptor;
import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.impl.MigrationXmlUtils;
import com.hp.systinet.soa.platform.migration.impl.XPath;
import com.hp.systinet.soa.platform.migration.index.RelationKey;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.soa.platform.model.ModelSupport;
import com.hp.systinet.soa.tools.image.LogSupport;
import com.hp.systinet.xmltransform.TransformRuleXmlRemove;
import com.hp.systinet.xmltransform.XmlInstanceTransformRule;
import com.hp.systinet.xmltransform.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

/**
 * Removes relationship that was not present at the source artifact revision.
 *
 */
public class HandleDeletedRelationshipMigrateTask extends MigrateTaskBase {

    private final static Log log = LogFactory.getLog(HandleDeletedRelationshipMigrateTask.class);

    /**
     * Old model, queried by the artifact's model type name for the relation properties to check.
     */
    private ModelSupport oldModelSupport;

    public HandleDeletedRelationshipMigrateTask(TaskDescription taskDescription, ModelSupport oldModelSupport, InputResolver inputResolver) {
        super(taskDescription, inputResolver);
        this.oldModelSupport = oldModelSupport;
    }

    public void execute(ArchiveFile input, MigrateTaskQueue queue) {
        final XmlObject instance = input.parseAsXml();
        final String sourcePath = MigrationXmlUtils.getSourcePath(instance);
        final int sourceRev = MigrationXmlUtils.getArtifactRevision(instance);
        final String sdmName = MigrationXmlUtils.getArtifactSdmName(instance);

        // Selects every child element of meta/extensions/descriptor, so the property paths below
        // match whatever the descriptor element is called.
        XPath descPath = new XPath("http://systinet.com/2005/05/repository", "meta", "extensions", "descriptor").addNq("child::*");

        for (final PropertyDescriptor pd : oldModelSupport.getArtifactDescriptor(sdmName).enumerateRelations(false)) {
            String propName = pd.getSdmName();
            boolean multiple = pd.getPropertyCardinality().isMultiple();
            // Multi-valued relations sit inside a group element named property name plus "Group"
            // (e.g. "uses" gives "usesGroup"); single-valued ones sit directly under the
            // descriptor child.
            XPath propTargetPath = multiple ? descPath.add("http://systinet.com/2005/05/soa/model/propertyGroup", propName + "Group") : descPath;
            XPath singlePath = propTargetPath.add("http://systinet.com/2005/05/soa/model/property", propName);
            XmlObject[] list = instance.selectPath(singlePath.toString());

            // Rules are only collected here and are applied after every link of this property has
            // been checked.
            List<XmlInstanceTransformRule> removeList = new ArrayList<XmlInstanceTransformRule>();

            for (XmlObject obj : list) {
                // The href has no leading slash, so one is added to form a path comparable with
                // sourcePath; getTargetPathCondition strips it again.
                String targetPath = "/" + XmlUtils.getTextValue(new XPath("http://www.w3.org/1999/xlink", "@href").singleFrom(obj));
                int targetRev = 0;
                String revStr = "?revision=";
                // Example: href "a/b?revision=3" gives targetPath "/a/b" and targetRev 3; without
                // the suffix targetRev stays 0 and the key names no revision.
                int p = targetPath.indexOf(revStr);
                if (p >= 0) {
                    targetRev = Integer.valueOf(targetPath.substring(p + revStr.length()));
                    targetPath = targetPath.substring(0, p);
                }

                // The link element's local name is the relation type used in the key and in the
                // log message.
                String type = obj.getDomNode().getLocalName();
                // Null when the link has no useType attribute.
                String useType = XmlUtils.getTextValue(new XPath().addNq("@useType").singleFrom(obj), null);

                boolean found = false;
                // A null file means no relationship record is indexed for this exact key, so found
                // stays false and the link is removed.
                ArchiveFile file = input.getIndexRegistry().getRelationshipFile(new RelationKey(sourcePath, targetPath, type, useType, targetRev), false);
                if (file != null) {
                    XmlObject relationInstance = file.parseAsXml();
                    // Reads the first source/revision and source/revisionTo values of the
                    // relationship record.
                    int relationFrom = Integer.valueOf(XmlUtils.getTextValue(relationInstance.selectPath(
                            new XPath("http://systinet.com/2005/05/repository", "relationship", "source", "revision").toString())[0]));
                    int relationTo = Integer.valueOf(XmlUtils.getTextValue(relationInstance.selectPath(
                            new XPath("http://systinet.com/2005/05/repository", "relationship", "source", "revisionTo").toString())[0]));

                    // Example: a record from 2 to 5 keeps the link for revisions 2 to 5 and drops
                    // it at 6; revisionTo 0 means open-ended, so any revision from 2 up keeps it.
                    if (relationFrom <= sourceRev && (relationTo == 0 || relationTo >= sourceRev)) {
                        found = true;
                    }
                }
                if (!found) {
                    LogSupport.info(log, new L10nMigration("log_revision_remove_relation", type, sourceRev, sourcePath));
                    removeList.addAll(removeRelation(type, useType, targetPath, targetRev));
                }
            }

            for (XmlInstanceTransformRule rule : removeList) {
                // execute returns true only when it changed the instance, so dirty is set only on
                // real changes.
                if (rule.execute(instance)) {
                    input.setDirty(true);
                }
            }

            if (multiple) {
                TransformRuleXmlRemove removeRelationGroup = new TransformRuleXmlRemove(propTargetPath.toString());
                // The unless condition removes the group only when no child element remains in it.
                removeRelationGroup.setUnlessCondition(new XPath().addNq("child::*").toString());
                if (removeRelationGroup.execute(instance)) {
                    input.setDirty(true);
                }
            }
        }

        // Relations listed with the true flag are removed whole, group or single element by
        // cardinality, without any index check.
        for (final PropertyDescriptor pd : oldModelSupport.getArtifactDescriptor(sdmName).enumerateRelations(true)) {
            boolean multiple = pd.getPropertyCardinality().isMultiple();
            if (multiple) {
                if (new TransformRuleXmlRemove(descPath.add("http://systinet.com/2005/05/soa/model/propertyGroup", pd.getSdmName() + "Group").toString()).execute(instance)) {
                    input.setDirty(true);
                }
            } else {
                if (new TransformRuleXmlRemove(descPath.add("http://systinet.com/2005/05/soa/model/property", pd.getSdmName()).toString()).execute(instance)) {
                    input.setDirty(true);
                }

            }
        }
    }
}
