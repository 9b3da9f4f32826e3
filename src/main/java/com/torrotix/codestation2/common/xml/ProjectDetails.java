package com.torrotix.codestation2.common.xml;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Contains the details about a CodeStation project.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "artifactSets",
    "statuses"
})
@XmlRootElement(name = "project-details", namespace = "http://www.torrotix.com/schema/cs/project-details/1.0")
public class ProjectDetails implements Serializable {

   // Keep this fixed while the fields stay compatible, so that serialized instances still
   // deserialize.
   private static final long serialVersionUID = 1L;
   // The root element and both children share the project-details namespace. Changing one of them
   // without the others makes the document no longer match.
   @XmlElement(name = "artifact-sets", namespace = "http://www.torrotix.com/schema/cs/project-details/1.0", required = true)
   protected ArtifactSetList artifactSets;
   // Required in the schema. A null field is left out when marshalling, so callers set both
   // artifactSets and statuses.
   @XmlElement(namespace = "http://www.torrotix.com/schema/cs/project-details/1.0", required = true)
   protected StatusList statuses;

   /**
    * Gets the value of the artifactSets property.
    *
    * @return
    *     possible object is
    *     {@link ArtifactSetList }
    */
   public ArtifactSetList getArtifactSets() {
      return artifactSets;
   }

   /**
    * Sets the value of the artifactSets property.
    *
    * @param value
    *     allowed object is
    *     {@link ArtifactSetList }
    */
   public void setArtifactSets(ArtifactSetList value) {
      this.artifactSets = value;
   }

   /**
    * Gets the value of the statuses property.
    *
    * @return
    *     possible object is
    *     {@link StatusList }
    */
   public StatusList getStatuses() {
      return statuses;
   }

   /**
    * Sets the value of the statuses property.
    *
    * @param value
    *     allowed object is
    *     {@link StatusList }
    */
   public void setStatuses(StatusList value) {
      this.statuses = value;
   }

}
