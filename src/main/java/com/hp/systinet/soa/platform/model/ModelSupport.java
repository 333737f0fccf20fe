package com.hp.systinet.soa.platform.model;

import com.hp.systinet.repository.sdm.ArtifactRegistry;
import com.hp.systinet.repository.sdm.CollectionNamingStrategy;
import com.hp.systinet.repository.sdm.PropertyGroupRegistry;
import com.hp.systinet.repository.sdm.PropertyRegistry;
import com.hp.systinet.repository.sdm.desc.ArtifactDescriptor;
import com.hp.systinet.repository.sdm.desc.PropertyDescriptor;
import com.hp.systinet.repository.sdm.desc.PropertyGroupDescriptor;
import com.hp.systinet.repository.structures.FileLocationHolder;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.tools.image.LogSupport;
import com.hp.systinet.soa.tools.image.migration.MigrationException;
import com.systinet.platform.RepositoryException;
import com.systinet.platform.sdm.SdmReflection;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.springframework.context.ApplicationContext;

/**
 * Access to SDM model information used during migration.
 */
public class ModelSupport {

    private final static Log log = LogFactory.getLog(ModelSupport.class);
    
    /**
     * Element names used by getArtifactTypeHierarchy. The prefixes g and p match the documented
     * format.
     */
    private final static QName QNAME_ARTIFACT_TYPE_GROUP = new QName("http://systinet.com/2005/05/soa/model/propertyGroup", "artifactTypeGroup", "g");
    private final static QName QNAME_ARTIFACT_TYPE = new QName("http://systinet.com/2005/05/soa/model/property", "artifactType", "p");

    private ArtifactRegistry artifactRegistry;

    private PropertyGroupRegistry propertyGroupRegistry;

    private PropertyRegistry propertyRegistry;

    private CollectionNamingStrategy collectionNamingStrategy;
    
    private FileLocationHolder legacySdmConfigLocation;
    
    /**
     * Holds one entry per requested property name, including null results. A property without a
     * default is therefore looked up in the legacy config only once.
     */
    private Map<String, XmlObject> defaultValuesCache = new HashMap<String, XmlObject>();
    
    /**
     * Parsed lazily by getLegacySdmConfig and then reused.
     */
    private XmlObject legacySdmConfig;

    /*****************************************************************************
     * Accessors
     *****************************************************************************/
    
    public ModelSupport() {
    }

    /**
     * Collaborators are fetched by bean name. With the no-argument constructor they stay null
     * until the setters are called.
     */
    public ModelSupport(ApplicationContext context) {
        artifactRegistry = (ArtifactRegistry) context.getBean("repository.ArtifactRegistry");
        propertyGroupRegistry = (PropertyGroupRegistry) context.getBean("repository.PropertyGroupRegistry");
        propertyRegistry = (PropertyRegistry) context.getBean("repository.PropertyRegistry");
        collectionNamingStrategy = (CollectionNamingStrategy) context.getBean("repository.CollectionNamingStrategy");
        legacySdmConfigLocation = (FileLocationHolder) context.getBean("pl-model.legacySdmConfigLocation");
    }

    /**
     * Set file with previous configuration format
     * 
     * @param legacySdmConfigLocation location of the legacy sdm configuration
     */
    public void setLegacySdmConfigLocation(FileLocationHolder legacySdmConfigLocation) {
        this.legacySdmConfigLocation = legacySdmConfigLocation;
    }

    /**
     * @param artifactRegistry the artifactRegistry to set
     */
    public void setArtifactRegistry(ArtifactRegistry artifactRegistry) {
        this.artifactRegistry = artifactRegistry;
    }

    /**
     * @param propertyGroupRegistry the propertyGroupRegistry to set
     */
    public void setPropertyGroupRegistry(PropertyGroupRegistry propertyGroupRegistry) {
        this.propertyGroupRegistry = propertyGroupRegistry;
    }

    /**
     * @param propertyRegistry the propertyRegistry to set
     */
    public void setPropertyRegistry(PropertyRegistry propertyRegistry) {
        this.propertyRegistry = propertyRegistry;
    }

    /**
     * @param collectionNamingStrategy the collectionNamingStrategy to set
     */
    public void setCollectionNamingStrategy(CollectionNamingStrategy collectionNamingStrategy) {
        this.collectionNamingStrategy = collectionNamingStrategy;
    }

    /**
     * Gets SDM configuration for old format. Used by <code>getDefaultPropertyValue()</code>
     * 
     * @return configuration
     */
    public XmlObject getLegacySdmConfig() {
        // Parsed only on first use. A read or parse failure throws MigrationException and leaves
        // the field null, so a later call tries again.
        if(legacySdmConfig == null) {
            try (InputStream in = legacySdmConfigLocation.getInputStream()) {
                legacySdmConfig = XmlObject.Factory.parse(in);
            } catch (XmlException e) {
                throw new MigrationException(new L10nMigration("err_cannot_parse_legacy_config"), e);
            } catch (IOException e) {
                throw new MigrationException(new L10nMigration("err_cannot_parse_legacy_config"), e);
            }
        }
        return legacySdmConfig;
    }
    
    

    /***
     * Traverses the artifact/property hierarchy. Callback is called for artifact and property encountered. 
     * @param callback the callback to call for every artifact and property
     */
    public void traverseModel(ModelTraversalCallback callback) {
        
        // A registry is enumerated only when the callback declares a matching interest. All
        // artifacts are visited before any property group, and within each artifact its own
        // callback runs before those for its properties.
        if (callback.hasArtifactInterest() || callback.hasArtifactPropertyInterest()) {
            List<ArtifactDescriptor> artifactDescriptors = this.artifactRegistry.enumerateArtifactDescriptors();
            for (ArtifactDescriptor artifactDescriptor : artifactDescriptors) {
                if (callback.hasArtifactInterest()) {
                    callback.onArtifact(artifactDescriptor);
                }
                
                if (callback.hasArtifactPropertyInterest()) {
                    List<PropertyDescriptor> properties = artifactDescriptor.enumerateProperties();
                    for (PropertyDescriptor propertyDescriptor : properties) {
                        callback.onArtifactProperty(artifactDescriptor, propertyDescriptor);
                    }
                }
            }
        }
           
        if (callback.hasPropertyGroupInterest() || callback.hasPropertyGroupPropertyInterest()) {
            List<PropertyGroupDescriptor> propertyGroupDescriptors = this.propertyGroupRegistry.enumeratePropertyGroupDescriptors();
            for (PropertyGroupDescriptor propertyGroupDescriptor : propertyGroupDescriptors) {
                if (callback.hasPropertyGroupInterest()) {
                    callback.onPropertyGroup(propertyGroupDescriptor);
                }

                if (callback.hasPropertyGroupPropertyInterest()) {
                    List<PropertyDescriptor> properties = propertyGroupDescriptor.enumerateProperties();
                    for (PropertyDescriptor propertyDescriptor : properties) {
                        callback.onPropertyGroupProperty(propertyGroupDescriptor, propertyDescriptor);
                    }
                }
            }
        }
    }

    /*****************************************************************************
     * Model Information
     *****************************************************************************/
    
    
    /***
     * Gets collection name for an artifact type. To find all possible collection names 
     * {@link #traverseModel} and artifact is handy.
     * 
     * @param artifactSdmName SDM name of artifact for which collection name is sought
     * @return name of the collection that holds data for this artifact
     */
    public String getCollectionName(String artifactSdmName) {
        return this.collectionNamingStrategy.getCollectionName(artifactSdmName);
    }
    
    /***
     * Gets properties in a property group
     * 
     * @param propertyGroupName SDM name of the property group
     * @return property descriptors of the group
     */
    public List<PropertyDescriptor> enumerateProperties(String propertyGroupName) {
        return this.propertyGroupRegistry.getPropertyGroupDescriptor(propertyGroupName).enumerateProperties();
    }
    
    /**
     * Gets property group descriptor given property group sdm name
     * 
     * @param propertyGroupName
     * @return property group descriptor
     */
    public PropertyGroupDescriptor getPropertyGroupDescriptor(String propertyGroupName) {
        return this.propertyGroupRegistry.getPropertyGroupDescriptor(propertyGroupName);
    }
    
    /**
     * Enumerates artifact descriptors
     * @return list of artifact descriptors
     */
    public List<ArtifactDescriptor> enumerateArtifactDescriptors() {
        return this.artifactRegistry.enumerateArtifactDescriptors();
    }
    
    /**
     * Gets artifact descriptor given artifact sdm name 
     * @param artifactSdmname
     * @return artifact descriptor
     */
    public ArtifactDescriptor getArtifactDescriptor(String artifactSdmname) {
        return this.artifactRegistry.getArtifactDescriptor(artifactSdmname);
    }
    
    /**
     * Gets property descriptor for a global property
     * @param propertyName global property sdm name
     * @return property descriptor
     */
    public PropertyDescriptor getPropertyDescriptor(String propertyName) {
        return this.propertyRegistry.getPropertyDescriptor(propertyName);
    }
    
    /**
     * gets property descriptor within artifact
     * @param artifactSdmname artifact sdm name
     * @param propertyName local property name
     * @return property descriptor
     */
    public PropertyDescriptor getPropertyDescriptor(String artifactSdmname, String propertyName) {
        return this.artifactRegistry.getArtifactDescriptor(artifactSdmname).getPropertyDescriptor(propertyName);
    }
    

    /******************************************************************************
     * Default Value Support
     *******************************************************************************/
    
    /**
     * Gets default value for current property
     * @param propertyName property name
     * @return default value
     */
    public XmlObject getDefaultPropertyValue(String propertyName) {
        // containsKey is used instead of a null check on get, so cached null defaults are returned
        // without querying the legacy config again.
        if(this.defaultValuesCache.containsKey(propertyName)) {
            return this.defaultValuesCache.get(propertyName);
        }
        XmlObject retVal = getDefaultValueFromSdm(propertyName);
        
        this.defaultValuesCache.put(propertyName, retVal);
        return retVal;
    }
    
    private SdmReflection sdmReflection;

    private SdmReflection getSdmReflection() {
        // The hierarchy is available only when the model contains the hpsoaTechnicalPolicyArtifact
        // type. This is checked on every call, even after reflection has booted.
        if (this.artifactRegistry.getArtifactDescriptor("hpsoaTechnicalPolicyArtifact") == null)
            throw new UnsupportedOperationException("getting SDM reflection/artifact type hierarchy");
        // Booted on first use only. A RepositoryException from init is rethrown as an unchecked
        // IllegalStateException.
        if(sdmReflection == null) {
            try {
                LogSupport.info(log, new L10nMigration("info_booting_legacy_model_api"));
                SdmReflection reflection = SdmReflection.getInstance();
                reflection.init();
                sdmReflection = reflection;
            } catch (RepositoryException e) {
                throw new IllegalStateException(e);
            }
        }
        return sdmReflection;
    }
    
    /**
     * Gets artifact type hierarchy. 
     * 
     * <b>Format: </b>
     * 
     * <pre>
     * &lt;g:artifactTypeGroup&gt;
     *      &lt;p:artifactType taxonomyUri="..." name="..." value="..."/&gt;
     *  &lt;/g:artifactTypeGroup&gt;
     * </pre>
     * 
     * In case of not categorized artifact <code>null</code> is returned.
     * 
     * @param artifactSdmName artifact sdm name
     * 
     * @return Hierarchy of artifact types
     */
    public XmlObject getArtifactTypeHierarchy(String artifactSdmName) {
        
        ArrayList<SdmReflection.TaxonomyCategory> categories = null;
        
        // A null or empty categorization both mean not categorized. A warning is logged and null
        // is returned instead of an empty group.
        if(((categories = this.getSdmReflection().getArtifactCategorizationForLocalName(artifactSdmName)) == null) || categories.isEmpty()) {
            LogSupport.warn(log, new L10nMigration("warn_artifact_not_categorized").arg(artifactSdmName));
            return null;
        }

        XmlObject doc = XmlObject.Factory.newInstance(new XmlOptions().setDocumentType(XmlObject.type));
        XmlCursor cursor = doc.newCursor();
        cursor.toStartDoc();
        // Moves past the start-of-document token so the group element becomes the document root.
        cursor.toNextToken();
        cursor.beginElement(QNAME_ARTIFACT_TYPE_GROUP);

        // Iterated from last to first. toParent leaves the cursor at the start of the element just
        // built, so each new artifactType is inserted before it. For example, categories A, B, C
        // are inserted as C, B, A and end up in the document as A, B, C.
        for(ListIterator<SdmReflection.TaxonomyCategory> listIterator = categories.listIterator(categories.size()); listIterator.hasPrevious();) {
            SdmReflection.TaxonomyCategory category = listIterator.previous();
            cursor.beginElement(QNAME_ARTIFACT_TYPE);
            cursor.insertAttributeWithValue("taxonomyUri", category.taxonomyUri);
            cursor.insertAttributeWithValue("name", category.name);
            cursor.insertAttributeWithValue("value", category.value);
            cursor.toParent();
        }

        // Only the cursor is released; the document stays valid and is returned.
        cursor.dispose();

        return doc;
    }
    

    private XmlObject getDefaultValueFromSdm(String propertyName) {

        // Selects the defaultValue children of the legacy propertyDescriptor whose schema element
        // local name equals propertyName.
        XmlObject defaultValue[] = getLegacySdmConfig().selectPath(
                        "sdmConfiguration/propertyDescriptors/" + 
                        "propertyDescriptor[xmlSchema/element/localName = '" +
                        propertyName +
                        "']" +
                        "/defaultValue/*"
        );
        
        // Exactly one match is the default. No match means no default. Several matches are
        // ambiguous: a warning is logged and null is returned.
        if(defaultValue.length == 1) {
            return defaultValue[0];
        } else {
            if((defaultValue == null || defaultValue.length == 0)) {
                return null;
            } else {
                LogSupport.warn(log, new L10nMigration("warn_strange_default_value_in_legacy_config").arg(propertyName));
                return null;
            }
        }
    }

}
