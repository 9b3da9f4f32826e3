package com.torrotix.codestation2.common.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 *
 * {@linkplain #getAhProject() Anthill project} and {@linkplain #getCsProject()
 * Codestation project} are mutually exclusive.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Dependency", propOrder = {
    "ahProject",
    "csProject",
    "criteria",
    "delivery"
})
public class Dependency implements Serializable {
    // Keep this fixed while the fields stay compatible, so that serialized instances still
    // deserialize.
    private static final long serialVersionUID = 1L;
    // The XML name is ah-project while the field is ahProject. propOrder lists field names, so
    // renaming the field means updating propOrder too, or JAXB rejects the class when the context
    // is built.
    @XmlElement(name = "ah-project")
    protected AnthillProjectInfo ahProject;
    // By the class comment this is exclusive with ahProject. The setters do not clear the other
    // field, so callers keep only one set.
    @XmlElement(name = "cs-project")
    protected CodestationProjectInfo csProject;
    // The field has no annotation but is still bound as an optional child element named criteria,
    // because of field access.
    protected BuildLifeCriteria criteria;
    // Required in the schema. Each entry becomes one delivery element, in list order.
    @XmlElement(required = true)
    protected List<DependencyDelivery> delivery;

    /**
     * Gets the value of the ahProject property.
     *
     * @return
     *     possible object is
     *     {@link AnthillProjectInfo }
     */
    public AnthillProjectInfo getAhProject() {
        return ahProject;
    }

    /**
     * Sets the value of the ahProject property.
     *
     * @param value
     *     allowed object is
     *     {@link AnthillProjectInfo }
     */
    public void setAhProject(AnthillProjectInfo value) {
        this.ahProject = value;
    }

    /**
     * Gets the value of the csProject property.
     *
     * @return
     *     possible object is
     *     {@link CodestationProjectInfo }
     */
    public CodestationProjectInfo getCsProject() {
        return csProject;
    }

    /**
     * Sets the value of the csProject property.
     *
     * @param value
     *     allowed object is
     *     {@link CodestationProjectInfo }
     */
    public void setCsProject(CodestationProjectInfo value) {
        this.csProject = value;
    }

    /**
     * Gets the value of the criteria property.
     *
     * @return
     *     possible object is
     *     {@link BuildLifeCriteria }
     */
    public BuildLifeCriteria getCriteria() {
        return criteria;
    }

    /**
     * Sets the value of the criteria property.
     *
     * @param value
     *     allowed object is
     *     {@link BuildLifeCriteria }
     */
    public void setCriteria(BuildLifeCriteria value) {
        this.criteria = value;
    }

    /**
     * Gets the value of the delivery property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the delivery property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDelivery().add(newItem);
     * </pre>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DependencyDelivery }
     */
    public List<DependencyDelivery> getDelivery() {
        // The list is created on first access, so getDelivery never returns null. The field may be
        // null until then.
        if (delivery == null) {
            delivery = new ArrayList<DependencyDelivery>();
        }
        return this.delivery;
    }

}
