/*
 * Turns one property definition change into XML transform tasks that run on the input picked by
 * getMetaResolver. The added, removed, value-transform, obsoleted-by and cardinality-changed
 * sections are checked in that order and may all be present, and each queues its own sub-tasks of
 * the parent. Old-model lookups use originalSdmName when it is given and artifactSdmName
 * otherwise, while new-model lookups always use artifactSdmName. Defaults come from
 * getDefaultValue, and cardinalities from validateCardinality, which prefers the model over the
 * declared values.
 */
package com.hp.systinet.soa.platform.migration.fetcher;

import com.hp.systinet.platform.migration.model.xmlbeans.TCopyPropertyToPropertyBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TDefaultValueBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TPropertyDefinitionActionBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TValueTransformBean;
import com.hp.systinet.repository.sdm.desc.ArtifactDescriptor;
import com.hp.systinet.repository.sdm.desc.Cardinality;
import com.hp.systinet.repository.sdm.desc.PropertyDescriptor;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.impl.MigrationXmlUtils;
import com.hp.systinet.soa.platform.migration.impl.XPath;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.soa.platform.migration.tasks.ObsoletePropertyMigrateTask;
import com.hp.systinet.soa.platform.migration.tasks.XmlTransformMigrateTask;
import com.hp.systinet.soa.platform.model.ModelSupport;
import com.hp.systinet.soa.tools.image.LogSupport;
import com.hp.systinet.xmltransform.TransformRuleTextValueTransform;
import com.hp.systinet.xmltransform.TransformRuleXmlInsert;
import com.hp.systinet.xmltransform.TransformRuleXmlRemove;
import com.hp.systinet.xmltransform.TransformRuleXmlSubstitute;
import com.hp.systinet.xmltransform.XmlInstanceTransformRule;
import com.hp.systinet.xmltransform.XmlUtils;
import com.hp.systinet.xmltransform.XmlValueProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.StringEnumAbstractBase;
import org.apache.xmlbeans.XmlObject;

public class PropertyProcessor extends ProcessorBase {

    private static final Log log = LogFactory.getLog(PropertyProcessor.class);

    public void processPropertyDefinition(TPropertyDefinitionActionBean propertyDefinition, String artifactSdmName, String sourcePath, MigrateTaskQueue queue, TaskDescription parentTask, String originalSdmName) {

        // Process one property

        String propName = propertyDefinition.getSdmName();

        Validate.notNull(artifactSdmName);
        // Null when the old model lacks the property. In that case an add runs even without force,
        // and removal, value transform and obsoletion are skipped.
        PropertyDescriptor pdesc = oldModelSupport.getPropertyDescriptor(originalSdmName == null ? artifactSdmName : originalSdmName, propName);

        InputResolver inputResolver = getMetaResolver(artifactSdmName, sourcePath);

        // An add runs when the old model lacks the property or force is set. With force, the
        // insert also gets an unless-condition, so an artifact that already holds p:propName or
        // g:propNameGroup is left as it is.
        if (propertyDefinition.getAdded() != null) {
            // check if if already exists (only when no descriptor present)
            if (pdesc == null || propertyDefinition.getAdded().getForce()) {
                TDefaultValueBean defaultValueElement = propertyDefinition.getAdded().getDefault();

                XmlValueProvider xmlFragment = getDefaultValue(artifactSdmName, propName, defaultValueElement);

                // A null fragment means neither an explicit nor a model default was found (already
                // logged if the property is required), so no add task is queued.
                if (xmlFragment != null) {
                    // The new value goes inside the element matched by child::* under the
                    // meta/extensions/descriptor path.
                    XPath destPath = new XPath("http://systinet.com/2005/05/repository", "meta", "extensions", "descriptor").addNq("child::*");
                    TransformRuleXmlInsert insert = new TransformRuleXmlInsert(destPath.toString(), xmlFragment, TransformRuleXmlInsert.XmlPosition.INSIDE);
                    if (propertyDefinition.getAdded().getForce()) {
                        insert.setUnlessCondition(new XPath().addNamespace("http://systinet.com/2005/05/soa/model/property", "p")
                                .addNamespace("http://systinet.com/2005/05/soa/model/propertyGroup", "g")
                                .addNq("./p:" + propName + " | ./g:" + propName + "Group").toString());
                    }

                    TaskDescription tdesc = TaskDescription.subTask(parentTask, new L10nMigration("task.add.property", propName));

                    queue.addTask(new XmlTransformMigrateTask(tdesc, insert, inputResolver));
                }
            }
        }

        if (propertyDefinition.getRemoved() != null) {
            // remove
            if (pdesc != null) {
                // Removal needs the old descriptor because the property's XPath is derived from
                // it; without one nothing is removed.
                TransformRuleXmlRemove remove = new TransformRuleXmlRemove(MigrationXmlUtils.getXPathForProperty(pdesc, true).toString());

                TaskDescription tdesc = TaskDescription.subTask(parentTask, new L10nMigration("task.delete.property", propName));

                queue.addTask(new XmlTransformMigrateTask(tdesc, remove, inputResolver));
            }
        }

        TValueTransformBean valueTransform = propertyDefinition.getValueTransform();
        // Like the removal, only reached with an old descriptor, since the XPath is built from it.
        if (valueTransform != null && pdesc != null) {

            // transform
            String xpath = MigrationXmlUtils.getXPathForProperty(pdesc, true).toString();
            // Patterns and replacements are parallel arrays read by index, so the replacement
            // array needs at least as many entries as the pattern array. Each pair becomes its own
            // task under one shared description, queued in array order. Pattern.compile throws
            // PatternSyntaxException on an invalid regex before that pair's task is queued.
            int n = valueTransform.sizeOfPatternArray();
            TaskDescription tdesc = TaskDescription.subTask(parentTask, new L10nMigration("task.transform.property", propName));
            for (int i = 0; i < n; i++) {
                String pattern = valueTransform.getPatternArray(i);
                String replacement = valueTransform.getReplacementArray(i);
                TransformRuleTextValueTransform transform = new TransformRuleTextValueTransform(xpath, java.util.regex.Pattern.compile(pattern), replacement);
                queue.addTask(new XmlTransformMigrateTask(tdesc, transform, inputResolver));
            }
        }

        TCopyPropertyToPropertyBean obsoletedBy = propertyDefinition.getObsoletedBy();
        if (obsoletedBy != null && pdesc != null) {
            TaskDescription tdesc = TaskDescription.subTask(parentTask, new L10nMigration("task.obsolete.property", pdesc, obsoletedBy.getSdmName()));

            // Passes the old XPath and whether the old property is multiple, together with the
            // target bean, so the task can move every old value or just one.
            queue.addTask(new ObsoletePropertyMigrateTask(tdesc, MigrationXmlUtils.getXPathForProperty(pdesc, true), pdesc.getPropertyCardinality().isMultiple(), obsoletedBy, inputResolver));

        }

        // cardinality
        TPropertyDefinitionActionBean.CardinalityChanged cardinalityChanged = propertyDefinition.getCardinalityChanged();
        if (cardinalityChanged != null) {

            // Declared from/to values are only checked against the models, and the model
            // cardinalities drive the branches below. Either one is null when the artifact type or
            // property is missing from its model, and then no rule is built.
            Cardinality from = validateCardinality(originalSdmName == null ? artifactSdmName : originalSdmName, propName, convert(Cardinality.class, cardinalityChanged.getFrom()), oldModelSupport);
            Cardinality to = validateCardinality(artifactSdmName, propName, convert(Cardinality.class, cardinalityChanged.getTo()), newModelSupport);

            List<XmlInstanceTransformRule> list = new ArrayList<XmlInstanceTransformRule>();

            // Equal cardinalities need no rule.
            if (from != null && to != null && from != to) {
                // Relaxing only required to optional, with the same multiplicity, also needs no
                // rule, since existing values stay valid.
                if (!(from == Cardinality.MULTIPLE_REQUIRED && to == Cardinality.MULTIPLE_OPTIONAL) &&
                        !(from == Cardinality.SINGLE_REQUIRED && to == Cardinality.SINGLE_OPTIONAL)) {
                    // different cardinalities are considered

                    if (from == Cardinality.SINGLE_REQUIRED || (from == Cardinality.SINGLE_OPTIONAL && to == Cardinality.MULTIPLE_OPTIONAL)) {
                        // just wrap property inside group
                        XPath destPath = new XPath("http://systinet.com/2005/05/repository", "meta", "extensions", "descriptor").addNq("child::*").
                                add("http://systinet.com/2005/05/soa/model/property", propName);
                        // A single required value, or a single optional one going to multiple
                        // optional, only needs its p:propName element wrapped in a group. For
                        // example, SINGLE_REQUIRED to MULTIPLE_OPTIONAL and SINGLE_REQUIRED to
                        // MULTIPLE_REQUIRED both land here with no default inserted.
                        list.add(new TransformRuleXmlInsert(destPath.toString(), MigrationXmlUtils.groupFragment(propName), TransformRuleXmlInsert.XmlPosition.WRAP));
                    } else if (from == Cardinality.SINGLE_OPTIONAL && to == Cardinality.SINGLE_REQUIRED || from == Cardinality.MULTIPLE_OPTIONAL && to == Cardinality.MULTIPLE_REQUIRED) {

                        // Optional becoming required with the same multiplicity: a default is
                        // inserted inside the descriptor, guarded by an unless-condition on the
                        // existing element.
                        XmlValueProvider xmlFragment = getDefaultValue(artifactSdmName, propName, cardinalityChanged.getDefault());

                        // property -> property, group -> group, plus default is needed
                        XPath destPath = new XPath("http://systinet.com/2005/05/repository", "meta", "extensions", "descriptor").addNq("child::*");
                        TransformRuleXmlInsert insert = new TransformRuleXmlInsert(destPath.toString(), xmlFragment, TransformRuleXmlInsert.XmlPosition.INSIDE);
                        // A single property appears as p:propName while a multiple one is wrapped
                        // in g:propNameGroup, so the unless-condition checks a different element.
                        if (from == Cardinality.SINGLE_OPTIONAL) { // cause property group behaves differently to property element
                            insert.setUnlessCondition(new XPath("http://systinet.com/2005/05/soa/model/property", propName).toString());
                        } else {
                            insert.setUnlessCondition(new XPath("http://systinet.com/2005/05/soa/model/propertyGroup", propName + "Group").toString());
                            // if property exists, then remove group
                            TransformRuleXmlRemove remove = new TransformRuleXmlRemove(destPath.add("http://systinet.com/2005/05/soa/model/propertyGroup", propName + "Group").toString());
                            remove.setUnlessCondition(new XPath("http://systinet.com/2005/05/soa/model/property", propName).toString());
                            // In the multiple case the remove rule enters the list before the
                            // insert. It drops a g:propNameGroup element unless its condition
                            // finds a p:propName element.
                            list.add(remove);
                        }
                        list.add(insert);
                    } else if (from == Cardinality.SINGLE_OPTIONAL && to == Cardinality.MULTIPLE_REQUIRED) {
                        // wrap in group
                        XPath destPath = new XPath("http://systinet.com/2005/05/repository", "meta", "extensions", "descriptor").addNq("child::*");
                        // SINGLE_OPTIONAL to MULTIPLE_REQUIRED combines both steps. The wrap rule
                        // is listed before the default insert, and the insert's unless-condition
                        // looks for g:propNameGroup.
                        list.add(new TransformRuleXmlInsert(destPath.add("http://systinet.com/2005/05/soa/model/property", propName).toString(), MigrationXmlUtils.groupFragment(propName), TransformRuleXmlInsert.XmlPosition.WRAP));

                        // plus add default value (if not already exists in wrapped group)
                        XmlValueProvider xmlFragment = getDefaultValue(artifactSdmName, propName, cardinalityChanged.getDefault());
                        TransformRuleXmlInsert insert = new TransformRuleXmlInsert(destPath.toString(), xmlFragment, TransformRuleXmlInsert.XmlPosition.INSIDE);
                        insert.setUnlessCondition(new XPath("http://systinet.com/2005/05/soa/model/propertyGroup", propName + "Group").toString());
                        list.add(insert);

                    } else if (from == Cardinality.MULTIPLE_OPTIONAL && !to.isMultiple()) {
                        // transform group to property element
                        XPath destPath = new XPath("http://systinet.com/2005/05/repository", "meta", "extensions", "descriptor").addNq("child::*");
                        // Going from multiple optional to single, the whole group element is
                        // substituted by a value the provider below computes from each matched
                        // context.
                        final XPath groupPath = destPath.add("http://systinet.com/2005/05/soa/model/propertyGroup", propName + "Group");

                        // A default is looked up only for a required target; an optional target
                        // may end up with no value.
                        final XmlValueProvider defaultValue = to.isRequired() ? getDefaultValue(artifactSdmName, propName, cardinalityChanged.getDefault()) : null;

                        TransformRuleXmlSubstitute trxs = new TransformRuleXmlSubstitute(groupPath.toString(), new XmlValueProvider() {
                            public XmlObject getXmlValue(XmlObject context) {
                                XmlObject[] selectPath = context.selectPath(groupPath.add("http://systinet.com/2005/05/soa/model/property", propName).toString());
                                // An empty group yields the default, or null for an optional
                                // target without one. A required target without a default logs an
                                // error and returns null.
                                if (selectPath.length == 0) { // no value found, use default value (only if explicitly
                                    // specified or optional target
                                    if (to.isRequired() && defaultValue == null) {
                                        LogSupport.error(log, new L10nMigration("no_single_value_found_and_default_value_not_specified").arg(propName));
                                        return null;
                                    } else {
                                        LogSupport.debug(log, new L10nMigration("no_single_value_found_returning_default").arg(propName));
                                        return defaultValue != null ? defaultValue.getXmlValue(context) : null;
                                    }

                                }

                                // Only the first p:propName inside the group is kept, so with
                                // three values the other two are dropped.
                                XmlValueProvider valueOf = XmlUtils.valueOf(selectPath[0]);
                                XmlObject retVal = valueOf.getXmlValue(null);
                                LogSupport.debug(log, new L10nMigration("extracting_single_value").arg(retVal.xmlText()));
                                return retVal;
                            }
                        });

                        list.add(trxs);
                    } else {
                        // Remaining pairs, for example MULTIPLE_REQUIRED to SINGLE_OPTIONAL, are
                        // logged as errors and add no rule.
                        LogSupport.error(log, new L10nMigration("unsupported_combination", from, to));
                    }
                }

            }

            // All rules of one cardinality change go into a single task, and no task is queued
            // when no rule was built.
            if (!list.isEmpty()) {
                queue.addTask(new XmlTransformMigrateTask(TaskDescription.subTask(parentTask, new L10nMigration("task.change.cardinality", propName, to)), list, inputResolver));
            }
        }
    }

    /**
     * An explicit default element wins and its content is used. Otherwise the new model's default
     * for the property name is wrapped. With neither, null is returned, and an error is logged
     * first when the property is required in the new model for this artifact.
     */
    private XmlValueProvider getDefaultValue(String artName, String propName, TDefaultValueBean defaultValueElement) {
        if (defaultValueElement == null) {
            XmlObject modelDefaultValue = newModelSupport.getDefaultPropertyValue(propName);

            if (modelDefaultValue == null) {
                if (newModelSupport.getPropertyDescriptor(artName, propName).getPropertyCardinality().isRequired()) {
                    LogSupport.error(log, new L10nMigration("required_default_missing", propName, artName));
                    return null;
                }
                return null;
            } else {
                return XmlUtils.valueOf(modelDefaultValue);
            }

        } else {
            return XmlUtils.getContentXml(defaultValueElement);
        }
    }


    /**
     * Returns the model's cardinality, not the given one; a mismatch with a non-null given value
     * is only logged. Null means the artifact type or the property is unknown to that model.
     */
    private Cardinality validateCardinality(String artifactSdmName, String propertyName, Cardinality givenCard, ModelSupport model) {
        ArtifactDescriptor adesc = model.getArtifactDescriptor(artifactSdmName);
        if (adesc == null) return null;
        PropertyDescriptor pdesc = model.getPropertyDescriptor(artifactSdmName, propertyName);
        if (pdesc == null) return null;
        Cardinality modelCard = pdesc.getPropertyCardinality();
        if (givenCard != null && !givenCard.equals(modelCard)) {
            LogSupport.error(log, new L10nMigration("cardinality_mismatch", givenCard, propertyName, artifactSdmName, modelCard));
        }
        return modelCard;
    }


    /**
     * Maps an XMLBeans enum to a Java enum by upper-casing its text, which must then equal a
     * constant name or Enum.valueOf throws IllegalArgumentException. Null maps to null.
     */
    private <E extends Enum<E>> E convert(Class<E> clazz, StringEnumAbstractBase e) {
        if (e == null) return null;
        return Enum.valueOf(clazz, e.toString().toUpperCase());
    }
}
