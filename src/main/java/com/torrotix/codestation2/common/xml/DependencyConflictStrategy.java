/*
 * Enumerates the three conflict strategies as an XML enum; value and fromValue convert each
 * constant to and from its exact name.
 */
package com.torrotix.codestation2.common.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "DependencyConflictStrategy")
@XmlEnum
public enum DependencyConflictStrategy {
   FAIL,
   FAVOR_NEW,
   FAVOR_OLD;

   public String value() {
      return name();
   }

   /**
    * Text that matches no constant name exactly, including a different case, throws
    * IllegalArgumentException.
    */
   public static DependencyConflictStrategy fromValue(String v) {
      return valueOf(v);
   }

}
