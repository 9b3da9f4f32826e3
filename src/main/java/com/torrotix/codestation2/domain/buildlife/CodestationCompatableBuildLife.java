package com.torrotix.codestation2.domain.buildlife;

import com.torrotix.codestation2.domain.project.CodestationCompatableProject;

import java.util.Date;

/**
 * Build lives can be compared with one another; the ordering is defined by the implementing class.
 */
public interface CodestationCompatableBuildLife 
extends Comparable<CodestationCompatableBuildLife>  {
    
    public Long getId();

    public CodestationCompatableProject getCodestationProject();
    
    /**
     * @return The time the build life started as a Date.
     */
    public Date getStartDate();
    
    /**
     * @return The latest status name of the build life.
     */
    public String getLatestStatusName();
    
    /**
     * @return The status time stamp as a String.
     */
    public String getLatestStampValue();
    
    /**
     * These are the build lives this one depends on, returned as an array.
     */
    public CodestationCompatableBuildLife[] getDependencyBuildLifeArray();
    
    
    public CodestationCompatableBuildLife getPrevBuildLife();
    
    public CodestationCompatableBuildLife getNextBuildLife();
}
