/*
 * Exposes a replaceable ItemList of properties, the container type ErrorItemContext holds.
 */
package com.torrotix.codestation2.common.xml;

public interface PropertyContainer {
   public ItemList getProperties();
   public void setProperties(ItemList properties);
}
