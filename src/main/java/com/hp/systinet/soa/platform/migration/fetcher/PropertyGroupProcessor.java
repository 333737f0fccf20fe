/*
 * Turns a property group change into migration tasks. When the group is marked removed, each of
 * its properties in the old model becomes a relationship-removal or XML-removal task. When it is
 * marked added, each required non-relationship property in the new model gets a task that inserts
 * its model default. Tasks go to the queue as sub-tasks of the parent, removals before additions,
 * and one bean may carry both.
 */
package com.hp.systinet.soa.platform.migration.fetcher;

import com.hp.systinet.platform.migration.model.xmlbeans.TPropertyGroupDefinitionActionBean;
import com.hp.systinet.repository.sdm.desc.PropertyDescriptor;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.impl.MigrationXmlUtils;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.soa.platform.migration.resolvers.RelationResolver;
import com.hp.systinet.soa.platform.migration.tasks.RemoveRelationshipMigrateTask;
import com.hp.systinet.soa.platform.migration.tasks.XmlTransformMigrateTask;
import com.hp.systinet.soa.tools.image.LogSupport;
import com.hp.systinet.xmltransform.TransformRuleXmlInsert;
import com.hp.systinet.xmltransform.TransformRuleXmlRemove;
import com.hp.systinet.xmltransform.XmlUtils;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

public class PropertyGroupProcessor extends ProcessorBase {

    private final static Log log = LogFactory.getLog(PropertyGroupProcessor.class);

    public void processGroupDefinition(TPropertyGroupDefinitionActionBean propertyGroup, MigrateTaskQueue queue, String artifactSdmName, String sourcePath, TaskDescription parentTask) {
        // Validate.notNull throws IllegalArgumentException when the artifact name is null, before
        // any task is queued.
        Validate.notNull(artifactSdmName);

        if (propertyGroup.isSetRemoved()) {
            // Enumerates the old model, since the properties of a removed group are described only
            // there.
            for (PropertyDescriptor propDesc : oldModelSupport.enumerateProperties(propertyGroup.getSdmName())) {
                // Remove relationship
                if (propDesc.isRelationship()) {
                    // remove relationship
                    TaskDescription tdesc = TaskDescription.subTask(parentTask, new L10nMigration("task.delete.relationship", propDesc.getSdmName()));

                    // An incoming relationship is removed under the inverse property's name, with
                    // the resolver filtering on target type and path. An outgoing one uses the
                    // property's own name and filters on source type and path.
                    if (propDesc.isIncomingRelationship()) {
                        String inverseName = propDesc.getInversePropertyDescriptor().getSdmName();

                        // go by target
                        RelationResolver resolver = new RelationResolver(inverseName);
                        resolver.setTargetType(artifactSdmName);
                        resolver.setTargetPath(sourcePath);

                        queue.addTask(new RemoveRelationshipMigrateTask(tdesc, oldModelSupport, inverseName, resolver));
                    } else {
                        // go by source
                        RelationResolver resolver = new RelationResolver(propDesc.getSdmName());
                        resolver.setSourceType(artifactSdmName);
                        resolver.setSourcePath(sourcePath);

                        queue.addTask(new RemoveRelationshipMigrateTask(tdesc, oldModelSupport, propDesc.getSdmName(), resolver));
                    }
                } else {
                    // remove property
                    TaskDescription tdesc = TaskDescription.subTask(parentTask, new L10nMigration("task.delete.property", propDesc.getSdmName()));
                    // Plain properties are removed from the artifact XML at the XPath derived from
                    // the old descriptor.
                    queue.addTask(new XmlTransformMigrateTask(tdesc, new TransformRuleXmlRemove(MigrationXmlUtils.getXPathForProperty(propDesc, true).toString()), getMetaResolver(artifactSdmName, sourcePath)));
                }
            }
        }

        if (propertyGroup.isSetAdded()) {
            // Relationships are skipped and optional properties get no task, so only required
            // properties are given a value.
            for (PropertyDescriptor propDesc : newModelSupport.enumerateProperties(propertyGroup.getSdmName())) {
                if (propDesc.isRelationship()) {
                    continue;
                }
                if (propDesc.getPropertyCardinality().isRequired()) {
                    String propName = propDesc.getSdmName();
                    XmlObject defaultValue = newModelSupport.getDefaultPropertyValue(propName);
                    // A required property without a model default cannot be filled, so the error
                    // is logged and the loop goes on with the next property instead of failing.
                    if (defaultValue == null) {
                        LogSupport.error(log, new L10nMigration("required_default_missing", propName, artifactSdmName));
                    } else {
                        TaskDescription tdesc = TaskDescription.subTask(parentTask, new L10nMigration("task.add.property", propName));

                        // The default is inserted inside the element at the path MigrationXmlUtils
                        // returns for a null argument.
                        TransformRuleXmlInsert insert = new TransformRuleXmlInsert(MigrationXmlUtils.getDescriptorPath(null).toString(), XmlUtils.valueOf(defaultValue), TransformRuleXmlInsert.XmlPosition.INSIDE);
                        queue.addTask(new XmlTransformMigrateTask(tdesc, insert, getMetaResolver(artifactSdmName, sourcePath)));
                    }
                }
            }

        }
    }

}
