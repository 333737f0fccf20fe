package com.hp.systinet.soa.platform.migration.tasks;

import com.hp.systinet.repository.sdm.propertytypes.NameValuePair;
import com.hp.systinet.repository.util.PropertiesUtil;
import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.ArchiveFileFactory;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.impl.MigrationXmlUtils;
import com.hp.systinet.soa.platform.migration.index.IndexRegistry;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.model.ModelSupport;
import com.hp.systinet.soa.tools.image.migration.MigrationException;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.xmlbeans.XmlObject;
import org.hp.systinet.localization.LocalizedRuntimeException;

/**
 * Abstract class for integration migration tasks. It helps with creating new Job Tool and Task artifacts that are needed
 * after migration of integration subsystems.
 */

abstract class AbstractIntegrationTaskBase extends MigrateTaskBase {

    private static final String JOB_CLASS_ID_PROPERTY = "jobClassId";
    private static final String JOB_PARAMETER_PROPERTY = "r_jobParameter";
    private static final String JOB_PARAM_SERVER_UUID = "serverUuid";

    private static final String TASK_ARTIFACT_FTL = "integrationTaskArtifact.ftl";
    private static final String TOOL_ARTIFACT_FTL = "integrationToolArtifact.ftl";
    private static final String RELATIONSHIP_FTL = "integrationRelationship.ftl";

    private static final String UTF_8 = "UTF-8";

    private static final String TASK_TOOL_SECURITY_FILE = "taskToolSecurity.xml";
    private final String taskToolSecurity;

    protected ModelSupport oldModelSupport;
    protected ModelSupport newModelSupport;
    protected ArchiveFileFactory archiveFileFactory;
    protected IndexRegistry indexRegistry;
    private Configuration freemarkerConfig;

    /**
     * Creates new task for integration migration.
     *
     * @param taskDescription task description
     * @param ruleInput input resolver
     * @param oldModelSupport old {@code ModelSupport} instance to get old types and relationships from
     * @param newModelSupport new {@code ModelSupport} instance to get new types and relationships from
     * @param archiveFileFactory instance of {@code ArchiveFileFactory} from which you can create new archive file
     *   instances
     * @param indexRegistry instance of {@code IndexRegistry} for storing new resources
     */
    protected AbstractIntegrationTaskBase(TaskDescription taskDescription, InputResolver ruleInput, 
            ModelSupport oldModelSupport, ModelSupport newModelSupport, ArchiveFileFactory archiveFileFactory,
            IndexRegistry indexRegistry) {
        super(taskDescription, ruleInput);
        this.oldModelSupport = oldModelSupport;
        this.newModelSupport = newModelSupport;
        this.archiveFileFactory = archiveFileFactory;
        this.indexRegistry = indexRegistry;
        
        // Templates are loaded from the classpath relative to this class's package, so the .ftl
        // files must sit beside this class.
        freemarkerConfig = new Configuration();
        freemarkerConfig.setClassForTemplateLoading(AbstractIntegrationTaskBase.class, "");

        //Currently task and job tools have the same rights
        taskToolSecurity = getTaskToolSecurity();
    }

    /**
     * Creates new (Task) artifact in the most recent model that is tied to a Job Tool by a relationship
     *
     * @param jobToolPath Path of the (Job Tool) artifact that is tied to the Task by the relationship
     * @param name task name
     * @param description task description
     * @return path of the created artifact
     */
    protected String createTask(String jobToolPath, String name, String description) {
        // Name and description go into XML templates, so they are escaped; otherwise a name
        // containing '<' or '&' would make the parse below fail.
        String nameEscapedStr = StringEscapeUtils.escapeXml(name);
        String descriptionEscapedStr = StringEscapeUtils.escapeXml(description);
        Map<String, String> parameters = new HashMap<String, String>();
        final String taskUuid = PropertiesUtil.newUuid().toString();
        // The path uses the old model's collection name plus a fresh UUID, e.g. "/" + collection +
        // "/" + uuid, and the same UUID is registered as the artifact's uuid.
        String taskPath = "/" + oldModelSupport.getCollectionName("taskArtifact") + "/" + taskUuid;
        parameters.put("path", taskPath);
        parameters.put("uuid", taskUuid);
        parameters.put("timestamp", MigrationXmlUtils.currentXmlDateTime());
        parameters.put("name", nameEscapedStr);
        parameters.put("description", descriptionEscapedStr);
        // The tool reference is stored without its leading slash, e.g. "/coll/abc" becomes
        // "coll/abc".
        parameters.put("toolPath", stripFirstSlash(jobToolPath));

        // Render, parse, then register, so template or XML errors surface before anything is added
        // to the index registry.
        String taskMetaXml = processTemplate(TASK_ARTIFACT_FTL, parameters);
        XmlObject taskMetaXmlObject = MigrationXmlUtils.parse(taskMetaXml);
        // The artifact is registered under both the new and the old collection names, with the
        // shared task/tool security descriptor.
        indexRegistry.createArtifactMeta(taskMetaXmlObject, taskUuid,
                newModelSupport.getCollectionName("taskArtifact"),
                oldModelSupport.getCollectionName("taskArtifact"), taskToolSecurity, 0);
        return taskPath;
    }

    /**
     * Creates a new (Job Tool) artifact in the most recent model.
     *
     * @param serverUuid UUID of the imported server
     * @param jobClassIdValue identifier of the Job Tool to set to the (Job Tool)s {@code jobClassId} property.
     * @param name name of the new Job Tool
     * @return the path of the created (Job Tool) artifact
     */
    protected String createJobTool(String serverUuid, String jobClassIdValue, String name) {
        String nameEscapedStr = StringEscapeUtils.escapeXml(name);
        Map<String, String> parameters = new HashMap<String, String>();
        final String jobToolUuid = PropertiesUtil.newUuid().toString();
        // Built the same way as the task path, so the returned path can be passed straight to
        // createTask and createRelationship.
        String jobToolPath = "/" + oldModelSupport.getCollectionName("jobToolArtifact") + "/" +
                jobToolUuid;
        parameters.put("path", jobToolPath);
        parameters.put("uuid", jobToolUuid);
        parameters.put("timestamp", MigrationXmlUtils.currentXmlDateTime());
        parameters.put("name", nameEscapedStr);
        parameters.put("jobClassId", jobClassIdValue);
        parameters.put("serverUuid", serverUuid);

        String jobToolMetaXml = processTemplate(TOOL_ARTIFACT_FTL, parameters);
        XmlObject jobToolMetaXmlObject = MigrationXmlUtils.parse(jobToolMetaXml);
        indexRegistry.createArtifactMeta(jobToolMetaXmlObject, jobToolUuid,
                newModelSupport.getCollectionName("jobToolArtifact"),
                oldModelSupport.getCollectionName("jobToolArtifact"), taskToolSecurity, 0);
        return jobToolPath;
    }

    /**
     * Creates a new relationship between artifacts including relationship properties in the most recent model
     *
     * @param taskPath path of the (Task) artifact in relationship
     * @param jobToolPath path of the (Job Tool) artifact in relationship
     */
    protected void createRelationship(String taskPath, String jobToolPath) {
        Map<String, String> parameters = new HashMap<String, String>();
        // Both paths are passed as given, leading slash included, unlike the toolPath written by
        // createTask.
        parameters.put("sourcePath", taskPath);
        parameters.put("targetPath", jobToolPath);
        parameters.put("createdOn", MigrationXmlUtils.currentXmlDateTime());

        String relMetaXml = processTemplate(RELATIONSHIP_FTL, parameters);
        XmlObject relMetaXmlObject = MigrationXmlUtils.parse(relMetaXml);
        indexRegistry.createRelationshipFile(relMetaXmlObject);
    }

    /**
     * Reads a UTF-8 resource next to this class. A read failure is wrapped in MigrationException,
     * and the stream is always closed.
     */
    private static String getTaskToolSecurity() {
        InputStream is = AbstractIntegrationTaskBase.class.getResourceAsStream(TASK_TOOL_SECURITY_FILE);

        try {
            return IOUtils.toString(is, UTF_8);
        } catch (IOException e) {
            throw new MigrationException(L10nMigration.getMessage(
                            "file.readFailure", TASK_TOOL_SECURITY_FILE), e);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }


    /**
     * Renders into a byte buffer as UTF-8 and decodes it back. Any failure, including a missing
     * template, becomes a LocalizedRuntimeException naming the template.
     */
    private String processTemplate(String templateFileName, Map<String, String> parameters) {
        try {
            Template template = freemarkerConfig.getTemplate(templateFileName);

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            Writer writer = new OutputStreamWriter(os, UTF_8);
            template.process(parameters, writer);
            // OutputStreamWriter buffers internally; without this flush the buffer could be
            // missing the tail of the output.
            writer.flush();

            return os.toString(UTF_8);
        } catch (Exception e) {
            throw new LocalizedRuntimeException(L10nMigration.getMessage(
                    "task.integration.templateProcessingError", templateFileName), e);
        }
    }

    /**
     * Checks whether there is a (Job Tool) of {@code jobClassId} type in the input archive created for server with
     * {@code serverUuid}.
     *
     * @param serverUuid UUID of the server that should be checked for (Job Tool)
     * @param jobClassId identifier of the job class to check.
     * @return {@code true} if the (Job Tool) already exists and {@code false} when the (Job Tool) is not yet
     *   created for the server
     */
    protected boolean jobToolExists(String serverUuid, String jobClassId) {
        // Scans and parses every meta in the old Job Tool collection, so the cost grows with the
        // number of Job Tools in the archive.
        List<ArchiveFile> metaFiles = indexRegistry.listArtifactMetas(
                oldModelSupport.getCollectionName("jobToolArtifact"));

        for (ArchiveFile metaFile : metaFiles) {
            XmlObject toolMeta = metaFile.parseAsXml();
            String toolSdmName = MigrationXmlUtils.getArtifactSdmName(toolMeta);
            String toolJobClassId = MigrationXmlUtils.getProperty(toolMeta, JOB_CLASS_ID_PROPERTY);
            // The SDM name, the jobClassId and the serverUuid job parameter must all match. A null
            // property value fails the match, but a null jobClassId argument throws.
            if ("jobToolArtifact".equals(toolSdmName) && jobClassId.equals(toolJobClassId)) {
                List<NameValuePair> jobParameters =
                        MigrationXmlUtils.getNameValueGroupProperty(toolMeta, JOB_PARAMETER_PROPERTY);

                if (hasProperty(jobParameters, JOB_PARAM_SERVER_UUID, serverUuid)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Removes at most one leading slash. Empty or slash-free input is returned unchanged.
     */
    private static String stripFirstSlash(String input) {
        if (input.length() > 0 && input.charAt(0) == '/') {
            return input.substring(1);
        }

        return input;
    }
    

    /**
     * Exact, case-sensitive match on both name and value. An empty list gives false.
     */
    private static boolean hasProperty(Iterable<NameValuePair> properties, String name, String value) {
        for (NameValuePair property : properties) {
            if (name.equals(property.getName()) && value.equals(property.getVal())) {
                return true;
            }
        }
        return false;
    }
}
