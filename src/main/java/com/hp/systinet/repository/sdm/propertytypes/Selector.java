/*
 * Describes where a collection's contents come from: a selector type plus document paths, a stored
 * search path, a collection path and a collection localname. Setters reject changes in read-only
 * mode through the inherited template. copyValueFrom duplicates another selector into this one,
 * and validate gathers every missing field into a single exception.
 */
package com.hp.systinet.repository.sdm.propertytypes;

import com.hp.systinet.repository.sdm.exceptions.InvalidPropertyContentException;
import com.hp.systinet.repository.sdm.l10n.L10nModel;
import com.hp.systinet.repository.sdm.properties.PropertyValidator;
import com.hp.systinet.repository.sdm.properties.support.ComposedSinglePropertyValueTemplate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hp.systinet.localization.L10n;

/**
 * Holds the selector which holds criteria for collection contents.
 * 
 */
public class Selector extends ComposedSinglePropertyValueTemplate<Selector>
    implements Serializable, PropertyValidator {
    private static final long serialVersionUID = -8508629783318495894L;

    /**
     * Says which of the path fields the selector is meant to use; validate only requires that some
     * type is set.
     */
    public enum Type {
        DOCUMENT,
        COLLECTION,
        STOREDSEARCH
    }

    private List<String> documentPaths;

    private String storedSearchPath;

    private String collectionPath;

    private String collectionLocalname;

    private Type selectorType;

    public List<String> getDocumentPaths() {
        // A read-only selector hands out an unmodifiable view, so callers cannot edit the list in
        // place.
        if (isReadonly() && this.documentPaths != null) {
            return Collections.unmodifiableList(this.documentPaths);
        }
        return this.documentPaths;
    }

    public void setDocumentPaths(List<String> documentPaths) {
        checkReadwrite();
        this.documentPaths = documentPaths;
    }

    public String getStoredSearchPath() {
        return this.storedSearchPath;
    }

    public void setStoredSearchPath(String storedSearchPath) {
        checkReadwrite();
        this.storedSearchPath = storedSearchPath;
    }

    public String getCollectionPath() {
        return this.collectionPath;
    }

    public void setCollectionPath(String collectionPath) {
        checkReadwrite();
        this.collectionPath = collectionPath;
    }

    /**
     * Method used for domain model collection localname support.
     * 
     */
    public String getCollectionLocalname() {
        return this.collectionLocalname;
    }

    /**
     * Method used for domain model collection localname support.
     * 
     */
    public void setCollectionLocalname(String collectionLocalname) {
        this.collectionLocalname = collectionLocalname;
    }

    public Type getSelectorType() {
        return this.selectorType;
    }

    public void setSelectorType(Type selectorType) {
        checkReadwrite();
        this.selectorType = selectorType;
    }

    public String toString() {
        final String TAB = "    ";

        String retValue = "";

        // Joins the class name, the identity hash and the superclass text with the four main
        // fields; collectionLocalname is not printed.
        retValue = "[" + this.getClass().getName() + "@" + System.identityHashCode(this) + super.toString() +
            TAB + "documentPaths = " + this.documentPaths + TAB + "storedSearchPath = " + this.storedSearchPath +
            TAB + "collectionPath = " + this.collectionPath + TAB + "selectorType = " + this.selectorType + TAB + " ]";

        return retValue;
    }

    public int hashCode() {
        // A 31-based fold over four fields, using 0 for null. With only selectorType set, hashing
        // to h, the result is 31*(31*31*31 + h) = 923521 + 31h.
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + ((collectionPath == null) ? 0 : collectionPath.hashCode());
        result = PRIME * result + ((documentPaths == null) ? 0 : documentPaths.hashCode());
        result = PRIME * result + ((selectorType == null) ? 0 : selectorType.hashCode());
        result = PRIME * result + ((storedSearchPath == null) ? 0 : storedSearchPath.hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The classes must match exactly, so an instance of a subclass never equals a Selector.
        if (getClass() != obj.getClass())
            return false;
        final Selector other = (Selector) obj;
        // Compares the same four fields as hashCode. collectionLocalname is ignored, so selectors
        // that differ only there are equal.
        if (collectionPath == null) {
            if (other.collectionPath != null)
                return false;
        } else if (!collectionPath.equals(other.collectionPath))
            return false;
        if (documentPaths == null) {
            if (other.documentPaths != null)
                return false;
        } else if (!documentPaths.equals(other.documentPaths))
            return false;
        if (selectorType == null) {
            if (other.selectorType != null)
                return false;
        } else if (!selectorType.equals(other.selectorType))
            return false;
        if (storedSearchPath == null) {
            if (other.storedSearchPath != null)
                return false;
        } else if (!storedSearchPath.equals(other.storedSearchPath))
            return false;
        return true;
    }

    protected void copyValueFrom(Selector otherValue) {
        // Checked up front so that nothing is copied into a read-only value.
        checkReadwrite();
        this.setCollectionPath(otherValue.getCollectionPath());
        if (otherValue.getDocumentPaths() != null) {
            // The list is copied so the two selectors do not share one mutable list; the strings
            // themselves are shared.
            this.setDocumentPaths(new ArrayList<String>(otherValue.getDocumentPaths()));
        } else {
            this.setDocumentPaths(null);

        }
        // collectionLocalname is not among the copied fields.
        this.setSelectorType(otherValue.getSelectorType());
        this.setStoredSearchPath(otherValue.getStoredSearchPath());
    }

    /**
     * validates collection selector, requires collectionPath when collectionLocalname is set
     */
    public void validate(String propertyName) throws InvalidPropertyContentException {
        // Every problem is collected before throwing, so one exception lists all missing fields.
        List<L10n> causes = new ArrayList<L10n>();
        if (this.getSelectorType() == null) {
            causes.add(new L10nModel("required_field").arg("selectorType").arg(propertyName));
        }
        // A localname needs a collection path. A collection path on its own, or neither field,
        // passes.
        if (this.getCollectionPath() == null && this.getCollectionLocalname() != null) {
            causes.add(new L10nModel("required_field").arg("collectionPath").arg(propertyName));
        }
        if (this.getDocumentPaths() != null) {
            // Each null entry adds its own cause. For example, a selector with no type and paths
            // ["a", null, null] yields three causes.
            for (String dp : this.getDocumentPaths()) {
                if (dp == null) {
                    causes.add(new L10nModel("required_field").arg("documentPath[]").arg(propertyName));
                }
            }
        }
        if (causes.size() > 0) {
            throw new InvalidPropertyContentException(causes);
        }
    }

    /**
     * Empty implementation.
     */
    public void nullToEmptyString() {
    }
}
