/*
 * Checks that an artifact metadata file parses against the legacy repository schemas, sits in the
 * expected collection and carries a schema-valid artifact descriptor. validate() first calls
 * getDescriptorXmlObj(), which parses the file with a lazily compiled schema type loader and hands
 * back both the whole meta document and the descriptor element. It then compares the recorded
 * collection with the expected one and with the model's, and validates the descriptor. A file
 * without a descriptor passes if it is an alias in a permitted collection, and otherwise passes
 * with a warning. init() must run after setModelSupport() and setPermittedAliasArtifactTypes() and
 * before validation, because it turns the permitted alias types into the collection names used
 * during parsing.
 */
package com.hp.systinet.soa.platform.validation;

import com.hp.systinet.lang.Reference;
import com.hp.systinet.repository.sdm.desc.ArtifactDescriptor;
import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.impl.MigrationXmlUtils;
import com.hp.systinet.soa.platform.migration.impl.XPath;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.platform.model.ModelSupport;
import com.hp.systinet.soa.platform.model.ModelTraversalCallbackAdapter;
import com.hp.systinet.soa.tools.image.LogSupport;
import com.hp.systinet.soa.tools.image.migration.MigrationException;
import com.hp.systinet.xmltransform.XmlUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.SchemaTypeLoader;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlDocumentProperties;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.XmlString;

public class ArtifactDescriptorValidator extends ArchiveFileValidatorBase {

    /**
     * This class's own logger; the base class logErrors() writes through the base class logger
     * instead.
     */
    private static final Log log = LogFactory.getLog(ArtifactDescriptorValidator.class);

    /**
     * Selects every child element of the descriptor extension; getDescriptorXmlObj() keeps only
     * the one in the artifact model namespace.
     */
    private static final String XPATH_DESCRIPTOR = "declare namespace r='http://systinet.com/2005/05/repository' "
            + "/r:meta/r:extensions/r:descriptor/*";

    /**
     * The alias marker: exactly one such element lets a descriptor-less file in a permitted
     * collection pass.
     */
    private static final String XPATH_ALIAS = "declare namespace r='http://systinet.com/2005/05/repository' "
            + "/r:meta/r:extensions/r:alias";

    /**
     * Text of the meta path, whose first segment names the collection used for the alias check.
     */
    private static final String XPATH_PATH = "declare namespace r='http://systinet.com/2005/05/repository' "
            + "/r:meta/r:path/text()";

    /**
     * List of artifact types, which are permitted to be indexed as alias rather than real place.
     */
    private List<String> permittedAliasArtifactTypes = new LinkedList<String>();

    /**
     * Needed before init() or validate(), since it supplies the model traversal and the lookup
     * from sdm name to collection.
     */
    private ModelSupport modelSupport;

    /**
     * Compiled on first use by getLegacySchemaTypeLoader() and then reused for every file.
     */
    private SchemaTypeLoader legacySchemaTypeLoader;

    /**
     * Lazy cache filled by getNewSdmNameToLegacyCollectionUnique(); null means it has not been
     * built yet.
     */
    private Map<String, String> newSdmNameToLegacyCollectionUnique = null;

    /*
     * Permitted collections computed from permittedAliasArtifactTypes. This list is computed during 
     * initialization.
     */
    private List<String> permittedAliasCollections = new LinkedList<String>();

    public void setModelSupport(ModelSupport newModelSupport) {
        this.modelSupport = newModelSupport;
    }

    /**
     * Matches collection for artifact sdm name available in the new model.
     * 
     * @param sdmName
     * @return collection found, <code>null</code> if not found, or an empty string if <em>not unique</em>.
     */
    public String getCollectionForSdmNameUnique(String sdmName) {
        // A name absent from the model also yields null, so init() reports it the same way as a
        // type without a collection.
        return getNewSdmNameToLegacyCollectionUnique().get(sdmName);
    }

    /*
     * Iterates over model and maps each artifact sdm name to its collection: null when it has none,
     * empty string when its parent has a collection too.
     */
    private Map<String, String> getNewSdmNameToLegacyCollectionUnique() {
        // Built once on the first call; later changes to the model are not reflected in the cache.
        if (newSdmNameToLegacyCollectionUnique == null) {
            newSdmNameToLegacyCollectionUnique = new HashMap<String, String>();
            modelSupport.traverseModel(new ModelTraversalCallbackAdapter(ModelTraversalCallbackAdapter.InterestKind.ARTIFACT) {

                public void onArtifact(ArtifactDescriptor artDesc) {
                    String artName = artDesc.getSdmName();
                    String colName = modelSupport.getCollectionName(artName);
                    ArtifactDescriptor parentDescriptor = artDesc.getExtendedArtifactDescriptor();
                    // A root artifact type has no parent, so it counts as having no parent
                    // collection.
                    final String parentColName = parentDescriptor == null ? null : modelSupport.getCollectionName(parentDescriptor.getSdmName());
                    // Example: a type with collection X whose parent has none maps to X; if the
                    // parent also has a collection, the entry becomes the empty string, which
                    // marks the name as not unique.
                    if (colName == null) {
                        newSdmNameToLegacyCollectionUnique.put(artName, null); // be explicit
                    } else if (colName != null && parentColName == null) {
                        newSdmNameToLegacyCollectionUnique.put(artName, colName); // concrete starts to have
                                                                                  // collection
                    } else {
                        newSdmNameToLegacyCollectionUnique.put(artName, ""); // description of collision does not
                                                                             // belong here
                    }
                }
            });
        }
        return newSdmNameToLegacyCollectionUnique;
    }

    /**
     * Configures list of artifacts, which can be aliases.
     * 
     * @param permittedAliasArtifactTypes
     *            the permittedAliasArtifactTypes to set
     */
    public void setPermittedAliasArtifactTypes(List<String> permittedAliasArtifactTypes) {
        this.permittedAliasArtifactTypes = permittedAliasArtifactTypes;
    }

    /**
     * Each permitted type must resolve to exactly one collection. Null (no collection, or an
     * unknown name) and the empty string (a collection shared with a parent) both abort with a
     * MigrationException.
     */
    public void init() {
        // find all collections in legacy model for new concrete aliasArtifact
        for (String aliasArtifactSdmName : getPermittedAliasArtifactTypes()) {
            String collectionForSdmNameUnique = getCollectionForSdmNameUnique(aliasArtifactSdmName);
            if (collectionForSdmNameUnique == null) {
                throw new MigrationException(new L10nMigration("err_too_abstract_alias_artifact")
                        .arg(aliasArtifactSdmName));
            };
            if (collectionForSdmNameUnique.length() == 0) {
                throw new MigrationException(new L10nMigration("err_too_concrete_alias_artifact")
                        .arg(aliasArtifactSdmName));
            }

            // add the collection to permitted list
            permittedAliasCollections.add(collectionForSdmNameUnique);
        }
    }

    public List<String> getPermittedAliasArtifactTypes() {
        return permittedAliasArtifactTypes;
    }

    public boolean validate(ArchiveFile archiveFile, String colName) {
        boolean errorOccurred = false;
        // Drops the first character of the archive path for use in the log messages.
        String filePathInArchive = archiveFile.getPathInArchive().substring(1);

        Reference<XmlObject> descriptor = new Reference<XmlObject>();
        Reference<XmlObject> fullMeta = new Reference<XmlObject>();
        // A false result can still leave fullMeta set when the file parsed but its path or
        // descriptor was missing, so the collection check below runs for those files too.
        if (!getDescriptorXmlObj(archiveFile, descriptor, fullMeta)) {
            errorOccurred = true;
        }

        List errors = new ArrayList();

        // Skipped only when the file could not be parsed at all.
        if (fullMeta.getValue() != null) {
            // Check collection
            String foundCol = XmlUtils.getTextValue(new XPath("http://systinet.com/2005/05/repository",
                    "meta", "collection").singleFrom(fullMeta.getValue()), null);
            String sdmName = MigrationXmlUtils.getArtifactSdmName(fullMeta.getValue());
            String modelCol = (sdmName != null) ? modelSupport.getCollectionName(sdmName) : "N/A";

            // Both must agree. For colName "services" the meta must record "/services/", and when
            // the sdm name is known the model must map it to "services". The "N/A" placeholder is
            // never compared, because the second test is skipped when sdmName is null.
            if (!("/" + colName + "/").equals(foundCol) || (sdmName != null && !colName.equals(modelCol))) {
                errors.add(new L10nMigration("err_collection_mismatch").arg(colName).arg(foundCol).arg(modelCol));
                errorOccurred = true;
            }
        }

        if (descriptor.getValue() != null) {
            // An element the compiled schemas do not define parses as the generic XmlObject type
            // and cannot be schema-validated, so it is reported as its own error.
            if (descriptor.getValue().schemaType() == XmlObject.type) {
                errors.add(new L10nMigration("err_xml_not_valid_dtnf"));
                errorOccurred = true;
            } else if (!descriptor.getValue().validate(new XmlOptions().setErrorListener(errors))) {
                errorOccurred = true;
            }

        }

        // Logged only when there is something to list; parse, path and descriptor problems were
        // already reported inside getDescriptorXmlObj().
        if (!errors.isEmpty()) {
            logErrors(errors, filePathInArchive);
        }
        return !errorOccurred;
    }

    /**
     * Gets descriptor and full meta/ (including associations).
     * 
     * @param archiveFile
     * @return false if the meta file could not be used
     */
    private boolean getDescriptorXmlObj(ArchiveFile archiveFile, Reference<XmlObject> xmlObjHolder,
            Reference<XmlObject> fullMeta) {
        String filePathInArchive = archiveFile.getPathInArchive().substring(1);
        File file = archiveFile.getFile();

        final SchemaTypeLoader typeLoader = getLegacySchemaTypeLoader();

        XmlObject xobj;
        try {
            // The parser picks the document type from the root element; end-element line numbers
            // let later validation messages point into the file.
            xobj = typeLoader.parse(file, null, new XmlOptions().setLoadLineNumbersEndElement());
        } catch (Exception e) {
            System.err.println("" + file + " not loadable: " + e);
            e.printStackTrace(System.err);
            return false;
        }

        // Set before the path and descriptor checks so that validate() can still check the
        // collection when those fail.
        fullMeta.setValue(xobj);

        // /r:meta/r:path/text()"
        XmlObject[] pathElemContent = xobj.selectPath(XPATH_PATH);
        // Requires exactly one text node under meta/path; otherwise the file is not treated as
        // artifact metadata.
        if (pathElemContent == null || pathElemContent.length != 1) {
            LogSupport.error(log, new L10nMigration("err_not_artifact_xml").arg(filePathInArchive).arg(XPATH_PATH));
            return false;
        }
        // changeType() reinterprets the text node as xs:string so its value can be read.
        String pathValue = ((XmlString) pathElemContent[0].changeType(XmlString.type)).getStringValue();

        XmlObject[] artifactElems = xobj.selectPath(XPATH_DESCRIPTOR);

        if (artifactElems == null || artifactElems.length == 0) {
            // The collection is the first path segment. For "/services/x" the start is 1 and the
            // next slash is at index 9, giving "services".
            String collection = pathValue.substring(pathValue.charAt(0) == '/' ? 1 : 0, pathValue.indexOf('/', 1));
            // if it fails here it means check for permitted collections in init()
            // returned false
            // and hopefully user knew why.
            if (permittedAliasCollections.contains(collection)) {
                // instead let's check for the alias elements
                XmlObject[] aliasElems = xobj.selectPath(XPATH_ALIAS);
                if (aliasElems != null && aliasElems.length == 1) {
                    // OK, alias
                    LogSupport.info(log, new L10nMigration("log_alias_found").arg(filePathInArchive));
                    // An accepted alias returns without a descriptor, so validate() checks only
                    // its collection.
                    return true;
                }
            }

            // Any other file without a descriptor is logged as a warning but still passes.
            LogSupport.warn(log, new L10nMigration("warn_not_artifact_xml").arg(filePathInArchive)
                    .arg(XPATH_DESCRIPTOR));
            // no exception yet
            return true;
        }

        xobj = null;
        // If several elements are in the artifact model namespace, the last one is kept.
        for (int i = 0; i < artifactElems.length; i++) {
            XmlObject artifactElem = artifactElems[i];

            if ("http://systinet.com/2005/05/soa/model/artifact".equals(artifactElem.getDomNode().getNamespaceURI())) {
                // bingo
                try {
                    xobj = artifactElem;
                } catch (Exception e) {
                    LogSupport.error(log, new L10nMigration("err_problem_reparsing_xml").arg(filePathInArchive),
                            e);
                }
            }
        }
        // Descriptor children exist, but none of them is in the artifact model namespace.
        if (xobj == null) {
            LogSupport.error(log, new L10nMigration("err_not_artifact_xml_artifact_elem_missing")
                    .arg(filePathInArchive).arg(XPATH_DESCRIPTOR));
            return false;
        }

        xmlObjHolder.setValue(xobj);
        return true;
    }

    /**
     * Compiles the repository index schema together with the helper schema into one type system.
     * Compile errors are gathered in compErrors and printed before an IllegalStateException aborts
     * the run.
     */
    private SchemaTypeLoader createSchemaTypesForLegacyApi() {
        LogSupport.info(log, new L10nMigration("log_booting_schemas"));
        XmlObject indexSchemaDoc = getSchemaDocFromClasspath("/sdm/xsd/index.xsd");
        XmlObject fakeSchemaDoc = getSchemaDocFromClasspath("/com/hp/systinet/soa/platform/migration/xsd/fakeSchema.xsd");

        SchemaTypeLoader schemaTypeLoader = null;

        Collection compErrors = new ArrayList();
        XmlOptions schemaOptions = new XmlOptions();
        schemaOptions.setErrorListener(compErrors);
        // Lets the compiler fetch schemas referenced by imports or includes from their URLs.
        schemaOptions.setCompileDownloadUrls();
        try {

            // schemaTypeLoader is still null here, so no other type system is linked in.
            return XmlBeans.compileXsd(
                    new XmlObject[] { indexSchemaDoc, fakeSchemaDoc }, schemaTypeLoader, schemaOptions);
        } catch (Exception e) {
            e.printStackTrace(System.err);
            System.err.println("Schema invalid:");
            for (Iterator i = compErrors.iterator(); i.hasNext();) {
                System.err.println(i.next());
            }
            throw new IllegalStateException(
                    "there should not be any problem in legacy XML schemas, internal error FIXME");
        }

    }

    private SchemaTypeLoader getLegacySchemaTypeLoader() {
        if (legacySchemaTypeLoader == null) {
            legacySchemaTypeLoader = createSchemaTypesForLegacyApi();
        }
        return legacySchemaTypeLoader;
    }

    /**
     * Loads one schema document from the classpath and records its URL as the source name, which
     * lets relative schema references and error messages resolve against it. On failure it prints
     * the problem and returns null.
     */
    private XmlObject getSchemaDocFromClasspath(String resourceSchemaPath) {
        URL resourceUrl = ArtifactDescriptorValidator.class.getResource(resourceSchemaPath);
        InputStream indexStream = ArtifactDescriptorValidator.class.getResourceAsStream(resourceSchemaPath);
        XmlObject schemaDoc = null;
        // The resource stream is closed when this block ends.
        try (indexStream) {
            schemaDoc = XmlObject.Factory.parse(indexStream, new XmlOptions().setLoadLineNumbers()
                    .setLoadMessageDigest());
            XmlDocumentProperties documentProperties = schemaDoc.documentProperties();
            documentProperties.setSourceName(resourceUrl.toURI().toString());
        } catch (Exception e) {
            System.err.println("" + resourceUrl + " not loadable: " + e);
        }
        return schemaDoc;
    }
}
