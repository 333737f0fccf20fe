/*
 * Checks that marking a ParameterList read-only also freezes the Parameter objects inside it and
 * the set returned by getParameters, and that copyFrom gives the receiving list its own parameter
 * objects. Each test builds its list through the list helper, then changes state through the
 * original parameter reference, so the assertions show whether the read-only flag reaches the
 * members held in the set.
 */
package com.hp.systinet.repository.sdm.propertytypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ParameterListTest {

    /**
     * Wraps one parameter in a new HashSet on a fresh, writable list; the caller keeps the
     * parameter reference and can still change it until setReadonly(true) is called.
     */
    private static ParameterList list(ParameterList.Parameter parameter) {
        Set<ParameterList.Parameter> parameters = new HashSet<ParameterList.Parameter>();
        parameters.add(parameter);
        ParameterList list = new ParameterList();
        list.setParameters(parameters);
        return list;
    }

    @Test
    public void readOnlyListRefusesChanges() {
        final ParameterList.Parameter parameter = new ParameterList.Parameter();
        final ParameterList list = list(parameter);
        // The name is set while the list is still writable, so the final assertions can show that
        // the refused setParamName("m") left "n" in place.
        parameter.setParamName("n");
        list.setReadonly(true);
        assertThrows(UnsupportedOperationException.class, () -> parameter.setParamName("m"));
        assertThrows(UnsupportedOperationException.class, () -> parameter.setParamValue("v"));
        // The set handed out by getParameters refuses changes too, not only the list's own
        // setters.
        assertThrows(UnsupportedOperationException.class, () -> list.getParameters().clear());
        assertThrows(UnsupportedOperationException.class, () -> list.setParameters(null));
        assertEquals("n", parameter.getParamName());
        // The refused setParamValue("v") must leave no trace; the value stays null as it was.
        assertNull(parameter.getParamValue());
    }

    @Test
    public void copyValueFromCopiesParameters() {
        final ParameterList.Parameter parameter = new ParameterList.Parameter();
        ParameterList original = list(parameter);
        parameter.setParamName("n");
        parameter.setParamValue("v");
        original.setReadonly(true);
        ParameterList copy = new ParameterList();
        // The source is read-only here, so the copy is expected to come out writable, as the
        // following changes to it show.
        copy.copyFrom(original);
        ParameterList.Parameter copied = copy.getParameters().iterator().next();
        assertNotSame(parameter, copied);
        assertEquals("n", copied.getParamName());
        assertEquals("v", copied.getParamValue());
        // Changes to the copied element and to the copy's set must not reach the original: its
        // parameter keeps "v" and its set keeps one entry.
        copied.setParamValue("w");
        copy.getParameters().add(new ParameterList.Parameter());
        assertEquals("v", parameter.getParamValue());
        assertEquals(1, original.getParameters().size());
        // Read-only state belongs to each list: freezing the copy and thawing the original lets
        // the original parameter change again, to "x".
        copy.setReadonly(true);
        original.setReadonly(false);
        parameter.setParamValue("x");
        assertEquals("x", parameter.getParamValue());

        ParameterList empty = new ParameterList();
        empty.setReadonly(true);
        // Copying a list whose parameters were never set overwrites the receiver's parameters with
        // null, not with an empty set.
        original.copyFrom(empty);
        assertNull(original.getParameters());
    }
}
