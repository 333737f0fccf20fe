/*
 * Gives an artifact revision's meta an end timestamp. The task looks up the meta of the next
 * revision of the same source path and reads its revision timestamp. It subtracts one millisecond
 * and inserts the result as r:timestampTo directly after this meta's own revision timestamp. As a
 * result, consecutive revisions cover adjacent, non-overlapping time ranges.
 */
package com.hp.systinet.soa.platform.migration.tasks;

import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.impl.MigrationXmlUtils;
import com.hp.systinet.soa.platform.migration.impl.XPath;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.xmltransform.TransformRuleXmlInsert;
import com.hp.systinet.xmltransform.XmlUtils;

import java.util.Date;
import java.util.List;

import org.apache.xmlbeans.GDateBuilder;
import org.apache.xmlbeans.XmlObject;

/**
 * Adds a timestampTo element to the revision of an artifact meta, set to the timestamp of the
 * next revision minus one millisecond.
 * <p>
 * MigrateTaskBase implementation.
 */
public class RevisionTimestampToMigrateTask extends MigrateTaskBase {

    public RevisionTimestampToMigrateTask(TaskDescription taskDescription, InputResolver inputResolver) {
        super(taskDescription, inputResolver);
    }

    public void execute(ArchiveFile input, MigrateTaskQueue queue) {
        XmlObject instance = input.parseAsXml();

        String sourcePath = MigrationXmlUtils.getSourcePath(instance);
        int revision = MigrationXmlUtils.getArtifactRevision(instance);
        // Asks for the metas of exactly revision+1. A meta for the next revision must exist,
        // because an empty list makes get(0) throw.
        List<ArchiveFile> nextRevisionMetas = input.getIndexRegistry().listArtifactMetas(sourcePath, true, true, revision + 1, revision + 1);
        XmlObject nextRevisionMetaAsXml = nextRevisionMetas.get(0).parseAsXml();
        String revisionTo = XmlUtils.getTextValue(new XPath("http://systinet.com/2005/05/repository", "meta",
                "revision", "timestamp").toString(), nextRevisionMetaAsXml, null);
        // normalize converts the parsed value to UTC so that getDate yields the right instant.
        GDateBuilder gDateBuilder = new GDateBuilder(revisionTo);
        gDateBuilder.normalize();
        // For example, a next-revision time ending in .000 seconds gives a value ending in .999 of
        // the preceding second. The second normalize brings the Date-based builder back to UTC
        // before canonicalString is called.
        gDateBuilder = new GDateBuilder(new Date(gDateBuilder.getDate().getTime() - 1)); // minus 1 millisecond!
        gDateBuilder.normalize();
        revisionTo = gDateBuilder.canonicalString();

        new TransformRuleXmlInsert(
                new XPath("http://systinet.com/2005/05/repository", "meta", "revision", "timestamp").toString(),
                XmlUtils.xmlTextElement("http://systinet.com/2005/05/repository", "r", "timestampTo", revisionTo),
                TransformRuleXmlInsert.XmlPosition.AFTER
        ).execute(instance);
        // Flags the file as modified after the in-place insert.
        input.setDirty(true);
    }
}
