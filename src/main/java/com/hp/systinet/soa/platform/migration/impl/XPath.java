/*
 * Builds XPath query strings for XMLBeans selectPath, keeping namespace declarations apart from
 * the path expression and joining the two in toString. Namespaced steps get a prefix from a
 * namespace-to-prefix map, with new namespaces declared in order as n0, n1 and so on. The public
 * add methods copy the object before changing it, so an XPath can be extended in several ways
 * without affecting the original.
 */
package com.hp.systinet.soa.platform.migration.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

public class XPath {
   /**
    * Maps each namespace URI to the prefix already declared for it, so later steps in the same
    * namespace reuse that prefix.
    */
   private Map<String, String> ns2pref = new HashMap();
   /**
    * Accumulated "declare namespace" clauses that prefix the expression in toString.
    */
   private StringBuffer decl = new StringBuffer();
   private StringBuffer expr = new StringBuffer();

   /**
    * new XPath(ns, "meta", "path") gives a declaration of n0 for ns followed by n0:meta/n0:path.
    */
   public XPath(String namespace, String... elements) {
      this.doAdd(namespace, elements);
   }

   public XPath() {
   }

   /**
    * Copy constructor behind every public modifier; copies the map, declarations and expression so
    * the source stays unchanged.
    */
   private XPath(XPath other) {
      this.ns2pref.putAll(other.ns2pref);
      this.decl.append(other.decl);
      this.expr.append(other.expr);
   }

   public XPath add(String namespace, String... elements) {
      return (new XPath(this)).doAdd(namespace, elements);
   }

   public XPath addNq(String... elements) {
      return (new XPath(this)).doAddNq(elements);
   }

   /**
    * Declares each namespace in scope at the instance's cursor under the prefix it has there,
    * letting raw steps added with addNq use those prefixes.
    */
   public XPath usingNamespacesOf(XmlObject instance) {
      XPath other = new XPath(this);
      XmlCursor cursor = instance.newCursor();
      Map<String, String> map = new HashMap();
      cursor.getAllNamespaces(map);
      Iterator prefixes = map.keySet().iterator();

      while(prefixes.hasNext()) {
         String key = (String)prefixes.next();
         other.declare(map.get(key), key);
      }

      // XMLBeans cursors must be disposed to release their resources.
      cursor.dispose();
      return other;
   }

   public XPath addNamespace(String namespace, String prefix) {
      XPath other = new XPath(this);
      other.declare(namespace, prefix);
      return other;
   }

   public String toString() {
      return this.decl.toString() + this.expr.toString();
   }

   public XmlObject[] from(XmlObject instance) {
      return instance.selectPath(this.toString());
   }

   /**
    * Returns null when nothing matches; more than one match makes Validate.isTrue throw
    * IllegalArgumentException.
    */
   public XmlObject singleFrom(XmlObject instance) {
      XmlObject[] list = instance.selectPath(this.toString());
      if (list.length == 0) {
         return null;
      } else {
         Validate.isTrue(list.length == 1);
         return list[0];
      }
   }

   /**
    * Steps are appended as written, such as child::* or *, with no prefix added.
    */
   private XPath doAddNq(String... elements) {
      int count = elements.length;

      for(int i = 0; i < count; ++i) {
         String element = elements[i];
         this.addSeparatorIfNeeded();
         this.expr.append(element);
      }

      return this;
   }

   /**
    * A prefix already in use for another namespace is not checked; the clause is appended
    * regardless.
    */
   private void declare(String namespace, String pref) {
      this.ns2pref.put(namespace, pref);
      this.decl.append("declare namespace ").append(pref).append("='").append(namespace).append("'; ");
   }

   private XPath doAdd(String namespace, String... elements) {
      String pref = this.ns2pref.get(namespace);
      // unknown namespaces get a generated prefix n0, n1, ...
      if (pref == null) {
         pref = "n" + this.ns2pref.size();
         this.declare(namespace, pref);
      }

      int count = elements.length;

      for(int i = 0; i < count; ++i) {
         String element = elements[i];
         this.addSeparatorIfNeeded();
         // An attribute step keeps its @ in front of the prefix, so @id becomes @n0:id.
         if (element.startsWith("@")) {
            this.expr.append("@").append(pref).append(":").append(element.substring(1));
         } else {
            this.expr.append(pref).append(":").append(element);
         }
      }

      return this;
   }

   private void addSeparatorIfNeeded() {
      // No slash is added at the very start or right after an existing slash, so steps join with
      // exactly one slash.
      if (this.expr.length() > 0 && this.expr.charAt(this.expr.length() - 1) != '/') {
         this.expr.append('/');
      }

   }
}
