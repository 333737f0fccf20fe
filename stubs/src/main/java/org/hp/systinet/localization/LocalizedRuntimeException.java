// Stand-in for the localization library's unchecked exception that carries an L10n message.
package org.hp.systinet.localization;

public class LocalizedRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final L10n l10n;

    public LocalizedRuntimeException(L10n l10n, Throwable cause) {
        super(cause);
        this.l10n = l10n;
    }

    @Override
    public String getMessage() {
        return l10n.getString();
    }
}
