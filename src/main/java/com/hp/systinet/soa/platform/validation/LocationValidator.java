/*
 * Checks the optional location property of an artifact's metadata. A file without one passes,
 * while a present value must parse through the injected PathFactory into an absolute path with no
 * trailing separator.
 */
package com.hp.systinet.soa.platform.validation;

import com.hp.systinet.repository.location.Path;
import com.hp.systinet.repository.location.PathFactory;
import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.impl.MigrationXmlUtils;
import com.hp.systinet.soa.platform.migration.impl.XPath;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.xmltransform.XmlUtils;

import java.util.ArrayList;
import java.util.List;

public class LocationValidator extends ArchiveFileValidatorBase {

    private PathFactory pathFactory;

    /**
     * Built once per validator instance for the location property and reused for every file.
     */
    private XPath locationXPath;

    public LocationValidator() {
        locationXPath = MigrationXmlUtils.getXPathForProperty("location");
    }

    public void setPathFactory(PathFactory pathFactory) {
        this.pathFactory = pathFactory;
    }

    public boolean validate(ArchiveFile archiveFile, String collectionName) {
        // The whole file is parsed on each call; a missing element gives a null text value.
        String location = XmlUtils.getTextValue(locationXPath.singleFrom(archiveFile.parseAsXml()), null);
        if (location != null) {
            List<L10nMigration> errors = new ArrayList<L10nMigration>();
            // Both problems can be reported for one location. A RuntimeException from parsing the
            // path is recorded with its message instead of propagating.
            try {
                Path p = pathFactory.newPath(location);
                if (!p.isAbsolute()) {
                    errors.add(new L10nMigration("err_location_not_valid", location,
                            new L10nMigration("err_location_not_valid_absolute")));
                }
                if (p.hasTrailingSeparator()) {
                    errors.add(new L10nMigration("err_location_not_valid", location,
                            new L10nMigration("err_location_not_valid_trailing")));
                }
            } catch (RuntimeException e) {
                errors.add(new L10nMigration("err_location_not_valid", location, e.getMessage()));
            }
            // Any recorded problem fails the file after the problems are logged under its archive
            // path.
            if (!errors.isEmpty()) {
                logErrors(errors, archiveFile.getPathInArchive());
                return false;
            }
        }
        return true;
    }
}
