/*
 * Migrates a platform image from the old data model to the new one by building lists of migration
 * tasks and running them on a task queue. init must run first: it reads the command-line options
 * and parses the model-changes document. migrate points the archive file factory at the image and
 * builds the old model support from the image's sc-merged-sdm.jar. It hands that model to the
 * fetcher and every processor, then runs three phases on one queue: pre-built-in tasks, the model
 * changes, then post-built-in tasks. It finishes by writing UUIDs, running cleanup actions and
 * disposing the factory. Pre-phase tasks mostly resolve artifacts through the old model,
 * post-phase tasks through the new one.
 */
package com.hp.systinet.soa.platform.migration;

import com.hp.systinet.lang.Executable;
import com.hp.systinet.platform.migration.model.xmlbeans.ModelChangesDocumentBean;
import com.hp.systinet.repository.sdm.desc.ArtifactDescriptor;
import com.hp.systinet.repository.sdm.desc.PropertyDescriptor;
import com.hp.systinet.soa.platform.migration.action.RemoveCollectionAction;
import com.hp.systinet.soa.platform.migration.fetcher.ModelChangesFetcherUnified;
import com.hp.systinet.soa.platform.migration.fetcher.ProcessorBase;
import com.hp.systinet.soa.platform.migration.impl.XPath;
import com.hp.systinet.soa.platform.migration.index.IndexRegistry;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.migration.queue.ConcurrentTaskQueue;
import com.hp.systinet.soa.platform.migration.queue.MigrateTaskQueue;
import com.hp.systinet.soa.platform.migration.queue.QueueExecutorCallback;
import com.hp.systinet.soa.platform.migration.queue.SequentialTaskQueue;
import com.hp.systinet.soa.platform.migration.resolvers.ArtifactTypeResolver;
import com.hp.systinet.soa.platform.migration.resolvers.ArtifactTypeUriResolver;
import com.hp.systinet.soa.platform.migration.resolvers.EnumeratingInputResolver;
import com.hp.systinet.soa.platform.migration.resolvers.RelationResolver;
import com.hp.systinet.soa.platform.migration.tasks.AssertionMigrateTask;
import com.hp.systinet.soa.platform.migration.tasks.BacServerMigrateTask;
import com.hp.systinet.soa.platform.migration.tasks.BirtReportMigrateTask;
import com.hp.systinet.soa.platform.migration.tasks.CustomTaskMigrateTask;
import com.hp.systinet.soa.platform.migration.tasks.CustomToolMigrateTask;
import com.hp.systinet.soa.platform.migration.tasks.FixDanglingRelationMigrateTask;
import com.hp.systinet.soa.platform.migration.tasks.FixTaxonomyUuidMigrateTask;
import com.hp.systinet.soa.platform.migration.tasks.ForceMultipleCardinalityMigrateTask;
import com.hp.systinet.soa.platform.migration.tasks.HandleDeletedRelationshipMigrateTask;
import com.hp.systinet.soa.platform.migration.tasks.HandleHistoryRevisionsMigrateTask;
import com.hp.systinet.soa.platform.migration.tasks.HandleMissingHeadMigrateTask;
import com.hp.systinet.soa.platform.migration.tasks.OpenRelationshipMigrateTask;
import com.hp.systinet.soa.platform.migration.tasks.PolicyReportMigrateTask;
import com.hp.systinet.soa.platform.migration.tasks.RemoveArtifactMigrateTask;
import com.hp.systinet.soa.platform.migration.tasks.ReplaceFileContentsMigrateTask;
import com.hp.systinet.soa.platform.migration.tasks.RevisionTimestampToMigrateTask;
import com.hp.systinet.soa.platform.migration.tasks.SpanRequiredRelationMigrateTask;
import com.hp.systinet.soa.platform.migration.tasks.SystemTaskMigrateTask;
import com.hp.systinet.soa.platform.migration.tasks.TargetUuidMigrateTask;
import com.hp.systinet.soa.platform.migration.tasks.UddiRegistryMigrateTask;
import com.hp.systinet.soa.platform.migration.tasks.XmlTransformMigrateTask;
import com.hp.systinet.soa.platform.model.ModelChangesUtils;
import com.hp.systinet.soa.platform.model.ModelSupport;
import com.hp.systinet.soa.tools.image.LogSupport;
import com.hp.systinet.soa.tools.image.Migrate;
import com.hp.systinet.soa.tools.image.migration.MigrationException;
import com.hp.systinet.soa.tools.image.migration.Migrator;
import com.hp.systinet.soa.tools.image.migration.MigratorAbstract;
import com.hp.systinet.soa.tools.sdm.namingstrategy.SdmNamingStrategy;
import com.hp.systinet.spring.ClassPathXmlApplicationContext;
import com.hp.systinet.xmltransform.TransformRuleTextValueTransform;
import com.hp.systinet.xmltransform.TransformRuleXmlInsert;
import com.hp.systinet.xmltransform.TransformRuleXmlRemove;
import com.hp.systinet.xmltransform.TransformRuleXmlRename;
import com.hp.systinet.xmltransform.XmlInstanceTransformRule;
import com.hp.systinet.xmltransform.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.xmlbeans.XmlObject;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.Resource;

/**
 * Migrator of the entire Systinet PLATFORM
 */
@Migrator.ImageDirectory("platform")
public class PlatformMigrator extends MigratorAbstract implements ApplicationContextAware {
    /**
     * Artifact type URI passed to the resolver of the custom tool task, alongside the
     * "toolArtifact" SDM name.
     */
    private static final String TOOL_URI = "urn:com:systinet:soa:model:artifacts:system:tool";
    /**
     * Names of system properties that getOldModelSupport sets while the old-model Spring context
     * is being built, and clears right afterwards.
     */
    private static final String SDMCONFIG_LOCATION_OVERRIDE_PROPERTY = "sdmconfig.ng.location";
    private static final String PROPERTYTYPES_LOCATION_SYS_PROPERTY = "propertytypes.location";
    private static final String LOGICAL_HIERARCHY_LOCATION = "logical.hierarchy.location";
    /**
     * Character encoding used for entry names when sc-merged-sdm.jar is opened in
     * extractFromScMergedSdm.
     */
    private static final String ZIP_CODE_PAGE = "Cp437";
    private static final String COLLECTION_MAPPING_OVERRIDE_PROPERTY = "com.hp.systinet.soa.filelocationholder.collectionMappingLocation.file";
    private static final String LEGACY_SDMCONFIG_OVERRIDE_PROPERTY = "com.hp.systinet.soa.filelocationholder.legacySdmConfigLocation.file";

    /**
     * Short task names. When specific tasks are requested, processList drops every task whose
     * description carries another short name, and TASK_MODEL_CHANGES alone gates the model-changes
     * phase in migrate.
     */
    private static final String TASK_MODEL_CHANGES = "ModelChanges";
    private static final String TASK_COPY_SDM = "CopySdm";
    private static final String TASK_FLATTEN_MISSING_REVISIONS = "FlattenMissingRevisions";
    private static final String TASK_REMOVE_EMPTY_GROUPS = "RemoveEmptyGroups";
    private static final String TASK_FIX_TAXONOMY_UUIDS = "FixTaxonomyUuids";
    private static final String TASK_REMOVE_MISSING_HEAD = "RemoveMissingHead";
    private static final String TASK_REMOVE_REPORTS = "RemoveReports";
    private static final String TASK_OPEN_FIXED_RELATIONS = "OpenFixedRelations";

    private static final Log log = LogFactory.getLog(PlatformMigrator.class);

    /**
     * Set through ApplicationContextAware; init and migrate both use it to load model-changes
     * resources, so it must be set before init runs.
     */
    private ApplicationContext ctx;

    /**
     * Walks the model-changes document in migrate; postInitFetchers gives it the old model before
     * any phase runs.
     */
    ModelChangesFetcherUnified fetcher;

    /**
     * Each processor gets the same old model support as the fetcher in postInitFetchers.
     */
    private List<ProcessorBase> processors;

    /**
     * Created fresh in each migrate call, concurrent or sequential depending on the -c option, and
     * shared by all three phases.
     */
    private MigrateTaskQueue taskQueue;

    /**
     * Model-changes document parsed in init; migrate reads its model changes only when that phase
     * is requested.
     */
    private ModelChangesDocumentBean doc;

    /**
     * Value of the -m option, null when absent; it selects a custom model-changes document and is
     * also copied into the image.
     */
    private String customModelChanges;
    private boolean concurrent;
    /**
     * Null means every task runs; otherwise only tasks whose short names are in this set survive
     * the filter.
     */
    private Set<String> requestedTasks;

    /**
     * Built lazily and cached by getOldModelSupport from files inside the image, so it is null
     * until migrate calls postInitFetchers. The pre-phase task builders depend on it.
     */
    private ModelSupport oldModelSupport;
    /**
     * Injected model of the target platform; the post-phase builders and several pre-phase
     * resolvers read artifact descriptors from it.
     */
    private ModelSupport newModelSupport;

    private IndexRegistry indexRegistry;
    private ArchiveFileFactory archiveFileFactory;
    private SdmNamingStrategy sdmNamingStrategy;

    @Autowired
    public void setModelChangesFetcher(ModelChangesFetcherUnified fetcher) {
        this.fetcher = fetcher;
    }

    @Autowired
    public void setProcessors(List<ProcessorBase> processors) {
        this.processors = processors;
    }

    public void setIndexRegistry(IndexRegistry indexRegistry) {
        this.indexRegistry = indexRegistry;
    }

    public void setArchiveFileFactory(ArchiveFileFactory archiveFileFactory) {
        this.archiveFileFactory = archiveFileFactory;
    }

    public void setNewModelSupport(ModelSupport newModelSupport) {
        this.newModelSupport = newModelSupport;
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        ctx = applicationContext;
    }

    public void setSdmNamingStrategy(SdmNamingStrategy sdmNamingStrategy) {
        this.sdmNamingStrategy = sdmNamingStrategy;
    }

    /**
     * The -c option only needs to be present, while -m carries a value. The document is parsed
     * with ctx, so setApplicationContext has to happen before this call.
     */
    public void init(Migrate.Options opts) {
        concurrent = opts.ext.containsKey("c");
        customModelChanges = (String) opts.ext.get("m");
        requestedTasks = opts.requestedTasks;
        doc = ModelChangesUtils.parseModelChanges(ctx, customModelChanges);
    }

    /**
     * Tasks that run after the model changes, on data already in the new model. They are added to
     * the queue in this list order.
     */
    private List<MigrateTask> getPostBuiltinTasks() {
        List<MigrateTask> ret = new ArrayList<MigrateTask>();
        ret.add(createSystemTaskMigrateTask());
        ret.add(createCustomTaskMigrateTask());
        ret.add(createCustomToolMigrateTask());
        ret.add(createBirtReportMigrateTask());
        ret.addAll(createDomainMigrateTask());
        ret.addAll(createRevisionTimestampToMigrateTask());
        ret.add(createTargetUuidMigrateTask());
        ret.addAll(createSpanRequiredRelationsMigrateTask());
        ret.add(createFixDanglingRelationMigrateTask());
        return ret;
    }

    /**
     * One task covers every relation, using a RelationResolver built with no arguments and the new
     * model.
     */
    private MigrateTask createFixDanglingRelationMigrateTask() {
        TaskDescription tdesc = new TaskDescription(new L10nMigration("task.fix.dangling.relations"));
        RelationResolver resolver = new RelationResolver();
        return new FixDanglingRelationMigrateTask(tdesc, newModelSupport, resolver);
    }

    /**
     * Creates one task per outgoing required relation of every new-model artifact type; incoming
     * relations and optional ones are skipped. For example, a type with two required outgoing
     * relations and one optional one yields two tasks, each resolving that relation name on that
     * artifact type.
     */
    private List<MigrateTask> createSpanRequiredRelationsMigrateTask() {
        List<MigrateTask> ret = new ArrayList<MigrateTask>();

        for (ArtifactDescriptor ad : newModelSupport.enumerateArtifactDescriptors()) {
            List<PropertyDescriptor> list = ad.enumerateRelations();
            for (PropertyDescriptor pdesc : list) {
                if (!pdesc.isIncomingRelationship() && pdesc.getPropertyCardinality().isRequired()) {
                    TaskDescription tdesc = new TaskDescription(L10nMigration.getMessage("task.span.required.relation", pdesc.getSdmName(), ad.getSdmName()));
                    ret.add(new SpanRequiredRelationMigrateTask(tdesc, ad.getSdmName(), pdesc.getSdmName(), newModelSupport, new RelationResolver(pdesc.getSdmName(), ad.getSdmName())));
                }
            }
        }

        return ret;
    }

    /**
     * Looks up the BIRT report artifact in the new model and builds one task for it. The resolver
     * is given both true flags, which createRevisionTimestampToMigrateTask splits into a head-only
     * and a history-only resolver.
     */
    private MigrateTask createBirtReportMigrateTask() {
        ArtifactDescriptor ad = newModelSupport.getArtifactDescriptor("hpsoaBirtReportArtifact");
        ArtifactTypeResolver resolver = new ArtifactTypeResolver(newModelSupport, ad.getSdmName(), true, true);
        TaskDescription tdesc = new TaskDescription(L10nMigration.getMessage("task.transformData.name", ad.getSdmName()));
        return new BirtReportMigrateTask(tdesc, resolver, newModelSupport);
    }

    /**
     * Tasks that run before the model changes, while the image still holds old-model data. They
     * use oldModelSupport, so this list may only be built after postInitFetchers.
     */
    private List<MigrateTask> getPreBuiltinTasks() {
        List<MigrateTask> ret = new ArrayList<MigrateTask>();
        ret.add(createReplaceSdmConfigMigrateTask());
        ret.addAll(createRemoveHeadlessMigrateTask());
        ret.add(createPolicyReportMigrateTask());
        ret.add(createAssertionMigrateTask());
        ret.add(createUddiRegistryMigrateTask());
        ret.add(createBacServerMigrateTask());
        ret.add(createRemoveReportArtifactsMigrateTask());
        ret.addAll(createHandleMissingRevisions());
        ret.addAll(createHandleDeletedRelations());
        ret.add(createOpenRelationshipsMigrateTask());
        ret.addAll(createRemoveEmptyGroups());
        ret.add(createFixTaxonomyUuidMigrateTask());
        // Forces contactRole to multiple cardinality on each concrete subtype of contactArtifact
        // that listChildren finds, plus contactArtifact itself if it is concrete.
        ret.addAll(createForceMultipleCardinalityMigrateTask(listChildren(oldModelSupport, "contactArtifact"), "contactRole"));
        ret.addAll(createFixDailyIntervalMigrateTask());
        ret.addAll(createFixEmptyLocationMigrateTask());
        // Only taxonomyArtifact is fixed here, for its name and description properties.
        ret.addAll(createHandleInvalidLangMigrateTask(Arrays.asList("taxonomyArtifact"), Arrays.asList("name", "description")));
        ret.addAll(createTrimLongDescriptionsMigrateTask());
        return ret;
    }

    /**
     * Builds one trim task per old-model artifact type, cutting the description property to a
     * maximum length. The length defaults to 25000 characters and can be overridden by the
     * platform.repository.max.description.length property in the image's
     * configuration-properties.xml.
     */
    private List<MigrateTask> createTrimLongDescriptionsMigrateTask() {
        int maxLength = 25000;
        ArchiveFile cfg = archiveFileFactory.create("/configuration/configuration-properties.xml");
        // A missing configuration file and a missing property both keep the default and log it.
        if (!cfg.exists()) {
            LogSupport.info(log, new L10nMigration("description.trim.default", maxLength));
        } else {
            XmlObject cfgInstance = cfg.parseAsXml();
            XmlObject[] objs = cfgInstance.selectPath("configuration/property[@name='platform.repository.max.description.length']/@value");
            if (objs.length == 0) {
                LogSupport.info(log, new L10nMigration("description.trim.default", maxLength));
            } else { 
                // Only the first matching value is used. A non-numeric value makes Integer.valueOf
                // throw NumberFormatException, which aborts task building.
                maxLength = Integer.valueOf(XmlUtils.getTextValue(objs[0]));
            }
        }

        // Keeps the first maxLength characters through group 1, and DOTALL lets line breaks count
        // as characters. With maxLength 3, "abcdef" becomes "abc", while "ab" is matched whole and
        // stays as it is. An empty value has no character for the group to match, so the pattern
        // does not match it.
        Pattern trimPattern = Pattern.compile("^(.{1," + maxLength + "}).*$", Pattern.DOTALL);

        List<MigrateTask> ret = new ArrayList<MigrateTask>();
        for (final ArtifactDescriptor adesc : oldModelSupport.enumerateArtifactDescriptors()) {
            TaskDescription tdesc = new TaskDescription(new L10nMigration("task.trim.description", adesc.getSdmName()));
            // Base path to the artifact element of this type inside the descriptor extensions of
            // the repository meta data; the description path is built on it.
            final XPath desc = new XPath("http://systinet.com/2005/05/repository", "meta", "extensions", "descriptor")
                    .add("http://systinet.com/2005/05/soa/model/artifact", adesc.getSdmName());
            
            TransformRuleTextValueTransform trim = new TransformRuleTextValueTransform(
                    desc.add("http://systinet.com/2005/05/soa/model/propertyGroup", "descriptionGroup")
                        .add("http://systinet.com/2005/05/soa/model/property", "description")
                        .toString(),
                    trimPattern, "$1");
            // The resolver is given both true flags, which createRevisionTimestampToMigrateTask
            // splits into a head-only and a history-only resolver.
            ArtifactTypeResolver resolver = new ArtifactTypeResolver(oldModelSupport, adesc.getSdmName(), true, true);
            ret.add(new XmlTransformMigrateTask(tdesc, trim, resolver));
        }
        return ret;
    }

    /**
     * Builds one rename rule per property, each targeting the lang attributes of that property
     * anywhere under the descriptor's child element and giving them the xml:lang name. All
     * artifacts in arts then get one task each, sharing that same rule list. With arts
     * [taxonomyArtifact] and props [name, description], the result is one task carrying two rules.
     */
    private List<MigrateTask> createHandleInvalidLangMigrateTask(List<String> arts, List<String> props) {
        // Comma-joined property names, used only in the task's localized description.
        final String propList = StringUtils.join(props, ",");
        final XPath desc = new XPath("http://systinet.com/2005/05/repository", "meta", "extensions", "descriptor")
                    .addNq("child::*");

        List<XmlInstanceTransformRule> list = new ArrayList<XmlInstanceTransformRule>();
        for (String prop : props) {
            list.add(new TransformRuleXmlRename(
                    desc.addNq(".//").add("http://systinet.com/2005/05/soa/model/property", prop).addNq("@lang").toString(),
                    new QName("http://www.w3.org/XML/1998/namespace", "lang", "xml")));
        }
        List<MigrateTask> ret = new ArrayList<MigrateTask>();
        for (String art : arts) {
            TaskDescription tdesc = new TaskDescription(new L10nMigration("task.fix.lang.attribute", art, propList));
            ArtifactTypeResolver resolver = new ArtifactTypeResolver(oldModelSupport, art, true, true);
            ret.add(new XmlTransformMigrateTask(tdesc, list, resolver));

        }
        return ret;
    }

    /**
     * Only artifact types that include the dataAttachmentProperties group get a task, which
     * removes their location property.
     */
    private List<MigrateTask> createFixEmptyLocationMigrateTask() {
        List<MigrateTask> ret = new ArrayList<MigrateTask>();

        for (ArtifactDescriptor adesc : oldModelSupport.enumerateArtifactDescriptors()) {
            if (adesc.includesPropertyGroup("dataAttachmentProperties")) {
                TaskDescription tdesc = new TaskDescription(new L10nMigration("task.fix.empty.location", adesc.getSdmName()));

                XPath lp = new XPath("http://systinet.com/2005/05/repository", "meta", "extensions", "descriptor")
                        .add("http://systinet.com/2005/05/soa/model/artifact", adesc.getSdmName())
                        .add("http://systinet.com/2005/05/soa/model/property", "location");

                TransformRuleXmlRemove removeLocation = new TransformRuleXmlRemove(lp.toString());
                // The unless condition spares location elements with non-empty text, so only empty
                // ones are removed.
                removeLocation.setUnlessCondition(".[text()!='']");

                ArtifactTypeResolver resolver = new ArtifactTypeResolver(oldModelSupport, adesc.getSdmName(), true, true);
                ret.add(new XmlTransformMigrateTask(tdesc, removeLocation, resolver));
            }
        }

        return ret;
    }

    /**
     * For each old-model artifact type, collects two remove rules per property of type
     * dailyInterval: they delete xsi:nil attributes from the from and to children. A task is
     * created only when the type has at least one such property.
     */
    private List<MigrateTask> createFixDailyIntervalMigrateTask() {
        List<MigrateTask> ret = new ArrayList<MigrateTask>();
        for (ArtifactDescriptor adesc : oldModelSupport.enumerateArtifactDescriptors()) {
            List<XmlInstanceTransformRule> list = new ArrayList<XmlInstanceTransformRule>();
            for (PropertyDescriptor pdesc : adesc.enumerateProperties()) {
                if (pdesc.getPropertyTypeDescriptor().getName().equals("dailyInterval")) {
                    // Prefixes p, pt and xsi are bound here so the string paths below can use
                    // them.
                    XPath path = new XPath().addNamespace("http://systinet.com/2005/05/soa/model/property", "p")
                            .addNamespace("http://systinet.com/2005/05/soa/model/property/type", "pt")
                            .addNamespace("http://www.w3.org/2001/XMLSchema-instance", "xsi")
                            .addNq("//p:" + pdesc.getSdmName());

                    list.add(new TransformRuleXmlRemove(path.addNq("pt:from/@xsi:nil").toString()));
                    list.add(new TransformRuleXmlRemove(path.addNq("pt:to/@xsi:nil").toString()));
                }
            }
            if (!list.isEmpty()) {
                TaskDescription tdesc = new TaskDescription(new L10nMigration("task.fix.dailyInterval", adesc.getSdmName()));
                ArtifactTypeResolver resolver = new ArtifactTypeResolver(oldModelSupport, adesc.getSdmName(), true, true);
                ret.add(new XmlTransformMigrateTask(tdesc, list, resolver));
            }
        }
        return ret;
    }

    /**
     * Returns the names of concrete artifact types for a given name. If it names an artifact type,
     * the result is its non-abstract children followed by the type itself if that is concrete. If
     * it names a property group, the result is every artifact type that includes the group.
     * Otherwise it is empty. For an abstract type with concrete children A and B, the result is
     * [A, B].
     */
    public static List<String> listChildren(ModelSupport modelSupport, String sdmName) {
        List<String> ret = new ArrayList<String>();
        ArtifactDescriptor adesc = modelSupport.getArtifactDescriptor(sdmName);
        if (adesc != null) {
            for (ArtifactDescriptor desc : adesc.getChildrenArtifacts()) {
                if (!desc.isAbstract()) {
                    ret.add(desc.getSdmName());
                }
            }
            if (!adesc.isAbstract()) {
                ret.add(adesc.getSdmName());
            }
        } else if (modelSupport.getPropertyGroupDescriptor(sdmName) != null) {
            for (ArtifactDescriptor desc : modelSupport.enumerateArtifactDescriptors()) {
                if (desc.includesPropertyGroup(sdmName)) {
                    ret.add(desc.getSdmName());
                }
            }
        }
        return ret;
    }

    /**
     * One task per artifact name, each resolving that type in the old model; an empty name list
     * gives no tasks.
     */
    private List<MigrateTask> createForceMultipleCardinalityMigrateTask(List<String> artifactSdmNames, String propName) {
        List<MigrateTask> ret = new ArrayList<MigrateTask>();
        for (String artifactSdmName : artifactSdmNames) {
            TaskDescription tdesc = new TaskDescription(new L10nMigration("task.force.group", propName, artifactSdmName));
            ArtifactTypeResolver resolver = new ArtifactTypeResolver(oldModelSupport, artifactSdmName, true, true);
            ret.add(new ForceMultipleCardinalityMigrateTask(tdesc, artifactSdmName, propName, resolver));
        }
        return ret;
    }

    /**
     * One task per old-model artifact type, tagged TASK_REMOVE_MISSING_HEAD. Its resolver uses the
     * flags false, true, the combination createRevisionTimestampToMigrateTask names history.
     */
    private List<MigrateTask> createRemoveHeadlessMigrateTask() {
        List<MigrateTask> ret = new ArrayList<MigrateTask>();

        for (ArtifactDescriptor ad : oldModelSupport.enumerateArtifactDescriptors()) {
            TaskDescription tdesc = new TaskDescription(new L10nMigration("task.remove.missing.head", ad.getSdmName()), TASK_REMOVE_MISSING_HEAD);

            ArtifactTypeResolver resolver = new ArtifactTypeResolver(oldModelSupport, ad.getSdmName(), false, true);
            ret.add(new HandleMissingHeadMigrateTask(tdesc, oldModelSupport, resolver));
        }

        return ret;
    }

    private MigrateTask createTargetUuidMigrateTask() {
        TaskDescription tdesc = new TaskDescription(new L10nMigration("task.add.targetUuid"));
        RelationResolver resolver = new RelationResolver();
        return new TargetUuidMigrateTask(tdesc, resolver);
    }

    /**
     * Creates two tasks per new-model artifact type. The first is a RevisionTimestampToMigrateTask
     * on history revisions. The second is an insert that adds a timestampTo element with a fixed
     * value right after the revision timestamp of head revisions.
     */
    private List<MigrateTask> createRevisionTimestampToMigrateTask() {
        List<MigrateTask> ret = new ArrayList<MigrateTask>();

        final String max = "292278994-08-17T07:12:55.807Z";

        for (ArtifactDescriptor ad : newModelSupport.enumerateArtifactDescriptors()) {
            TaskDescription tdesc = new TaskDescription(new L10nMigration("task.add.revisionTimestampTo", ad.getSdmName()));

            // Flags false, true select the resolver named history here, and true, false the one
            // named head below; both tasks share tdesc.
            ArtifactTypeResolver history = new ArtifactTypeResolver(newModelSupport, ad.getSdmName(), false, true);
            ret.add(new RevisionTimestampToMigrateTask(tdesc, history));

            ArtifactTypeResolver head = new ArtifactTypeResolver(newModelSupport, ad.getSdmName(), true, false);
            TransformRuleXmlInsert insert = new TransformRuleXmlInsert(
                    new XPath("http://systinet.com/2005/05/repository", "meta", "revision", "timestamp").toString(),
                    XmlUtils.xmlTextElement("http://systinet.com/2005/05/repository", "r", "timestampTo", max),
                    TransformRuleXmlInsert.XmlPosition.AFTER);
            ret.add(new XmlTransformMigrateTask(tdesc, insert, head));
        }

        return ret;
    }

    /**
     * Inserts a domainId element before the type element of each new-model artifact type. The
     * value is topLevelDomain when the descriptor carries the sdm.artifact.topLevelDomain
     * annotation, and defaultDomain otherwise, whatever the annotation's value.
     */
    private List<MigrateTask> createDomainMigrateTask() {
        List<MigrateTask> ret = new ArrayList<MigrateTask>();
        for (ArtifactDescriptor ad : newModelSupport.enumerateArtifactDescriptors()) {
            TaskDescription tdesc = new TaskDescription(new L10nMigration("task.add.domain", ad.getSdmName()));
            ArtifactTypeResolver resolver = new ArtifactTypeResolver(newModelSupport, ad.getSdmName(), true, true);
            String domain = ad.getAnnotations().get("sdm.artifact.topLevelDomain") != null ? "topLevelDomain" : "defaultDomain";
            
            TransformRuleXmlInsert insert = new TransformRuleXmlInsert(
                    new XPath("http://systinet.com/2005/05/repository", "meta", "type").toString(),
                    XmlUtils.xmlTextElement("http://systinet.com/2005/05/repository", "r", "domainId", domain),
                    TransformRuleXmlInsert.XmlPosition.BEFORE);
            ret.add(new XmlTransformMigrateTask(tdesc, insert, resolver));
        }
        return ret;
    }

    /**
     * One task per old-model artifact type, tagged TASK_FLATTEN_MISSING_REVISIONS. It uses the
     * two-argument resolver constructor and passes false to the task.
     */
    private List<MigrateTask> createHandleMissingRevisions() {
        List<MigrateTask> ret = new ArrayList<MigrateTask>();

        for (ArtifactDescriptor ad : oldModelSupport.enumerateArtifactDescriptors()) {
            TaskDescription tdesc = new TaskDescription(new L10nMigration("task.missing.revisions", ad.getSdmName()), TASK_FLATTEN_MISSING_REVISIONS);
            ret.add(new HandleHistoryRevisionsMigrateTask(tdesc, false, new ArtifactTypeResolver(oldModelSupport, ad.getSdmName())));
        }

        return ret;
    }

    /**
     * One task per old-model artifact type, handed the old model so it can inspect that type's
     * relationships.
     */
    private List<MigrateTask> createHandleDeletedRelations() {
        List<MigrateTask> ret = new ArrayList<MigrateTask>();

        for (ArtifactDescriptor ad : oldModelSupport.enumerateArtifactDescriptors()) {
            TaskDescription tdesc = new TaskDescription(new L10nMigration("task.deleted.relations", ad.getSdmName()));
            ret.add(new HandleDeletedRelationshipMigrateTask(tdesc, oldModelSupport, new ArtifactTypeResolver(oldModelSupport, ad.getSdmName(), true, true)));
        }

        return ret;
    }

    /**
     * Removes, from each old-model artifact type, group elements one level below the artifact
     * element that have no child elements. A group here is an element in the propertyGroup
     * namespace or in no namespace whose local name ends with "Group".
     */
    private List<MigrateTask> createRemoveEmptyGroups() {
        List<MigrateTask> ret = new ArrayList<MigrateTask>();

        for (ArtifactDescriptor ad : oldModelSupport.enumerateArtifactDescriptors()) {
            TaskDescription tdesc = new TaskDescription(new L10nMigration("task.remove.empty.groups", ad.getSdmName()), TASK_REMOVE_EMPTY_GROUPS);
            ArtifactTypeResolver resolver = new ArtifactTypeResolver(oldModelSupport, ad.getSdmName(), true, true);
            XPath xPath = new XPath("http://systinet.com/2005/05/repository", "meta", "extensions", "descriptor")
                    .addNq("*/*[(namespace-uri()='http://systinet.com/2005/05/soa/model/propertyGroup' or namespace-uri()='')and ends-with(local-name(), \"Group\") and not(*)]");
            ret.add(new XmlTransformMigrateTask(tdesc, new TransformRuleXmlRemove(xPath.toString()), resolver));
        }

        return ret;
    }

    /**
     * A single task for the whole image, tagged TASK_FIX_TAXONOMY_UUIDS; taxonomyArtifact is named
     * only in its description.
     */
    private MigrateTask createFixTaxonomyUuidMigrateTask() {
        TaskDescription tdesc = new TaskDescription(new L10nMigration("task.fix.taxonomy.uuids", "taxonomyArtifact"), TASK_FIX_TAXONOMY_UUIDS);
        return new FixTaxonomyUuidMigrateTask(tdesc, oldModelSupport);
    }

    /**
     * Deletes reportArtifact artifacts through a head-only resolver, flags true, false. The
     * attached cleanup action runs after all phases, when migrate calls
     * taskQueue.performCleanupActions, using the same index registry.
     */
    private MigrateTask createRemoveReportArtifactsMigrateTask() {
        TaskDescription tdesc = new TaskDescription(new L10nMigration("task.delete.artifact", "reportArtifact"), TASK_REMOVE_REPORTS);
        RemoveArtifactMigrateTask removeTask = new RemoveArtifactMigrateTask(tdesc, Collections.singleton(null), new ArtifactTypeResolver(oldModelSupport, "reportArtifact", true, false));
        removeTask.setCleanupAction(new RemoveCollectionAction("reportArtifact", oldModelSupport, indexRegistry));
        return removeTask;
    }

    /**
     * A single task over all relations, tagged TASK_OPEN_FIXED_RELATIONS.
     */
    private MigrateTask createOpenRelationshipsMigrateTask() {
        TaskDescription tdesc = new TaskDescription(new L10nMigration("task.open.relationship"), TASK_OPEN_FIXED_RELATIONS);
        return new OpenRelationshipMigrateTask(tdesc, new RelationResolver());
    }

    /**
     * Resolves businessPolicyArtifact in the old model; the naming strategy is passed on to the
     * task.
     */
    private MigrateTask createPolicyReportMigrateTask() {
        String artifactSdmName = "businessPolicyArtifact";

        ArtifactTypeResolver resolver = new ArtifactTypeResolver(oldModelSupport, artifactSdmName, true, false);
        TaskDescription tdesc = new TaskDescription(L10nMigration.getMessage("task.transformData.name", artifactSdmName));

        return new PolicyReportMigrateTask(tdesc, resolver, oldModelSupport, sdmNamingStrategy);
    }

    /**
     * The resolver looks up the artifact type in the new model, while the task itself receives the
     * old model.
     */
    private MigrateTask createAssertionMigrateTask() {
        TaskDescription tdesc = new TaskDescription(L10nMigration.getMessage("task.transformData.name", "assertionArtifact"));
        ArtifactTypeResolver resolver = new ArtifactTypeResolver(newModelSupport, "assertionArtifact", true, false);
        return new AssertionMigrateTask(tdesc, resolver, oldModelSupport);
    }

    private MigrateTask createSystemTaskMigrateTask() {
        TaskDescription tdesc = new TaskDescription(L10nMigration.getMessage("task.transformData.name", "taskArtifact"));
        ArtifactTypeResolver resolver = new ArtifactTypeResolver(newModelSupport, "taskArtifact", true, false);
        return new SystemTaskMigrateTask(tdesc, resolver, oldModelSupport, newModelSupport);
    }

    /**
     * Unlike the other transform tasks, the resolver also gets the archive file factory, the index
     * registry and TOOL_URI, so tool artifacts are matched by type URI as well as SDM name.
     */
    private MigrateTask createCustomToolMigrateTask() {
        TaskDescription tdesc = new TaskDescription(L10nMigration.getMessage("task.transformData.name", "toolArtifact"));
        ArtifactTypeUriResolver resolver = new ArtifactTypeUriResolver(archiveFileFactory, indexRegistry, newModelSupport, "toolArtifact", TOOL_URI, true, false);
        return new CustomToolMigrateTask(tdesc, resolver, oldModelSupport, newModelSupport);
    }

    private MigrateTask createCustomTaskMigrateTask() {
        TaskDescription tdesc = new TaskDescription(L10nMigration.getMessage("task.transformData.name", "taskArtifact"));
        ArtifactTypeResolver resolver = new ArtifactTypeResolver(newModelSupport, "taskArtifact", true, false);
        return new CustomTaskMigrateTask(tdesc, resolver, oldModelSupport, newModelSupport);
    }

    private MigrateTask createUddiRegistryMigrateTask() {
        TaskDescription tdesc = new TaskDescription(L10nMigration.getMessage("task.transformData.name", "uddiRegistryArtifact"));
        ArtifactTypeResolver resolver = new ArtifactTypeResolver(newModelSupport, "uddiRegistryArtifact", true, false);
        return new UddiRegistryMigrateTask(tdesc, resolver, oldModelSupport, newModelSupport, archiveFileFactory, indexRegistry);
    }

    private MigrateTask createBacServerMigrateTask() {
        TaskDescription tdesc = new TaskDescription(L10nMigration.getMessage("task.transformData.name", "bacServerArtifact"));
        ArtifactTypeResolver resolver = new ArtifactTypeResolver(newModelSupport, "bacServerArtifact", true, false);
        return new BacServerMigrateTask(tdesc, resolver, oldModelSupport, newModelSupport, archiveFileFactory, indexRegistry);
    }

    /**
     * Replaces the image's platform/conf/sdm.xml with the classpath resource /sdm/sdm-runtime.xml.
     * The Executable defers opening the stream until the task calls it. The method is protected so
     * subclasses can supply a different replacement.
     */
    protected MigrateTask createReplaceSdmConfigMigrateTask() {
        EnumeratingInputResolver sdmConfigResolver = new EnumeratingInputResolver(archiveFileFactory.create("platform/conf/sdm.xml"));
        return new ReplaceFileContentsMigrateTask(
                new TaskDescription(new L10nMigration("task.update.sdm"), TASK_COPY_SDM),
                sdmConfigResolver,
                new Executable<InputStream>() {
                    public InputStream execute() {
                        return PlatformMigrator.class.getResourceAsStream("/sdm/sdm-runtime.xml");
                    }
                });
    }

    /**
     * Declares the options init reads back from opts.ext: the flag "c" (long name concurrent) and
     * "m" (long name model-changes), which takes an argument. OptionBuilder keeps its settings in
     * static state and create resets it, so each option's with* calls must be followed by its own
     * create before the next option starts.
     */
    public List<Option> getRecognizedOptions() {
        List<Option> ret = new ArrayList<Option>();

        OptionBuilder.withDescription(new L10nMigration("migrate.param.concurrent").getString());
        OptionBuilder.withLongOpt("concurrent");
        ret.add(OptionBuilder.create("c"));

        OptionBuilder.withArgName("model-changes");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(new L10nMigration("migrate.param.custom").getString());
        OptionBuilder.withLongOpt("model-changes");
        ret.add(OptionBuilder.create("m"));

        return ret;
    }

    /**
     * Runs the whole migration and returns false if any step reports failure; a failed step does
     * not stop later phases. Exceptions propagate, but the archive file factory is still disposed.
     */
    public boolean migrate(File imageRootDir) {
        boolean success = true;

        // A failed copy of the custom model changes into the image only marks the result as
        // failed; the migration goes on.
        if (!ModelChangesUtils.copyToImage(customModelChanges, imageRootDir)) {
            success = false;
        }

        // The image root has to be set before any task is built, because builders such as
        // createTrimLongDescriptionsMigrateTask already read archive files.
        archiveFileFactory.setImageRoot(imageRootDir);
        // Creates the old model and shares it with the fetcher and processors. It must come before
        // getPreBuiltinTasks, which reads oldModelSupport.
        postInitFetchers(imageRootDir);

        if (concurrent) {
            taskQueue = new ConcurrentTaskQueue(archiveFileFactory.create("platform"));
        } else {
            taskQueue = new SequentialTaskQueue(archiveFileFactory.create("platform"));
        }

        try {
            if (!processList(getPreBuiltinTasks())) {
                success = false;
            }

            // --- MODEL CHANGES
            if (requestedTasks == null || requestedTasks.contains(TASK_MODEL_CHANGES)) {
                // A custom resource is looked up only when -m was given; otherwise the fetcher
                // gets null and works from doc alone.
                Resource modelChangesResource = customModelChanges != null ? ModelChangesUtils.getCustomModelChangesResource(customModelChanges, ctx) : null;
                // The fetcher queues tasks for the model changes, and the callback runs everything
                // queued so far with taskQueue.process, ignoring the explicit-commit flag.
                if (!fetcher.processElements(doc.getModelChanges(), modelChangesResource, taskQueue, fetcher, new QueueExecutorCallback() {
                    public boolean executeQueue(MigrateTaskQueue taskQueue, boolean explicitCommitRequested) {
                        return taskQueue.process();
                    }}))
                {
                    success = false;
                }
            }

            if (!processList(getPostBuiltinTasks())) {
                success = false;
            }

            // Runs only after all three phases have been processed, so the UUIDs and cleanup
            // actions see the final state.
            indexRegistry.writeUuids();
            taskQueue.performCleanupActions();
        } finally {
            // The factory is disposed last, because writing UUIDs and running cleanup actions may
            // still touch archive files; also when a phase throws, so no stale state is kept.
            archiveFileFactory.dispose();
        }

        return success;
    }

    /**
     * Executes given list of tasks on task queue.
     *
     * @param tasks tasks to execute
     * @return false if one or more tasks did not succeed, true otherwise
     */
    private boolean processList(List<MigrateTask> tasks) {
        // Removes the filtered-out tasks from the caller's list in place, which is harmless
        // because each getter builds a fresh list. With requestedTasks {"CopySdm"}, only the sdm
        // replacement task survives the pre-phase list.
        if (requestedTasks != null) {
            filter(tasks, requestedTasks);
        }
        for (MigrateTask task : tasks) {
            taskQueue.addTask(task);
        }
        // Tasks from earlier phases were already processed, so this runs only what was just added;
        // its result becomes this phase's success value.
        return taskQueue.process();
    }

    /**
     * Uses the iterator's remove so entries can be dropped while the list is being walked.
     */
    private void filter(List<MigrateTask> tasks, Set<String> shortNames) {
        Iterator<MigrateTask> it = tasks.iterator();
        while (it.hasNext()) {
            String name = it.next().getTaskDescription().shortName();
            if (!shortNames.contains(name)) {
                it.remove();
            }
        }
    }

    /**
     * Maps short names to localized descriptions. Each entry except TASK_MODEL_CHANGES names a
     * short name that a task builder attaches, and TASK_MODEL_CHANGES is checked directly in
     * migrate.
     */
    public Map<String, String> getRecognizedTasks() {
        HashMap<String, String> ret = new HashMap<String, String>();
        ret.put(TASK_MODEL_CHANGES, new L10nMigration("task.modelchanges").getString());
        ret.put(TASK_COPY_SDM, new L10nMigration("task.copysdm").getString());
        ret.put(TASK_FLATTEN_MISSING_REVISIONS, new L10nMigration("task.flatten").getString());
        ret.put(TASK_REMOVE_EMPTY_GROUPS, new L10nMigration("task.removeempty").getString());
        ret.put(TASK_REMOVE_REPORTS, new L10nMigration("task.removereports").getString());
        ret.put(TASK_OPEN_FIXED_RELATIONS, new L10nMigration("task.openfixed").getString());
        ret.put(TASK_REMOVE_MISSING_HEAD, new L10nMigration("task.missinghead").getString());
        return ret;
    }

    /**
     * Performs no checks and always reports the image as valid.
     */
    public boolean preValidate(File imageRootDir) {
        return true;
    }

    /**
     * Loads the old model once and gives the same instance to the fetcher and to every processor,
     * so they all read the same descriptors.
     */
    private void postInitFetchers(File imageRootDir) {
        ModelSupport oldModelSupport = getOldModelSupport(imageRootDir);
        fetcher.setOldModelSupport(oldModelSupport);
        for (ProcessorBase processor : processors) {
            processor.setOldModelSupport(oldModelSupport);
        }
    }

    /**
     * On first call, extracts three configuration files from the image's sc-merged-sdm.jar into
     * temporary files. It points system properties at them and at two classpath resources, builds
     * the old-model Spring context, then clears the properties. Later calls return the cached
     * instance and ignore imageRootDir.
     */
    private ModelSupport getOldModelSupport(File imageRootDir) {
        if (oldModelSupport == null) {
            File sdmConfig = extractFromScMergedSdm(imageRootDir, "sdmConfig-ng.xml");
            File collectionMapping = extractFromScMergedSdm(imageRootDir, "collectionMapping.xml");
            File sdmConfigLegacyFormat = extractFromScMergedSdm(imageRootDir, "sdm/sdm.xml");

            // setup platform properties
            System.setProperty(SDMCONFIG_LOCATION_OVERRIDE_PROPERTY, sdmConfig.getAbsolutePath());
            System.setProperty(COLLECTION_MAPPING_OVERRIDE_PROPERTY, collectionMapping.getAbsolutePath());
            System.setProperty(LEGACY_SDMCONFIG_OVERRIDE_PROPERTY, sdmConfigLegacyFormat.getAbsolutePath());
            System.setProperty(PROPERTYTYPES_LOCATION_SYS_PROPERTY, "/com/hp/systinet/soa/platform/migration/propertyTypes-legacy-3.x.xml");
            System.setProperty(LOGICAL_HIERARCHY_LOCATION, "/com/hp/systinet/soa/platform/migration/taxonomy.xml");

            // create model support
            ClassPathXmlApplicationContext oldModelAppContext = new ClassPathXmlApplicationContext(new String[]{"classpath:META-INF/modelContext.xml", "classpath:META-INF/xmlSerializationContext.xml"});
            // The context is constructed before the properties are cleared, so its configuration
            // sees the image's files instead of the platform's own.
            oldModelSupport = new ModelSupport(oldModelAppContext);

            // clean platform properties
            System.clearProperty(SDMCONFIG_LOCATION_OVERRIDE_PROPERTY);
            System.clearProperty(COLLECTION_MAPPING_OVERRIDE_PROPERTY);
            System.clearProperty(LEGACY_SDMCONFIG_OVERRIDE_PROPERTY);
            System.clearProperty(PROPERTYTYPES_LOCATION_SYS_PROPERTY);
            System.clearProperty(LOGICAL_HIERARCHY_LOCATION);
        }
        return oldModelSupport;
    }

    /**
     * Copies one entry of dist/lib/sc-merged-sdm.jar to a temporary file and returns it. A missing
     * jar and any I/O error are both reported as MigrationException, naming the jar and, for I/O
     * errors, the entry.
     */
    protected File extractFromScMergedSdm(File imageRootDir, String pathInScMergedSdm) {
        File scMergedSdm = new File(imageRootDir.getAbsolutePath() + "/dist/lib/sc-merged-sdm.jar");
        if (!scMergedSdm.exists()) {
            throw new MigrationException(new L10nMigration("sc_merged_sdm_nonpresent").arg(scMergedSdm.getAbsolutePath()));
        }
        try (ZipFile zipFile = new ZipFile(scMergedSdm, ZIP_CODE_PAGE)) {
            String fileName = new File(pathInScMergedSdm).getName();
            // Splits the entry's file name into a temp-file prefix and suffix. "sdm/sdm.xml" gives
            // "sdm" and ".xml", so the temporary file keeps the original extension. A name without
            // a dot, or with its only dot at the start, is used whole as the prefix with a null
            // suffix, for which File.createTempFile uses ".tmp".
            int lastDotIndex = fileName.lastIndexOf('.');
            String name = fileName;
            String extension = null;
            if (lastDotIndex > 0) {
                name = fileName.substring(0, lastDotIndex);
                extension = fileName.substring(lastDotIndex);
            }
            ZipEntry entry = zipFile.getEntry(pathInScMergedSdm);
            File tmpEntryFile = File.createTempFile(name, extension);
            // The temporary file is deleted when the JVM exits, so it remains readable for the
            // rest of the run.
            tmpEntryFile.deleteOnExit();
            try (InputStream fis = zipFile.getInputStream(entry); FileOutputStream fos = new FileOutputStream(tmpEntryFile)) {
                IOUtils.copy(fis, fos);
            }
            return tmpEntryFile;
        } catch (IOException e) {
            throw new MigrationException(new L10nMigration("problem_extracting_from_sc_merged_sdm").arg(scMergedSdm.getAbsolutePath()).arg(pathInScMergedSdm), e);
        }
    }



}
