package com.torrotix.codestation2.common.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder writes every include element before any exclude element. Attribute order is not fixed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArtifactDelivery", propOrder = {
    "include",
    "exclude"
})
public class ArtifactDelivery implements Serializable {
    private static final long serialVersionUID = 1L;

    // Both lists stay null after unmarshalling when no such elements appear. Callers go through
    // the getters, which create them.
    @XmlElement(required = true)
    protected List<String> include;

    @XmlElement(required = true)
    protected List<String> exclude;

    // Bound to the hyphenated attribute artifact-set, not to the field name.
    @XmlAttribute(name = "artifact-set", required = true)
    protected String artifactSet;

    @XmlAttribute(required = true)
    protected String directory;

    // Optional; null when the attribute is absent.
    @XmlAttribute
    protected String offset;

    /**
     * Gets the value of the include property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the include property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getInclude().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getInclude() {
        // Creates the list on first access, so callers can add to it directly. This same list is
        // the one marshalled.
        if (include == null) {
            include = new ArrayList<String>();
        }
        return this.include;
    }

    /**
     * Gets the value of the exclude property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the exclude property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getExclude().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getExclude() {
        // Same lazy creation as getInclude(); never returns null.
        if (exclude == null) {
            exclude = new ArrayList<String>();
        }
        return this.exclude;
    }

    /**
     * Gets the value of the artifactSet property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getArtifactSet() {
        return artifactSet;
    }

    /**
     * Sets the value of the artifactSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setArtifactSet(String value) {
        this.artifactSet = value;
    }

    /**
     * Gets the value of the directory property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * Sets the value of the directory property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDirectory(String value) {
        this.directory = value;
    }

    /**
     * Gets the value of the offset property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOffset() {
        return offset;
    }

    /**
     * Sets the value of the offset property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOffset(String value) {
        this.offset = value;
    }

}
