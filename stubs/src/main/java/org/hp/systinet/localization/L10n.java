// Stand-in for the localization library's L10n: a message key with arguments, formatted from a resource bundle.
package org.hp.systinet.localization;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

public class L10n implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final List<Object> arguments = new ArrayList<Object>();

    public L10n(String key) {
        this.key = key;
    }

    public L10n(String key, Object... arguments) {
        this(key);
        if (arguments != null) {
            for (Object argument : arguments) {
                this.arguments.add(argument);
            }
        }
    }

    public L10n arg(Object argument) {
        arguments.add(argument);
        return this;
    }

    /** The bundle that holds this message's texts; subclasses name their own. */
    protected ResourceBundle getBundle(Locale locale) {
        throw new UnsupportedOperationException("no bundle for " + getClass().getName());
    }

    public String getString() {
        return getString(Locale.getDefault());
    }

    public String getString(Locale locale) {
        Object[] formatted = new Object[arguments.size()];
        for (int i = 0; i < formatted.length; i++) {
            Object argument = arguments.get(i);
            formatted[i] = argument instanceof L10n ? ((L10n) argument).getString(locale) : String.valueOf(argument);
        }
        return new MessageFormat(getBundle(locale).getString(key), locale).format(formatted);
    }

    @Override
    public String toString() {
        return getString();
    }
}
