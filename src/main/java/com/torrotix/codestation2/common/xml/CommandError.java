package com.torrotix.codestation2.common.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A root element, so it can stand alone or sit inside CommandOutput under the same namespace.
 * message is written before properties.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "message",
    "properties"
})
@XmlRootElement(name = "command-error", namespace = "http://www.torrotix.com/schema/cs/command-error/1.0")
public class CommandError implements Serializable, PropertyContainer {
    private static final long serialVersionUID = 1L;

    @XmlElement(namespace = "http://www.torrotix.com/schema/cs/command-error/1.0", required = true)
    protected String message;

    // Optional and null when absent. Unlike the list getters, no empty ItemList is created here.
    @XmlElement(namespace = "http://www.torrotix.com/schema/cs/command-error/1.0")
    protected ItemList properties;

    /**
     * Gets the value of the message property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMessage() {
        return message;
    }

    /**
     * Sets the value of the message property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMessage(String value) {
        this.message = value;
    }

    /**
     * Gets the value of the properties property.
     * 
     * @return
     *     possible object is
     *     {@link ItemList }
     *     
     */
    public ItemList getProperties() {
        return properties;
    }

    /**
     * Sets the value of the properties property.
     * 
     * @param value
     *     allowed object is
     *     {@link ItemList }
     *     
     */
    public void setProperties(ItemList value) {
        this.properties = value;
    }

}
