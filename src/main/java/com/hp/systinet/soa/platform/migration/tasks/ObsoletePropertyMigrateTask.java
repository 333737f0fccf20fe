/*
 * Renames property elements matched by a given XPath to the definition named in a copy-property
 * entry. The renamed elements go directly under the artifact's descriptor or, for multiple values,
 * into a property group named after that definition. execute copies each matching element, renames
 * and inserts the copy, then removes the original and any now-empty old group before marking the
 * file dirty.
 */
package com.hp.systinet.soa.platform.migration.tasks;

import com.hp.systinet.platform.migration.model.xmlbeans.TCopyPropertyToPropertyBean;
import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.impl.MigrationXmlUtils;
import com.hp.systinet.soa.platform.migration.impl.XPath;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.xmltransform.TransformRuleXmlInsert;
import com.hp.systinet.xmltransform.TransformRuleXmlRemove;
import com.hp.systinet.xmltransform.TransformRuleXmlRename;
import com.hp.systinet.xmltransform.XmlUtils;

import org.apache.xmlbeans.XmlObject;

/**
 * Migration task that removes old properties and transform them to the new ones with different definition.
 * 
 * 
 */
public class ObsoletePropertyMigrateTask extends MigrateTaskBase {
    /**
     * Selects the old property, or, when multiple is set, the old group whose child elements are
     * the values.
     */
    private XPath xpath;
    private boolean multiple;
    private TCopyPropertyToPropertyBean copied;

    public ObsoletePropertyMigrateTask(TaskDescription desc, XPath xpath, boolean multiple, TCopyPropertyToPropertyBean copied,
            InputResolver inputResolver) {
        super(desc, inputResolver);
        this.xpath = xpath;
        this.multiple = multiple;
        this.copied = copied;
    } 

    /**
     * Expose the inherited description and resolver.
     */
    public TaskDescription getTaskDescription() {
        return taskDescription;
    }

    public InputResolver getInputResolver() {
        return inputResolver;
    }

    public void execute(ArchiveFile input, MigrateTaskQueue queue) {
        XmlObject instance = input.parseAsXml();

        // descriptor path in the archive
        String newSdmName = copied.getSdmName();
        XPath descPath = new XPath("http://systinet.com/2005/05/repository", "meta", "extensions", "descriptor")
                .addNq("child::*");
        // For multiple values, copies go into the group named after the definition plus "Group"
        // (fooGroup for foo); otherwise they go straight under the descriptor child.
        XPath propTargetPath = multiple
                ? descPath.add("http://systinet.com/2005/05/soa/model/propertyGroup", newSdmName + "Group") : descPath;
        XPath singlePath = multiple ? xpath.addNq("child::*") : xpath;

        XmlObject context = descPath.singleFrom(instance);
        for (XmlObject property : singlePath.from(instance)) {
            // The entry's if expression is evaluated against the descriptor child rather than the
            // matched property.
            if (copied.getIf() != null
                    && new XPath().usingNamespacesOf(copied).addNq(copied.getIf()).from(context).length == 0)
                continue;

            // if xpath is multiple - creates property group if not exists
            if (multiple) {
                // The unless condition skips the insert when the group already exists, so all
                // values share one group.
                TransformRuleXmlInsert insertGroup = new TransformRuleXmlInsert(descPath.toString(), MigrationXmlUtils.groupFragment(newSdmName),
                        TransformRuleXmlInsert.XmlPosition.INSIDE);
                insertGroup.setUnlessCondition(new XPath("http://systinet.com/2005/05/soa/model/propertyGroup",
                        newSdmName + "Group").toString());
                insertGroup.execute(instance);
            }

            // The copy is taken before the original is removed below.
            XmlObject copy = XmlUtils.valueOf(property).getXmlValue(instance);

            // change name
            new TransformRuleXmlRename("./node()", newSdmName).execute(copy);

            // inserts copy of property with new name into archive
            new TransformRuleXmlInsert(propTargetPath.toString(), XmlUtils.valueOf(copy),
                    TransformRuleXmlInsert.XmlPosition.INSIDE).execute(instance);

            // removes original property with old name
            String oldSdmname = property.getDomNode().getLocalName();
            new TransformRuleXmlRemove(".").execute(property);
            // Also removes any element of the old local name directly under r:meta.
            new TransformRuleXmlRemove(new XPath("http://systinet.com/2005/05/repository", "meta", oldSdmname)
                    .toString()).execute(instance);

            // removes unused multiple group
            if (multiple) {
                TransformRuleXmlRemove removeGroup = new TransformRuleXmlRemove(xpath.toString());
                // The old group is dropped only once it has no child elements left.
                removeGroup.setUnlessCondition(new XPath().addNq("child::*").toString());
                removeGroup.execute(instance);
            }
            // Set once per copied property; if nothing matches or every property is skipped, the
            // file is not marked dirty.
            input.setDirty(true);
        }
    }
}
