/*
 * File-system helpers for migration output: joining path parts into a File or a separator-joined
 * string, and copying a file byte for byte. Copy failures are reported as a MigrationException
 * naming the target.
 */
package com.hp.systinet.soa.platform.migration.impl;

import com.hp.systinet.soa.platform.migration.l10n.L10nMigration;
import com.hp.systinet.soa.tools.image.migration.MigrationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class PathUtils {
   /**
    * getPath(dir, "a", "b") gives dir/a/b; with no children the parent itself is returned.
    */
   public static File getPath(File parent, String... children) {
      File ret = parent;
      int count = children.length;

      for(int i = 0; i < count; ++i) {
         String child = children[i];
         ret = new File(ret, child);
      }

      return ret;
   }

   public static String getPathString(String... children) {
      StringBuffer ret = new StringBuffer();
      int count = children.length;

      for(int i = 0; i < count; ++i) {
         String child = children[i];
         // The separator goes only between parts, so ("a", "b") gives a, separator, b and no parts
         // gives an empty string.
         if (ret.length() > 0) {
            ret.append(File.separator);
         }

         ret.append(child);
      }

      return ret.toString();
   }

   public static void copyFile(File source, File target) {
      try {
         // Missing parent directories are created first; mkdirs's result is not checked, so a
         // failure shows up when the target is opened.
         target.getParentFile().mkdirs();
         // The source is opened first, so a missing source leaves the target as it was. The bytes
         // are copied as they are, whatever their encoding.
         try (FileInputStream in = new FileInputStream(source); FileOutputStream out = new FileOutputStream(target)) {
            IOUtils.copy(in, out);
         }
      } catch (IOException e) {
         // Any I/O error, reading or writing, is reported with the target path only.
         throw new MigrationException(new L10nMigration("create_file_failed", new Object[]{target.getAbsolutePath()}));
      }
   }
}
