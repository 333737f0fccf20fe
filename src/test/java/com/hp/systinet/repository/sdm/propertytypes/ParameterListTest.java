package com.hp.systinet.repository.sdm.propertytypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ParameterListTest {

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
        parameter.setParamName("n");
        list.setReadonly(true);
        assertThrows(UnsupportedOperationException.class, () -> parameter.setParamName("m"));
        assertThrows(UnsupportedOperationException.class, () -> parameter.setParamValue("v"));
        assertThrows(UnsupportedOperationException.class, () -> list.getParameters().clear());
        assertThrows(UnsupportedOperationException.class, () -> list.setParameters(null));
        assertEquals("n", parameter.getParamName());
        assertNull(parameter.getParamValue());
    }

    @Test
    public void copyValueFromReattachesParameters() {
        final ParameterList.Parameter parameter = new ParameterList.Parameter();
        ParameterList original = list(parameter);
        ParameterList copy = new ParameterList();
        copy.copyFrom(original);
        assertSame(parameter, copy.getParameters().iterator().next());
        copy.setReadonly(true);
        assertThrows(UnsupportedOperationException.class, () -> parameter.setParamValue("v"));

        ParameterList empty = new ParameterList();
        empty.setReadonly(true);
        original.copyFrom(empty);
        assertNull(original.getParameters());
    }
}
