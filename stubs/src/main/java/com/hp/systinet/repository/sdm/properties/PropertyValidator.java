// Stand-in for the repository model's interface of property values that check their own content.
package com.hp.systinet.repository.sdm.properties;

import com.hp.systinet.repository.sdm.exceptions.InvalidPropertyContentException;

public interface PropertyValidator {

    /**
     * Checks the content of this value, stored in the property of the given name.
     *
     * @throws InvalidPropertyContentException listing every problem found
     */
    void validate(String propertyName) throws InvalidPropertyContentException;

    /**
     * Replaces null texts of this value by empty strings.
     */
    void nullToEmptyString();
}
