// Stand-in for the repository model's localized messages, whose texts come from the L10nModelMessages bundle in this package.
package com.hp.systinet.repository.sdm.l10n;

import java.util.Locale;
import java.util.ResourceBundle;

import org.hp.systinet.localization.L10n;

public class L10nModel extends L10n {

    private static final long serialVersionUID = 1L;
    private static final String BUNDLE_NAME = L10nModel.class.getPackage().getName() + ".L10nModelMessages";

    public L10nModel(String key) {
        super(key);
    }

    protected ResourceBundle getBundle(Locale locale) {
        return ResourceBundle.getBundle(BUNDLE_NAME, locale);
    }
}
