package com.hp.systinet.soa.platform.model;

import com.hp.systinet.platform.migration.model.xmlbeans.ModelChangesDocumentBean;
import com.hp.systinet.soa.platform.migration.PlatformMigrator;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.tools.image.LogSupport;
import com.hp.systinet.soa.tools.image.migration.MigrationException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.util.FileCopyUtils;

/**
 * Locates, copies, parses and schema-validates modelChanges.xml. A custom file is kept in the
 * image under dist/migration, and the default is loaded from the classpath.
 */
public class ModelChangesUtils {

    private static final Log log = LogFactory.getLog(PlatformMigrator.class);

    private static final XmlOptions PARSE_XML_OPTIONS = new XmlOptions()
                    .setLoadLineNumbersEndElement();

    private static final String MODEL_CHANGES_FILENAME = "modelChanges.xml";

    /**
     * Copy custom model changes to image
     * 
     * @param explicitModelChanges custom model changes location
     * @return true if copy went fine, false if copy failed
     */
    public static boolean copyToImage(String explicitModelChanges, File imageRootDir) {
        // A null path means there is nothing to copy, and that still counts as success.
        if (explicitModelChanges != null) {
            LogSupport.info(log, new L10nMigration("log_overriden_changes"));
            File modelChanges = new File(explicitModelChanges);
            File dir = new File(new File(imageRootDir, "dist"), "migration");
            // The mkdirs result is not checked. If the directory cannot be created, the copy fails
            // with an IOException and false is returned.
            dir.mkdirs();
            File file = new File(dir, MODEL_CHANGES_FILENAME);
            try {
                FileCopyUtils.copy(modelChanges, file);
            } catch (IOException e) {
                LogSupport.error(log, new L10nMigration("problem_storing_file", file), e);
                return false;
            }
        }

        return true;
    }


    /**
     * Parses model changes for migration. Prefers image version over
     * default DI configuration.
     *
     * @param ctx current application context
     * @param imageRootDir root of the image to find model changes in
     * @throws MigrationException in case of parse problems
     * @return parsed modelChanges
     */
    public static ModelChangesDocumentBean parseModelChanges(ApplicationContext ctx, File imageRootDir) {
        // This is the same location copyToImage writes to, so a custom file copied into the image
        // takes precedence over the classpath default.
        File file = new File(new File(new File(imageRootDir, "dist"), "migration"), MODEL_CHANGES_FILENAME);
        if (file.exists()) {
            return parseModelChanges(ctx, file.getAbsolutePath());
        }

        // The cast selects the String overload, where null means the default resource.
        return parseModelChanges(ctx, (String) null);
    }
    
    public static InputStream getRelativeResourceStream(Resource modelChangesResource, String relativePath, ApplicationContext ctx) throws IOException {

        Resource changesResource = null;

        if (modelChangesResource == null) { // when no custom model changes are specified we get model changes relative to default file
            changesResource = ModelChangesUtils.getDefaultModelChangesResource(ctx).createRelative(relativePath);
        } else { // in case of custom model changes fall back to the default location when the relative resource is missing
            changesResource = modelChangesResource.createRelative(relativePath);
            if (!changesResource.exists()) {
                changesResource = ModelChangesUtils.getDefaultModelChangesResource(ctx).createRelative(relativePath);
            }
        }

        // The stream is returned open; the caller must close it.
        return changesResource.getInputStream();
    }

    /**
     * Returns custom Model changes called <code>filename</code> Resource. Expects that the name
     * is interpreted as filesystem path - starts the string with URL prefix
     * that specifies the file system.
     * 
     * @param explicitModelChanges path to specified model changes file
     * @param appCtx application context
     * @return custom model changes resource
     */
    public static Resource getCustomModelChangesResource(String explicitModelChanges, ApplicationContext appCtx) {
        try {
            // The canonical file URL makes the context resolve the path as a file system resource
            // rather than against its own default location.
            return appCtx.getResource(new File(explicitModelChanges).getCanonicalFile().toURI().toURL().toString());
        } catch (IOException e) {
            throw new MigrationException(new L10nMigration("problem_opening_model_changes").arg(explicitModelChanges), e);
        }
    }

    /**
     * Returns default Model changes Resource. This file is used when custom filename
     * is not specified.
     * 
     * @param appCtx application context
     * @return default model changes resource
     */
    public static Resource getDefaultModelChangesResource(ApplicationContext appCtx) {
        return appCtx.getResource(
        "classpath:/com/hp/systinet/soa/platform/migration/"+ MODEL_CHANGES_FILENAME);
    }

    /**
     * Parses model changes for migration
     * 
     * @param explicitModelChanges path to specified model changes file
     * @param appCtx application context
     * @throws MigrationException in case of parse problems
     * @return parsed modelChanges
     */
    public static ModelChangesDocumentBean parseModelChanges(ApplicationContext appCtx, String explicitModelChanges) {
        Resource resource = (explicitModelChanges != null) 
                    ? getCustomModelChangesResource(explicitModelChanges, appCtx) 
                    : getDefaultModelChangesResource(appCtx);
        // Existence is checked first so that a missing file is reported as missing rather than as
        // an I/O error. A later open failure reports the same message.
        if (!resource.exists()) {
            throw new MigrationException(new L10nMigration("missing_model_changes").arg(resource));
        }
        InputStream is = null;
        try {
            is = resource.getInputStream();
        } catch (IOException e) {
            throw new MigrationException(new L10nMigration("missing_model_changes").arg(resource));
        }
        // Parsing does not enforce the schema, so conformance is checked separately. Each failure
        // raises its own MigrationException with the resource location.
        ModelChangesDocumentBean modelChangesDocBean;
        try {
            modelChangesDocBean = ModelChangesUtils.parseModelChanges(is, resource.toString());
        } finally {
            IOUtils.closeQuietly(is);
        }
        validateModelChangesSchemaConformance(modelChangesDocBean, resource.toString());
        return modelChangesDocBean;
    }
    
    private static void validateModelChangesSchemaConformance(ModelChangesDocumentBean doc, String modelChangesLocation) {
        ModelChangesDocumentBean.ModelChanges modelChanges = doc.getModelChanges();
        if (!validate(modelChanges, true)) {
            throw new MigrationException(new L10nMigration("problem_conformance_model_changes").arg(modelChangesLocation));
        }
    }
    
    /**
     * Errors are collected through the listener list. When printErrors is set, each error is
     * logged with its message and the XML text at its cursor. Any error makes the result false.
     */
    private static boolean validate(XmlObject xmlObject, boolean printErrors) {
        XmlOptions validateOptions = new XmlOptions();
        ArrayList<?> errorList = new ArrayList<Object>();
        validateOptions.setErrorListener((java.util.Collection) errorList);

        boolean isValid = xmlObject.validate(validateOptions);

        if (printErrors && !isValid) {
            for(int i = 0; i < errorList.size(); i++) {
                XmlError error = (XmlError)errorList.get(i);
                LogSupport.error(log, new L10nMigration("err_validation_error_message")
                                    .arg(error.getMessage())
                                    .arg(error.getCursorLocation().xmlText()));
            }
        }

        return isValid;
    }
    
    private static ModelChangesDocumentBean parseModelChanges(InputStream modelChanges, String location) {
        try {
            return ModelChangesDocumentBean.Factory.parse(modelChanges, ModelChangesUtils.PARSE_XML_OPTIONS);
        } catch (XmlException e) {
            throw new MigrationException(new L10nMigration("problem_parsing_model_changes").arg(location), e);
        } catch (IOException e) {
            throw new MigrationException(new L10nMigration("problem_parsing_model_changes").arg(location), e);
        }
    }


    
}
