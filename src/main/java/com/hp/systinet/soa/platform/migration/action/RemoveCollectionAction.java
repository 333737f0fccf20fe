/*
 * Removes the index collection of an artifact type after a migration task no longer needs it. run
 * maps the type to its collection name through ModelSupport. It removes the collection only when
 * the registry defines it and it is empty. A non-empty collection is kept and a skip message is
 * logged instead, and an undefined collection is passed over without logging.
 */
package com.hp.systinet.soa.platform.migration.action;

import com.hp.systinet.soa.platform.migration.index.IndexRegistry;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.model.ModelSupport;
import com.hp.systinet.soa.tools.image.LogSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RemoveCollectionAction implements Runnable {
    private static final Log log = LogFactory.getLog(RemoveCollectionAction.class);
    private String artifactType;
    private ModelSupport modelSupport;
    private IndexRegistry indexRegistry;

    public RemoveCollectionAction(String artifactType, ModelSupport modelSupport, IndexRegistry indexRegistry) {
        this.artifactType = artifactType;
        this.modelSupport = modelSupport;
        this.indexRegistry = indexRegistry;
    }

    public void run() {
        String collectionName = modelSupport.getCollectionName(artifactType);

        if (indexRegistry.isCollectionDefined(collectionName)) {
            // The emptiness check keeps a collection that still holds entries from being dropped
            // together with them.
            if (indexRegistry.isCollectionEmpty(collectionName)) {
                LogSupport.info(log, new L10nMigration("removing.collection", collectionName, artifactType));
                indexRegistry.removeCollection(collectionName);
            } else {
                LogSupport.info(log, new L10nMigration("removing.collection.skipped", collectionName, artifactType));
            }
        }
    }
}
