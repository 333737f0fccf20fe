/*
 * Key for a relation between two paths, made of source path, target path, relation type, an
 * optional use type and a target revision. Equality and hashing use exactly those five fields, so
 * the key works in hash-based collections. The constructor also splits each path of the form
 * /collection/name into a collection part and a name part. When a path does not have that form,
 * both parts stay null.
 */
package com.hp.systinet.soa.platform.migration.index;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RelationKey {

    String sourcePath;
    String targetPath;
    String type;
    String useType;
    int targetRev;
    /**
     * Group 1 is the first segment, and group 2 is everything after the next slash. For example,
     * "/services/a/b" gives collection "services" and name "a/b". A path with no second slash,
     * such as "/services", does not match.
     */
    private static Pattern pathPattern = Pattern.compile("^/([^/]+)/(.+)$");
    private String sourceCollection;
    private String sourceName;
    private String targetCollection;
    private String targetName;

    public RelationKey(String sourcePath, String targetPath, String type, String useType, int targetRev) {
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
        this.type = type;
        this.useType = useType;
        this.targetRev = targetRev;
        // Collections and names are derived only here, so changing the package-visible path fields
        // afterwards leaves them stale.
        parse();
    }

    public String getType() {
        return type;
    }

    public String getUseType() {
        return useType;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public int getTargetRev() {
        return targetRev;
    }

    public String getSourceCollection() {
        return sourceCollection;
    }

    public String getTargetCollection() {
        return targetCollection;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getTargetName() {
        return targetName;
    }

    private void parse() {
        Matcher m = pathPattern.matcher(targetPath);
        // With no match, targetCollection and targetName remain null; the same holds for the
        // source below.
        if (m.matches()) {
            targetCollection = m.group(1);
            targetName = m.group(2);
        }
        m = pathPattern.matcher(sourcePath);
        if (m.matches()) {
            sourceCollection = m.group(1);
            sourceName = m.group(2);
        }
    }

    public String toString() {
        return "RelationKey{" +
                " source: " + sourcePath + "; " +
                "target: " + targetPath + "; " +
                "type:" + type + "; " +
                "useType:" + useType + "; " +
                "targetRev: " + targetRev + "}";

    }

    public boolean equals(Object o) {
        if (this == o) return true;
        // The class check means a subclass instance never equals a RelationKey.
        if (o == null || getClass() != o.getClass()) return false;

        RelationKey key = (RelationKey) o;

        // sourcePath, targetPath and type are dereferenced directly and must be non-null. useType
        // may be null, and two null use types count as equal.
        if (!sourcePath.equals(key.sourcePath)) return false;
        if (!targetPath.equals(key.targetPath)) return false;
        if (!type.equals(key.type)) return false;
        if (useType != null ? !useType.equals(key.useType) : key.useType != null) return false;
        if (targetRev != key.targetRev) return false;

        return true;
    }

    /**
     * Mixes the same five fields as equals with the usual multiplier 31, so equal keys hash
     * equally. A null useType contributes 0.
     */
    public int hashCode() {
        int result;
        result = sourcePath.hashCode();
        result = 31 * result + targetPath.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + (useType != null ? useType.hashCode() : 0);
        result = 31 * result + targetRev;
        return result;
    }
}
