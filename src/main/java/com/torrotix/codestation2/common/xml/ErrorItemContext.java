/*
 * Pairs a property container with the XmlObjectFactory that writes key/value items into it, so
 * code adding error items needs only this context.
 */
package com.torrotix.codestation2.common.xml;

public class ErrorItemContext {
   private final XmlObjectFactory factory;
   private final PropertyContainer container;
   
   public ErrorItemContext(PropertyContainer container, XmlObjectFactory factory) {
      // Both arguments are checked here so a null fails at construction rather than on a later
      // addItem call.
      if (container == null) {
         throw new NullPointerException("container");
      }
      if (factory == null) {
         throw new NullPointerException("factory");
      }
      this.container = container;
      this.factory = factory;
   }
   
   /**
    * Hands the held container to the factory as the target of the new item.
    */
   public void addItem(String key, String value) {
      factory.addItem(getCommandError(), key, value);
   }
   
   public PropertyContainer getCommandError() {
      return container;
   }
}
