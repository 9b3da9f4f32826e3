/*
 * Supplies new instances of the XML-bound data classes in this package, with one factory method
 * per class, each calling that class's no-argument constructor. The factory holds no state, so its
 * methods may be called in any order, and every call returns a fresh object that the caller or
 * JAXB fills in afterwards.
 */
package com.torrotix.codestation2.common.xml;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * The XmlRegistry annotation marks this class for JAXB as the package's registry of factory
 * methods, which JAXB can use to create bound objects while unmarshalling.
 */
@XmlRegistry
public class ObjectFactory {
    
    /**
     * default constructor
     */
    public ObjectFactory() {
        // Only runs Object's constructor; the factory has no fields, so there is nothing to
        // initialise.
        super();
    }
  
    /**
     * @return Dependency
     */
    public Dependency createDependency() {
        // Builds a new object on each call, so no instance is shared between callers.
        return new Dependency();
    }
  
    /**
     * @return DependencyDelivery
     */
    public DependencyDelivery createDependencyDelivery() {
        return new DependencyDelivery();
    }
  
     /**
     * Create an instance of {@link Item}
     * 
     * @return Item
     */
    public Item createItem() {
        return new Item();
    }
    
    /**
     * Create an instance of {@link Project}
     * 
     * @return Project
     */
    public Project createProject() {
        return new Project();
    }
  
    /**
     * @return ProjectListEntry
     */
    public ProjectListEntry createProjectListEntry() {
        return new ProjectListEntry();
    }
  
    /**
     * @return WorkflowListEntry
     */
    public WorkflowListEntry createWorkflowListEntry() {
        return new WorkflowListEntry();
    }
  
    /**
     * @return AnthillProjectInfo
     */
    public AnthillProjectInfo createAnthillProjectInfo() {
        return new AnthillProjectInfo();
    }
  
    /**
     * @return ItemList
     */
    public ItemList createItemList() {
        return new ItemList();
    }  
  
    /**
     * @return Projects
     */
    public Projects createProjects() {
        return new Projects();
    }    

    /**
     * @return ArtifactSetList
     */
    public ArtifactSetList createArtifactSetList() {
        return new ArtifactSetList();
    }
    
    /**
     * @return Dependencies
     */
    public Dependencies createDependencies() {
    	// The container types are created empty through their default constructors and are
    	// populated later.
    	return new Dependencies();
    }
    
    /**
     * @return Workflows
     */
    public Workflows createWorkflows() {
    	return new Workflows();
    }
    
    /**
     * @return StatusList
     */
    public StatusList createStatusList() {
    	return new StatusList();
    }
    
    /**
     * @return CodestationProjectInfo
     */
    public CodestationProjectInfo createCodestationProjectInfo() {
    	return new CodestationProjectInfo();
    }
    
    /**
     * @return New created ArtifactDelivery
     */
    public ArtifactDelivery createArtifactDelivery() {
    	return new ArtifactDelivery();
    }
    
    /**
     * @return New created ArtifactFilter
     */
    public ArtifactFilter createArtifactFilter() {
    	return new ArtifactFilter();
    }
    
    /**
     * @return New created ProjectDetails
     */
    public ProjectDetails createProjectDetails() {
    	return new ProjectDetails();
    }
    
    public CommandOutput createCommandOutput() {
        // Takes no arguments like the other factories, so any output content must be set on the
        // returned object after creation.
        return new CommandOutput();
    }
    

    public CommandError createCommandError() {
        return new CommandError();
    }
    
    public BuildLifeCriteria createBuildLifeCriteria() {
        return new BuildLifeCriteria();
    }

    public Deliverables createDeliverables() {
        return new Deliverables();
    }

    public BuildLives createBuildLives() {
        // Returns a new BuildLives each time, and nothing here caches or reuses it.
        return new BuildLives();
    }

    /**
     * @return CommandMessage
     */
    public CommandMessage createCommandMessage() {
        return new CommandMessage();
    }
    
    
    /**
     * @return BuildLifeListEntry
     */
    public BuildLifeListEntry createBuildLifeListEntry() {
        // Two calls never return the same instance, because each call runs the constructor again.
        return new BuildLifeListEntry();
    }
    
}
