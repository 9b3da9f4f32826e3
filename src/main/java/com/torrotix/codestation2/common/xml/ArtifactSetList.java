package com.torrotix.codestation2.common.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The type belongs to the project-details namespace. Each list item becomes one artifact-set
 * element holding one name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArtifactSetList", namespace = "http://www.torrotix.com/schema/cs/project-details/1.0", propOrder = {
    "artifactSet"
})
public class ArtifactSetList implements Serializable {
    private static final long serialVersionUID = 1L;

    @XmlElement(name = "artifact-set")
    protected List<String> artifactSet;

    /**
     * Gets the value of the artifactSet property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the artifactSet property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getArtifactSet().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getArtifactSet() {
        // Null until first access or until unmarshalling fills it; created here so callers can add
        // without a null check.
        if (artifactSet == null) {
            artifactSet = new ArrayList<String>();
        }
        return this.artifactSet;
    }

}
