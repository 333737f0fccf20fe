/*
 * Parses the input archive entry as XML, reads its source path and revision, looks up the matching
 * artifact data file through the input's index registry, and queues an XSLT subtask over that
 * file. If no data file is found, nothing is queued.
 */
package com.hp.systinet.soa.platform.migration.tasks;

import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.impl.MigrationXmlUtils;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.soa.platform.migration.resolvers.EnumeratingInputResolver;

import javax.xml.transform.Transformer;

import org.apache.xmlbeans.XmlObject;

/**
 * Transforms every artifact data file with given XSLT.
 */
public class XsltMigrateTask extends MigrateTaskBase {
    private Transformer transformer;
    private String xsltLocation;
    
    public XsltMigrateTask(TaskDescription taskDescription, Transformer transformer, String xsltLocation, InputResolver inputResolver) {
        super(taskDescription, inputResolver);
        this.transformer = transformer;
        this.xsltLocation=xsltLocation;
    }
    
    public void execute(ArchiveFile input, MigrateTaskQueue queue) {
        XmlObject instance = input.parseAsXml();
        String sourcePath = MigrationXmlUtils.getSourcePath(instance);
        int sourceRev = MigrationXmlUtils.getArtifactRevision(instance);

        // Historic input looks up the artifact's own revision. Any other input always looks up
        // revision 0.
        ArchiveFile dataFile = input.getIndexRegistry().getArtifactData(sourcePath, this.isHistoric(input) ? sourceRev : 0);
        if(dataFile != null) {
            EnumeratingInputResolver dataResolver = new EnumeratingInputResolver(dataFile);
            
            // The subtask reuses this task's transformer. xsltLocation and sourcePath only feed
            // the subtask's localized description.
            queue.addTask(new XsltFileMigrateTask(subTask(new L10nMigration("task.xslt.artifact", xsltLocation, sourcePath)), transformer, dataResolver));
            
        }
    }
}
