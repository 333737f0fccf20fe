/*
 * Applies a fixed list of XML transform rules to each input's parsed instance. Every rule runs in
 * list order on the same in-memory instance, and the file is marked dirty if at least one rule
 * reports a change.
 */
package com.hp.systinet.soa.platform.migration.tasks;

import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.xmltransform.XmlInstanceTransformRule;

import java.util.Arrays;
import java.util.List;

import org.apache.xmlbeans.XmlObject;

/**
 * MigrateTask implementation which execute set of instance tranform rules to input Xml instance.
 */
public class XmlTransformMigrateTask extends MigrateTaskBase {

    /**
     * Rules run in this order, so a later rule sees the edits of earlier ones.
     */
    private List<? extends XmlInstanceTransformRule> xmlTransformRules;

    public void execute(ArchiveFile input, MigrateTaskQueue queue) {
        XmlObject instance = input.parseAsXml();
        for (XmlInstanceTransformRule ir : xmlTransformRules) {
            // A rule's true result means it changed the instance; once dirty, later false results
            // do not reset the flag.
            if (ir.execute(instance)) {
                input.setDirty(true);
            }
        }
    }

    public XmlTransformMigrateTask(TaskDescription taskDescription, XmlInstanceTransformRule xmlTransformRule, InputResolver inputResolver) {
        // Wraps the single rule in a one-element fixed-size list.
        this(taskDescription, Arrays.asList(xmlTransformRule), inputResolver);
    }

    public XmlTransformMigrateTask(TaskDescription taskDescription, List<? extends XmlInstanceTransformRule> xmlTransformRules, InputResolver inputResolver) {
        super(taskDescription, inputResolver);
        this.xmlTransformRules = xmlTransformRules;
    }

}
