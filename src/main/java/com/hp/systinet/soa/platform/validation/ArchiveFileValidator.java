package com.hp.systinet.soa.platform.validation;

import com.hp.systinet.soa.platform.migration.ArchiveFile;

public interface ArchiveFileValidator {

    /**
     * Check integrity of single metadata file / versioned artifact.
     * 
     * @param archiveFile adopter for meta content
     * @param colName collection for migrated artifact
     * 
     * @return true if validation succeeded
     */
    public boolean validate(ArchiveFile archiveFile, String colName);
    
    /**
     * Identifies the validator in log messages; ArchiveFileValidatorBase defaults it to the simple
     * class name.
     */
    public String getName();
}
