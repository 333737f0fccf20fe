/*
 * Migrates a policy-report artifact. It reads the report's metadata and revision 0 of its data,
 * and removes reports it cannot convert. Technical policy references become applied-policy
 * properties in the metadata plus new relationship documents. execute drives the flow: on each
 * unsupported shape or parse failure it calls logWarning, which logs and queues a
 * RemoveArtifactMigrateTask for the report, then stops. For each wsp:PolicyReference it writes a
 * relationship through the index registry and inserts an r_appliedTechnicalPolicy element into the
 * group it created first. Relationship ids come from the per-instance counter idCount.
 */
package com.hp.systinet.soa.platform.migration.tasks;

import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.impl.MigrationXmlUtils;
import com.hp.systinet.soa.platform.migration.impl.XPath;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.soa.platform.migration.resolvers.ArtifactInstanceResolver;
import com.hp.systinet.soa.platform.model.ModelSupport;
import com.hp.systinet.soa.tools.image.LogSupport;
import com.hp.systinet.soa.tools.sdm.namingstrategy.SdmNamingStrategy;
import com.hp.systinet.xmltransform.TransformRuleXmlInsert;
import com.hp.systinet.xmltransform.TransformRuleXmlInsertAttribute;
import com.hp.systinet.xmltransform.XmlUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;

public class PolicyReportMigrateTask extends MigrateTaskBase {

    private static final String POLICY_NS = "http://schemas.xmlsoap.org/ws/2004/09/policy";
    /**
     * Every PolicyReference URI must start with this prefix; it is cut off to get the policy name
     * used in the created href and target path.
     */
    private static final String POLICY_PATH_PREFIX = "../wsPolicies/";
    private static final String BPOLICY_PATH_PREFIX = "/businessPolicies/";

    /**
     * Prefix map for the Type-attribute rewrite, binding pm to the policy namespace so that
     * //pm:Artifacts resolves.
     */
    private static final Map<String, String> namespaceMap = new HashMap<String,String>() {{
        put("pm", "http://systinet.com/2005/10/soa/policy");
    }
    };

    private ModelSupport oldModelSupport;
    /**
     * Next relationship id handed out by createReferenceXml, incremented after each use: the first
     * relationship of this task instance gets 40000, the next 40001.
     */
    private int idCount = 40000;

    private static final Log log = LogFactory.getLog(PolicyReportMigrateTask.class);

    /**
     * Maps an artifact type URN from the report data to an SDM name; a null result means the
     * report is removed instead of migrated.
     */
    private SdmNamingStrategy sdmNamingStrategy;

    public PolicyReportMigrateTask(TaskDescription taskDescription, InputResolver resolver, ModelSupport oldModelSupport, SdmNamingStrategy sdmNamingStrategy) {
        super(taskDescription, resolver);
        this.oldModelSupport = oldModelSupport;
        this.sdmNamingStrategy = sdmNamingStrategy;
    }

    public void execute(ArchiveFile input, MigrateTaskQueue queue) {
        XmlObject instance = input.parseAsXml();
        String sourcePath = MigrationXmlUtils.getSourcePath(instance);
        String sourceUuid = MigrationXmlUtils.getUuid(instance);
        // Revision 0 of the data holds the policy attachment that is rewritten here and flushed at
        // the end.
        ArchiveFile dataFile = input.getIndexRegistry().getArtifactData(sourcePath, 0);
        XmlObject dataAsXml = dataFile.parseAsXml();

        if (hasIncludeExclude(dataAsXml)) { // reports with explicit pm:Artifact include/exclude lists are not migrated
            logWarning(sourcePath, instance, queue, null);
            return;
        }

        String sdmName = null;
        // Only the first Type attribute found anywhere in the data is translated, and its SDM name
        // is then written onto //pm:Artifacts.
        XmlObject[] types = dataAsXml.selectPath("//@Type");
        if(types != null && types.length > 0 ) {
            String urn = XmlUtils.getTextValue(types[0]);
            sdmName = sdmNamingStrategy.getArtifactName(urn);
            if(sdmName == null) {   //if no sdm name is defined, the artifact should be removed
                logWarning(sourcePath, instance, queue, null);
                return;
            }
            TransformRuleXmlInsertAttribute xmlRule = new TransformRuleXmlInsertAttribute("//pm:Artifacts", new QName("Type"), sdmName, true);
            xmlRule.setNamespaceMap(namespaceMap);
            xmlRule.execute(dataAsXml);
        }

        // The references are read from the data document, while the new properties are inserted
        // into the metadata instance.
        XmlObject[] technicalPolicies = dataAsXml.selectPath(new XPath(POLICY_NS, "PolicyAttachment", "PolicyReference").toString());
        try {
            // The empty group must exist under businessPolicyArtifact before the loop, because
            // each applied-policy element is inserted inside it.
            XmlObject policiesGroup = XmlObject.Factory.parse("<g:r_appliedTechnicalPolicyGroup xmlns:g=\"http://systinet.com/2005/05/soa/model/propertyGroup\"/>");
            TransformRuleXmlInsert insertProperty = new TransformRuleXmlInsert("declare namespace a='http://systinet.com/2005/05/soa/model/artifact' .//a:businessPolicyArtifact", XmlUtils.valueOf(policiesGroup), TransformRuleXmlInsert.XmlPosition.INSIDE);
            insertProperty.execute(instance);
        } catch (XmlException e) {
            logWarning(sourcePath, instance, queue, e);
            return;
        }
            
        // per reference
        for (XmlObject policyReference : technicalPolicies) {
            String targetPath = XmlUtils.getTextValue(policyReference.selectPath("@URI")[0]);
            // A reference outside ../wsPolicies/ stops the rest of the migration and queues
            // removal of the report.
            if (!targetPath.startsWith(POLICY_PATH_PREFIX)) {
                logWarning(sourcePath, instance, queue, null);
                return;
            }
            // Example: URI ../wsPolicies/abc gives target abc, then href
            // hpsoaTechnicalPolicies/abc and relationship target /hpsoaTechnicalPolicies/abc.
            targetPath = targetPath.substring(POLICY_PATH_PREFIX.length());
            try {
                // Relationship file first, then the metadata property; an XmlException from either
                // logs the error and queues removal of the report.
                createPolicyReference(sourceUuid, targetPath, input);
                TransformRuleXmlInsert insertProperty = new TransformRuleXmlInsert(
                        "declare namespace g='http://systinet.com/2005/05/soa/model/propertyGroup' .//g:r_appliedTechnicalPolicyGroup",
                        XmlUtils.valueOf(createAppliedXml(targetPath)),
                        TransformRuleXmlInsert.XmlPosition.INSIDE);
                insertProperty.execute(instance);
            } catch (XmlException e) {
                logWarning(sourcePath, instance, queue, e);
                return;
            }
        }
        // Property conditions under pm:Except are not converted; they only raise a warning and are
        // left in the data as they are.
        String xpath = "declare namespace wsp='http://schemas.xmlsoap.org/ws/2004/09/policy'; declare namespace pm='http://systinet.com/2005/10/soa/policy'; wsp:PolicyAttachment/wsp:AppliesTo/pm:ResourceSet/pm:Artifacts/pm:Except/pm:Property";

        XmlObject[] exclude = dataAsXml.selectPath(xpath);
        if(exclude != null && exclude.length > 0){
            LogSupport.warn(log, new L10nMigration("warn_policyReport_property_skip", sourcePath));
        }
        // The rewritten data file is flushed here, while the metadata input is only marked dirty.
        dataFile.setDirty(true);
        dataFile.flush();
        input.setDirty(true);

    }

    /**
     * Common exit for every skip path: logs the same localized warning, attaching the exception
     * when one is given. It then queues deletion of the report by its r:uuid, resolved from
     * sourcePath.
     */
    private void logWarning(String sourcePath, XmlObject instance, MigrateTaskQueue queue, XmlException e) {
        if( e != null) {
            LogSupport.warn(log, new L10nMigration("warn_policyReport_relationship_skip", sourcePath), e);
        } else {
            LogSupport.warn(log, new L10nMigration("warn_policyReport_relationship_skip", sourcePath));
        }
        TaskDescription tdesc = new TaskDescription(new L10nMigration("task.delete.artifact", "businessPolicyArtifact"));
        queue.addTask(new RemoveArtifactMigrateTask(tdesc, getSourceUuid(instance), new ArtifactInstanceResolver(sourcePath, true, false)));
    }

    /**
     * True when any pm:Artifact element appears at any depth, meaning the report lists individual
     * artifacts.
     */
    private boolean hasIncludeExclude(XmlObject dataAsXml) {
        XmlObject[] artifact = dataAsXml.selectPath("declare namespace pm='http://systinet.com/2005/10/soa/policy' .//pm:Artifact");
        return artifact != null && artifact.length > 0;
    }

    /**
     * Wraps the first r:uuid of the metadata in a one-element set, the form
     * RemoveArtifactMigrateTask takes; returns null when that text is null.
     */
    private Set<String> getSourceUuid(XmlObject meta){
        Set<String>  uuids = new HashSet<String>();
        String uuid = XmlUtils.getTextValue(meta.selectPath("declare namespace r='http://systinet.com/2005/05/repository' .//r:uuid")[0]);
        if(uuid == null){
            return null;
        }
        uuids.add(uuid);
        return uuids; 
    }
    /**
     * The href is relative, without a leading slash, unlike the /hpsoaTechnicalPolicies/ path
     * written into the relationship document.
     */
    private XmlObject createAppliedXml(String target) throws XmlException {
        StringBuffer sb = new StringBuffer();
        sb.append("<p:r_appliedTechnicalPolicy xmlns:p=\"http://systinet.com/2005/05/soa/model/property\" xmlns:xlink=\"http://www.w3.org/1999/xlink\"");
        sb.append(" xlink:href=\"hpsoaTechnicalPolicies/");
        sb.append(target);
        sb.append("\"/>");
        return XmlObject.Factory.parse(sb.toString());
    }


    /**
     * Uses the archive file's last-modified time as the creation time and registers the parsed
     * relationship with the index registry.
     */
    private void createPolicyReference(String sourceUuid, String target, ArchiveFile input) throws XmlException {
        String relationAsString = createReferenceXml(sourceUuid, target, input.getFile().lastModified());
        XmlObject relationAsXml = XmlObject.Factory
                .parse(relationAsString);
        input.getIndexRegistry().createRelationshipFile(relationAsXml);
    }

    /**
     * Source and target revisions are fixed at 1 with revisionTo 0. The state is open and the type
     * is the applied-technical-policy property QName. The source path is built from the report
     * uuid.
     */
    private String createReferenceXml(String sourceUuid, String target, long date) {
        // Timestamps are formatted in UTC with a literal Z suffix; a new formatter is made on each
        // call because SimpleDateFormat keeps mutable state.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String createdOn = dateFormat.format(new Date(date));
        StringBuffer xml = new StringBuffer();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<r:relationship xmlns:r=\"http://systinet.com/2005/05/repository\">\n");
        xml.append("   <r:id>");
        xml.append(idCount++);
        xml.append("</r:id>\n");
        xml.append("   <r:type>{http://systinet.com/2005/05/soa/model/property}r_appliedTechnicalPolicy</r:type>\n");
        xml.append("   <r:state>open</r:state>\n");
        xml.append("   <r:deleted>false</r:deleted>\n");
        xml.append("   <r:obsolete>false</r:obsolete>\n");
        xml.append("   <r:createdOn>");
        xml.append(createdOn);
        xml.append("</r:createdOn>\n");
        xml.append("   <r:source>\n");
        xml.append("      <r:path>/hpsoaPolicyReports/");
        xml.append(sourceUuid);
        xml.append("</r:path>\n");
        xml.append("      <r:revision>1</r:revision>\n");
        xml.append("      <r:revisionTo>0</r:revisionTo>\n");
        xml.append("   </r:source>\n");
        xml.append("   <r:target>\n");
        xml.append("      <r:path>/hpsoaTechnicalPolicies/");
        xml.append(target);
        xml.append("</r:path>\n");
        xml.append("      <r:revision>1</r:revision>\n");
        xml.append("      <r:revisionTo>0</r:revisionTo>\n");
        xml.append("      <r:deleted>false</r:deleted>\n");
        xml.append("   </r:target>\n");
        xml.append("</r:relationship>");
        return xml.toString();
    }
}
