/*
 * Rewrites a properties file by passing every key/value pair through a list of transformers, one
 * full pass per transformer. Each pass can keep an entry, change its value, rename it, or drop it,
 * and it can add new pairs. Any change marks the input dirty. Renamed and added pairs are buffered
 * and put into the Properties only after the pass, so the next transformer sees the results of the
 * earlier ones.
 */
package com.hp.systinet.soa.platform.migration.tasks;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Migration task transforming all lines in property file by given rules.
 * Accepts multiple rules. Rules are executed in same order as defined.
 */
public class PropertyFileTransformMigrateTask extends MigrateTaskBase {

    /**
     * Applied in list order; the single-rule constructor wraps one transformer in a fixed-size
     * list.
     */
    private List<? extends PropertyFileLineTransformer> propertyLineTransformers;

    public void execute(ArchiveFile input, MigrateTaskQueue queue) {
        Properties properties = input.parseAsProperties();

        for (PropertyFileLineTransformer transformer : propertyLineTransformers) {
            // Each transformer gathers its own pairs, so a later one can remove or rename them.
            List<Pair<String, String>> newProperties = new LinkedList<>();
            // Iterating the entry set lets removals go through the iterator and value changes go
            // through the entry while the pass runs.
            Iterator<Map.Entry<Object,Object>> it = properties.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<Object,Object> entry = it.next();
                Pair<String, String> propLineIn = new Pair((String)entry.getKey(), (String)entry.getValue());
                Pair<String, String> propLineOut = transformer.onPropertyLine(propLineIn);
                // A null result from the transformer drops the entry.
                if(propLineOut == null) {
                    it.remove();
                    input.setDirty(true);
                } else {
                    boolean keyEqual = entry.getKey().equals(propLineOut.getFirst());
                    boolean valueEqual = entry.getValue().equals(propLineOut.getSecond());
                    if(keyEqual && valueEqual) {
                        continue;
                    } else if(keyEqual) {
                        entry.setValue(propLineOut.getSecond());
                        input.setDirty(true);
                    } else {
                        it.remove();
                        newProperties.add(propLineOut);
                        input.setDirty(true);
                    }
                }
            }

            // Extra pairs are put after the renamed ones, so on a key clash the extra pair's value
            // wins.
            if (transformer.newProperties() != null) {
                newProperties.addAll(transformer.newProperties());
            }

            if (!newProperties.isEmpty()) {
                for(Pair<String, String> propertyLine:newProperties) {
                    properties.put(propertyLine.getFirst(), propertyLine.getSecond());
                    input.setDirty(true);
                }
            }
        }
    }

    public PropertyFileTransformMigrateTask(TaskDescription taskDescription, PropertyFileLineTransformer transformRule, InputResolver inputResolver) {
        this(taskDescription, Arrays.asList(new PropertyFileLineTransformer[]{transformRule}), inputResolver);
    }

    public PropertyFileTransformMigrateTask(TaskDescription taskDescription, List<? extends PropertyFileLineTransformer> transformRules, InputResolver inputResolver) {
        super(taskDescription, inputResolver);
        this.propertyLineTransformers = transformRules;
    }

    /**
     * Contract for one transform rule; newProperties may return null to add nothing.
     */
    public static interface PropertyFileLineTransformer {
        // transforms property pair into another property pair;
        // null indicates to remove property
        Pair<String, String> onPropertyLine(Pair<String, String> in);
        List<Pair<String, String>> newProperties();
    }

    /**
     * Base for rules that only transform existing lines and add no new ones.
     */
    public static abstract class PropertyFileLineTransformerAbstract implements PropertyFileLineTransformer {
        public List<Pair<String, String>> newProperties() {
            return null;
        }
    }

}
