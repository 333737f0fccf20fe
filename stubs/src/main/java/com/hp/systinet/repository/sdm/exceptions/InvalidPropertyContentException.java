// Stand-in for the repository model's exception for a property value with invalid content; it carries every cause found.
package com.hp.systinet.repository.sdm.exceptions;

import java.util.ArrayList;
import java.util.List;

import org.hp.systinet.localization.L10n;

public class InvalidPropertyContentException extends Exception {

    private static final long serialVersionUID = 1L;

    private final List<L10n> causes;

    public InvalidPropertyContentException(List<L10n> causes) {
        this.causes = new ArrayList<L10n>(causes);
    }

    public List<L10n> getCauses() {
        return causes;
    }

    public String getMessage() {
        StringBuilder message = new StringBuilder();
        for (L10n cause : causes) {
            if (message.length() > 0) {
                message.append("; ");
            }
            message.append(cause.getString());
        }
        return message.toString();
    }
}
