// Stand-in for the image tool's MigrationException: an unchecked failure of a migration that carries an L10n message.
package com.hp.systinet.soa.tools.image.migration;

import org.hp.systinet.localization.L10n;
import org.hp.systinet.localization.LocalizedRuntimeException;

public class MigrationException extends LocalizedRuntimeException {

    private static final long serialVersionUID = 1L;

    public MigrationException(L10n message) {
        super(message, null);
    }

    public MigrationException(L10n message, Throwable cause) {
        super(message, cause);
    }
}
