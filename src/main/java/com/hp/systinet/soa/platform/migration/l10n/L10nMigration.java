/*
 * Localized migration message: a key plus optional arguments, resolved against the bundle named
 * after this package with the suffix L10nMigrationMessages.
 */
package com.hp.systinet.soa.platform.migration.l10n;

import java.util.Locale;
import java.util.ResourceBundle;

import org.hp.systinet.localization.L10n;

public class L10nMigration extends L10n {

    private static final long serialVersionUID = 1L;
    private static final String BUNDLE_NAME = L10nMigration.class.getPackage().getName() + ".L10nMigrationMessages";

    public L10nMigration(String key) {
        super(key);
    }

    public L10nMigration(String key, Object... arguments) {
        super(key, arguments);
    }

    /**
     * Static factory equivalent to the varargs constructor, convenient for inline logging calls.
     */
    public static L10nMigration getMessage(String key, Object... arguments) {
        return new L10nMigration(key, arguments);
    }

    /**
     * Get a bundle for the given locale.
     *
     * @param locale a locale
     * @return a resource bundle
     */
    protected ResourceBundle getBundle(Locale locale) {
        // ResourceBundle.getBundle throws MissingResourceException when no bundle exists for this
        // name.
        return ResourceBundle.getBundle(BUNDLE_NAME, locale);
    }
}
