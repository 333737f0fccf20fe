/*
 * Migrates one BIRT report artifact's data in place: the first p:reportingUrl with an xlink:href
 * is reduced to its last path segment, which serves as the report definition name. If that name is
 * in the obsolete list, the artifact is only warned about and queued for removal; otherwise
 * p:r_reportDefinitionName is inserted, all p:reportingUrl elements and the xml:lang attribute of
 * p:r_reportRequestContent are removed, and the input is marked dirty. A report with no such URL
 * is left untouched, and an XmlException while rewriting falls back to the same warning and
 * removal as an obsolete report.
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
import com.hp.systinet.xmltransform.TransformRuleXmlInsert;
import com.hp.systinet.xmltransform.TransformRuleXmlRemove;
import com.hp.systinet.xmltransform.XmlUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;

/**
 * This task migrates old reports to the new format.
 * The reporting URL is replaced by the report definition name; obsolete reports are removed.
 * If there is more than one reporting URL, only the first one is used.
 */
public class BirtReportMigrateTask extends MigrateTaskBase {

    private ModelSupport newModelSupport;
    /**
     * Definition names whose reports are removed instead of migrated; compared case-sensitively
     * with the name derived from the URL.
     */
    private static final List<String> OBSOLETE_REPORTS;

    static {
        final String[] ids = {"service_lifecycle", "service_provider", "service_portfolio", "service_consumption",
                "service_lifecycle_unapproved_stage", "service_lifecycle_pending_request", "top_reports"};

        OBSOLETE_REPORTS = Arrays.asList(ids);
    }


    private static final Log log = LogFactory.getLog(BirtReportMigrateTask.class);

    public BirtReportMigrateTask(TaskDescription taskDescription, InputResolver ruleInput, ModelSupport newModelSupport) {
        super(taskDescription, ruleInput);
        this.newModelSupport = newModelSupport;
    }

    public void execute(final ArchiveFile input, final MigrateTaskQueue queue) {

        final XmlObject dataAsXml = input.parseAsXml();

        final String sourcePath = MigrationXmlUtils.getSourcePath(dataAsXml);

        final XmlObject[] reportingURLXml = dataAsXml.selectPath("declare namespace p=\'http://systinet.com/2005/05/soa/model/property\'; " +
                "declare namespace xlink='http://www.w3.org/1999/xlink' //p:reportingUrl[@xlink:href]");

        if (reportingURLXml.length > 0) {

            final XmlObject xmlObj = reportingURLXml[0];

            // The attribute is read through the DOM node; the XPath filter above guarantees it
            // exists.
            final String url = xmlObj.getDomNode().getAttributes().getNamedItemNS("http://www.w3.org/1999/xlink", "href").getNodeValue();

            final String reportDefinitionName = getDefinitionIdFromReportingUri(url);

            //schedule hpsoaBirtReportArtifact deletion and print a warning.
            if (OBSOLETE_REPORTS.contains(reportDefinitionName)) {
                // Null exception means the warning is logged without a cause; the artifact is
                // still queued for removal.
                logWarning(sourcePath, dataAsXml, queue, null);
            } else {
                try {
                    // Insertion comes first, inside the artifact root element, so if building or
                    // inserting the new element throws, the reportingUrl is still in place and the
                    // document is not marked dirty.
                    final TransformRuleXmlInsert insertProperty = new TransformRuleXmlInsert("declare namespace a='http://systinet.com/2005/05/soa/model/artifact' " +
                            "//a:hpsoaBirtReportArtifact", XmlUtils.valueOf(createAppliedXml(reportDefinitionName)), TransformRuleXmlInsert.XmlPosition.INSIDE);
                    insertProperty.execute(dataAsXml);

                    final TransformRuleXmlRemove removeProperty = new TransformRuleXmlRemove("declare namespace p='http://systinet.com/2005/05/soa/model/property' " +
                            "//p:reportingUrl");
                    // Removes every p:reportingUrl, including any beyond the first, which were not
                    // used for the name.
                    removeProperty.execute(dataAsXml);

                    final TransformRuleXmlRemove removeLangAtt = new TransformRuleXmlRemove("declare namespace p='http://systinet.com/2005/05/soa/model/property' " +
                            "//p:r_reportRequestContent/@xml:lang");
                    removeLangAtt.execute(dataAsXml);

                    // mark the artifact as changed by the migration
                    input.setDirty(true);

                } catch (XmlException e) {
                    logWarning(sourcePath, dataAsXml, queue, e);
                }
            }
        }

    }

    /**
     * Builds the element by plain string concatenation, so a name containing XML markup characters
     * makes the parse throw XmlException, which execute handles as a skip with removal.
     */
    private XmlObject createAppliedXml(String reportDefinitionName) throws XmlException {

        StringBuffer buffer = new StringBuffer();
        buffer.append("<p:r_reportDefinitionName xmlns" + ":p=\"http://systinet.com/2005/05/soa/model/property\">");
        buffer.append(reportDefinitionName);
        buffer.append("</p:r_reportDefinitionName>");


        return XmlObject.Factory.parse(buffer.toString());
    }

    /**
     * Common fallback for obsolete reports and failed rewrites: logs the skip warning and queues
     * removal of this artifact's uuid through a resolver for hpsoaBirtReportArtifact in the new
     * model.
     */
    private void logWarning(String sourcePath, XmlObject instance, MigrateTaskQueue queue, XmlException e) {
        if (e != null) {
            LogSupport.warn(log, new L10nMigration("warn_birtReport_skip", sourcePath), e);
        } else {
            LogSupport.warn(log, new L10nMigration("warn_birtReport_skip", sourcePath));
        }
        final TaskDescription tdesc = new TaskDescription(new L10nMigration("task.delete.artifact", "hpsoaBirtReportArtifact"));
        queue.addTask(new RemoveArtifactMigrateTask(tdesc, getSourceUuid(instance),
                new ArtifactTypeResolver(newModelSupport, "hpsoaBirtReportArtifact", true, false)));
    }

    /**
     * Takes the text of the first r:uuid element as a one-element set; the document must contain
     * an r:uuid element, and a null text value returns null.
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

    private String getDefinitionIdFromReportingUri(String uri) {
        String s = uri.replaceFirst("(/documents)?/*$", "");//Remove any trailing slashes
        return s.replaceFirst(".*/", "");
    }

}
