/*
 * Deletes one relationship document and queues cleanup of both ends. execute reads the source and
 * target paths and revisions from the r:relationship input. It queues one XmlTransformMigrateTask
 * that removes the propertyName descriptor from source revisions sourceRev and up. A second one
 * removes the inverse property, taken from the old model, from target revisions targetRev and up.
 * Rules for both come from removeRelation. Last, it removes the relationship from the index
 * registry and deletes the input file.
 */
package com.hp.systinet.soa.platform.migration.tasks;

import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.impl.XPath;
import com.hp.systinet.soa.platform.migration.index.RelationKey;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.soa.platform.migration.resolvers.ArtifactInstanceResolver;
import com.hp.systinet.soa.platform.model.ModelSupport;
import com.hp.systinet.xmltransform.XmlInstanceTransformRule;
import com.hp.systinet.xmltransform.XmlUtils;

import java.util.List;

import org.apache.xmlbeans.XmlObject;

/**
 * Migration task that removes a relationship document.
 * It removes also the descriptor relation on the source and the inverse one on the target.
 */
public class RemoveRelationshipMigrateTask extends MigrateTaskBase {

    private ModelSupport oldModelSupport;
    private String propertyName;

    public RemoveRelationshipMigrateTask(TaskDescription taskDescription, ModelSupport oldModelSupport, String propertyName, InputResolver inputResolver) {
        super(taskDescription, inputResolver);
        this.oldModelSupport = oldModelSupport;
        this.propertyName = propertyName;
    }

    public void execute(ArchiveFile input, MigrateTaskQueue queue) {
        XmlObject instance = input.parseAsXml();
        String sourcePath = XmlUtils.getTextValue(instance.selectPath(new XPath("http://systinet.com/2005/05/repository", "relationship", "source", "path")
                        .toString())[0]);
        // Revisions are parsed as integers, so each revision element must be present and numeric.
        int sourceRev = Integer.valueOf(XmlUtils.getTextValue(instance.selectPath(new XPath("http://systinet.com/2005/05/repository", "relationship", "source",
                        "revision").toString())[0]));
        String targetPath = XmlUtils.getTextValue(instance.selectPath(new XPath("http://systinet.com/2005/05/repository", "relationship", "target", "path")
                        .toString())[0]);
        int targetRev = Integer.valueOf(XmlUtils.getTextValue(instance.selectPath(new XPath("http://systinet.com/2005/05/repository", "relationship", "target",
                        "revision").toString())[0]));
        int targetToRev = Integer.valueOf(XmlUtils.getTextValue(instance.selectPath(new XPath("http://systinet.com/2005/05/repository", "relationship", "target",
                        "revisionTo").toString())[0]));
        String origUseType = XmlUtils.getTextValue(new XPath("http://systinet.com/2005/05/repository", "relationship", "useType").toString(), instance, null);

        // remove descriptor rule for source, propertyName is given
        List<XmlInstanceTransformRule> list = removeRelation(propertyName, origUseType, targetPath, targetToRev);
        // schedule migration task
        ArtifactInstanceResolver sources = new ArtifactInstanceResolver(sourcePath, sourceRev, Integer.MAX_VALUE);
        queue.addTask(new XmlTransformMigrateTask(subTask(new L10nMigration("task.delete.descriptor.relationship", propertyName, origUseType,
                targetPath)), list, sources));

        // remove inverse relationship descriptor for target
        String inverseProperty = oldModelSupport.getPropertyDescriptor(propertyName).getInversePropertyDescriptor().getSdmName();
        List<XmlInstanceTransformRule> inv = removeRelation(inverseProperty, origUseType, sourcePath, 0);
        // schedule migration task for propname on target

        ArtifactInstanceResolver targets = new ArtifactInstanceResolver(targetPath, targetRev, Integer.MAX_VALUE);
        queue.addTask(new XmlTransformMigrateTask(subTask(new L10nMigration("task.delete.descriptor.relationship", inverseProperty, origUseType,
                sourcePath)), inv, targets));

        // remove relationship
        input.getIndexRegistry().removeRelationshipFile(new RelationKey(sourcePath, targetPath, propertyName, origUseType, targetToRev));
        input.delete();
    }
}
