/*
 * Turns an exact relationship file into an open one. It sets the state to open and the target
 * revisionTo to 0 in the file, and queues a subtask that strips the ?revision= suffix from the
 * matching href in the source artifact's revisions. It also replaces the index key with one whose
 * target revision is 0. Files in any other state are left untouched.
 */
package com.hp.systinet.soa.platform.migration.tasks;

import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.TaskDescription;
import com.hp.systinet.soa.platform.migration.impl.XPath;
import com.hp.systinet.soa.platform.migration.index.RelationKey;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.soa.platform.migration.resolvers.ArtifactInstanceResolver;
import com.hp.systinet.xmltransform.TransformRuleTextValueTransform;
import com.hp.systinet.xmltransform.XmlUtils;

import java.util.regex.Pattern;

import org.apache.xmlbeans.XmlObject;

/**
 * Converts exact target relationships to open ones. It changes relationship state, removes revision from it in relationship,
 * property and index.
 * 
 * 
 */
public class OpenRelationshipMigrateTask extends MigrateTaskBase {
	/**
	 * Captures everything before a trailing ?revision=N, so apps/u1?revision=4 yields group 1
	 * apps/u1; an href without the suffix does not match.
	 */
	private static Pattern REVISION_PATTERN=Pattern.compile("^(.*)\\?revision=\\d+$");

	public OpenRelationshipMigrateTask(TaskDescription taskDescription, InputResolver inputResolver) {
		super(taskDescription, inputResolver);
	}

	public void execute(ArchiveFile input, MigrateTaskQueue queue) {
		XmlObject instance = input.parseAsXml();

		// test for state
		XPath statePath = new XPath("http://systinet.com/2005/05/repository", "relationship", "state");
		// The file must contain a state element, and likewise each element read with [0] below; a
		// missing one makes the array access throw.
		String state = XmlUtils.getTextValue(instance.selectPath(statePath.toString())[0]);

		// The comparison ignores case, so EXACT is handled too.
		if ("exact".equalsIgnoreCase(state)) {
			// get paths
			String sourcePath = XmlUtils.getTextValue(instance.selectPath(new XPath("http://systinet.com/2005/05/repository",
					"relationship", "source", "path").toString())[0]);
			String targetPath = XmlUtils.getTextValue(instance.selectPath(new XPath("http://systinet.com/2005/05/repository",
					"relationship", "target", "path").toString())[0]);

			// compute property location
			String longType = XmlUtils.getTextValue(new XPath("http://systinet.com/2005/05/repository", "relationship",
					"type").toString(), instance, null);

			String useType = XmlUtils.getTextValue(new XPath("http://systinet.com/2005/05/repository", "relationship",
					"useType").toString(), instance, null);
			// check for relationship revision			
			int sourceRev=Integer.valueOf(XmlUtils.getTextValue(instance.selectPath(new XPath("http://systinet.com/2005/05/repository",
					"relationship", "source", "revision").toString())[0]));
			// The revision fields must hold integer text, otherwise Integer.valueOf throws
			// NumberFormatException.
			int sourceRevTo=Integer.valueOf(XmlUtils.getTextValue(instance.selectPath(new XPath("http://systinet.com/2005/05/repository",
					"relationship", "source", "revisionTo").toString())[0]));
			
			// Read before the revisionTo element is reset below, because the old value is needed
			// to find the property href and to name the old index key.
			int targetRevTo = Integer.valueOf(XmlUtils.getTextValue(instance.selectPath(new XPath("http://systinet.com/2005/05/repository",
					"relationship", "target", "revisionTo").toString())[0]));

 

			// set new state of relationship 
			new TransformRuleTextValueTransform(new XPath("http://systinet.com/2005/05/repository", "relationship",
					"state").toString(), ALL_PATTERN, "open").execute(instance);

			// remove revision from relation file itself
			new TransformRuleTextValueTransform(new XPath("http://systinet.com/2005/05/repository", "relationship",
					"target", "revisionTo").toString(), ALL_PATTERN, "0").execute(instance);
				
			// Strips a leading {namespace} part, so {ns}uses becomes uses; without a closing brace
			// indexOf gives -1 and the whole string is kept.
			String shortType=longType.substring(longType.indexOf("}")+1);
			
			XPath hrefPath=getRelationshipPath(shortType, useType, targetPath, targetRevTo);
			hrefPath=hrefPath.add("http://www.w3.org/1999/xlink","@href");			
			
		    // Built from the source path and the revision and revisionTo values read above, so the
		    // href update covers that range of source revisions.
		    ArtifactInstanceResolver resolver=new ArtifactInstanceResolver(sourcePath, sourceRev, sourceRevTo);
		    			    				
			TaskDescription tdesc=subTask(new L10nMigration("task.update.artifact.relations"));
			// Replaces the href text with capture group 1, which removes the revision suffix.
			queue.addTask(new XmlTransformMigrateTask(tdesc,
					new TransformRuleTextValueTransform(hrefPath.toString(), REVISION_PATTERN,
					"$1"),  resolver));

			// register update of relationship in index
			input.getIndexRegistry().updateRelationshipFile(new RelationKey(sourcePath, targetPath,
					shortType, useType, 0), new RelationKey(sourcePath,
					targetPath, shortType, useType, targetRevTo));
			// Only exact relationships reach this point, so only they mark the file dirty.
			input.setDirty(true);
		}
	}
}
