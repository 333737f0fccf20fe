/*
 * Describes a migration task as a chain of localized labels, newest first. The constructors start
 * a one-entry chain, and subTask copies the parent's chain and puts a new label in front.
 * shortDesc returns that front label, while longDesc joins the whole chain so a nested task reads
 * from itself back to its outermost parent.
 */
package com.hp.systinet.soa.platform.migration;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.hp.systinet.localization.L10n;

public class TaskDescription {
    private List<String> list;
    private String shortName;

    public TaskDescription(L10n message) {
        this(message, null);
    }

    public TaskDescription(L10n message, String shortName) {
        // Arrays.asList gives a fixed-size list, which is why subTask copies it into a LinkedList
        // before adding to it.
        list = Arrays.asList(message.getString());
        this.shortName = shortName;
    }

    private TaskDescription(List<String> list) {
        this.list = list;
    }

    public TaskDescription subTask(L10n message) {
        LinkedList<String> clist = new LinkedList<String>(list);
        clist.addFirst(message.getString());
        return new TaskDescription(clist);
    }

    public String toString() {
        return shortDesc();
    }

    public String shortName() {
        return shortName;
    }

    public String shortDesc() {
        return list.get(0);
    }

    public String longDesc() {
        // Labels are joined front to back, so the chain ["Remove X", "Migrate Y"] gives "Remove X
        // <- Migrate Y"; a single label is returned unchanged.
        StringBuffer ret = new StringBuffer();
        for (String task : list) {
            if (ret.length() > 0)
                ret.append(" <- ");
            ret.append(task);
        }
        return ret.toString();
    }

    public static TaskDescription subTask(TaskDescription parentTask, L10n message) {
        // A null parent yields a new one-label root description instead of a nested one.
        return parentTask == null ? new TaskDescription(message) : parentTask.subTask(message);
    }
}
