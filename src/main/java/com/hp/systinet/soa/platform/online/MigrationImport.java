/*
 * Applies model and taxonomy changes from an image directory to a running repository. `_main`
 * parses the command line, checks that the directory holds `image.properties`, and hands the image
 * directory and taxonomy names to the Spring-managed bean's `perform`. `perform` reads the model
 * changes and collects the SDM names of every data-driven property, relationship, property group
 * and artifact. A model traversal widens that set to each artifact type that uses one of those
 * properties or groups. Then, under the admin security context with the lock handler disabled, it
 * merges each requested taxonomy and re-saves every artifact of each collected type. Any failed
 * merge or update clears `success`, which becomes the exit code.
 */
package com.hp.systinet.soa.platform.online;

import com.hp.systinet.lang.Reference;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.platform.migration.model.xmlbeans.ModelChangesDocumentBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TArtifactActionBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TPropertyDefinitionActionBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TPropertyGroupDefinitionActionBean;
import com.hp.systinet.platform.migration.model.xmlbeans.TRelationshipActionBean;
import com.hp.systinet.repository.IdentifierResolver;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.TaxonomyService;
import com.hp.systinet.repository.command.FindCommand;
import com.hp.systinet.repository.command.UpdateCommand;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.desc.ArtifactDescriptor;
import com.hp.systinet.repository.sdm.desc.PropertyDescriptor;
import com.hp.systinet.repository.sdm.desc.PropertyGroupDescriptor;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.security.auth.SecurityContext;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.model.ModelChangesUtils;
import com.hp.systinet.soa.platform.model.ModelSupport;
import com.hp.systinet.soa.platform.model.ModelTraversalCallbackAdapter;
import com.hp.systinet.soa.tools.image.LogSupport;
import com.hp.systinet.spring.BeanFactoryHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.xml.namespace.QName;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Importing online changes from image
 *
 */
public class MigrationImport implements ApplicationContextAware {

    private static final Log log = LogFactory.getLog(MigrationImport.class);

    /**
     * Page size for artifact queries and also the stop signal: a page holding fewer than this many
     * artifacts ends the refresh loop.
     */
    private static final int PAGINATION = 1000;
    /**
     * Progress is logged once per this many successful updates.
     */
    private static final int LOGGING = 100;

    /**
     * Used both as the bean name looked up in `_main` and as the key and value of the marker entry
     * that `perform` puts into the repository call context.
     */
    public static final String BEAN_ID = "pl-repository-migration.migrationImport";

    @Autowired
    RepositoryService repositoryService;
    @Autowired
    ModelSupport modelSupport;
    @Autowired
    TaxonomyService taxonomyService;
    @Autowired
    IdentifierResolver identifierResolver;
    @Autowired
    @Qualifier("security.adminContext")
    SecurityContext adminContext;

    /**
     * Starts true and is only ever set to false, by a failed artifact update or taxonomy merge;
     * `_main` maps it to exit code 0 or 1.
     */
    private boolean success = true;

    /**
     * Injected by Spring through `setApplicationContext` and needed by `perform` to parse the
     * image's model changes.
     */
    private ApplicationContext ctx;

    /**
     * The plain instance made here only runs `_main`; the work runs on the bean from the factory,
     * whose autowired fields are filled in.
     */
    public static void main(String[] args) {
        System.exit((new MigrationImport())._main(args));
    }

    /**
     * Returns 1 when parsing fails, which includes a missing `-i`, since that option is required;
     * a directory without `image.properties` throws from `Validate` instead of returning.
     */
    @SuppressWarnings("static-access")
    public int _main(String[] args) {
        Options opts = new Options();

        // `OptionBuilder` keeps static state, so each chain of calls configures only the option
        // made by the following `create`.
        OptionBuilder.withArgName("image");
        OptionBuilder.isRequired();
        OptionBuilder.hasArg();
        OptionBuilder.withLongOpt("image");
        opts.addOption(OptionBuilder.create("i"));

        OptionBuilder.withArgName("taxonomy-uris");
        OptionBuilder.isRequired(false);
        OptionBuilder.hasArg();
        OptionBuilder.withLongOpt("merge");
        opts.addOption(OptionBuilder.create("m"));

        CommandLineParser cliParser = new GnuParser();
        CommandLine parseOptions;

        try {
            parseOptions = cliParser.parse(opts, args);
        } catch (ParseException e) {
            log.error(e.getMessage(), e);
            return 1;
        }

        File image = new File(parseOptions.getOptionValue("i"));

        // Splits on commas without trimming, so `-m a,b` gives `["a","b"]` but `a, b` gives `" b"`
        // as the second name; without `-m` the list is empty and no taxonomy is merged.
        List<String> taxonomyNames = parseOptions.hasOption("m") ? Arrays.asList(parseOptions.getOptionValue("m").split(
                ","))
                : Collections.<String> emptyList();

        Validate.isTrue(new File(image, "image.properties").isFile(), "not an image directory");

        // The factory is acquired before the bean is fetched and released after `perform` returns.
        BeanFactoryHelper.use();

        MigrationImport migrationImport = (MigrationImport) BeanFactoryHelper.getBean(BEAN_ID);
        migrationImport.perform(image, taxonomyNames);
        BeanFactoryHelper.release();

        // Reads the flag of the bean that did the work, not of this instance.
        return migrationImport.success ? 0 : 1;
    }

    private void perform(final File imageDir, final List<String> taxonomyNames) {
        ModelChangesDocumentBean.ModelChanges changes = ModelChangesUtils.parseModelChanges(this.ctx, imageDir)
                .getModelChanges();

        // Relationship names go into the same set as properties because the traversal below
        // matches artifact properties by SDM name only.
        final Set<String> properties = new HashSet<String>();
        for (TPropertyDefinitionActionBean property : changes.getPropertyArray()) {
            if (property.getDataDriven() != null) {
                properties.add(property.getSdmName());
            }
        }
        for (TRelationshipActionBean relation : changes.getRelationshipArray()) {
            if (relation.getDataDriven() != null) {
                properties.add(relation.getSdmName());
            }
        }

        final Set<String> groups = new HashSet<String>();
        for (TPropertyGroupDefinitionActionBean group : changes.getPropertyGroupArray()) {
            if (group.getDataDriven() != null) {
                groups.add(group.getSdmName());
            }

        }
        final Set<String> artifacts = new HashSet<String>();
        for (TArtifactActionBean artifact : changes.getArtifactArray()) {
            if (artifact.getDataDriven() != null) {
                artifacts.add(artifact.getSdmName());
            }
        }

        // Adds each artifact type that declares a changed property or contains a changed property
        // group, so its stored instances are refreshed too.
        modelSupport.traverseModel(new ModelTraversalCallbackAdapter() {

            public boolean hasArtifactPropertyInterest() {
                return true;
            }

            public void onArtifactProperty(ArtifactDescriptor artDesc, PropertyDescriptor propDesc) {
                if (properties.contains(propDesc.getSdmName())) {
                    artifacts.add(artDesc.getSdmName());
                }
            }

            public boolean hasArtifactInterest() {
                return true;
            }

            public void onArtifact(ArtifactDescriptor artDesc) {
                for (PropertyGroupDescriptor group : artDesc.enumeratePropertyGroups()) {
                    if (groups.contains(group.getSdmName())) {
                        artifacts.add(artDesc.getSdmName());
                    }
                }
            }

        });
        // collection artifacts are not refreshed
        artifacts.remove("collectionArtifact");

        // Disabled for the whole import and re-enabled in the `finally` block, so the call context
        // is restored even when merging or updating throws.
        repositoryService.getRepositoryCallContext().disableEventHandlers(
                Arrays.asList(new String[] { "platform.lifecycle.lockArtifactHandler" }));

        // The marker entry is removed in the `finally` block below.
        repositoryService.getRepositoryCallContext().put(BEAN_ID, BEAN_ID);

        try {
            // Taxonomies are merged before artifacts are refreshed, all as the admin context.
            SecurityContext.doAs(adminContext, new Callable<Object>() {
                public Object call() throws Exception {
                    for (String taxonomyName : taxonomyNames) {
                        mergeTaxonomy(imageDir, taxonomyName);
                    }

                    for (String artifactSdmName : artifacts) {
                        updateArtifacts(artifactSdmName);
                    }
                    return null;
                }

            });
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            repositoryService.getRepositoryCallContext().remove(BEAN_ID);
            repositoryService.getRepositoryCallContext().enableEventHandlers(
                    Arrays.asList(new String[] { "platform.lifecycle.lockArtifactHandler" }));
        }
    }

    /**
     * Pages through every artifact of one type and saves each one back in place unchanged. For
     * example, 2500 artifacts are read as pages at offsets 0, 1000 and 2000, and the last page of
     * 500 ends the loop. Exactly 1000 artifacts cost one extra, empty query.
     */
    private void updateArtifacts(String sdmName) {
        LogSupport.info(log, new L10nMigration("log_refresh", sdmName));
        FindCommand find = new FindCommand(sdmName);
        Pagination p = new Pagination(0, PAGINATION);

        // One update command is reused; only its artifact is replaced for each item.
        UpdateCommand update = new UpdateCommand();
        update.setUpdateInPlace(true);
        // Counts updates since the last progress message and is reset at each multiple of 100.
        // With 250 updates it logs 100, 100, then the remaining 50 after the loop.
        int i = 0;

        List<ArtifactBase> list;
        do {
            find.setPaging(p);
            list = repositoryService.findArtifacts(find);

            for (ArtifactBase art : list) {
                try {
                    update.setArtifact(art);
                    if (log.isDebugEnabled()) {
                        LogSupport.debug(log, new L10nMigration("log_refresh_uuid", art.get_uuid()));
                    }
                    repositoryService.updateArtifact(update);
                    i++;

                    if (i % LOGGING == 0) {
                        LogSupport.info(log, new L10nMigration("log_refresh_count", i));
                        i = 0;
                    }

                } catch (RuntimeException e) {
                    // A failing artifact is logged and skipped, so the rest of the page and later
                    // pages are still processed.
                    LogSupport.error(log, e);
                    success = false;
                }
            }
            // The offset advances by a full page even when some updates in the page failed.
            p.setFirst(p.getFirst() + PAGINATION);
        } while (list.size() == PAGINATION);

        if (i > 0) {
            LogSupport.info(log, new L10nMigration("log_refresh_count", i));
        }
    }

    /**
     * Finds the image's copy of the taxonomy by two reverse lookups. First it finds the key of
     * `collection.names.properties` whose value is "taxonomies", which names the collection
     * directory. Then it finds the key in that directory's `document.names.properties` whose value
     * is the taxonomy name, which names the file under `documents/xml`.
     */
    private void mergeTaxonomy(File imageDir, String taxonomyName) {
        File platformDir = new File(imageDir, "platform");
        String taxonomyDir = getPropertyByValue(new File(platformDir, "collection.names.properties"), "taxonomies");
        if (taxonomyDir == null) {
            log.warn(new L10nMigration("warn_taxonomy_not_found", taxonomyName));
            return;
        }

        File cols = new File(platformDir, "collections");
        String taxonomyFile = getPropertyByValue(new File(new File(cols, taxonomyDir), "document.names.properties"),
                taxonomyName);
        if (taxonomyFile == null) {
            log.warn(new L10nMigration("warn_taxonomy_not_found", taxonomyName));
            return;
        }

        InputStream repoStream = null;
        XmlCursor repoCursor = null;
        XmlCursor imageCursor = null;
        try {
            // The repository copy is found by the path `/taxonomies/<name>`.
            Uuid uuid = identifierResolver.getArtifactUuid("/taxonomies/" + taxonomyName);
            String taxonomyKey = taxonomyService.getTaxonomyArtifactKey(uuid);

            repoStream = repositoryService.getArtifactData(uuid).getInputStream();

            XmlObject repoXml = XmlObject.Factory.parse(repoStream);
            repoCursor = repoXml.newCursor();

            imageCursor = XmlObject.Factory.parse(
                    new File(new File(new File(new File(cols, taxonomyDir), "documents"), "xml"), taxonomyFile))
                    .newCursor();

            // Only the repository document's namespace is captured, so inserted `category`
            // elements match the document they are added to.
            Reference<String> categoryNs = new Reference<String>();
            Set<Category> repoList = listCategories(repoCursor, taxonomyKey, categoryNs);
            Set<Category> imageList = listCategories(imageCursor, taxonomyKey, null);

            // A null list means the document lacks the `validation`/`categories` path; each case
            // fails only this taxonomy.
            if (imageList == null) {
                log.error(new L10nMigration("err_taxonomy_merge_source_xml", taxonomyName));
                success = false;
                return;
            }
            if (repoList == null) {
                log.error(new L10nMigration("err_taxonomy_merge_target_xml", taxonomyName));
                success = false;
                return;
            }

            boolean modified = false;

            // checking for new categories
            for (Category cat : imageList) {
                // Categories are matched by `keyValue` only; differing names are handled by the
                // second pass below.
                boolean contains = false;
                for (Category oldCat : repoList) {
                    if (oldCat.getVal().equals(cat.getVal())) {
                        contains = true;
                    }
                }
                if (!contains) {
                    if (!modified) {
                        log.info(new L10nMigration("log_taxonomy_merge_needed", taxonomyName));
                        modified = true;
                    }
                    log.info(new L10nMigration("log_taxonomy_adding_category", cat.getName()));
                    // `listCategories` left the cursor at the end token of `categories`, so the
                    // new element is appended as its last child. The next steps step back into the
                    // new empty element to add its three attributes, then move past it so the next
                    // insert also appends.
                    repoCursor.insertElement("category", categoryNs.getValue());
                    repoCursor.toPrevToken();
                    repoCursor.insertAttributeWithValue("disabled", "false");
                    repoCursor.insertAttributeWithValue("keyName", cat.getName());
                    repoCursor.insertAttributeWithValue("keyValue", cat.getVal());
                    repoCursor.toEndToken();
                    repoCursor.toNextToken();
                }
            }

            // checking for change in key names
            repoCursor.toStartDoc();
            repoCursor.toFirstContentToken();

            if (toChild(repoCursor, "validation") && toChild(repoCursor, "categories")) {
                // Each repository category whose `keyValue` matches an image category with a
                // different `keyName` takes the image's name. For example, repository `x`/`Old`
                // and image `x`/`New` become `x`/`New` and mark the taxonomy modified.
                for (boolean next = repoCursor.toFirstChild(); next; next = repoCursor.toNextSibling()) {
                    if ("category".equals(repoCursor.getName().getLocalPart())) {
                        String value = repoCursor.getAttributeText(new QName("", "keyValue"));
                        for (Category newCategory : imageList) {
                            if (newCategory.getVal().equals(value)
                                    && !Objects.equals(repoCursor.getAttributeText(new QName("", "keyName")),
                                            newCategory.getName())) {
                                repoCursor.setAttributeText(new QName("", "keyName"), newCategory.getName());
                                if (!modified) {
                                    log.info(new L10nMigration("log_taxonomy_merge_needed", taxonomyName));
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }

            // The whole edited document is written back, and only when at least one category was
            // added or renamed.
            if (modified) {
                taxonomyService.updateTaxonomy(taxonomyKey, repoXml.newInputStream());
            } else {
                log.info(new L10nMigration("log_taxonomy_merge_not_needed", taxonomyName));
            }
        } catch (Exception e) {
            // Any failure here only marks this taxonomy as failed; the caller goes on with the
            // next name.
            log.error(new L10nMigration("err_taxonomy_merge_failed", taxonomyName), e);
            success = false;
        } finally {
            // Stream and cursors are released whether the merge succeeded, returned early or
            // threw.
            IOUtils.closeQuietly(repoStream);
            if (repoCursor != null) {
                repoCursor.dispose();
            }
            if (imageCursor != null) {
                imageCursor.dispose();
            }
        }
    }

    /**
     * Lists categories from taxonomy doc.
     * 
     * @param cur
     * @param taxonomyKey category key
     * @param categoryNs if not null, namespace of "category" element will be
     *        stored in given reference
     */
    private Set<Category> listCategories(XmlCursor cur, String taxonomyKey, Reference<String> categoryNs) {
        // Keeps categories in document order.
        Set<Category> ret = new LinkedHashSet<Category>();

        // Moves to the root element, so the lookup below follows the path
        // `root/validation/categories`.
        cur.toFirstContentToken();
        if (toChild(cur, "validation") && toChild(cur, "categories")) {
            if (categoryNs != null) {
                categoryNs.setValue(cur.getName().getNamespaceURI());
            }
            // Saves the `categories` position so that after scanning the children the cursor can
            // return and stop at its end token, which is the point where `mergeTaxonomy` inserts
            // new categories.
            cur.push();
            for (boolean next = cur.toFirstChild(); next; next = cur.toNextSibling()) {
                if ("category".equals(cur.getName().getLocalPart())) {
                    String keyName = cur.getAttributeText(new QName("", "keyName"));
                    String keyValue = cur.getAttributeText(new QName("", "keyValue"));
                    // A category without `keyValue` is skipped with a warning; one without
                    // `keyName` is kept with an empty name.
                    if (keyValue == null) {
                        log.warn(new L10nMigration("warn_incomplete_category_val", keyName));
                        continue;
                    }
                    if (keyName == null) {
                        log.warn(new L10nMigration("warn_incomplete_category_name", keyValue));
                        keyName = "";
                    }
                    ret.add(new Category(taxonomyKey, keyName, keyValue));
                }
            }
            cur.pop();
            cur.toEndToken();
        } else {
            // Null rather than an empty set, so callers can tell a document without the category
            // path from one with no categories.
            ret = null;
        }

        return ret;
    }

    /**
     * Moves the cursor to the first child with the given local name, ignoring namespaces. When no
     * child matches, the cursor is left on the last child, or unmoved if there are no children.
     */
    private boolean toChild(XmlCursor cur, String localName) {
        for (boolean next = cur.toFirstChild(); next; next = cur.toNextSibling()) {
            if (localName.equals(cur.getName().getLocalPart())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reverse lookup that returns the key whose value equals `value`. It returns null when the
     * file can't be read or no value matches. If several keys share the value, whichever the
     * hash-ordered key set yields first wins.
     */
    private String getPropertyByValue(File propertyFile, String value) {
        Properties props = new Properties();
        FileInputStream fr;
        try {
            fr = new FileInputStream(propertyFile);
            props.load(fr);
        } catch (IOException e) {
            return null;
        }
        IOUtils.closeQuietly(fr);
        for (Object key : props.keySet()) {
            if (value.equals(props.get(key))) {
                return (String) key;
            }
        }
        return null;
    }

    /**
     * Gives `perform` the context it needs to parse the image's model changes.
     */
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.ctx = applicationContext;
    }

}
