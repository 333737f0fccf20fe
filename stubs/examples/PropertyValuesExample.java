// Example: builds, validates, copies and protects the Selector and ParameterList property values.
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import com.hp.systinet.repository.sdm.exceptions.InvalidPropertyContentException;
import com.hp.systinet.repository.sdm.propertytypes.ParameterList;
import com.hp.systinet.repository.sdm.propertytypes.Selector;

public class PropertyValuesExample {

    public static void main(String[] args) {
        Selector selector = new Selector();
        selector.setDocumentPaths(Arrays.asList("/documents/a.xml", "/documents/b.xml"));
        System.out.println("Built selector with document paths " + selector.getDocumentPaths() + " and no type");
        validate(selector);
        selector.setSelectorType(Selector.Type.DOCUMENT);
        System.out.println("Set selector type " + selector.getSelectorType());
        validate(selector);

        ParameterList parameters = new ParameterList();
        Set<ParameterList.Parameter> set = new LinkedHashSet<ParameterList.Parameter>();
        set.add(new ParameterList.Parameter());
        set.add(new ParameterList.Parameter());
        parameters.setParameters(set);
        int i = 1;
        for (ParameterList.Parameter parameter : parameters.getParameters()) {
            parameter.setParamName("name" + i);
            parameter.setParamValue("value" + i++);
        }
        System.out.println("Built parameter list " + describe(parameters));

        Selector selectorCopy = new Selector();
        selectorCopy.copyFrom(selector);
        System.out.println("Copied selector, equal to original: " + selectorCopy.equals(selector));
        ParameterList parametersCopy = new ParameterList();
        parametersCopy.copyFrom(parameters);
        System.out.println("Copied parameter list " + describe(parametersCopy));

        selectorCopy.setReadonly(true);
        parametersCopy.setReadonly(true);
        System.out.println("Made both copies read-only");
        try {
            selectorCopy.setStoredSearchPath("/searches/s");
        } catch (UnsupportedOperationException e) {
            System.out.println("Selector change refused: " + e.getMessage());
        }
        try {
            parametersCopy.getParameters().iterator().next().setParamValue("changed");
        } catch (UnsupportedOperationException e) {
            System.out.println("Parameter change refused: " + e.getMessage());
        }
    }

    private static void validate(Selector selector) {
        try {
            selector.validate("selector");
            System.out.println("Validation passed");
        } catch (InvalidPropertyContentException e) {
            System.out.println("Validation failed: " + e.getMessage());
        }
    }

    private static String describe(ParameterList parameters) {
        StringBuilder text = new StringBuilder();
        for (ParameterList.Parameter parameter : parameters.getParameters()) {
            text.append(parameter.getParamName()).append('=').append(parameter.getParamValue()).append(' ');
        }
        return text.toString().trim();
    }
}
