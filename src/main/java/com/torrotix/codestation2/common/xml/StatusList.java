package com.torrotix.codestation2.common.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StatusList", namespace = "http://www.torrotix.com/schema/cs/project-details/1.0", propOrder = {
    "status"
})
public class StatusList implements Serializable {

   // Keep this fixed while the fields stay compatible, so that serialized instances still
   // deserialize.
   private static final long serialVersionUID = 1L;
   // Required in the schema. Each string becomes one status element, in list order.
   @XmlElement(required = true)
   protected List<String> status;

   /**
    * Gets the value of the status property.
    * <p>
    * This accessor method returns a reference to the live list,
    * not a snapshot. Therefore any modification you make to the
    * returned list will be present inside the JAXB object.
    * This is why there is not a <CODE>set</CODE> method for the status property.
    * <p>
    * For example, to add a new item, do as follows:
    * <pre>
    *    getStatus().add(newItem);
    * </pre>
    * <p>
    * Objects of the following type(s) are allowed in the list
    * {@link String }
    */
   public List<String> getStatus() {
      // The list is created on first access, so getStatus never returns null. The field may be
      // null before then.
      if (status == null) {
         status = new ArrayList<String>();
      }
      return this.status;
   }

}
