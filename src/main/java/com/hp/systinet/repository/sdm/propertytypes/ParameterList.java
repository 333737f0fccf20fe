/*
 * Holds a set of name/value parameters as one composed property value that the inherited template
 * can make read-only. Each Parameter keeps a link to the list that owns it, so its setters check
 * that list's read-only state. setParameters creates those links, and copyValueFrom builds
 * detached copies that setParameters then links to this list.
 */
package com.hp.systinet.repository.sdm.propertytypes;

import com.hp.systinet.annotation.api.Public;
import com.hp.systinet.repository.sdm.properties.support.ComposedSinglePropertyValueTemplate;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holder for parameter list.
 * 
 */
@Public
public class ParameterList extends ComposedSinglePropertyValueTemplate<ParameterList> implements Serializable {
    private static final long serialVersionUID = 2432071222652802448L;

    public static class Parameter implements Serializable {
        private static final long serialVersionUID = -504229411116421336L;

        private String paramName;
        private String paramValue;

        /**
         * This stays null until the parameter is in a set passed to setParameters. The setters
         * dereference it, so a parameter must be attached before it is changed.
         */
        private ParameterList parentParameterList;

        public String getParamName() {
            return paramName;
        }

        public void setParamName(String paramName) {
            parentParameterList.checkReadwrite();
            this.paramName = paramName;
        }

        public String getParamValue() {
            return paramValue;
        }

        public void setParamValue(String paramValue) {
            parentParameterList.checkReadwrite();
            this.paramValue = paramValue;
        }

        private void setParentParameterList(ParameterList paramList) {
            this.parentParameterList = paramList;
        }
    }

    private Set<Parameter> parameters;

    public Set<Parameter> getParameters() {
        // In read-only mode the caller gets an unmodifiable view of the set. Its Parameter objects
        // are still reachable, but their setters still go through checkReadwrite.
        if (isReadonly() && parameters != null) {
            return Collections.unmodifiableSet(parameters);
        }
        return parameters;
    }

    public void setParameters(Set<Parameter> parameters) {
        checkReadwrite();
        this.parameters = parameters;
        if (parameters == null) {
            return;
        }
        // The caller's set is kept, not copied, so a Parameter added to it later is not linked to
        // this list.
        for (Parameter parameter : this.parameters) {
            parameter.setParentParameterList(this);
        }
    }

    protected void copyValueFrom(ParameterList otherValue) {
        // The other list's parameters are copied into a set of this list's own, so the other list
        // keeps its set and parameter objects.
        Set<Parameter> otherParameters = otherValue.getParameters();
        if (otherParameters == null) {
            setParameters(null);
            return;
        }
        Set<Parameter> copies = new LinkedHashSet<Parameter>();
        for (Parameter otherParameter : otherParameters) {
            Parameter copy = new Parameter();
            // The fields are assigned directly because the copy has no parent yet, and its setters
            // would fail on the null link.
            copy.paramName = otherParameter.paramName;
            copy.paramValue = otherParameter.paramValue;
            copies.add(copy);
        }
        setParameters(copies);
    }

}
