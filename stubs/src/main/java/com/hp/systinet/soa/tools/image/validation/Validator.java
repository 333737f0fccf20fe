// Stand-in for the image tool's Validator: a bean that checks a migrated image.
package com.hp.systinet.soa.tools.image.validation;

import java.io.File;

public interface Validator {

    /** Returns true when the image passed every check. */
    boolean validate(File imageRootDir);
}
