package com.torrotix.codestation2.common.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Deliverables", propOrder = {
    "delivery"
})
public class Deliverables implements Serializable {
    private static final long serialVersionUID = 1L;
    
    // Unannotated list: each item is written as a delivery element, named after the field.
    protected List<ArtifactDelivery> delivery;

    /**
     * Gets the value of the delivery property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the delivery property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDelivery().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ArtifactDelivery }
     * 
     * 
     */
    public List<ArtifactDelivery> getDelivery() {
        // Null until first use; created here so callers can add without a null check.
        if (delivery == null) {
            delivery = new ArrayList<ArtifactDelivery>();
        }
        return this.delivery;
    }

}
