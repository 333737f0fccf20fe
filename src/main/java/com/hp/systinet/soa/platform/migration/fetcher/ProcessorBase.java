/*
 * Base for the migration processors. It holds the old and new model support, the index registry,
 * the archive file factory and the Spring context that subclasses read when they build tasks. The
 * four collaborators are set through setters, and Spring supplies the context through
 * ApplicationContextAware, so all should be set before any subclass method runs.
 */
package com.hp.systinet.soa.platform.migration.fetcher;

import com.hp.systinet.soa.platform.migration.ArchiveFileFactory;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.index.IndexRegistry;
import com.hp.systinet.soa.platform.migration.resolvers.ArtifactInstanceResolver;
import com.hp.systinet.soa.platform.migration.resolvers.ArtifactTypeResolver;
import com.hp.systinet.soa.platform.model.ModelSupport;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ProcessorBase implements ApplicationContextAware {

    /**
     * Schema model before migration. Subclasses look up descriptors of removed or changed
     * properties here, and the type-based resolver is built on it.
     */
    protected ModelSupport oldModelSupport;
    protected ModelSupport newModelSupport;
    protected IndexRegistry indexRegistry;
    protected ArchiveFileFactory archiveFileFactory;
    protected ApplicationContext context;

    public void setOldModelSupport(ModelSupport oldModelSupport) {
        this.oldModelSupport = oldModelSupport;
    }

    public void setNewModelSupport(ModelSupport newModelSupport) {
        this.newModelSupport = newModelSupport;
    }

    public void setIndexRegistry(IndexRegistry indexRegistry) {
        this.indexRegistry = indexRegistry;
    }

    public void setArchiveFileFactory(ArchiveFileFactory archiveFileFactory) {
        this.archiveFileFactory = archiveFileFactory;
    }

    /**
     * Picks the resolver by source path: a non-null path gives an instance resolver on that path,
     * otherwise a type resolver over the old model for the artifact name. A new resolver is
     * created on each call.
     */
    protected InputResolver getMetaResolver(String artifactSdmName, String sourcePath) {
        if (sourcePath != null) {
            return new ArtifactInstanceResolver(sourcePath, true, true);
        } else {
            return new ArtifactTypeResolver(oldModelSupport, artifactSdmName, true, true);
        }
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }

}
