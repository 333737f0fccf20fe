/*
 * Shared base for fetchers that walk a model-changes XML document and turn its elements into
 * queued migration tasks. It holds the old and new model supports, the index registry and five
 * processors, all set through setters before processing starts. The processors reach back through
 * the getters, as ArtifactProcessor does when it hands nested definitions on. processElements
 * walks the direct children of a parent element in document order and dispatches each recognised
 * action type to a ProcessorCallback. It executes the task queue at every commit element and once
 * more at the end. The traverse helpers let subclasses walk either model.
 */
package com.hp.systinet.soa.platform.migration.fetcher;

import com.hp.systinet.platform.migration.model.xmlbeans.TArtifactActionBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TCommitBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TDataTransformBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TMetaTransformBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TPropertyDefinitionActionBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TPropertyGroupDefinitionActionBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TRelationshipActionBean;
import com.hp.systinet.soa.platform.migration.index.IndexRegistry;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.soa.platform.migration.queue.QueueExecutorCallback;
import com.hp.systinet.soa.platform.model.ModelSupport;
import com.hp.systinet.soa.platform.model.ModelTraversalCallback;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.springframework.core.io.Resource;

public abstract class ModelChangesFetcherSupport {
    protected ModelSupport oldModelSupport;
    protected ModelSupport newModelSupport;
    protected IndexRegistry indexRegistry;

    protected PropertyGroupProcessor propertyGroupProcessor;
    protected RelationshipProcessor relationshipProcessor;
    protected PropertyProcessor propertyProcessor;
    protected ArtifactProcessor artifactProcessor;
    protected DataTransformProcessor dataTransformProcessor;

    public void setOldModelSupport(ModelSupport oldModelSupport) {
        this.oldModelSupport = oldModelSupport;
    }

    public ModelSupport getOldModelSupport() {
        return oldModelSupport;
    }

    public void setNewModelSupport(ModelSupport newModelSupport) {
        this.newModelSupport = newModelSupport;
    }

    public ModelSupport getNewModelSupport() {
        return newModelSupport;
    }

    public void setIndexRegistry(IndexRegistry indexRegistry) {
        this.indexRegistry = indexRegistry;
    }

    public void setPropertyGroupProcessor(PropertyGroupProcessor propertyGroupProcessor) {
        this.propertyGroupProcessor = propertyGroupProcessor;
    }

    public PropertyGroupProcessor getPropertyGroupProcessor() {
        return propertyGroupProcessor;
    }

    public void setRelationshipProcessor(RelationshipProcessor relationshipProcessor) {
        this.relationshipProcessor = relationshipProcessor;
    }

    public RelationshipProcessor getRelationshipProcessor() {
        return relationshipProcessor;
    }

    public void setPropertyProcessor(PropertyProcessor propertyProcessor) {
        this.propertyProcessor = propertyProcessor;
    }

    public PropertyProcessor getPropertyProcessor() {
        return propertyProcessor;
    }

    public void setArtifactProcessor(ArtifactProcessor artifactProcessor) {
        this.artifactProcessor = artifactProcessor;
    }

    public void setDataTransformProcessor(DataTransformProcessor dataTransformProcessor) {
        this.dataTransformProcessor = dataTransformProcessor;
    }

    public DataTransformProcessor getDataTransformProcessor() {
        return dataTransformProcessor;
    }

    protected void traverseOldModel(ModelTraversalCallback callback) {
        oldModelSupport.traverseModel(callback);
    }

    protected void traverseNewModel(ModelTraversalCallback callback) {
        newModelSupport.traverseModel(callback);
    }

    /**
     * Returns false as soon as any queue execution reports failure and true otherwise; a parent
     * with no children returns true without executing the queue.
     */
    public boolean processElements(XmlObject parent, Resource modelChangesResource, MigrateTaskQueue taskQueue, ProcessorCallback callback, QueueExecutorCallback queueExecutor) {
        XmlCursor cursor = parent.newCursor();

        if (!cursor.toFirstChild()) {
            // The cursor is disposed by hand here because this early return comes before the
            // try/finally that disposes it later.
            cursor.dispose();
            return true;
        }

        try {
            do {
                XmlObject element = cursor.getObject();

                // Dispatch matches the exact schema type, and changeType returns the element as
                // the typed bean the callback expects; elements of any other type are skipped
                // without notice.
                SchemaType type = element.schemaType();
                if (type.equals(TPropertyDefinitionActionBean.type)) {
                    TPropertyDefinitionActionBean propertyActionBean = (TPropertyDefinitionActionBean) element.changeType(TPropertyDefinitionActionBean.type);
                    callback.onProperty(propertyActionBean, taskQueue);
                } else if (type.equals(TPropertyGroupDefinitionActionBean.type)) {
                    TPropertyGroupDefinitionActionBean propertyGroupActionBean = (TPropertyGroupDefinitionActionBean) element.changeType(TPropertyGroupDefinitionActionBean.type);
                    callback.onPropertyGroup(propertyGroupActionBean, taskQueue);
                } else if (type.equals(TRelationshipActionBean.type)) {
                    TRelationshipActionBean relationActionBean = (TRelationshipActionBean) element.changeType(TRelationshipActionBean.type);
                    callback.onRelationship(relationActionBean, taskQueue);
                } else if (type.equals(TArtifactActionBean.type)) {
                    TArtifactActionBean artifactActionBean = (TArtifactActionBean) element.changeType(TArtifactActionBean.type);
                    callback.onArtifact(artifactActionBean, taskQueue, modelChangesResource);
                } else if (type.equals(TDataTransformBean.type)) {
                    TDataTransformBean dataTransformBean = (TDataTransformBean) element.changeType(TDataTransformBean.type);
                    callback.onDataTransform(dataTransformBean, taskQueue, modelChangesResource);
                } else if (type.equals(TMetaTransformBean.type)) {
                    TMetaTransformBean metaTransformBean = (TMetaTransformBean) element.changeType(TMetaTransformBean.type);
                    callback.onMetaTransform(metaTransformBean, taskQueue, modelChangesResource);
                } else if (type.equals(TCommitBean.type))
                    if (!queueExecutor.executeQueue(taskQueue, true))
                        return false;
            } while (cursor.toNextSibling());
        } finally {
            // Runs on both the normal path and the early false return, so the cursor is released
            // either way.
            cursor.dispose();
        }

        // A last execution with false covers tasks queued after the final commit, or all tasks
        // when there was no commit. For example, children property, commit, artifact execute the
        // queue with true after the property's tasks and with false after the artifact's.
        return queueExecutor.executeQueue(taskQueue, false);
    }
}
