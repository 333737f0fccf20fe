/*
 * Validates an unpacked image directory. It points the archive file factory at the directory,
 * walks every collection listed by its index registry, and runs each configured
 * ArchiveFileValidator on each artifact meta file of that collection. A collection without its
 * meta folder, a validator returning false and a validator throwing an exception each mark the
 * image invalid, but checking continues so that every problem is logged. The factory is disposed
 * once at the end, even when listing throws.
 */
package com.hp.systinet.soa.platform.validation;

import com.hp.systinet.lang.Reference;
import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.ArchiveFileFactory;
import com.hp.systinet.soa.platform.migration.index.IndexRegistry;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.model.ModelSupport;
import com.hp.systinet.soa.tools.image.LogSupport;
import com.hp.systinet.soa.tools.image.validation.Validator;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PlatformValidator implements Validator {

    private static final Log log = LogFactory.getLog(PlatformValidator.class);

    /**
     * Empty by default, so with no injected validators every defined collection passes.
     */
    private List<ArchiveFileValidator> validators = Collections.emptyList();

    private ModelSupport modelSupport;

    private ArchiveFileFactory archiveFileFactory;

    public void setModelSupport(ModelSupport newModelSupport) {
        this.modelSupport = newModelSupport;
    }

    /**
     * When such beans exist, Spring injects all ArchiveFileValidator beans as the list; with none,
     * the empty default is kept.
     */
    @Autowired(required = false)
    public void setValidators(List<ArchiveFileValidator> validators) {
        this.validators = validators;
    }

    public void setArchiveFileFactory(ArchiveFileFactory archiveFileFactory) {
        this.archiveFileFactory = archiveFileFactory;
    }

    public List<ArchiveFileValidator> getValidators() {
        return validators;
    }

    public boolean validate(File imageRootDir) {

        archiveFileFactory.setImageRoot(imageRootDir);

        // Starts true and only ever changes to false, so a single failure anywhere decides the
        // result.
        Reference<Boolean> validHolder = Reference.makeReference(Boolean.TRUE);

        try {
            IndexRegistry indexRegistry = archiveFileFactory.getIndexRegistry();
            for (String colName : indexRegistry.listCollections()) {
                LogSupport.info(log, new L10nMigration("log_validating_collection").arg(colName));

                if (!indexRegistry.isCollectionDefined(colName)) {
                    LogSupport.error(log, new L10nMigration("err_no_meta_folder").arg(colName));
                    validHolder.setValue(Boolean.FALSE);
                } else {
                    List<ArchiveFile> archiveFiles = indexRegistry.listArtifactMetas(colName, true, true);
                    for (ArchiveFile archiveFile : archiveFiles) {
                        for (ArchiveFileValidator validator : validators) {
                            try {
                                if (!validator.validate(archiveFile, colName)) {
                                    validHolder.setValue(Boolean.FALSE);
                                }
                            } catch (Exception e) {
                                LogSupport.error(log, new L10nMigration("err_validator_failed"), e);
                                validHolder.setValue(Boolean.FALSE);
                            }
                        }
                        // Released after every validator has seen the file, before moving on to
                        // the next file.
                        archiveFile.release();
                    }
                }
            }
        } finally {
            // Disposed once, after every collection is checked or when checking fails.
            archiveFileFactory.dispose();
        }
        return validHolder.getValue();
    }
}
