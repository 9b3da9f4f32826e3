package com.torrotix.codestation2.common.xml;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface in the
 * com.torrotix.codestation2.common.xml package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {
   
   /**
    * Create a new ObjectFactory that can be used to create new instances of
    * schema derived classes for package:
    * com.torrotix.codestation2.common.xml
    *
    */
   public ObjectFactory() {
   }

   /**
    * Create an instance of {@link StatusList }
    *
    */
   public StatusList createStatusList() {
      // This @XmlRegistry class is how JAXB finds the bound classes of this package. Each method
      // returns a new, empty instance, and list properties stay null until their getters are first
      // called.
      return new StatusList();
   }

   /**
    * Create an instance of {@link AnthillProjectInfo }
    *
    */
   public AnthillProjectInfo createAnthillProjectInfo() {
      return new AnthillProjectInfo();
   }

   /**
    * Create an instance of {@link CommandError }
    *
    */
   public CommandError createCommandError() {
      return new CommandError();
   }

   /**
    * Create an instance of {@link Item }
    *
    */
   public Item createItem() {
      return new Item();
   }

   /**
    * Create an instance of {@link ProjectDetails }
    *
    */
   public ProjectDetails createProjectDetails() {
      return new ProjectDetails();
   }

   /**
    * Create an instance of {@link BuildLifeListEntry }
    *
    */
   public BuildLifeListEntry createBuildLifeListEntry() {
      return new BuildLifeListEntry();
   }

   /**
    * Create an instance of {@link Projects }
    *
    */
   public Projects createProjects() {
      return new Projects();
   }

   /**
    * Create an instance of {@link DependencyDelivery }
    *
    */
   public DependencyDelivery createDependencyDelivery() {
      // A new DependencyDelivery has a null artifactSet, even though that attribute is marked
      // required. Callers set it before marshalling.
      return new DependencyDelivery();
   }

   /**
    * Create an instance of {@link Dependency }
    *
    */
   public Dependency createDependency() {
      // A new Dependency has neither ahProject nor csProject. By the class comment, exactly one of
      // them is expected.
      return new Dependency();
   }

   /**
    * Create an instance of {@link ArtifactSetList }
    *
    */
   public ArtifactSetList createArtifactSetList() {
      return new ArtifactSetList();
   }

   /**
    * Create an instance of {@link WorkflowListEntry }
    *
    */
   public WorkflowListEntry createWorkflowListEntry() {
      return new WorkflowListEntry();
   }

   /**
    * Create an instance of {@link ArtifactDelivery }
    *
    */
   public ArtifactDelivery createArtifactDelivery() {
      return new ArtifactDelivery();
   }

   /**
    * Create an instance of {@link Project }
    *
    */
   public Project createProject() {
      // A new Project has null deliverables and dependencies, so neither element is written. The
      // converter in this package always fills both.
      return new Project();
   }

   /**
    * Create an instance of {@link Workflows }
    *
    */
   public Workflows createWorkflows() {
      return new Workflows();
   }

   /**
    * Create an instance of {@link BuildLives }
    *
    */
   public BuildLives createBuildLives() {
      return new BuildLives();
   }

   /**
    * Create an instance of {@link ProjectListEntry }
    *
    */
   public ProjectListEntry createProjectListEntry() {
      // The primitive id starts at 0 and is written as 0 unless it is set.
      return new ProjectListEntry();
   }

   /**
    * Create an instance of {@link ItemList }
    *
    */
   public ItemList createItemList() {
      return new ItemList();
   }

   /**
    * Create an instance of {@link CommandMessage }
    *
    */
   public CommandMessage createCommandMessage() {
      return new CommandMessage();
   }

   /**
    * Create an instance of {@link Dependencies }
    *
    */
   public Dependencies createDependencies() {
      // A new Dependencies has no conflictStrategy, fail or warn. All three are then left out of
      // the XML.
      return new Dependencies();
   }

   /**
    * Create an instance of {@link CommandOutput }
    *
    */
   public CommandOutput createCommandOutput() {
      return new CommandOutput();
   }

   /**
    * Create an instance of {@link ArtifactFilter }
    *
    */
   public ArtifactFilter createArtifactFilter() {
      return new ArtifactFilter();
   }

   /**
    * Create an instance of {@link BuildLifeCriteria }
    *
    */
   public BuildLifeCriteria createBuildLifeCriteria() {
      return new BuildLifeCriteria();
   }

   /**
    * Create an instance of {@link Deliverables }
    *
    */
   public Deliverables createDeliverables() {
      return new Deliverables();
   }

   /**
    * Create an instance of {@link CodestationProjectInfo }
    *
    */
   public CodestationProjectInfo createCodestationProjectInfo() {
      return new CodestationProjectInfo();
   }

}
