/*
 * Static helpers that read artifact metadata out of XMLBeans documents and build small XML
 * fragments for migrated properties and relations. Reading methods build XPath objects over the
 * repository meta, extensions and descriptor elements, then the type element beneath them,
 * optionally a property-group element, then the property element, and evaluate them with
 * selectPath. Fragment builders put together literal XML text and wrap it through
 * XmlUtils.xmlFragment. Parse failures are turned into localized migration exceptions, and dates
 * are written as UTC text with a literal Z suffix.
 */
package com.hp.systinet.soa.platform.migration.impl;

import com.hp.systinet.annotation.Nullable;
import com.hp.systinet.repository.sdm.desc.ArtifactDescriptor;
import com.hp.systinet.repository.sdm.desc.PropertyDescriptor;
import com.hp.systinet.repository.sdm.propertytypes.NameValuePair;
import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.tools.image.migration.MigrationException;
import com.hp.systinet.xmltransform.XmlUtils;
import com.hp.systinet.xmltransform.XmlValueProvider;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.hp.systinet.localization.LocalizedRuntimeException;

public class MigrationXmlUtils {
   /**
    * Milliseconds are always written, and the trailing Z is a literal, so the pattern is correct
    * only when the formatter's zone is UTC.
    */
   private static final String XML_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

   /**
    * With a null type name the path matches any element directly under descriptor; otherwise only
    * the element named artifactSdmName in the artifact namespace.
    */
   public static XPath getDescriptorPath(@Nullable String artifactSdmName) {
      XPath path = new XPath("http://systinet.com/2005/05/repository", new String[]{"meta", "extensions", "descriptor"});
      return artifactSdmName == null ? path.addNq(new String[]{"child::*"}) : path.add("http://systinet.com/2005/05/soa/model/artifact", new String[]{artifactSdmName});
   }

   public static XmlValueProvider groupFragment(String propertyName) {
      // For propertyName contact this yields an empty contactGroup element in the property-group
      // namespace.
      return XmlUtils.xmlFragment("<g:" + propertyName + "Group xmlns:g='" + "http://systinet.com/2005/05/soa/model/propertyGroup" + "'/>");
   }

   public static XmlValueProvider relationFragment(String propertyName, String targetPath) {
      return relationFragment(propertyName, targetPath, null, false, 0);
   }

   /**
    * For propertyName uses, targetPath /a/b, useType null, deleted true and targetRev 3 the text
    * is an empty uses element whose xlink:href is a/b?revision=3, followed by deleted='1'; the
    * leading character of targetPath is always cut off.
    */
   public static XmlValueProvider relationFragment(String propertyName, String targetPath, String useType, boolean deleted, int targetRev) {
      StringBuffer ret = new StringBuffer();
      // each optional attribute closes the previous attribute's quote and leaves its own open
      ret.append("<p:").append(propertyName).append(" xmlns:p='").append("http://systinet.com/2005/05/soa/model/property").append("' xmlns:xlink='").append("http://www.w3.org/1999/xlink").append("' xlink:href='").append(targetPath.substring(1));
      // Zero or a negative revision leaves the href without a revision query.
      if (targetRev > 0) {
         ret.append("?revision=").append(targetRev);
      }

      if (useType != null) {
         ret.append("' useType='").append(useType);
      }

      if (deleted) {
         ret.append("' deleted='1");
      }

      // Closes whichever attribute value was left open last, then the empty element.
      ret.append("'/>");
      return XmlUtils.xmlFragment(ret.toString());
   }

   public static XmlValueProvider relationTypeFragment(String propertyName) {
      // The element's text is the property namespace in braces followed by the property name, a
      // qualified name written as a single string.
      return XmlUtils.xmlFragment("<r:type xmlns:r='http://systinet.com/2005/05/repository'>{http://systinet.com/2005/05/soa/model/property}" + propertyName + "</r:type>");
   }

   /**
    * Both parse and I/O errors become a MigrationException whose message names the file, with the
    * original error kept as cause.
    */
   public static XmlObject parse(File f) {
      try {
         return XmlObject.Factory.parse(f);
      } catch (XmlException e) {
         throw new MigrationException(new L10nMigration("problem_parsing_file", new Object[]{f}), e);
      } catch (IOException e) {
         throw new MigrationException(new L10nMigration("problem_parsing_file", new Object[]{f}), e);
      }
   }

   /**
    * The localized message carries the whole input string, so long documents make long messages.
    */
   public static XmlObject parse(String xmlString) {
      try {
         return XmlObject.Factory.parse(xmlString);
      } catch (XmlException e) {
         throw new LocalizedRuntimeException(L10nMigration.getMessage("xmlParsingError", new Object[]{xmlString}), e);
      }
   }

   /**
    * Expects the meta path element to be present; with no match the array access fails rather than
    * returning null.
    */
   public static String getSourcePath(XmlObject artifactMetaInstance) {
      return XmlUtils.getTextValue(artifactMetaInstance.selectPath((new XPath("http://systinet.com/2005/05/repository", new String[]{"meta", "path"})).toString())[0]);
   }

   public static String getUuid(XmlObject artifactMetaInstance) {
      return XmlUtils.getTextValue(artifactMetaInstance.selectPath((new XPath("http://systinet.com/2005/05/repository", new String[]{"meta", "uuid"})).toString())[0]);
   }

   /**
    * Returns the local name of the first descriptor child, which is the artifact type, or null
    * when the descriptor is empty.
    */
   public static String getArtifactSdmName(XmlObject artifactMetaInstance) {
      XPath xpath = (new XPath("http://systinet.com/2005/05/repository", new String[]{"meta", "extensions", "descriptor"})).addNq(new String[]{"child::*"});
      XmlObject[] list = artifactMetaInstance.selectPath(xpath.toString());
      if (list.length == 0) {
         return null;
      } else {
         XmlObject node = list[0];
         return node.getDomNode().getLocalName();
      }
   }

   /**
    * When nothing matches, an immutable empty list is returned; otherwise a new, modifiable list
    * in document order.
    */
   public static List<String> getArtifactTypeUris(XmlObject artifactMetaInstance) {
      String xpath = (new XPath("http://systinet.com/2005/05/repository", new String[]{"meta", "extensions", "descriptor"})).addNq(new String[]{"*"}).add("http://systinet.com/2005/05/soa/model/propertyGroup", new String[]{"artifactTypeGroup"}).add("http://systinet.com/2005/05/soa/model/property", new String[]{"artifactType"}).toString();
      XmlObject[] list = artifactMetaInstance.selectPath(xpath);
      if (list.length > 0) {
         List<String> uris = new ArrayList();
         int count = list.length;

         for(int i = 0; i < count; ++i) {
            XmlObject artifactTypeNode = list[i];
            // Nodes without a value attribute are skipped, so the list can be shorter than the
            // number of matches.
            SimpleValue value = (SimpleValue)artifactTypeNode.selectAttribute(null, "value");
            if (value != null) {
               uris.add(value.getStringValue());
            }
         }

         return uris;
      } else {
         return Collections.emptyList();
      }
   }

   /**
    * Same path as getUuid, but a missing uuid gives null instead of an exception.
    */
   public static String getArtifactUuid(XmlObject artifactMetaInstance) {
      XmlObject[] selectedNodes = artifactMetaInstance.selectPath((new XPath("http://systinet.com/2005/05/repository", new String[]{"meta", "uuid"})).toString());
      return selectedNodes.length > 0 ? XmlUtils.getTextValue(selectedNodes[0]) : null;
   }

   /**
    * Looks only for a property directly under the type element, not inside a group, and returns
    * the first match's text when several exist.
    */
   public static String getProperty(XmlObject artifactMetaInstance, String propertyName) {
      XmlObject[] values = artifactMetaInstance.selectPath(getXPathForProperty(propertyName).toString());
      if (values.length > 0) {
         return XmlUtils.getTextValue(values[0]);
      } else {
         return null;
      }
   }

   /**
    * One pair per matched property node in document order, with no filtering of nodes that lack
    * name or value.
    */
   public static List<NameValuePair> getNameValueGroupProperty(XmlObject artifactMetaInstance, String propertyName) {
      List<NameValuePair> result = new ArrayList();
      XmlObject[] propertyNodes = artifactMetaInstance.selectPath(getXPathForGroupProperty(propertyName).toString());
      int count = propertyNodes.length;

      for(int i = 0; i < count; ++i) {
         XmlObject propertyNode = propertyNodes[i];
         String name = XmlUtils.getTextValue(propertyNode.selectAttribute(null, "name"), null);
         String value = XmlUtils.getTextValue(propertyNode.selectAttribute(null, "value"), null);
         NameValuePair pair = new NameValuePair();
         pair.setName(name);
         pair.setVal(value);
         result.add(pair);
      }

      return result;
   }

   /**
    * Both zero and several matches throw, so a name is returned only when exactly one group entry
    * exists.
    */
   public static String getArtifactName(XmlObject artifactMetaInstance) {
      XmlObject[] propertyNodes = artifactMetaInstance.selectPath(getXPathForGroupProperty("name").toString());
      if (propertyNodes != null && propertyNodes.length == 1) {
         return XmlUtils.getTextValue(propertyNodes[0]);
      } else {
         throw new MigrationException(new L10nMigration("problem_getting_group_name_value", new Object[0]));
      }
   }

   /**
    * Only multi-valued properties go through the Group element; with groupIfMultiple true the path
    * stops at that group, otherwise it continues to the property. For multi-valued contact with
    * true the path ends in contactGroup; with false it ends in contactGroup/contact.
    */
   public static XPath getXPathForProperty(PropertyDescriptor pdesc, boolean groupIfMultiple) {
      XPath xpath = (new XPath("http://systinet.com/2005/05/repository", new String[]{"meta", "extensions", "descriptor"})).addNq(new String[]{"child::*"});
      boolean addProperty = true;
      if (pdesc.getPropertyCardinality().isMultiple()) {
         xpath = xpath.add("http://systinet.com/2005/05/soa/model/propertyGroup", new String[]{pdesc.getSdmName() + "Group"});
         addProperty = !groupIfMultiple;
      }

      if (addProperty) {
         xpath = xpath.add("http://systinet.com/2005/05/soa/model/property", new String[]{pdesc.getSdmName()});
      }

      return xpath;
   }

   /**
    * Always the single-valued form, whatever the property's cardinality.
    */
   public static XPath getXPathForProperty(String propertyName) {
      return (new XPath("http://systinet.com/2005/05/repository", new String[]{"meta", "extensions", "descriptor"})).addNq(new String[]{"child::*"}).add("http://systinet.com/2005/05/soa/model/property", new String[]{propertyName});
   }

   /**
    * Always goes through the Group element, whatever the property's cardinality.
    */
   public static XPath getXPathForGroupProperty(String propertyName) {
      return (new XPath("http://systinet.com/2005/05/repository", new String[]{"meta", "extensions", "descriptor"})).addNq(new String[]{"child::*"}).add("http://systinet.com/2005/05/soa/model/propertyGroup", new String[]{propertyName + "Group"}).add("http://systinet.com/2005/05/soa/model/property", new String[]{propertyName});
   }

   /**
    * The descriptor returned for sdmPropertyName is used directly, so the property must exist on
    * that artifact type.
    */
   public static XPath getXPathForProperty(ArtifactDescriptor artDesc, String sdmPropertyName, boolean groupIfMultiple) {
      PropertyDescriptor pdesc = artDesc.getPropertyDescriptor(sdmPropertyName);
      return getXPathForProperty(pdesc, groupIfMultiple);
   }

   /**
    * Reads the first revision number element and parses its text as a decimal int; missing or
    * non-numeric text throws.
    */
   public static int getArtifactRevision(XmlObject artifactMetaInstance) {
      return Integer.valueOf(XmlUtils.getTextValue(artifactMetaInstance.selectPath((new XPath("http://systinet.com/2005/05/repository", new String[]{"meta", "revision", "number"})).toString())[0]));
   }

   public static String currentXmlDateTime() {
      // A new formatter per call avoids sharing SimpleDateFormat, which keeps mutable state,
      // across threads.
      DateFormat dateFormat = new SimpleDateFormat(XML_DATE_TIME_FORMAT);
      dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      return dateFormat.format(new Date());
   }

   /**
    * Same UTC pattern as currentXmlDateTime, applied to the given date instead of now.
    */
   public static String formatXmlDateTime(Date date) {
      DateFormat dateFormat = new SimpleDateFormat(XML_DATE_TIME_FORMAT);
      dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      return dateFormat.format(date);
   }
}
