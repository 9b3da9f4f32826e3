package com.torrotix.codestation2.common.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * propOrder fixes the output order as time, type, message, properties. Every child uses the
 * command-message namespace, which CommandOutput also uses when nesting this element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "time",
    "type",
    "message",
    "properties"
})
@XmlRootElement(name = "command-message", namespace = "http://www.torrotix.com/schema/cs/command-message/1.0")
public class CommandMessage implements Serializable, PropertyContainer {
    private static final long serialVersionUID = 1L;

    // Written as xs:dateTime.
    @XmlElement(namespace = "http://www.torrotix.com/schema/cs/command-message/1.0", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar time;

    @XmlElement(namespace = "http://www.torrotix.com/schema/cs/command-message/1.0", required = true)
    protected String type;

    @XmlElement(namespace = "http://www.torrotix.com/schema/cs/command-message/1.0", required = true)
    protected String message;

    // Optional and null when absent; the getter does not create one.
    @XmlElement(namespace = "http://www.torrotix.com/schema/cs/command-message/1.0")
    protected ItemList properties;

    /**
     * Gets the value of the time property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getTime() {
        return time;
    }

    /**
     * Sets the value of the time property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setTime(XMLGregorianCalendar value) {
        this.time = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setType(String value) {
        this.type = value;
    }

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
