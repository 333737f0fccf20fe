/*
 * Selects relationship files from the archive using optional filters: relation type, source and
 * target path, and sets of allowed source and target artifact types. Any filter left null is
 * ignored, so a resolver built with the no-arg constructor matches every relation.
 * resolveArchiveFiles walks the relation keys in the platform root's index registry and keeps the
 * relationship file of each match. archiveFileMatches extracts the key from a single file. Both
 * paths go through matches, and artifact types are looked up only when the corresponding type
 * filter is set.
 */
package com.hp.systinet.soa.platform.migration.resolvers;

import com.hp.systinet.soa.platform.migration.ArchiveFile;
import com.hp.systinet.soa.platform.migration.InputResolver;
import com.hp.systinet.soa.platform.migration.index.IndexRegistry;
import com.hp.systinet.soa.platform.migration.index.RelationIndex;
import com.hp.systinet.soa.platform.migration.index.RelationKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class RelationResolver implements InputResolver {

    /**
     * Compared with RelationKey.getType; setRelationType writes to this field.
     */
    private String relationName;

    private Set<String> sourceTypes;
    private Set<String> targetTypes;

    private String sourcePath;
    private String targetPath;


    public RelationResolver() {
    }

    public RelationResolver(String relationName) {
        this.relationName = relationName;
    }


    public RelationResolver(String relationName, String sourceType) {
        this.relationName = relationName;
        setSourceType(sourceType);
    }


    public RelationResolver(String relationName, String sourceType, Set<String> targetTypes, String sourcePath) {
        this.relationName = relationName;
        setSourceType(sourceType);
        this.targetTypes = targetTypes;
        this.sourcePath = sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public void setRelationType(String relationType) {
        this.relationName = relationType;
    }


    public void setSourceType(String sourceType) {
        // Passing null clears the filter, while a non-null type becomes a one-element immutable
        // set.
        this.sourceTypes = sourceType==null ? null : Collections.singleton(sourceType);
    }

    public void setSourceTypes(Set<String> sourceTypes) {
        this.sourceTypes = sourceTypes;
    }


    public void setTargetType(String targetType) {
        this.targetTypes = targetType==null ? null : Collections.singleton(targetType);
    }


    public void setTargetTypes(Set<String> targetTypes) {
        this.targetTypes = targetTypes;
    }

    public List<ArchiveFile> resolveArchiveFiles(ArchiveFile platformRoot) {

        List<ArchiveFile> ret = new ArrayList<ArchiveFile>();
        IndexRegistry indexRegistry = platformRoot.getIndexRegistry();
        
        // Every key is checked, and registry type lookups happen per key only for the type filters
        // that are set.
        for (RelationKey relationKey : indexRegistry.listRelations(null)) {

            if (matches(relationKey, getSourceTypeIfNeeded(platformRoot, relationKey), getTargetTypeIfNeeded(platformRoot, relationKey)))
                ret.add(indexRegistry.getRelationshipFile(relationKey, true));
            
        }

        return ret;
    }

    public boolean archiveFileMatches(ArchiveFile sourceFile) {
        RelationKey relationKey = RelationIndex.doExtractKey(sourceFile);

        return matches(relationKey, getSourceTypeIfNeeded(sourceFile, relationKey), getTargetTypeIfNeeded(sourceFile, relationKey));
    }


    /**
     * Returns null without a registry lookup when there is no source type filter; matches never
     * reads the value in that case.
     */
    private String getSourceTypeIfNeeded(ArchiveFile archiveFile, RelationKey relationKey) {
        return sourceTypes!=null ? archiveFile.getIndexRegistry().getArtifactType(relationKey.getSourceCollection(), relationKey.getSourceName()) : null;
    }


    private String getTargetTypeIfNeeded(ArchiveFile archiveFile, RelationKey relationKey) {
        return targetTypes!=null ? archiveFile.getIndexRegistry().getArtifactType(relationKey.getTargetCollection(), relationKey.getTargetName()) : null;
    }

    
    /**
     * All filters that are set must pass, and they are checked in order: name, paths, then types.
     * For example, with relationName "x" and sourceTypes {A}, a key of type "x" whose source
     * artifact has type B fails at the source type check.
     */
    private boolean matches(RelationKey relationKey, String sourceType, String targetType) {
        if (relationName != null && !relationName.equals(relationKey.getType()))
            return false;

        if (sourcePath != null && !sourcePath.equals(relationKey.getSourcePath()))
            return false;

        if (targetPath != null && !targetPath.equals(relationKey.getTargetPath()))
            return false;

        if (sourceTypes!=null) {
            // If the registry knows no type for the source artifact, null is tested against the
            // set; a singleton from setSourceType does not contain null and rejects the key.
            if (!sourceTypes.contains(sourceType)) {
                return false;
            }
        }
        
        // The target type check mirrors the source check, using the type looked up for the target
        // collection and name.
        if (targetTypes!=null) {
            if (!targetTypes.contains(targetType)) {
                return false;
            }
        }
        
        return true;
    }

    public String toString() {
        return "RelationResolver: relationName = "+relationName+"; sourceTypes = "+sourceTypes+"; targetTypes = "+targetTypes;
    }
}
