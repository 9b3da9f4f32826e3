package com.torrotix.codestation2.common.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Anonymous type (name ""), reachable only through the build-lives root element. CommandOutput
 * embeds it under the same name and namespace.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "buildLife"
})
@XmlRootElement(name = "build-lives", namespace = "http://www.torrotix.com/schema/cs/project-build-lives/1.0")
public class BuildLives implements Serializable {
    private static final long serialVersionUID = 1L;

    @XmlElement(name = "build-life", namespace = "http://www.torrotix.com/schema/cs/project-build-lives/1.0")
    protected List<BuildLifeListEntry> buildLife;

    /**
     * Gets the value of the buildLife property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the buildLife property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getBuildLife().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link BuildLifeListEntry }
     * 
     * 
     */
    public List<BuildLifeListEntry> getBuildLife() {
        // Returns an empty list, never null, when the document has no build-life elements.
        if (buildLife == null) {
            buildLife = new ArrayList<BuildLifeListEntry>();
        }
        return this.buildLife;
    }

}
