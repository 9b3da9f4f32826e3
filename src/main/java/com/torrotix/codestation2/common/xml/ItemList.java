package com.torrotix.codestation2.common.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A list of key and value items, e.g. the properties of a command error.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ItemList", propOrder = {
    "item"
})
public class ItemList implements Serializable {
   private static final long serialVersionUID = 1L;

   protected List<Item> item;

   /**
    * Gets the live list of items; it is created on first access.
    */
   public List<Item> getItem() {
      if (item == null) {
         item = new ArrayList<Item>();
      }
      return this.item;
   }
}
