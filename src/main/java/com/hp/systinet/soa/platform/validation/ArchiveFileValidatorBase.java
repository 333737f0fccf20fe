/*
 * Shared base for archive file validators: it gives each one a name, defaulting to its simple
 * class name and replaceable through the setter, and two helpers that log a validation failure as
 * a header line naming the file and the validator, followed by the individual errors.
 */
package com.hp.systinet.soa.platform.validation;

import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.tools.image.LogSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Common base for archive file validators.
 * <p>
 * Supports
 * <ol>
 * <li>name for logging and Spring support</li>
 * <li>logging errors while collecting them</li>
 * </ol>
 */
public abstract class ArchiveFileValidatorBase implements ArchiveFileValidator {
    
    private static final Log log = LogFactory.getLog(ArchiveFileValidatorBase.class);

    private String name;

    protected ArchiveFileValidatorBase() {
        setName(getClass().getSimpleName());
    }


   
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Logs the header with the file path and getName(), then the single localized error.
     */
    protected void logErrors(L10nMigration error, String filePathInArchive) {
        LogSupport.error(log, new L10nMigration("err_xml_not_valid").arg(filePathInArchive)
                .arg(getName()));
        LogSupport.error(log, error);
    }

    /**
     * Logs the same header, then one line per element using its toString(); an empty iterable logs
     * only the header.
     */
    protected void logErrors(Iterable<?> errors, String filePathInArchive) {
        LogSupport.error(log, new L10nMigration("err_xml_not_valid").arg(filePathInArchive)
                .arg(getName()));
        for (Object error : errors) {
            LogSupport.error(log, error.toString());
        }
    }
    
}
