/*
 * Shared base for migration tasks: it holds the task description and input resolver, both required
 * to be non-null, an optional cleanup action, and helpers that build XPath expressions and XML
 * removal rules for relationship links inside an artifact descriptor. Subclasses call subTask to
 * label queued child tasks, isHistoric to classify inputs, and removeRelation or
 * getRelationshipPath, both of which match a link through getTargetPathCondition.
 */
package com.hp.systinet.soa.platform.migration.tasks;

import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.MigrateTask;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.impl.XPath;
import com.hp.systinet.xmltransform.TransformRuleXmlRemove;
import com.hp.systinet.xmltransform.XmlInstanceTransformRule;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.Validate;
import org.hp.systinet.localization.L10n;

/**
 * Base class for migration tasks.
 *
 */
public abstract class MigrateTaskBase implements MigrateTask {

    /**
     * Matches a whole single-line text value; text-value transforms use it so that the value is
     * replaced as a whole.
     */
    protected static Pattern ALL_PATTERN = Pattern.compile("^.*$");

    protected TaskDescription taskDescription;

    protected InputResolver inputResolver;

    /**
     * Null unless set through setCleanupAction.
     */
    protected Runnable cleanupAction;

    protected MigrateTaskBase(TaskDescription taskDescription, InputResolver inputResolver) {
        Validate.notNull(taskDescription);
        Validate.notNull(inputResolver);
        this.taskDescription = taskDescription;
        this.inputResolver = inputResolver;
    }

    /**
     * {@inheritDoc}
     */
    public TaskDescription getTaskDescription() {
        return taskDescription;
    }

    /**
     * {@inheritDoc}
     */
    public InputResolver getInputResolver() {
        return inputResolver;
    }

    /**
     * Builds a child description from this task's description, used to label tasks queued by
     * subclasses.
     */
    protected TaskDescription subTask(L10n msg) {
        return taskDescription.subTask(msg);
    }

    public Runnable getCleanupAction() {
        return cleanupAction;
    }

    public void setCleanupAction(Runnable cleanupAction) {
        this.cleanupAction = cleanupAction;
    }

    @Override
    public String toString() {
        return taskDescription.toString();
    }

    /**
     * True only for inputs stored under the revisions collection in the archive.
     */
    protected boolean isHistoric(ArchiveFile input) {
        return input.getPathInArchive().startsWith("/platform/collections/revisions");
    }

    protected String getTargetPathCondition(String targetPath, String useType, int rev) {
        return "[@xlink:href='" + targetPath.substring(1) + (rev > 0 ? "?revision=" + rev : "") + "'" +
                (useType != null ? " and @useType='" + useType + "'" : "") + "]";
    }

    /**
     * Returns three rules in order: remove the matching link inside the group, remove the group if
     * it is then empty, and remove a matching single-valued property. Running them in list order
     * lets the group rule see the group after the link is gone.
     */
    protected List<XmlInstanceTransformRule> removeRelation(String propertyName, String useType, String targetPath, int targetRevision) {
        List<XmlInstanceTransformRule> list = new LinkedList<XmlInstanceTransformRule>();
        // Declares the xlink prefix so that @xlink:href in the condition resolves.
        XPath desc = new XPath("http://systinet.com/2005/05/repository", "meta", "extensions", "descriptor").addNq("child::*").addNamespace("http://www.w3.org/1999/xlink", "xlink");

        String condition = getTargetPathCondition(targetPath, useType, targetRevision);

        XPath relationGroup = desc.add("http://systinet.com/2005/05/soa/model/propertyGroup", propertyName + "Group");
        XPath relationGroupInstance = relationGroup.addNq("child::*" + condition);

        TransformRuleXmlRemove removeRelationGroupInstance = new TransformRuleXmlRemove(relationGroupInstance.toString());
        list.add(removeRelationGroupInstance);

        // drop the group once it has no children left
        TransformRuleXmlRemove removeRelationGroup = new TransformRuleXmlRemove(relationGroup.toString());
        removeRelationGroup.setUnlessCondition(new XPath().addNq("child::*").toString());
        list.add(removeRelationGroup);

        // Covers the single-valued form, which sits directly under the descriptor child and
        // matches the same condition.
        XPath relationInstance = desc.add("http://systinet.com/2005/05/soa/model/property", propertyName + condition);
        TransformRuleXmlRemove removeRelationInstance = new TransformRuleXmlRemove(relationInstance.toString());
        list.add(removeRelationInstance);

        return list;
    }

    /**
     * Gives the path of the single-valued property element for one link; the group form that
     * removeRelation also handles is not included.
     */
    protected XPath getRelationshipPath(String propertyName, String useType, String targetPath, int targetRevision) {
        String condition = getTargetPathCondition(targetPath, useType, targetRevision);
        return new XPath("http://systinet.com/2005/05/repository", "meta", "extensions", "descriptor").addNq("child::*").addNamespace("http://www.w3.org/1999/xlink", "xlink").
                addNq("/").add("http://systinet.com/2005/05/soa/model/property", propertyName + condition);
    }
}
