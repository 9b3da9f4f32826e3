package com.torrotix.codestation2.common.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * One key and value pair of a property list, written as the key attribute and the text of an
 * item element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Item")
public class Item implements Serializable {
   private static final long serialVersionUID = 1L;

   @XmlAttribute(required = true)
   protected String key;

   @XmlValue
   protected String value;

   public String getKey() {
      return key;
   }

   public void setKey(String value) {
      this.key = value;
   }

   public String getValue() {
      return value;
   }

   public void setValue(String value) {
      this.value = value;
   }
}
