/*
 * Implemented by types that add their own items through a supplied ErrorItemContext.
 */
package com.torrotix.codestation2.common.xml;

public interface WithErrorItems {
   public void addItems(ErrorItemContext context);
}
