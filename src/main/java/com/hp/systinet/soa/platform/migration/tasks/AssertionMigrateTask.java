/*
 * Removes assertion artifacts whose content holds pmv:Manual elements: the input meta supplies the
 * source path and uuid, the matching data file fetched from the index registry is searched, and on
 * any match a warning is logged and a RemoveArtifactMigrateTask for that uuid is queued.
 * Assertions without such elements are left as they are and nothing is marked dirty.
 */
package com.hp.systinet.soa.platform.migration.tasks;

import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.impl.MigrationXmlUtils;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.soa.platform.migration.resolvers.ArtifactTypeResolver;
import com.hp.systinet.soa.platform.model.ModelSupport;
import com.hp.systinet.soa.tools.image.LogSupport;
import com.hp.systinet.xmltransform.XmlUtils;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlObject;

/**
 * This task will remove assertions of type pmv:Manual. Migration creates a delete
 * task to remove the artifact index of such assertions.
 */
public class AssertionMigrateTask extends MigrateTaskBase {

    private final static Log log = LogFactory.getLog(AssertionMigrateTask.class);
    private ModelSupport oldModelSupport;

    public AssertionMigrateTask(TaskDescription taskDescription, InputResolver ruleInput, ModelSupport oldModelSupport) {
        super(taskDescription, ruleInput);
        this.oldModelSupport = oldModelSupport;
    }

    /**
     * Runs once per assertion meta file; it only reads and queues work, the actual deletion
     * happens when the queued task runs.
     */
    public void execute(final ArchiveFile input, MigrateTaskQueue queue) {

        final XmlObject instance = input.parseAsXml();

        final String sourcePath = MigrationXmlUtils.getSourcePath(instance);

        //the user data reside in the artifact data, not in the meta
        final ArchiveFile dataFile = input.getIndexRegistry().getArtifactData(sourcePath, 0);
        // The data file is fetched with the source path from the meta and argument 0, since the
        // meta itself does not carry the assertion content.
        final XmlObject dataAsXml = dataFile.parseAsXml();

        // The search covers the whole data document, so a Manual element at any depth triggers
        // removal.
        final XmlObject[] manualAssertions = dataAsXml.selectPath("declare namespace pmv='http://systinet.com/2005/10/soa/policy/validation' //pmv:Manual");

        if (manualAssertions != null && manualAssertions.length > 0) {

            LogSupport.warn(log, new L10nMigration("warn_assertion_skip", sourcePath));
            final TaskDescription tdesc = new TaskDescription(new L10nMigration("task.delete.artifact", "assertionArtifact"));
            // The resolver is tied to the assertionArtifact type of the old model, and the removal
            // targets only the uuid read from this meta.
            queue.addTask(new RemoveArtifactMigrateTask(tdesc, getSourceUuid(instance),
                new ArtifactTypeResolver(oldModelSupport, "assertionArtifact", true, false)));

        }
    }

    /**
     * Reads the first r:uuid element of the meta into a one-element set; the meta must contain at
     * least one r:uuid element, and a null text value yields null rather than an empty set.
     */
    private Set<String> getSourceUuid(XmlObject meta) {
        Set<String> uuids = new HashSet<String>();
        final String uuid = XmlUtils.getTextValue(meta.selectPath("declare namespace r='http://systinet.com/2005/05/repository' //r:uuid")[0]);
        if (uuid == null) {
            return null;
        } else
            uuids.add(uuid);
        return uuids;
    }


}
