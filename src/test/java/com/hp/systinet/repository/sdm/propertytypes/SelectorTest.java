/*
 * Checks Selector validation, read-only enforcement and copyFrom. Validation failures are read as
 * the localized messages of the exception's causes, all built for the property name "sel". Each
 * case starts from a new copy of a valid DOCUMENT selector, so exactly one field is wrong at a
 * time.
 */
package com.hp.systinet.repository.sdm.propertytypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.hp.systinet.localization.L10n;
import org.junit.Test;

import com.hp.systinet.repository.sdm.exceptions.InvalidPropertyContentException;

public class SelectorTest {

    /**
     * Returns one localized message per cause, in the exception's order, or an empty list when
     * validate passes; comparing it to an expected list therefore also catches a selector that
     * wrongly passes.
     */
    private static List<String> causes(Selector selector) {
        List<String> texts = new ArrayList<String>();
        try {
            selector.validate("sel");
        } catch (InvalidPropertyContentException e) {
            for (L10n cause : e.getCauses()) {
                texts.add(cause.getString());
            }
        }
        return texts;
    }

    /**
     * Paths go into an ArrayList because tests later add and remove entries; the fixed-size list
     * from Arrays.asList would throw on add.
     */
    private static Selector valid() {
        Selector selector = new Selector();
        selector.setSelectorType(Selector.Type.DOCUMENT);
        selector.setDocumentPaths(new ArrayList<String>(Arrays.asList("/a", "/b")));
        return selector;
    }

    @Test
    public void validateReportsEachMissingField() {
        Selector selector = valid();
        selector.setSelectorType(null);
        assertEquals(Arrays.asList("Field selectorType of property sel is required."), causes(selector));

        selector = valid();
        // Setting only the local name on a document selector makes the test expect a
        // collectionPath error and no other.
        selector.setCollectionLocalname("local");
        assertEquals(Arrays.asList("Field collectionPath of property sel is required."), causes(selector));

        selector = valid();
        // Each null entry gives its own cause while "/a" gives none, so two nulls produce the same
        // message twice.
        selector.setDocumentPaths(Arrays.asList("/a", null, null));
        assertEquals(Collections.nCopies(2, "Field documentPath[] of property sel is required."), causes(selector));
    }

    @Test
    public void validSelectorPasses() throws Exception {
        valid().validate("sel");
        Selector collection = new Selector();
        collection.setSelectorType(Selector.Type.COLLECTION);
        collection.setCollectionPath("/c");
        collection.setCollectionLocalname("local");
        collection.setReadonly(true);
        // A read-only selector can still be validated; read-only only blocks changes.
        collection.validate("sel");
    }

    @Test
    public void readOnlySelectorRefusesChanges() {
        final Selector selector = valid();
        selector.setReadonly(true);
        assertThrows(UnsupportedOperationException.class, () -> selector.setSelectorType(Selector.Type.COLLECTION));
        assertThrows(UnsupportedOperationException.class, () -> selector.setCollectionPath("/c"));
        assertThrows(UnsupportedOperationException.class, () -> selector.setStoredSearchPath("/s"));
        assertThrows(UnsupportedOperationException.class, () -> selector.setDocumentPaths(null));
        assertThrows(UnsupportedOperationException.class, () -> selector.getDocumentPaths().add("/c"));
        // copyFrom counts as a change and is refused on a read-only target.
        assertThrows(UnsupportedOperationException.class, () -> selector.copyFrom(new Selector()));
        // Equality compares field values, so matching a fresh valid() shows that none of the
        // refused calls changed anything.
        assertEquals(valid(), selector);
    }

    @Test
    public void copyValueFromCopiesDocumentPaths() {
        Selector original = valid();
        Selector copy = new Selector();
        // After copying, each selector owns its own path list: adding "/c" to the copy and
        // removing "/a" from the original leaves ["/b"] and ["/a", "/b", "/c"].
        copy.copyFrom(original);
        assertEquals(original, copy);
        copy.getDocumentPaths().add("/c");
        original.getDocumentPaths().remove("/a");
        assertEquals(Arrays.asList("/b"), original.getDocumentPaths());
        assertEquals(Arrays.asList("/a", "/b", "/c"), copy.getDocumentPaths());

        Selector empty = new Selector();
        empty.setReadonly(true);
        // The copy is writable, so copying a selector whose paths were never set replaces its
        // paths with null.
        copy.copyFrom(empty);
        assertNull(copy.getDocumentPaths());
    }
}
