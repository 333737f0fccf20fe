/*
 * Queues XSLT-based migration tasks for data and meta transforms. Each public method builds a task
 * description from the stylesheet name and a target, then compiles the stylesheet with
 * getTransformer. It then adds one task to the queue. The "Type" variants target an SDM type
 * through an ArtifactTypeResolver over the new model, and the "Instance" variants target a source
 * path through an ArtifactInstanceResolver. Data transforms become XsltMigrateTask, which also
 * receives the stylesheet name, and meta transforms become XsltFileMigrateTask.
 */
package com.hp.systinet.soa.platform.migration.fetcher;

import com.hp.systinet.platform.migration.model.xmlbeans.TDataTransformBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TMetaTransformBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TTransformBean;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.soa.platform.migration.resolvers.ArtifactInstanceResolver;
import com.hp.systinet.soa.platform.migration.resolvers.ArtifactTypeResolver;
import com.hp.systinet.soa.platform.migration.tasks.XsltFileMigrateTask;
import com.hp.systinet.soa.platform.migration.tasks.XsltMigrateTask;
import com.hp.systinet.soa.platform.model.ModelChangesUtils;
import com.systinet.platform.utils.XmlFactoriesHelper;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.Resource;

public class DataTransformProcessor extends ProcessorBase {

    public void processMetaTransformDefinitionType(TMetaTransformBean metaTransform, MigrateTaskQueue queue, Resource modelChangesResource, String sdmName, TaskDescription parentTask) {
        // Both meta variants share this description key and differ only in the second argument,
        // which is an SDM name here and a source path in the instance variant.
        TaskDescription tdesc = TaskDescription.subTask(parentTask, new L10nMigration("task.xslt.artifact.meta", metaTransform.getXslt(), sdmName));
        // getTransformer runs while the task arguments are being evaluated, so a stylesheet that
        // fails to load or compile throws before anything is added to the queue.
        queue.addTask(new XsltFileMigrateTask(tdesc, getTransformer(metaTransform, modelChangesResource), new ArtifactTypeResolver(newModelSupport, sdmName, true, true)));
    }


    public void processMetaTransformDefinitionInstance(TMetaTransformBean metaTransform, MigrateTaskQueue queue, Resource modelChangesResource, String sourcePath, TaskDescription parentTask) {
        TaskDescription tdesc = TaskDescription.subTask(parentTask, new L10nMigration("task.xslt.artifact.meta", metaTransform.getXslt(), sourcePath));
        queue.addTask(new XsltFileMigrateTask(tdesc, getTransformer(metaTransform, modelChangesResource), new ArtifactInstanceResolver(sourcePath, true, true)));
    }

    public void processDataTransformDefinitionInstance(TDataTransformBean dataTransform, MigrateTaskQueue queue, Resource modelChangesResource, String sourcePath, TaskDescription parentTask) {
        TaskDescription tdesc = TaskDescription.subTask(parentTask, new L10nMigration("task.xslt.artifact", dataTransform.getXslt(), sourcePath));
        queue.addTask(new XsltMigrateTask(tdesc, getTransformer(dataTransform, modelChangesResource), dataTransform.getXslt(), new ArtifactInstanceResolver(sourcePath, true, true)));
    }

    public void processDataTransformDefinitionType(TDataTransformBean dataTransform, MigrateTaskQueue queue, Resource modelChangesResource, String sdmName, TaskDescription parentTask) {
        TaskDescription tdesc = TaskDescription.subTask(parentTask, new L10nMigration("task.xslt.artifact", dataTransform.getXslt(), sdmName));
        queue.addTask(new XsltMigrateTask(tdesc, getTransformer(dataTransform, modelChangesResource), dataTransform.getXslt(), new ArtifactTypeResolver(newModelSupport, sdmName, true, true)));
    }

    /**
     * Resolves the bean's stylesheet path relative to the model-changes resource through
     * ModelChangesUtils and the inherited context, and compiles it into a fresh Transformer per
     * call. Both I/O and configuration failures are rethrown as unchecked RuntimeExceptions.
     */
    private Transformer getTransformer(TTransformBean transform, Resource modelChangesResource) {
        TransformerFactory tf = XmlFactoriesHelper.newTransformerFactory();

        InputStream is;
        try {
            is = ModelChangesUtils.getRelativeResourceStream(modelChangesResource, transform.getXslt(), context);
        } catch (IOException e) {
            // No stream was opened when this throws, so this sits outside the try/finally that
            // closes the stream.
            throw new RuntimeException(e);
        }

        StreamSource stylesource = new StreamSource(is);
        try {
            return tf.newTransformer(stylesource);
        }
        catch (TransformerConfigurationException e) {
            throw new RuntimeException(e);
        }
        finally {
            // newTransformer consumes the stylesheet source while compiling, so the stream is
            // closed as soon as compilation returns or fails.
            IOUtils.closeQuietly(is);
        }
    }

}
