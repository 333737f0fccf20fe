/*
 * A ReferenceMap that counts hits, misses and purged entries. It logs these counts at debug level
 * every thousand lookups, under the ArchiveFileFactory logger.
 */
package com.hp.systinet.soa.platform.migration;

import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.tools.image.LogSupport;

import java.lang.ref.Reference;

import org.apache.commons.collections.map.ReferenceMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MyReferenceMap extends ReferenceMap {

    private static final Log log = LogFactory.getLog(ArchiveFileFactory.class);
    
    private long removals, hits, misses;
    
    public MyReferenceMap(int keyType, int valueType, boolean purgeValues) {
        super(keyType, valueType, purgeValues);
    }
    
    /**
     * Only this String-key overload is counted; a lookup with another key type goes to the
     * inherited get without being counted. The log fires when the total reaches 1000, 2000 and so
     * on.
     */
    public Object get(String key) {
        Object ret = super.get(key);
        if (ret == null)
            misses++;
        else
            hits++;
        
        if ((hits + misses) % 1000 == 0) {
            LogSupport.debug(log, new L10nMigration("archive.file.cache", Long.valueOf(hits),
                Long.valueOf(misses), Long.valueOf(removals), size()));
        }
        
        return ret;
    }
    
    @Override
    protected void purge(Reference ref) {
        // Called when a collected reference is removed, so removals counts the entries the garbage
        // collector reclaimed.
        removals++;
        super.purge(ref);
    }
}
