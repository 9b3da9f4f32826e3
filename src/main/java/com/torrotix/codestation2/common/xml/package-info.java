/**
 * Sets the default XML namespace for JAXB types in this package and namespace-qualifies their
 * local elements.
 */
@XmlSchema(namespace = "http://www.torrotix.com/schema/cs/project-dependencies/1.0", elementFormDefault = XmlNsForm.QUALIFIED)
package com.torrotix.codestation2.common.xml;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
