package com.torrotix.codestation2.client;

import com.torrotix.codestation2.client.base.ArtifactSource;
import com.torrotix.codestation2.client.base.BillOfMaterials;
import com.torrotix.codestation2.client.base.VerificationResult;
import com.torrotix.codestation2.client.cache.CachedArtifactSet;
import com.torrotix.codestation2.client.cache.CachedProjectInfo;
import com.torrotix.codestation2.client.cache.CodestationCache;
import com.torrotix.codestation2.client.cache.ProjectInfoNotCachedException;
import com.torrotix.codestation2.client.exception.ArtifactsNotFoundException;
import com.torrotix.codestation2.client.exception.FileVerificationException;
import com.torrotix.codestation2.client.transfer.AggregateFileTransfer;
import com.torrotix.codestation2.client.transfer.FileTransfer;
import com.torrotix.codestation2.client.transfer.FileTransferResult;
import com.torrotix.codestation2.client.util.DependencyConfigComparator;
import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.codestation2.common.ArtifactFilterSpecifier;
import com.torrotix.codestation2.common.ArtifactSetConfig;
import com.torrotix.codestation2.common.ArtifactSetDescriptor;
import com.torrotix.codestation2.common.ArtifactSetSpecifier;
import com.torrotix.codestation2.common.BuildLifeDescriptor;
import com.torrotix.codestation2.common.BuildSetSpecifier;
import com.torrotix.codestation2.common.BuildSpecifier;
import com.torrotix.codestation2.common.CodestationProject;
import com.torrotix.codestation2.common.CodestationSetSpecifier;
import com.torrotix.codestation2.common.DependencyConfig;
import com.torrotix.codestation2.common.Originator;
import com.torrotix.codestation2.common.ProjectInfo;
import com.torrotix.codestation2.common.Workflow;
import com.torrotix.codestation2.common.artifactsetfilter.ArtifactSetFilter;
import com.torrotix.codestation2.common.xml.Project;
import com.torrotix.codestation2.common.xml.ProjectInfoToProjectConfiguration;
import com.torrotix.commons.fileutils.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.lang.StringUtils;

/**
 * Main class to use Codestation.
 * 
 * Operations:
 * ---------------------------------------------------------------------------
 * 
 * Publishing Project Artifacts to the local repository:
 *     - publishAllConfigsArtifacts / publishSingleConfigArtifacts
 * 
 * Retrieving the dependencies of a local dependency config:
 *     - retrieveDependenciesFromLocalConfig
 * 
 * Retrieving All Dependencies from Service:
 *     - retrieveAllDependencies
 * 
 * Retrieving Project Artifacts:
 *     - retrieveArtifacts / resolveArtifacts
 * 
 */
public class CodestationFacade {
    
    /**
     * Format a duration between two time stamps, given by {@link System#currentTimeMillis()}, as a string.
     * 
     * @param duration The difference between two timestamps.
     * @return The duration using the format hh:mm:ss.mmm (nnnn ms)
     */
    public static String formatDuration(long duration) {
        // Fields are split by integer division, e.g. 3723456 ms gives mil 456, then 3723 s, sec 3,
        // min 62 % 60 = 2 and hrs 62 / 60 = 1. Java's % keeps the sign of the dividend, so a
        // negative duration gives negative fields.
        final long mil = duration % 1000;
        long rem = duration / 1000;
        final long sec = rem % 60;
        final long min = (rem /= 60) % 60;
        final long hrs = (rem /= 60);
        
        final NumberFormat hmsFormat = NumberFormat.getIntegerInstance();
        hmsFormat.setMinimumIntegerDigits(1);
        hmsFormat.setGroupingUsed(false);
        final NumberFormat milliDigFormat = NumberFormat.getIntegerInstance();
        milliDigFormat.setMinimumIntegerDigits(3);
        milliDigFormat.setGroupingUsed(false);
        final NumberFormat milliLongFormat = NumberFormat.getIntegerInstance();
        milliLongFormat.setGroupingUsed(true);
        
        final StringBuffer buffer = new StringBuffer(24);
        // Each field printed pads the next one to two digits, so 3723456 ms prints as "1:02:03.456
        // (3,723,456 ms)" and 5042 ms prints as "5.042 (5,042 ms)". The grouping separator comes
        // from the default locale.
        if (hrs > 0) {
            buffer.append(hmsFormat.format(hrs));
            buffer.append(':');
            // This changes hmsFormat itself, so the minutes and seconds appended below are padded.
            // Moving this after those appends would drop the leading zeros.
            hmsFormat.setMinimumIntegerDigits(2);
        }
        if (hrs > 0 || min > 0) {
            buffer.append(hmsFormat.format(min));
            buffer.append(':');
            hmsFormat.setMinimumIntegerDigits(2);
        }
        
        buffer.append(hmsFormat.format(sec));
        buffer.append('.');
        // The three-digit minimum keeps 7 ms as ".007" and not ".7".
        buffer.append(milliDigFormat.format(mil));
        buffer.append(" (");
        buffer.append(milliLongFormat.format(duration));
        buffer.append(" ms)");
        
        return buffer.toString();
    }
    
    /** Client to codestation2. */
	private final CodestationClient client;
	/** The local repository to use. */
    private final LocalRepository repo;
    /** The primary cache used. */
	private final CodestationCache l1Cache;
    /** The secondary cache used. */
	private final CodestationCache l2Cache;
	/** Log to use. */
	private final Logger log;
	/** Working dir to use for relative path resolution. */
	private final File workingDir;
	
	/** Flag to always treat caches as stale and update them from the L2
	 * cache and/or service.*/
	private final boolean force;
	/** Flag to bypass the caches. */
	private final boolean noCache;
	/** The flag to not verify any downloaded files with the checksum by the 
	 * service. */
	private final boolean noVerify;
	/** The flag to suppress BOM files. */
	private final boolean suppressBoms;
	/** The flag to output extra log messages to console. */
	private final boolean verbose;
	/** Instance variable indicating the program is working locally on disk 
	 * only.*/
	private boolean offline;
	/** Flag to indicate that if the remote codestation server cannot be
	 * reached, the operation is restarted in offline mode. */
	private final boolean fallbackOffline;
	
	/**
	 * Whether directories and symlinks should be included when transferring artifacts.
	 */
	private final boolean includeDirsAndSymlinks;
	
	/**
	 * Whether permissions should be preserved when transferring artifacts.
	 */
	private final boolean includePermissions;
	
	/**
	 * Whether the owner should be preserved when transferring artifacts.
	 */
	private final boolean includeOwner;
	
	/**
	 * Whether the group should be preserved when transferring artifacts.
	 */
	private final boolean includeGroup;
    
    /**
     * Whether the timestamps should be preserved
     */
    private final boolean preserveTimestamps;
	
    /** Whether to use the native (fast) copy. */
    private final boolean useNativeCopy;
    /** The native copy command to use. */
    private final String nativeCopyCommand;
    
    /** The number of times to retry after a read time out. */
    private final int timeoutRetryCount;
    
	/** Artifact set filter used when retrieving all dependencies. */
	private ArtifactSetFilter retrieveAllArtifactSetFilter;
	
	/** File filter used when retrieving all dependencies. */
	private ArtifactFilterSpecifier retrieveAllFileFilter;
	
	
	/**
     * Full ctor.
     * 
     * @param client The client to the remote codestation instance.
     * @param repo The local repository to use.
     * @param l1Cache The L1 cache.
     * @param l2Cache The L2 cache. 
     * @param log The log to use for message output.
     * @param workingDir The current working folder to use as the root folder when reading/writing files.
     * @param offline Flag indicating program should not use the remote codestation server.
     * @param fallbackOffline Flag to indicate that if the server is down, try again
     *     in offline mode. 
     * @param force If enabled will treat all caches as out of date.
     * @param noCache If enabled will not store downloaded files in the cache.
     * @param noVerify If enabled will not verify the files when downloading from the server.
     * @param suppressBoms If enabled will not write any BOM files.
     * @param verbose Flag to output extra information to console.
     * @param includeDirsAndSymlinks flag to say count directories and symlinks as artifacts.
	 * @param includePermissions Whether the permissions will be preserved or not.
	 * @param includeOwner Whether the owner will be preserved or not.
	 * @param includeGroup Whether the group will be preserved or not.
	 * @param preserveTimestamps Whether the timestamps will be preserved or not.
     * @param useNativeCopy Whether to use the native (fast) copy. 
     * @param nativeCopyCommand The native copy command to use.
     * @param timeout Not used.
     * @param timeoutRetryCount The number of times to retry after a read time out.
     */
	CodestationFacade(CodestationClient client,
	                  LocalRepository repo,
	                  CodestationCache l1Cache,
	                  CodestationCache l2Cache,
	                  Logger log,
	                  File workingDir,
	                  boolean offline,
	                  boolean fallbackOffline,
	                  boolean force,
	                  boolean noCache,
	                  boolean noVerify,
	                  boolean suppressBoms,
	                  boolean verbose,
	                  boolean includeDirsAndSymlinks,
                      boolean includePermissions,
                      boolean includeOwner,
                      boolean includeGroup,
                      boolean preserveTimestamps,
                      boolean useNativeCopy,
                      String nativeCopyCommand,
                      int timeout, 
                      int timeoutRetryCount) {
		this.client = client;
		this.repo = repo;
		this.l1Cache = l1Cache;
		this.l2Cache = l2Cache;
		this.log = log;
		this.workingDir = workingDir;
		// This is the only non-final flag. restartableProjectLookup and
		// restartableUpdateArtifactsCache set it to true after a server failure, and it stays true
		// for every later call on this instance.
		this.offline = offline;
		this.fallbackOffline = fallbackOffline;
		this.force = force;
		this.noCache = noCache;
		this.noVerify = noVerify;
		this.suppressBoms = suppressBoms;
		this.verbose = verbose;
		this.includeDirsAndSymlinks = includeDirsAndSymlinks;
        this.includePermissions = includePermissions;
        this.includeOwner = includeOwner;
        this.includeGroup = includeGroup;
        this.preserveTimestamps = preserveTimestamps;
        this.useNativeCopy = useNativeCopy;
        this.nativeCopyCommand = nativeCopyCommand;
        this.timeoutRetryCount = timeoutRetryCount;
	}

	/**
	 * Retrieve all artifacts from all "uploadable" dependency configs for a
	 * specific workflow.
	 * 
	 * @param projectName
	 *            (required) Project name that the dependencyConfig is owned by.
	 * @param workflowName
	 *            (required) Workflow name of that dependency config
	 * @return
	 * @throws Exception
	 */
	public File[] retrieveAllDependencies(String projectName,
	                                      String workflowName) 
	throws Exception {
		
		// This overload leaves the instance's set and file filters as an earlier call left them.
		return retrieveAllDependencies(projectName,
		                               workflowName,
		                               (Long) null,
		                               null,
		                               null,
		                               null,
		                               null);
	}
	
	/**
	 * Retrieve all artifacts from all "uploadable" dependency configs for a specific profile.
	 * 
	 * @param projectName (required) Project name that the dependencyConfig is owned by.
	 * @param workflowName (required) Workflow name of that dependency config.
	 * @param depConfigOut (optional) File to write the generated dependency
	 * config.
	 * @return
	 * @throws Exception
	 */
	public File[] retrieveAllDependencies(String projectName,
	                                      String workflowName,
	                                      File  depConfigOut)
	throws Exception {
		
		return retrieveAllDependencies(projectName,
		                               workflowName,
		                               (Long) null,
		                               null,
		                               null,
		                               null,
		                               depConfigOut);
	}
	
	/**
     * Retrieve all artifacts from all "uploadable" dependency configs for a
     * specific workflow.
     * 
     * @param projectName
     *            (required) Project name that the dependencyConfig is owned by.
     * @param workflowName
     *            (required) Workflow name of that dependency config
     * @param buildLifeId
     *            (required) Build to use to get dependencies
     * @return
     * @throws Exception
     */
    public File[] retrieveAllDependencies(String projectName,
                                          String workflowName,
                                          Long buildLifeId) 
    throws Exception {
        
        // This overload requires a build life and clears any set and file filters left by an
        // earlier call.
        if (buildLifeId == null) {
            throw new IllegalArgumentException(
                    "Must specify a buildlife id");
        }
        
        this.retrieveAllArtifactSetFilter = null;
        this.retrieveAllFileFilter = null;
        
        return retrieveAllDependencies(projectName,
                                       workflowName,
                                       buildLifeId,
                                       null,
                                       null,
                                       null,
                                       null);
    }

    /**
     * Retrieve all artifacts from all "uploadable" dependency configs for a
     * specific workflow.
     * 
     * @param projectName
     *            (required) Project name that the dependencyConfig is owned by.
     * @param workflowName
     *            (required) Workflow name of that dependency config
     * @param buildLifeId
     *            (required) Build to use to get dependencies
     * @param artifactSetFilter
     *            (optional) Filter selecting the artifact sets to retrieve
     * @param fileFilter
     *            (optional) Filter selecting the files to retrieve
     * @return
     * @throws Exception
     */
    public File[] retrieveAllDependencies(String projectName,
                                          String workflowName,
                                          Long buildLifeId,
                                          ArtifactSetFilter artifactSetFilter,
                                          ArtifactFilterSpecifier fileFilter) 
    throws Exception {
        
        if (buildLifeId == null) {
            throw new IllegalArgumentException(
                    "Must specify a buildlife id");
        }
        
        // Both filters stay on the instance after this call returns and apply to later calls that
        // do not reset them.
        this.retrieveAllArtifactSetFilter = artifactSetFilter;
        this.retrieveAllFileFilter = fileFilter;
        
        return retrieveAllDependencies(projectName,
                                       workflowName,
                                       buildLifeId,
                                       null,
                                       null,
                                       null,
                                       null);
    }
    
    
    
	/**
     * Retrieve all artifacts from all "uploadable" dependency configs for a specific profile.
     * 
     * @param projectName (required) Project name that the dependencyConfig is owned by.
     * @param workflowName (required) Workflow name of that dependency config.
     * @param buildLifeId (required) Build to use to get dependencies
     * @param depConfigOut (optional) File to write the generated dependency
     * config.
     * @return
     * @throws Exception
     */
    public File[] retrieveAllDependencies(String projectName,
                                          String workflowName,
                                          Long   buildLifeId,
                                          File   depConfigOut)
    throws Exception {
        
        if (buildLifeId == null) {
            throw new IllegalArgumentException(
                    "Must specify a buildlife id");
        }
        
        return retrieveAllDependencies(projectName,
                                       workflowName,
                                       buildLifeId,
                                       null,
                                       null,
                                       null,
                                       depConfigOut);
    }
    
    /**
     * Retrieve all artifacts from all "uploadable" dependency configs for a specific profile.
     * 
     * @param projectName (required) Project name that the dependencyConfig is owned by.
     * @param workflowName (required) Workflow name of that dependency config.
     * @param stampPattern (optional) Find the latest build life with stamp starting with or containing this pattern.
     * @return
     * @throws Exception
     */
    public File[] retrieveAllDependencies(String projectName,
                                          String workflowName,
                                          String stampPattern)
    throws Exception {
        
        return retrieveAllDependencies(projectName,
                                       workflowName,
                                       (Long) null,
                                       stampPattern,
                                       null,
                                       null,
                                       null);
    }

    /**
     * Retrieve all artifacts from all "uploadable" dependency configs for a specific profile.
     * 
     * @param projectName (required) Project name that the dependencyConfig is owned by.
     * @param workflowName (required) Workflow name of that dependency config.
     * @param stampPattern (optional) Find the latest build life with stamp starting with or containing this pattern.
     * @param depConfigOut (optional) File to write the generated dependency
     * config.
     * @return
     * @throws Exception
     */
    public File[] retrieveAllDependencies(String projectName,
                                          String workflowName,
                                          String stampPattern,
                                          File   depConfigOut)
    throws Exception {
        
        return retrieveAllDependencies(projectName,
                                       workflowName,
                                       (Long) null,
                                       stampPattern,
                                       null,
                                       null,
                                       depConfigOut);
    }
    
    /**
     * Retrieve all artifacts from all "uploadable" dependency configs for a specific profile.
     * 
     * @param projectName (required) Project name that the dependencyConfig is owned by.
     * @param workflowName (required) Workflow name of that dependency config.
     * @param stampPattern (optional) Find the latest build life with stamp starting with or containing this pattern.
     * @param statusName (optional) Find the latest build life with this status.
     * @return
     * @throws Exception
     */
    public File[] retrieveAllDependencies(String projectName,
                                          String workflowName,
                                          String stampPattern,
                                          String statusName)
    throws Exception {
        
        return retrieveAllDependencies(projectName,
                workflowName,
                (Long) null,
                stampPattern,
                statusName,
                null,
                null);
    }

    /**
     * Retrieve all artifacts from all "uploadable" dependency configs for a specific profile.
     * 
     * @param projectName (required) Project name that the dependencyConfig is owned by.
     * @param workflowName (required) Workflow name of that dependency config.
     * @param stampPattern (optional) Find the latest build life with stamp starting with or containing this pattern.
     * @param statusName (optional) Find the latest build life with this status.
     * @param depConfigOut (optional) File to write the generated dependency
     * config.
     * @return
     * @throws Exception
     */
    public File[] retrieveAllDependencies(String projectName,
                                          String workflowName,
                                          String stampPattern,
                                          String statusName,
                                          File   depConfigOut)
    throws Exception {
        
        return retrieveAllDependencies(projectName,
                                       workflowName,
                                       (Long) null,
                                       stampPattern,
                                       statusName,
                                       null,
                                       depConfigOut);
    }
    
    
    /**
     * Clean the local repository.
     * @throws IOException 
     */
    public void cleanLocalRepo()
    throws IOException {
        log.info("Removing all localy published artifacts");
        repo.clear();
        log.info("Successfully deleted locally published artifacts");
    }
    
    /**
     * Clean the local repository of project's artifact sets.
     * @param projectName The name of the project to clean.
     * @param workflowName The name of the workflow to clean.
     * @throws Exception on any error.
     */
    public void cleanLocalRepo(String projectName,
                               String workflowName) 
    throws Exception {
        // This name only appears in log messages.
        String fullProjectName = projectName+"-"+workflowName;
        
        log.info("Removing locally published artifacts for"
                +" \""+fullProjectName+"\"");
        
        ProjectInfo info = 
            restartableProjectLookup(projectName,
                                     workflowName,
                                     null,
                                     null,
                                     null,
                                     null);
        
        // The repository is cleaned by profile id. After an offline fallback the id comes from the
        // cached project info.
        Long profileId = info.getProfileId();
        
        this.repo.remove(profileId);
        
        log.debug("Successfully deleted locally published artifacts for"
                +" \""+fullProjectName+"\"");
    }
    
	/**
	 * Publish all of the artifacts for all of the artifact set configs of a
	 * workflow to the local repository.
	 * 
	 * @param projectName
	 * @param workflowName
	 * @throws Exception
	 */
	public void publishAllConfigsArtifacts(String projectName,
											String workflowName)
	throws Exception {
		// A null set name publishes every configured set.
		publishSingleConfigArtifacts(projectName, workflowName, null);
	}
	
	/**
	 * Publish a single artifact set config's artifacts to the local
	 * repository.
	 * 
	 * @param projectName
	 *            The name of the project.
	 * @param workflowName
	 *            The name of the workflow.
	 * @param setName
	 *            The name of the ArtifactSetConfig to publish the artifacts of.
	 *            If null, the artifacts of all ArtifactSetConfigs are
	 *            published.
	 * @throws Exception
	 *             on any error.
	 */
	public void publishSingleConfigArtifacts(String projectName,
	                                          String workflowName,
	                                          String setName)
	throws Exception {
	    
	    ProjectInfo info = 
	        restartableProjectLookup(projectName,
	                                 workflowName, null, null, null, null);
	    
	    publishArtifactConfigs(info, setName);
	}
	
	/**
     * Upload the specified artifact set to the Codestation server. This method
     * uploads the named set from the named directory to the specified build
     * life.
     * 
     * @param projectName
     *            the name of the local project
     * @param profileId
     *            the unique identifier of the Anthill profile associated with the
     *            build life
     * @param codestationProjectId
     *            the unique identifier of the Codestation project associated
     *            with the build life
     * @param buildLifeId
     *            the unique identifier of the build life associated with the
     *            artifacts
     * @param setName
     *            the name of the artifact set
     * @param targetDir
     *            the directory that contains the set contents
     * @param includes
     *            an array of ant-style inclusion pattern, or null or empty to
     *            include everything
     * @param excludes
     *            an array of ant-style exclusion pattern, or null or empty to
     *            exclude nothing
     */
    public void uploadArtifacts(String projectName,
                                Long profileId,
                                Long codestationProjectId,
                                Long buildLifeId,
                                String setName,
                                String targetDir,
                                String[] includes,
                                String[] excludes)
    throws Exception {
        this.uploadArtifacts(
                projectName, profileId, codestationProjectId,
                buildLifeId, setName,
                targetDir, includes, excludes, this.preserveTimestamps);
    }
    
    public void uploadArtifacts(String projectName,
            Long profileId,
            Long codestationProjectId,
            Long buildLifeId,
            String setName,
            String targetDir,
            String[] includes,
            String[] excludes,
            boolean preserveTimeStamps)
    		throws Exception {
    	ArtifactSetSpecifier setSpec;
    	// A profile id takes precedence. The Codestation project id is used only when no profile
    	// id was given.
    	if (profileId != null){
    		setSpec = new BuildSetSpecifier(profileId, setName);
    	}
    	else {
    		setSpec = new CodestationSetSpecifier(codestationProjectId, setName);
    	}
    	
    	BuildLifeDescriptor blDescriptor = 
    		new BuildLifeDescriptor(projectName, buildLifeId);
    	
    	ArtifactFilterSpecifier filter = 
    		new ArtifactFilterSpecifier(includes, excludes);
    	
    	ArtifactSetDescriptor setDescriptor = 
    			new ArtifactSetDescriptor(blDescriptor, setSpec, filter);
    	
    	log.info("Uploading artifacts for \"" + projectName + "\", set \""
    			+ setName + "\" to build life " + buildLifeId);
    	
    	File artifactDir = new File(targetDir);
    	// Relative target directories are resolved against the working directory, not the
    	// process's current directory.
    	if (!artifactDir.isAbsolute()) {
    		artifactDir = new File(workingDir, targetDir);
    	}
    	
    	int trial = 0;    
    	// Only InterruptedIOException is retried, up to timeoutRetryCount extra attempts. Every
    	// other failure ends the upload at once.
    	while (true) {
            try {
            	client.uploadArtifacts(setDescriptor, artifactDir, preserveTimeStamps,
                        this.includeDirsAndSymlinks,
                        this.includePermissions,
                        this.includeOwner,
                        this.includeGroup);
            	break;
            }
            catch (InterruptedIOException e) {
                if (trial >= timeoutRetryCount) {
                    throw e;
                }
                trial++;
            }
        }
    }
    	
    	
    	/**
         * Upload the specified artifact set to the Codestation server. This method uploads the configured set
         * from its base directory to the specified build life.
         * 
         * @param projectName the name of the local project
         * @param workflowName the name of the workflow
         * @param buildLifeId the unique identifier of the build life associated with the artifacts
         * @param setName the name of the configured artifact set
         */
        public void uploadArtifacts(String projectName,
                                    String workflowName,
                                    Long buildLifeId,
                                    String setName)
        throws Exception {
        	
        	ProjectInfo info = 
            	restartableProjectLookup(projectName, workflowName, buildLifeId, null, null, null);
            
            ArtifactSetConfig config = info.getArtifactSetConfig(setName);

            // An unknown set name fails before any upload is attempted.
            if (config == null) {
            	throw new ArtifactsNotFoundException("Artifact Set not found with name '" + setName + "'");
            }
            
        	ArtifactSetSpecifier setSpec;
        	if (info.getProfileId() != null){
        		setSpec = new BuildSetSpecifier(info.getProfileId(), setName);
        	}
        	else {
        		setSpec = new CodestationSetSpecifier(info.getProjectId(), setName);
        	}
        	
        	BuildLifeDescriptor blDescriptor = 
        		new BuildLifeDescriptor(projectName, buildLifeId);
        	
        	ArtifactFilterSpecifier filter = 
        		new ArtifactFilterSpecifier(config.getIncludes(), config.getExcludes());
        	
        	ArtifactSetDescriptor setDescriptor = 
        			new ArtifactSetDescriptor(blDescriptor, setSpec, filter);
        	
        	log.info("Uploading artifacts for \"" + info.getProjectName() + "\", set \"" 
            		+ config.getSetName() 
                    + "\" to build life " + buildLifeId);
        	
        	
        	String baseDirString = config.getBaseDirectory();
            
            // A blank base directory means the working directory itself.
            if (StringUtils.isBlank(baseDirString)) {
                baseDirString = ".";
                
            }
            
            File baseDir = new File(baseDirString);
            if (!baseDir.isAbsolute()) {
            	 baseDir = new File(workingDir, baseDirString);
            }
        	
        	int trial = 0;    
        	while (true) {
                try {
                	client.uploadArtifacts(setDescriptor, baseDir);
                	break;
                }
                catch (InterruptedIOException e) {
                    if (trial >= timeoutRetryCount) {
                        throw e;
                    }
                    trial++;
                }
            }
            
        }
    	
    
	
	/**
	 * Resolve the artifact set of a build life to a directory on
	 * the file system.  
	 * 
	 * @param projectName
	 * @param workflowName
	 * @param buildLifeId
	 * @param setName
	 * @return
	 * @throws Exception
	 */
	public File[] resolveArtifacts(String projectName,
								   String workflowName,
								   Long   buildLifeId,
								   String setName)
	throws Exception {
        
		ProjectInfo info = 
			restartableProjectLookup(projectName, workflowName, buildLifeId, null, null, null);

		String canonicalProjectName = info.getProjectName();
        
		return retrieveArtifacts(canonicalProjectName,
                                 info.getProfileId(),
								 info.getProfileId() != null ? null : info.getProjectId(),
								 buildLifeId,
								 setName,
								 new String[] { "." });
	}

	/**
	 * Resolve the artifact set of the build life matching the stamp and
	 * status to a directory on the file system.  
	 * 
	 * @param projectName
	 * @param workflowName
	 * @param stampPattern
	 * @param statusName
	 * @param setName
	 * @return
	 * @throws Exception
	 */
	public File[] resolveArtifacts(String projectName,
								   String workflowName,
								   String stampPattern,
								   String statusName,
								   String setName)
	throws Exception {
		
		ProjectInfo info = 
			restartableProjectLookup(projectName, workflowName, null, stampPattern, statusName, null);
		
		return retrieveArtifacts(projectName,
                                 workflowName,
                                 info.getProfileId(),
                                 info.getProfileId() != null ? null : info.getProjectId(),
                                 stampPattern,
                                 statusName,
                                 setName,
                                 new String[] { "." });
	}

	/**
	 * Process a local dependency config and retrieve all of its
	 * dependencies.
	 * 
	 * @param config
	 *            The path to the dependency config.
	 * @return
	 * @throws Exception
	 */
	public File[] retrieveDependenciesFromLocalConfig(String config)
	throws Exception {
		
	    return retrieveDependenciesFromLocalConfig(config, null);
	}
	
    /**
	 * Process a local dependency config and retrieve all of its
	 * dependencies.
	 * 
	 * @param config
	 *            The path to the dependency config.
     * @param depConfigOut (Optional) where to write the dependency config out
     * to.
	 * @return
	 * @throws Exception
	 */
	public File[] retrieveDependenciesFromLocalConfig(String config,
	                                                  File   depConfigOut)
	throws Exception {
	    
	    return retrieveDependenciesFromLocalConfig(config,
	                                               depConfigOut,
	                                               null);
	}
    
    /**
     * Process a local dependency config and retrieve all of its
     * dependencies.
     * 
     * @param config
     *            The path to the dependency config.
     * @param depConfigOut (Optional) where to write the dependency config out
     * to.
     * @param buildLifeId (Optional) build life passed to the server along with
     * the config.
     * @return
     * @throws Exception
     */
    public File[] retrieveDependenciesFromLocalConfig(String config,
                                                      File   depConfigOut,
                                                      Long   buildLifeId)
    throws Exception {
        
        BuildSpecifier specifier = null;
        // Without a build life id, the server processes the config without a build specifier.
        if (buildLifeId != null) {
            specifier = BuildSpecifier.newInstance(buildLifeId);
        }
        
        int trial = 0;
        ProjectInfo info = null;
        while (true) {
            try {
                if (specifier != null) {
                    info = client.processDependencyConfig(config, specifier);
                } else {
                    info = client.processDependencyConfig(config);
                }
                break;
            }
            catch (InterruptedIOException e) {
                if (trial >= timeoutRetryCount) {
                    throw e;
                }
                trial++;
            }
        }
        
        // Locally published artifacts are allowed here, since the config comes from the local
        // workspace.
        return retrieveAllDependencies(info, true, depConfigOut);
    }
	
	/**
	 * Retrieve a specific artifact set and return it as a File[]
	 * 
	 * @param projectName
	 * @param profileId
	 * @param codestationProjectId
	 * @param buildLifeId
	 * @param setName
	 * @param targetDirs
	 * @return
	 */
	public File[] retrieveArtifacts(String projectName,
									Long profileId,
									Long codestationProjectId,
									Long buildLifeId,
									String setName,
									String[] targetDirs)
	throws Exception {
		
		List<File> resultList = new ArrayList<File>();
		
		// Both the build life id and the set name are needed to name the set on the server.
		if (buildLifeId == null || setName == null) {
		    throw new IllegalArgumentException(
		        "Build Life Id & Artifact Set Name must be specified");
		}
		
		
        log.info("Retrieving Artifacts...");
		
		long start = System.currentTimeMillis();
		
		// get the artifacts.
		List<File> artifacts = getArtifactSetFromServer(projectName,
		                      	                        profileId,
		                      	                        codestationProjectId,
		                      	                        buildLifeId,
		                      	                        setName,
		                      	                        targetDirs,
		                      	                        null,
                                                        null,
                                                        null);
		
		resultList.addAll(artifacts);
		
        // Pruning is skipped offline, where the cache is the only source.
        if (!offline) {
			// prune the cache.
			long pruneStart = System.currentTimeMillis();
			l1Cache.prune();
			long pruneDuration = System.currentTimeMillis() - pruneStart;
			log.info("Cache pruned in " + formatDuration(pruneDuration));
        }
		
		// Only regular files are returned. Directories and missing paths from the transfer are
		// dropped.
		File[] result = realFilesOnly(resultList);
		
		long duration = System.currentTimeMillis() - start;
        log.info("Retrieve finished in " + formatDuration(duration));
		
		return result;
	}
	
	/**
     * Retrieve a specific artifact set and return it as a File[]
     * 
     * @param projectName
     * @param workflowName
     * @param profileId
     * @param codestationProjectId
     * @param stampPattern (optional)
     * @param statusName (optional)
     * @param setName
     * @param targetDirs
     * @return
     */
    public File[] retrieveArtifacts(String projectName,
    		                        String workflowName,
                                    Long profileId,
                                    Long codestationProjectId,
                                    String stampPattern,
                                    String statusName,
                                    String setName,
                                    String[] targetDirs)
    throws Exception {
        
        List<File> resultList = new ArrayList<File>();
        
        if (setName == null) {
            throw new IllegalArgumentException(
                "Artifact Set Name must be specified");
        }
            
        log.info("Retrieving Artifacts...");
        
        long start = System.currentTimeMillis();
        
        // lookupBuildLife rejects offline mode, so stamp or status retrieval always needs the
        // server.
        Long buildLifeId = lookupBuildLife(
        		projectName, workflowName, profileId, codestationProjectId, stampPattern, statusName, null);
        
        // A null id means no build life matched the stamp and status given.
        if (buildLifeId == null){
        	throw new Exception("Build Life not found for " + projectName + " given requirements: stamp = " 
        			+ stampPattern + " and status = " + statusName);
        }
        
        
        // get the artifacts.
        List<File> artifacts = getArtifactSetFromServer(projectName,
        		                                        profileId,
        		                                        codestationProjectId,
        		                                        buildLifeId,
                                                        setName,
                                                        targetDirs,
                                                        null,
                                                        null,
                                                        null);
        
        resultList.addAll(artifacts);
        
        if (!offline) {
            // prune the cache.
            long pruneStart = System.currentTimeMillis();
            l1Cache.prune();
            long pruneDuration = System.currentTimeMillis() - pruneStart;
            log.info("Cache pruned in " + formatDuration(pruneDuration));
        }
        
        File[] result = realFilesOnly(resultList);
        
        long duration = System.currentTimeMillis() - start;
        log.info("Retrieve finished in " + formatDuration(duration));
        
        return result;
    }
	
	/**
		 * Retrieve a specific artifact set and return it as a File[]
		 * 
		 * @param projectName
		 * @param profileId
		 * @param codestationProjectId
		 * @param buildLifeId
		 * @param setName
		 * @param targetDirs
		 * @param includes
		 * @param excludes
		 * @return
	 * @throws Exception
	 */
	public File[] retrieveArtifacts(String   projectName,
								    Long     profileId,
								    Long     codestationProjectId,
								    Long     buildLifeId,
								    String   setName,
								    String[] targetDirs,
									String[] includes,
									String[] excludes)
	throws Exception {
		return retrieveArtifacts(projectName, profileId, codestationProjectId, buildLifeId,
								 setName, targetDirs, includes, excludes, null, this.preserveTimestamps);
	}
	
	/**
     * Retrieve a specific artifact set and return it as a File[]
     * 
     * @param projectName
     * @param profileId
     * @param codestationProjectId
     * @param buildLifeId
     * @param setName
     * @param targetDirs
     * @param includes - retrieved files match as default if null
     * @param excludes - retrieved files do not match as default if null
     * @param explicitExcludeFiles - files that will be excluded from the fetch. Can be null.
     * @param preserveTimeStamps - whether files keep their original time stamps
     * @return
     * @throws Exception
     */
    public File[] retrieveArtifacts(String    projectName,
                                    Long      profileId,
                                    Long      codestationProjectId,
                                    Long      buildLifeId,
                                    String    setName,
                                    String[]  targetDirs,
                                    String[]  includes,
                                    String[]  excludes,
                                    String[]  explicitExcludeFiles,
                                    boolean  preserveTimeStamps)
    throws Exception {
        
        List<File> resultList = new ArrayList<File>();
        
        if (buildLifeId == null || setName == null) {
            throw new IllegalArgumentException(
                "Build Life Id & Artifact Set Name must be specified");
        }
        
        
        log.info("Retrieving Artifacts...");
        
        long start = System.currentTimeMillis();
        
        // get the artifacts.
        List<File> artifacts = getArtifactSetFromServer(projectName,
                                                        profileId,
                                                        codestationProjectId,
                                                        buildLifeId,
                                                        setName,
                                                        targetDirs,
                                                        null,
                                                        includes,
                                                        excludes,
                                                        explicitExcludeFiles,
                                                        preserveTimeStamps);
        
        resultList.addAll(artifacts);
        
        if (!offline) {
            // prune the cache.
            long pruneStart = System.currentTimeMillis();
            l1Cache.prune();
            long pruneDuration = System.currentTimeMillis() - pruneStart;
            log.info("Cache pruned in " + formatDuration(pruneDuration));
        }
        
        File[] result = realFilesOnly(resultList);
        
        long duration = System.currentTimeMillis() - start;
        log.info("Retrieve finished in " + formatDuration(duration));
        
        return result;
    }
	
	
	/**
	 * Retrieve a specific artifact set and return it as a File[]
	 * 
	 * @param projectName
	 * @param profileId
	 * @param codestationProjectId
	 * @param stampPattern (optional)
	 * @param statusName (optional)
	 * @param setName
	 * @param targetDirs
	 * @param includes
	 * @param excludes
	 * @return
	 * @throws Exception
	 */
	public File[] retrieveArtifacts(String projectName,
	                                Long profileId,
	                                Long codestationProjectId,
	                                String stampPattern,
	                                String statusName,
	                                String setName,
	                                String[] targetDirs,
	                                String[] includes,
	                                String[] excludes)
	throws Exception {

		List<File> resultList = new ArrayList<File>();
		
		if (setName == null) {
		    throw new IllegalArgumentException(
		        "Artifact Set Name must be specified");
		}
		
        log.info("Retrieving Artifacts...");
        
		long start = System.currentTimeMillis();
		
		// get the artifacts.
		List<File> artifacts = getArtifactSetFromServer(projectName,
		                      	                        profileId,
		                      	                        codestationProjectId,
		                      	                        stampPattern,
		                      	                        statusName,
		                      	                        setName,
		                      	                        targetDirs,
		                      	                        null,
		                      	                        includes,
                                                        excludes);

		resultList.addAll(artifacts);
		
		if (!offline) {
		    // prune the cache.
		    long pruneStart = System.currentTimeMillis();
		    l1Cache.prune();
		    long pruneDuration = System.currentTimeMillis() - pruneStart;
		    log.info("Cache pruned in " + formatDuration(pruneDuration));
		}
		
		File[] result = realFilesOnly(resultList);
		
		long duration = System.currentTimeMillis() - start;
        log.info("Retrieve finished in " + formatDuration(duration));
		
		return result;
	}
	
	/**
	 * Get the anthill projects in xml form.
	 * @return
	 * @throws Exception
	 */
	public String getAnthillProjects()
	throws Exception {
        // Like the other server queries below, this retries only read time-outs, up to
        // timeoutRetryCount extra times, and returns the server's XML unchanged.
        int trial = 0;
        while (true) {
            try {
                String result = this.client.getAnthillProjects();
                
                return result;
            }
            catch (InterruptedIOException e) {
                if (trial >= this.timeoutRetryCount) {
                    throw e;
                }
                trial++;
            }
        }
	}
	
	/**
	 * Get the anthill project's workflows in xml form.
	 * @return
	 * @throws Exception
	 */
	public String getAnthillProjectWorkflows(long projectId)
	throws Exception {
        int trial = 0;
        while (true) {
            try {
                String result = this.client.getAnthillProjectWorkflows(projectId);
                
                return result;
            }
            catch (InterruptedIOException e) {
                if (trial >= this.timeoutRetryCount) {
                    throw e;
                }
                trial++;
            }
        }
	}
	
	/**
	 * Get the anthill project's details in xml form.
	 * @return
	 * @throws Exception
	 */
	public String getAnthillProjectDetails(long projectId)
	throws Exception {
        int trial = 0;
        while (true) {
            try {
                String result = 
                    this.client.getAnthillProjectDetails(projectId);
                
                return result;
            }
            catch (InterruptedIOException e) {
                if (trial >= this.timeoutRetryCount) {
                    throw e;
                }
                trial++;
            }
        }
	}
	
	/**
	 * Get the build lives for an anthill profile.
	 * 
	 * @param profileId
	 * @param maxCount
	 * @return
	 */
	public String getAnthillProfileBuildLives(long    profileId,
	                                          Integer maxCount)
	throws Exception {
        int trial = 0;
        while (true) {
            try {
                String result = 
                    this.client.getAnthillProfileBuildLives(profileId,
                                                            maxCount);
                
                return result;
            }
            catch (InterruptedIOException e) {
                if (trial >= this.timeoutRetryCount) {
                    throw e;
                }
                trial++;
            }
        }
	}
	
	/**
	 * Get the codestation projects.
	 * 
	 * @return
	 */
	public String getCodestationProjects()
	throws Exception {
        int trial = 0;
        while (true) {
            try {
                String result = this.client.getCodestationProjects();
                
                return result;
            }
            catch (InterruptedIOException e) {
                if (trial >= this.timeoutRetryCount) {
                    throw e;
                }
                trial++;
            }
        }
	}
	
	/**
	 * Get the details of a codestation project.
	 * 
	 * @param projectId
	 * @return
	 */
	public String getCodestationProjectDetails(long projectId)
	throws Exception {
        int trial = 0;
        while (true) {
            try {
                String result = 
                    this.client.getCodestationProjectDetails(projectId);
                
                return result;
            }
            catch (InterruptedIOException e) {
                if (trial >= this.timeoutRetryCount) {
                    throw e;
                }
                trial++;
            }
        }
	}
	
	/**
	 * Get all of the build lives for an codestation only project.
	 * 
	 * @param projectId
	 * @return
	 */
	public String getCodestationProjectBuildLives(long projectId)
	throws Exception {
        int trial = 0;
        while (true) {
            try {
                String result = 
                    this.client.getCodestationProjectBuildLives(projectId);
                
                return result;
            }
            catch (InterruptedIOException e) {
                if (trial >= this.timeoutRetryCount) {
                    throw e;
                }
                trial++;
            }
        }
	}
	
	//-----------------------------------------------------------------------
    // Support code
    //-----------------------------------------------------------------------
	
	/**
     * Retrieve all artifacts from all "uploadable" dependency configs for a
     * specific workflow.
     * 
     * @param projectName (required) Project name that the dependencyConfig is owned by.
     * @param workflowName (required) Workflow name of that dependency config.
     * @param buildLifeId (optional) Build to use to get dependencies.
     * @param stampPattern (optional) If not null, find the latest build life with stamp starting with or containing this pattern.
     * @param statusName (optional) If not null, find the latest build life with this status.
     * @param labelName (optional) Label of the build life.
     * @param depConfigOut (optional) File to write the generated dependency config.
     * @return
     * @throws Exception
     */
    protected File[] retrieveAllDependencies(String projectName,
                                             String workflowName,
                                             Long   buildLifeId,
                                             String stampPattern,
                                             String statusName,
                                             String labelName,
                                             File   depConfigOut)
    throws Exception {
        
        long start = System.currentTimeMillis();
        
        if (buildLifeId != null) {
            if ( (stampPattern != null) || (statusName != null)) {
                throw new IllegalArgumentException("" +
                    "Can not specify both a buildlife id and stamp or status");
            }
        }
        
        // This check sees offline only as it is on entry. If the lookup below falls back to
        // offline, projectLookup rejects stamp and status then, with an IllegalArgumentException
        // and not the server error.
        if ((offline == true) &&
                   ((stampPattern != null) || 
                   (statusName != null) )) {
           throw new IllegalArgumentException("Can not resolve buildlife " +
                                              "for stamp and/or status while offline");
        }
        
        ProjectInfo info = 
            restartableProjectLookup(projectName, workflowName, buildLifeId, stampPattern, statusName, labelName);
        
        // Locally published sets are considered only when no build life, stamp or status was
        // given. A label does not disable them.
        boolean useLocallyPublished = 
            buildLifeId == null && stampPattern == null && statusName == null;
        
        File[] result = retrieveAllDependencies(info, useLocallyPublished, depConfigOut);
        
        long duration = System.currentTimeMillis() - start;
        log.info("Retrieve all deps finished in " 
                + formatDuration(duration));
        
        return result;
    }
	
	
    /**
	 * Retrieve all artifacts for a specific ProjectInfo.
	 * 
	 * @param info
	 * @return
	 * @throws Exception
	 */
	protected File[] retrieveAllDependencies(ProjectInfo info,
	                                         boolean     useLocallyPublished,
                                             File        depConfigOut)
	throws Exception {

		List<File> resultList = new ArrayList<File>();
		
		if (info == null) {
			throw new IllegalArgumentException(
			    "ProjectInfo is required");
		}
        
        log.info("Retrieving dependencies for "
                + "\"" + info.getProjectName() + "\"");
        
        log.info("");
		
		long start = System.currentTimeMillis();
		
		DependencyConfig[] dependencyConfigs =
				info.getDependencyConfigs();
        
        // The array returned by getDependencyConfigs is sorted in place, which gives a repeatable
        // retrieval order.
        Arrays.sort(dependencyConfigs, DependencyConfigComparator.INSTANCE);
		
		log.debug(dependencyConfigs.length
		    + " dependencies to process");
		
		// check if any dep conflicts were overrode
		StringBuilder conflictMessage = new StringBuilder();
		for (DependencyConfig dependencyConfig : dependencyConfigs) {
		    String projectName = dependencyConfig.getProjectName();
		    Long lifeId = dependencyConfig.getLifeId();
		    if (dependencyConfig.hasConflictOverrode()) {
		        conflictMessage.append(" - conflict of '")
		                       .append(projectName)
		                       .append("' between build life ")
		                       .append(lifeId)
		                       .append(" and build life(s) ")
		                       .append(dependencyConfig.getConflictOverrodeIdsString())
		                       .append("\n");
		    }
		}
		
		// Overridden conflicts only produce a warning. Retrieval goes on with the build life each
		// dependency names.
		if (conflictMessage.length() > 0) {
		    log.warn("Found dependency conflicts: " + conflictMessage);
		}
		
		// get the dependencies.
		for (DependencyConfig dependencyConfig : dependencyConfigs) {
			List<File> dependencyList = 
				getDependency(dependencyConfig, useLocallyPublished);
			resultList.addAll(dependencyList);
		}
		
		// Pruning is skipped offline, where the cache is the only source of artifacts.
		if (!offline) {
		    // prune the cache.
		    long pruneStart = System.currentTimeMillis();
		    l1Cache.prune();
		    long pruneDuration = System.currentTimeMillis() - pruneStart;
		    log.info("Cache pruned in " + formatDuration(pruneDuration));
		}
		
		// The config is written only after all dependencies were retrieved, so a failed retrieval
		// leaves no output file.
		if (depConfigOut != null){
		    writeProjectInfoToProjectConfigurationFile(info, depConfigOut);
		}
		
		// The result holds only regular files. Directories and paths that do not exist are
		// dropped.
		File[] result = realFilesOnly(resultList);
		
		long duration = System.currentTimeMillis() - start;
        log.info("Retrieve all deps finished in " 
                + formatDuration(duration));
		
		return result;
	}
    
    /**
     * Publish all of the artifacts for all of the artifact set configs for a 
     * loaded ProjectInfo.
     * 
     * @param info
     * @throws Exception
     */
    protected void publishArtifactConfigs(ProjectInfo info, String setName) 
    throws Exception {
        
        ArtifactSetConfig[] setConfigs = info.getArtifactSetConfigs();
        
        String projectName = info.getProjectName();
        
        boolean found = false;
        
        log.info("Publishing artifacts for \""+projectName+"\" to local repository");
        
        long start = System.currentTimeMillis();
        
        // Only the sets being published are cleaned from the repository; with a set name the
        // others stay.
        for (ArtifactSetConfig config : setConfigs) {
            if ( (setName == null) || setName.equals(config.getSetName()) ) {
                this.repo.cleanArtifactSet(config);
            }
        }
        
        for (ArtifactSetConfig config : setConfigs) {
            String configSetName = config.getSetName();
            
            if ( (setName != null) && (!setName.equals(configSetName)) ) {
                continue;
            }
        
            String base = config.getBaseDirectory();
            
            // baseFile is used only for the log message. The repository resolves the base
            // directory itself from workingDir.
            File baseFile = new File(this.workingDir, base);
            
            log.info("Publishing \""+configSetName
                    +"\" from "+baseFile);

            repo.addArtifactSet(this.workingDir, config);
            
            found = true;
            
            log.debug("Successfully published \""+configSetName
                    +"\"");
        }
        
        // An unknown set name is an error only when the project has configs. With no configs
        // nothing is published and nothing is thrown.
        if ( (setConfigs.length > 0) && (setName != null) && (!found) ) {
            throw new IOException("Did not find a Config with name "+setName+" in project: "+projectName);
        }
        
        long duration = System.currentTimeMillis() - start;
        log.info("Publish finished in " 
                + formatDuration(duration));
    }
	
	/**
	 * Call {@link #projectLookup(String, String, Long, String, String, String)},
	 * but fall back to offline mode when not in offline mode and the remote
	 * operation has failed.
	 * 
	 * @param projectName
	 * @param workflowName
	 * @param buildLifeId 
	 * @param stampPattern 
	 * @param statusName 
	 * @param labelName 
	 * @return
	 * @throws Exception
	 */
	protected ProjectInfo restartableProjectLookup(String  projectName,
                                                   String  workflowName,
                                                   Long    buildLifeId,
                                                   String  stampPattern, 
                                                   String  statusName,
                                                   String  labelName)
	throws Exception {
		
		ProjectInfo result = null;
		
		try {
			result = projectLookup(projectName, workflowName, buildLifeId, stampPattern, statusName, labelName);
		}
		catch (Exception e) {
			// Any exception triggers the fallback, not only network errors. It happens only when
			// online and fallbackOffline is set, and only once per call.
			if (offline || !fallbackOffline) {
				throw e;
			}
			
			log.info("Error accessing server: " + e.getClass().getName() + ": " + e.getMessage());
			log.info("Restarting operation in offline mode");
			// Offline mode is kept for the rest of this facade's life, so later calls skip the
			// server entirely.
			offline = true;
			
			// If the offline attempt also fails, its exception reaches the caller and the original
			// server error is only logged.
			result = projectLookup(projectName, workflowName, buildLifeId, stampPattern, statusName, labelName);
		}
		
		return result;
	}

    /**
     * Looks up the workflow's ProjectInfo.
     * 
     * @param projectName
     * @param workflowName
     * @param buildLifeId 
     * @return
     * @throws Exception
     */
	protected ProjectInfo projectLookup(String projectName,
										String workflowName,
										Long buildLifeId,
										String stampPattern,
										String statusName,
										String labelName)
	throws Exception {
	    
	    // This is the offline cache key, e.g. "app - build". For a Codestation project the
	    // workflow is null and the key reads "app - null".
	    String fullProjectName = 
	        projectName +
	        " - " + workflowName;
		
		// Offline lookups can only find an exact build life or the cached default, never one
		// selected by stamp or status.
		if (offline) {
		    if ((stampPattern != null) || 
                    (statusName != null) ) {
                throw new IllegalArgumentException("Can not perform "
                        + "stamp and/or status lookups while offline");
            }
		    // force needs the server, so combining it with offline is rejected here.
		    if (force) {
		        throw new IllegalStateException(
		            "Can not use both force and offline options"
		            + " at the same time");
		    }
		}
		
        if (buildLifeId != null) {
            if ( (stampPattern != null) || (statusName != null) ) {
                throw new IllegalArgumentException(
                    "Can not specify both buildlife id and stamp or status");
            }
        }
		
		ProjectInfo result = null;
        
        // construct the message
        StringBuilder message = new StringBuilder();
        
        message.append("Retrieving configuration for ");
        
        if(workflowName == null) {
            message.append("Codestation project ")
                   .append("\"")
                   .append(projectName)
                   .append("\"");
        } else {
            message.append("\"")
                   .append(fullProjectName)
                   .append("\"");
        }
        
        if (offline == true) {
            message.append(" from Codestation cache (running in offline mode)");
        }
        
        else {
            message.append(" from ")
                   .append(client.getServer());
        }
        
        if (buildLifeId != null) {
            message.append(" for build life ")
                   .append(buildLifeId);
        }
        
        else if ((stampPattern != null) || (statusName != null) ) {
            message.append(" for build life");
            if (stampPattern != null) {
                message.append(" with stamp " + stampPattern);
            }
            if (statusName != null) {
                message.append(" with status " + statusName);
            }
        }
        
        // send the message
        log.info(message.toString());
        
		if (!offline) {
			Originator originator = null;
			if (workflowName != null){
				originator = new Workflow(projectName, workflowName);
			}
			else {
				originator = new CodestationProject(projectName);
			}
            
            // An explicit build life id takes precedence. Otherwise stamp, status and label select
            // the build life, all of which may be null.
            BuildSpecifier buildSpec = (buildLifeId != null) ?
                    BuildSpecifier.newInstance(buildLifeId) :
                        BuildSpecifier.newInstance(stampPattern, statusName, labelName);
            
			int trial = 0;
            while (true) {
                try {
        			result = client.lookupProject(originator, buildSpec);
        			break;
                }
                catch (InterruptedIOException e) {
                    if (trial >= timeoutRetryCount) {
                        throw e;
                    }
                    trial++;
                }
            }
            
			// The server answer is written to L1 only when caching is enabled. With noCache a
			// later offline run has nothing to read.
			if (!noCache) {
				//Cache the results to L1.
				CachedProjectInfo l1Info = l1Cache.openProjectInfoForWrite(result);
				try {
					l1Info.update(result);
				}
				finally {
					// The cache entry is released even if the update throws.
					l1Info.release();
				}
			}
		}
		else { //we're offline!!
            
            CachedProjectInfo l1Info;
            
            // Without L2 a read lock is enough. With L2 the entry is opened for writing so an L2
            // hit can be copied into L1.
            if (l2Cache == null){
                l1Info = l1Cache.lockProjectInfoForRead(fullProjectName, buildLifeId);
            }
            else {
                l1Info = l1Cache.openProjectInfoForWrite(fullProjectName, buildLifeId);
            }
			
            try {
				result = l1Info.get();
			}
            catch (ProjectInfoNotCachedException e){
			
                // Without an L2 cache a missing entry ends the lookup.
                if (l2Cache == null){
                    throw e;
				}
                
                else { //Check for fetchage from L2
					CachedProjectInfo l2Info = 
						l2Cache.lockProjectInfoForRead(fullProjectName, buildLifeId);
					
					try {
						result = l2Info.get();
						
						//cache the result to L1.
						l1Info.update(result);
					}
					finally {
						// The L2 entry is released first and the L1 entry after it, by the outer
						// finally.
						l2Info.release();
					}
				}	
			}
			finally {
				l1Info.release();
			}
		}
		
		return result;
	}

	/**
	 * Gets the artifact sets of a dependency, from the local repository or
	 * the server, and returns the retrieved files.
	 * 
	 * @param dependency
	 * @return
	 * @throws Exception
	 */
	protected List<File> getDependency(DependencyConfig dependency, 
	                                   boolean          useLocallyPublished)
	throws Exception {

		String[] setNames = dependency.getArtifactSetNames();
		
		// sort the set names so they are retrieved in a 
		// predictable/repeatable order
		Arrays.sort(setNames, String.CASE_INSENSITIVE_ORDER);
		
		List<File> result = new ArrayList<File>();
		
		log.debug(setNames.length
		    + " artifact sets to process");
		
		// The caller's file filter; a set's own patterns replace it for that set only.
		ArtifactFilterSpecifier callerFileFilter = this.retrieveAllFileFilter;
		//for each set in the code station project referenced in the xml's dep...
		for (String setName : setNames) {
			this.retrieveAllFileFilter = callerFileFilter;
		    if ((retrieveAllArtifactSetFilter != null) && 
		            (!retrieveAllArtifactSetFilter.matches(setName))) {
		        continue;
		    }
			String project = dependency.getProjectName();
			Long profileId = dependency.getProfileId();
			String[] dirs = dependency.getDirsForArtifactSet(setName);
			Long updateTime = dependency.getLastModifiedForArtifactSet(setName);
			
			Long csProjectId = dependency.getCodestationProjectId();
			Long lifeId = dependency.getLifeId();
            Long time = dependency.getCreationTime();
			
			String[] includes = dependency.getIncludesForArtifactSet(setName);
			String[] excludes = dependency.getExcludesForArtifactSet(setName);
			// Empty pattern arrays are turned into null so that an empty list is treated the same
			// as "no patterns" further down.
			if (includes.length == 0) {
				includes = null;
			}
			if (excludes.length == 0) {
				excludes = null;
			}
			if (includes == null && excludes != null){
				// include everything when only excludes are given
				includes = new String[]{"**" + File.separator + "*"};
			}
			
			if (includes != null || excludes != null) {
				// This assignment also feeds getConfigFromLocalRepo; the caller's filter is put
				// back before the next set.
				this.retrieveAllFileFilter =
				    new ArtifactFilterSpecifier(includes, excludes);
			}
			
            // A null creation time makes useRepo false, so such a dependency is always fetched
            // from the server or cache.
            Date creationTime = (time == null) ? 
                    null : new Date(time.longValue()); 
			
			// build the specifier for the set.
			ArtifactSetSpecifier setSpec = 
				ArtifactSetSpecifier.newInstance(profileId, csProjectId, setName);
			
			// The locally published copy is used only when all of these hold: the caller allows
			// it, the set belongs to a profile and not a Codestation project, the repository holds
			// it, the build life's creation time is known, and the local copy is strictly newer.
			// An equal timestamp still goes to the server.
			boolean useRepo =
                useLocallyPublished &&
                csProjectId == null &&
                setSpec instanceof BuildSetSpecifier &&
			    this.repo.contains((BuildSetSpecifier) setSpec) &&
                creationTime != null &&
			    this.repo.lastModified((BuildSetSpecifier) setSpec).after(creationTime);
            
			List<File> artifacts;
			
			if (useRepo) {
				// the locally published set is newer than the build life.
				artifacts = getConfigFromLocalRepo(project,
							                       (BuildSetSpecifier)setSpec,
							                       dirs);
			}
			else {
			    // A file filter on the instance replaces the patterns just read from this
			    // dependency. It may have been passed in by the caller or assigned while an
			    // earlier set was processed.
			    if (this.retrieveAllFileFilter != null) {
			        includes = this.retrieveAllFileFilter.getIncludes();
			        excludes = this.retrieveAllFileFilter.getExcludes();
			    }
			    
				// updateTime is the server's modification time for the set. The cache compares
				// against it to decide whether its copy is stale.
				artifacts = getArtifactSetFromServer(project,
													 profileId,
													 csProjectId,
													 lifeId,
													 setName,
                                                     dirs,
                                                     updateTime,
                                                     includes,
                                                     excludes);
			}
			
			result.addAll(artifacts);
		}
		this.retrieveAllFileFilter = callerFileFilter;

		return result;
	}
	
	
	/**
	 * Get an artifact set from the service.
	 * 
	 * @param project
	 * @param profileId
	 * @param codestationProjectId
	 * @param buildLifeId
	 * @param setName
	 * @param targetDirs
	 * @param currentServerSetModifiedTime
	 * @param includes
	 * @param excludes
	 * @return
	 * @throws Exception
	 */
	protected List<File> getArtifactSetFromServer(String project, 
												  Long   profileId,
												  Long   codestationProjectId,
                                                  Long buildLifeId, 
												  String setName, 
												  String[] targetDirs, 
												  Long currentServerSetModifiedTime,
                                                  String[] includes,
												  String[] excludes)
	throws Exception { 
		return getArtifactSetFromServer( project, profileId, codestationProjectId,
				 buildLifeId, setName, targetDirs, currentServerSetModifiedTime,
				 includes, excludes, null, this.preserveTimestamps);
	}
	
	/**
     * Get an artifact set from the service.
     * 
     * @param project
     * @param profileId
     * @param codestationProjectId
     * @param buildLifeId
     * @param setName
     * @param targetDirs
     * @param currentServerSetModifiedTime
     * @param includes ant-style include patterns
     * @param excludes ant-style exclude patterns
     * @param explicitExcludeFiles list of files to be explicitly excluded, can be null
     * @param preserveTimeStamps whether files will retain original time stamps or "now"
     * @return
     * @throws Exception
     */
    protected List<File> getArtifactSetFromServer(String   project, 
                                                  Long     profileId,
                                                  Long     codestationProjectId,
                                                  Long     buildLifeId, 
                                                  String   setName, 
                                                  String[] targetDirs, 
                                                  Long     currentServerSetModifiedTime,
                                                  String[] includes,
                                                  String[] excludes,
                                                  String[] explicitExcludeFiles,
                                                  boolean  preserveTimeStamps)
    throws Exception {
        
        if (project == null){
            throw new NullPointerException("project was not specified");
        }
        List<File> result = new ArrayList<File>();
                                                      
        ArtifactSetSpecifier setSpec;
        if (profileId != null){
            setSpec = new BuildSetSpecifier(profileId, setName);
        }
        else {
            setSpec = new CodestationSetSpecifier(codestationProjectId, setName);
        }
        
        BuildLifeDescriptor blDescriptor = 
            new BuildLifeDescriptor(project, buildLifeId);
        
        // The filter stays null when there are neither includes nor excludes.
        // ArtifactSetDescriptor then carries no filter at all.
        ArtifactFilterSpecifier filter = null;
        if ((includes != null && includes.length > 0)
                || excludes != null && excludes.length > 0) {
            filter = new ArtifactFilterSpecifier(includes, excludes);
        }
        
        // A filter that matches everything counts as not filtering, so it can still use the cache
        // and native copy.
        boolean filteringFiles =
            filter != null && !filter.isIncludingAll();
        
        ArtifactSetDescriptor setDescriptor = 
            new ArtifactSetDescriptor(blDescriptor, setSpec, filter);
        
        List<File> targets = new ArrayList<File>();
        // Each target is resolved against the working directory and made canonical. An empty
        // targetDirs array gives no targets and nothing is copied.
        for (String targetDir : targetDirs) {
            try {
                File target = new File(workingDir, targetDir);
                
                target = target.getCanonicalFile();
                
                targets.add(target);
            }
            catch (IOException e) {
                // The IOException is rethrown with the working directory and target named, and the
                // original kept as its cause.
                throw (IOException) new IOException(
                    "Failed to construct artifact target directory path from"
                    + " working directory '" + workingDir + "' and target"
                    + " '" + targetDir + "'")
                    .initCause(e);
            }
        }
        
        // Three paths follow. With explicit exclude files, the set is downloaded straight into the
        // targets with no digest check. With noCache or a narrowing filter, it is downloaded
        // straight in and verified. Otherwise the whole set is refreshed in the L1 cache and then
        // copied out.
        try {
        
            // If excluding files, do transfer directly to target dirs
            if (explicitExcludeFiles != null) {
                // Explicit excludes need a filter to attach to, so a missing filter becomes
                // "everything" before the excludes are added.
                if (filter == null) {
                    filter = new ArtifactFilterSpecifier();
                    filter.addInclude("**" + File.separator + "*");
                }
                
                filteringFiles = !filter.isIncludingAll();
                
                for (String excludeFile : explicitExcludeFiles) {
                    // Separators are normalised to the platform form so the exclude matches the
                    // include pattern built with File.separator.
                    excludeFile = FileUtils.fixFileSeparator(excludeFile);
                    filter.addExclude(excludeFile);
                }
                
                // The descriptor is rebuilt so the download request carries the extended filter.
                // The one built above holds the earlier filter, which may be null.
                setDescriptor =
                    new ArtifactSetDescriptor(
                            setDescriptor.getDescriptor(),
                            setDescriptor.getSpecifier(),
                            filter);
                
                log.info("Retrieving \""+project+" "+buildLifeId+": "+setName+"\" from server (cache disabled)");
                
                long start = System.currentTimeMillis();
                
                int trial = 0;
                FileTransferResult transferResult;
                List<File> unmodifiedFiles;
                while (true) {
                    try {
                        FileTransfer transfer =
                            AggregateFileTransfer.wrap(client.downloadArtifacts(setDescriptor));
                        // An empty set (420) comes back as null and gives no files.
                        if (transfer == null) {
                            return result;
                        }
                        
                        // Files listed in the previous BOM are deleted only after the server has
                        // returned a transfer, so a failed request leaves the earlier retrieval on
                        // disk. The returned list holds the explicit exclude files, which are kept
                        // and not deleted.
                        unmodifiedFiles = deleteFromBom(project, buildLifeId, setName, targets, explicitExcludeFiles);
                        
                        transferResult = 
                            transfer.transferTo(targets,
                                    log,
                                    verbose,
                                    preserveTimeStamps,
                                    this.includeDirsAndSymlinks,
                                    this.includePermissions,
                                    this.includeOwner,
                                    this.includeGroup);
                        break;
                    }
                    catch (InterruptedIOException e) {
                        if (trial >= timeoutRetryCount) {
                            throw e;
                        }
                        trial++;
                    }
                }
                
                long end = System.currentTimeMillis();
                log.info("Retrieved \""+project+" "+buildLifeId+": "+setName+"\" in " + formatDuration(end - start));
                log.info("");
                
                // write the bom file
                Map<File, List<File>> target2files =
                    transferResult.getTarget2files();
                
                // The kept exclude files are written back into the new BOM, so the next retrieval
                // still knows they belong to this set and deletes them.
                writeBom(project, buildLifeId, setName, target2files, unmodifiedFiles);
                
                result.addAll(transferResult.getFiles());
                
                return result;
            }
            
            // Filtered downloads go straight to the targets. updateArtifactsCache always caches
            // the whole set without a filter, so a partial copy never enters the cache.
            if (noCache || filteringFiles) {
                
                log.info("Retrieving \"" + project + ": " + setName + 
                    "\" from server (cache disabled)");
                
                long start = System.currentTimeMillis();
                
                int trial = 0;
                FileTransferResult transferResult;
                while (true) {
                    try {
                        FileTransfer transfer =
                            AggregateFileTransfer.wrap(client.downloadArtifacts(setDescriptor));
                        // An empty set (420) comes back as null and gives no files.
                        if (transfer == null) {
                            return result;
                        }
                        
                        deleteFromBom(project, buildLifeId, setName, targets, null);
                        
                        transferResult = 
                            transfer.transferTo(targets,
                                    log,
                                    verbose,
                                    preserveTimeStamps,
                                    this.includeDirsAndSymlinks,
                                    this.includePermissions,
                                    this.includeOwner,
                                    this.includeGroup);
                        break;
                    }
                    catch (InterruptedIOException e) {
                        if (trial >= timeoutRetryCount) {
                            throw e;
                        }
                        trial++;
                    }
                }
                
                long end = System.currentTimeMillis();
                log.info("Retrieved \"" + project + ": " + setName + "\" in "
                        + formatDuration(end - start));
                log.info("");
                
                // write the bom file
                Map<File, List<File>> target2files =
                    transferResult.getTarget2files();
                writeBom(project, buildLifeId, setName, target2files, null);
                
                // verify if necessary
                if (!noVerify) {
                    VerificationResult verifyResult = 
                        transferResult.verify(verbose);
                    
                    if (!verifyResult.isSuccessful()){
                        throw new IOException("File did not pass digest"
                            +" verification");
                    }
                }
                
                result.addAll(transferResult.getFiles());
                return result;
            }
            
            // The date is null when the dependency carries no server modification time.
            // isOutOfDate then decides staleness from null.
            Date modified = (currentServerSetModifiedTime == null) ? null:
                new Date(currentServerSetModifiedTime.longValue());
            
            log.info("Updating \""+project+" "+buildLifeId+": "+setName+"\""
                +" cache from server.");
                
            long start = System.currentTimeMillis();
                
            // This may switch the facade to offline mode if the server fails. In that case the set
            // is served only if L1 already holds it.
            ArtifactSource artifactSource =
                restartableUpdateArtifactsCache(project,
                                            setDescriptor,
                                            modified,
                                            preserveTimeStamps);
                
            long end = System.currentTimeMillis();
            log.info("Updated \""+project+" "+buildLifeId+": "+setName+"\""
                +" cache from server in "+formatDuration(end-start));
        
            log.info("Retrieving \""+project+" "+buildLifeId+": "+setName+"\""
                +" from "+artifactSource);
                
            start = System.currentTimeMillis();
                
            CachedArtifactSet l1SetDir =
                l1Cache.openArtifactSetForRead(setDescriptor);
                
            try {
                // The old BOM's files are removed before the copy, so files dropped from the set
                // do not linger in the targets.
                deleteFromBom(project, buildLifeId, setName, targets, null);
                
                FileTransfer transfer;
                
                // Native copy cannot apply a file filter, so it is used only when the whole set is
                // wanted.
                if (useNativeCopy && !filteringFiles) {
                    transfer = 
                        l1SetDir.newNativeTransfer(
                            nativeCopyCommand, nativeCopyCommand);
                }
                else {
                    transfer = l1SetDir.newTransfer(filter);
                }
                
                FileTransferResult transferResult = 
                    transfer.transferTo(targets,
                            log,
                            verbose,
                            preserveTimeStamps,
                            this.includeDirsAndSymlinks,
                            this.includePermissions,
                            this.includeOwner,
                            this.includeGroup);
                
                // Verification uses the descriptor's filter, so files the filter left out are not
                // reported as missing.
                verify(transferResult, setDescriptor, targets);
                
                end = System.currentTimeMillis();
                log.info("Retrieved \""+project+" "+buildLifeId+": "+setName+"\""
                    +" from "+ArtifactSource.L1_CACHE+" in "+formatDuration(end-start));
                log.info("");
                
                // write the bom file
                Map<File, List<File>> target2files =
                    transferResult.getTarget2files();
                writeBom(project, buildLifeId, setName, target2files, null);
                
                result.addAll(transferResult.getFiles());
            }
            finally {
                l1SetDir.close();
            }
        }
        finally {
            // The transfer metadata files are removed on every path out of the try, including the
            // early returns and exceptions.
            cleanSpecialFiles(targets);
        }
        return result;
    }
    
	
	protected List<File> getArtifactSetFromServer(String project, 
			                                      Long profileId,
			                                      Long codestationProjectId,
			                                      String stampPattern, 
												  String statusName,
												  String setName, 
												  String[] targetDirs, 
												  Long currentServerSetModifiedTime,
												  String[] includes,
												  String[] excludes)
    throws Exception {
	    
	    if (project == null){
	        throw new NullPointerException("project was not specified");
	    }
        List<File> result = new ArrayList<File>();
		
		ArtifactSetSpecifier setSpec;
		if (profileId != null){
			setSpec = new BuildSetSpecifier(profileId, setName);
		}
		else {
			setSpec = new CodestationSetSpecifier(codestationProjectId, setName);
		}
		
		BuildLifeDescriptor blDescriptor = 
			new BuildLifeDescriptor(project, stampPattern, statusName);
		
		// In this variant the filter is always built, even from null patterns. That is why
		// isIncludingAll is checked directly below.
		ArtifactFilterSpecifier filter = new ArtifactFilterSpecifier(includes, excludes);
		
		ArtifactSetDescriptor setDescriptor = 
				new ArtifactSetDescriptor(blDescriptor, setSpec, filter);
        
        List<File> targets = new ArrayList<File>();
		for (String targetDir : targetDirs) {
			try {
	            File target = new File(workingDir, targetDir);
	            
	            target = target.getCanonicalFile();
	            
	            targets.add(target);
			}
			catch (IOException e) {
            	throw (IOException) new IOException(
                    "Failed to construct artifact target directory path from"
                    + " working directory '" + workingDir + "' and target"
                    + " '" + targetDir + "'")
                    .initCause(e);
			}
		}
		
        try {
		    // This variant never reads or writes BOM files. Files from a previous retrieval are
		    // not deleted.
		    if (noCache) {
				
				log.info("Retrieving \""+project+": "+setName+"\" from server (cache disabled)");
				
				long start = System.currentTimeMillis();
				
				int trial = 0;
				FileTransferResult transferResult;
				while (true) {
				    try {
				        FileTransfer transfer =
				            AggregateFileTransfer.wrap(client.downloadArtifacts(setDescriptor));
				        // An empty set (420) comes back as null and gives no files.
				        if (transfer == null) {
				            return result;
				        }
						
						// Timestamps, directories, symlinks, permissions, owner and group are all
						// turned off here, whatever the instance flags say.
						transferResult = 
							transfer.transferTo(targets, log, verbose, false, false, false, false, false);
						break;
				    }
				    catch (InterruptedIOException e) {
				        if (trial >= timeoutRetryCount) {
				            throw e;
				        }
				        trial++;
				    }
				}
				
				long end = System.currentTimeMillis();
				log.info("Retrieved \""+project+": "+setName+"\" in "+formatDuration(end-start));
				log.info("");
				
				//verify if necessary
				if (!noVerify) {
					VerificationResult verifyResult = transferResult.verify(verbose);
					
					if (!verifyResult.isSuccessful()){
						throw new IOException("File did not pass digest verification");
					}
				}
				
				result.addAll(transferResult.getFiles());
				
				return result;
			}
			
	        
			Date modified = (currentServerSetModifiedTime == null) ? null:
				new Date(currentServerSetModifiedTime.longValue());
			
			// The cache is updated with the instance's preserveTimestamps, but the copy to the
			// targets below passes false.
			ArtifactSource artifactSource =
			    restartableUpdateArtifactsCache(project,
			                                setDescriptor,
			                                modified,
			                                preserveTimestamps);

			log.info("Retrieving \""+project+": "+setName+"\" from "+artifactSource);
	        
			long start = System.currentTimeMillis();
			
			CachedArtifactSet l1SetDir =
			    l1Cache.openArtifactSetForRead(setDescriptor);
	        
			try {
	            FileTransfer transfer;
	            
	            // Native copy is used only when the filter includes everything, as in the other
	            // variant.
	            if (useNativeCopy && filter.isIncludingAll()) {
	                transfer = 
	                    l1SetDir.newNativeTransfer(
	                        nativeCopyCommand, nativeCopyCommand);
	            }
	            else {
	                transfer = l1SetDir.newTransfer(filter);
	            }
	            
	            FileTransferResult transferResult = 
	                transfer.transferTo(targets,
	                        log,
	                        verbose,
	                        false,
	                        this.includeDirsAndSymlinks,
	                        this.includePermissions,
	                        this.includeOwner,
	                        this.includeGroup);
	            
	            verify(transferResult, setDescriptor, targets);
	            
				long end = System.currentTimeMillis();
				log.info("Retrieved \""+project+": "+setName+"\" from "+artifactSource+" in "+formatDuration(end-start));
				log.info("");
				
				result.addAll(transferResult.getFiles());
			}
	        finally {
				l1SetDir.close();
	        }
	    }
	    finally {
	        cleanSpecialFiles(targets);
	    }
        return result;
	}
    
    /**
     * Deletes the transfer metadata files left in the target directories.
     * 
     * @param dirList
     */
    protected void cleanSpecialFiles(List<File> dirList){
        if (dirList != null) {
            for (File dir : dirList) {
                File manifestFile =
                    new File(dir, ".ahs.manifest");
                if (manifestFile.exists()) {
                    manifestFile.delete();
                }
                File timestampFile =
                    new File(dir, "..file-timestamp-info..");
                if (timestampFile.exists()) {
                    timestampFile.delete();
                }
                File specialFile =
                    new File(dir, "...torrotix-special-file-info");
                if (specialFile.exists()) {
                    specialFile.delete();
                }
            }
        }
    }

	/**
	 * Call {@link #updateArtifactsCache(ArtifactSetDescriptor, Date, boolean)},
	 * but fall back to offline mode when not in offline mode and the remote
	 * operation has failed.
	 * 
	 * @param projectName
	 * @param setDescriptor
	 * @param lastModified
	 * @param preserveTimestamps
	 * @return The artifact source.
	 * @throws Exception
	 */
	protected ArtifactSource restartableUpdateArtifactsCache(String projectName,
			                                      ArtifactSetDescriptor setDescriptor,
			                                      Date lastModified,
                                                  boolean preserveTimestamps)
	throws Exception {
		
		ArtifactSource result = null;
		
		try {
			result = updateArtifactsCache(setDescriptor, lastModified, preserveTimestamps);
		}
		catch (Exception e) {
			if (offline || !fallbackOffline) {
				throw e;
			}
			
			log.info("Error accessing server: " + e.getClass().getName() + ": " + e.getMessage());
			log.info("Restarting operation in offline mode");
			offline = true;
			
			result = updateArtifactsCache(setDescriptor, lastModified, preserveTimestamps);
		}
        
        return result;
	}

	/**
	 * Checks out the newest version of an artifact set into the L1 cache.
	 * 
	 * @param setDescriptor
	 * @param lastModified
	 * @param preserveTimestamps
	 * @return The artifact source.
	 * @throws Exception
	 */
	protected ArtifactSource updateArtifactsCache(ArtifactSetDescriptor setDescriptor,
	                                              Date                  lastModified,
	                                              boolean               preserveTimestamps)
	throws Exception {
        
        // The source starts at L1 and is widened by mostDistant to the farthest place data came
        // from. Callers use it only for log messages.
        ArtifactSource result = ArtifactSource.L1_CACHE;
            
        // The filter is dropped so the cache always holds the complete set. Filtering happens only
        // when copying out of the cache.
        setDescriptor = new ArtifactSetDescriptor(
                setDescriptor.getDescriptor(), setDescriptor.getSpecifier());
        // we don't care about filter for update
        
		CachedArtifactSet l1Set =
		    l1Cache.openArtifactSetForRead(setDescriptor);
		
		try {
            // Offline with no cached copy cannot be satisfied, so the caller is told to rerun
            // without the offline option.
            if (!l1Set.isCached() && offline){
                String projectName = setDescriptor.getProject();
                Long buildLifeId = setDescriptor.getBuildLifeId();
                String setName = setDescriptor.getSpecifier().getName();
                throw new IllegalStateException(
                        "Did not find a cache for "
                        + projectName + " - " + setName
                        + " of BuildLife " + buildLifeId + ": " +
                        "rerun command without 'offline' option");
            }
            
			// force refreshes even a current cache. When offline without force, an existing L1
			// copy is used even if it is stale.
			if (force || (!offline && l1Set.isOutOfDate(lastModified))) {
			    if (l2Cache == null) {
			        l1Set = synchronizeCacheWithServer(l1Set, preserveTimestamps);
                    result = result.mostDistant(ArtifactSource.SERVER);
                }
                
                else {
					CachedArtifactSet l2Set =
					    l2Cache.openArtifactSetForRead(setDescriptor);
					
					try {
						// An L2 copy that is current is copied into L1 without contacting the
						// server, unless force is set.
						if (!force && !l2Set.isOutOfDate(lastModified)) {
							l1Set = synchronizeCacheWithCache(l1Set, l2Set, preserveTimestamps);
                            result = result.mostDistant(ArtifactSource.L2_CACHE);
                        }
						else {
							// The server fills L1 first and L1 then refreshes L2. Reversing these
							// two steps would copy the stale L2 contents into L1.
							l1Set = synchronizeCacheWithServer(l1Set, preserveTimestamps);
							
							l2Set = synchronizeCacheWithCache(l2Set, l1Set, preserveTimestamps);
                            result = result.mostDistant(ArtifactSource.SERVER);
						}
					}
					finally {
						// L2 is closed before L1, in the reverse order they were opened.
						l2Set.close();
					}
				}
			}
		}
		finally {
			l1Set.close();
		}
        
        return result;
	}
	
	/**
	 * Synchronizes one local cache to another.
	 * 
	 * @param toSet
	 * @param fromSet
	 * @return
	 * @throws InterruptedException
	 * @throws IOException
	 */
	protected CachedArtifactSet synchronizeCacheWithCache(CachedArtifactSet toSet,
			                                              CachedArtifactSet fromSet,
                                                          boolean preserveTimestamps)
    throws InterruptedException, IOException {
		FileTransfer transfer = null;
        
        if (useNativeCopy) {
		    transfer = fromSet.newNativeTransfer(
                    nativeCopyCommand, nativeCopyCommand);
        }
        else {
            transfer = fromSet.newTransfer(null);
        }
		
		transfer(toSet, transfer, preserveTimestamps);
		
		if (verbose){
	        ArtifactSetDescriptor setDescriptor = fromSet.getDescriptor();
	        
	        setDescriptor.getProject();
	        setDescriptor.getBuildLifeId();
	        setDescriptor.getSpecifier().getName();

	        fromSet.getCache().getType();
		}
		
		return toSet;
	}
	
	/**
	 * Retrieves an artifact set from the server and installs it into a cache.
	 * If the set is already cached, only changes since its last modification
	 * are requested.
	 * 
	 * @param set
	 * @return
	 * @throws InterruptedException
	 * @throws IOException
	 */
	protected CachedArtifactSet synchronizeCacheWithServer(CachedArtifactSet set, 
                                                           boolean preserveTimeStamps)
	throws InterruptedException, IOException {
		ArtifactSetDescriptor setDescriptor = set.getDescriptor();

		boolean cached = set.isCached();

		// Only a cached set sends its last modification time, so the server can answer with just
		// the changes. An uncached set asks for everything.
		Date lastModified = cached ? set.getLastModified() : null;
		
		log.debug("Retrieving \""+setDescriptor.getProject()+
		    ": "+setDescriptor.getSpecifier().getName()+"\" from server.");
		
		long start = System.currentTimeMillis();
		
		// Only InterruptedIOException is retried, which includes socket read time-outs. With
		// timeoutRetryCount N there are at most N + 1 attempts, and any other exception ends the
		// loop at once.
		int trial = 0;
		while (true) {
		    try {
		        FileTransfer transfer =
		            AggregateFileTransfer.wrap(client.downloadArtifacts(setDescriptor, lastModified));
				
			    // A null transfer leaves the cached set as it is. An uncached set sent no date, so
			    // null means the set is empty: its directory is made, and copying it gives no files.
			    if (transfer != null) {
			        transfer(set, transfer, preserveTimeStamps);
			    }
			    else if (!cached) {
			        set.reopenForWrite();
			        set.getArtifactSetDirectory().mkdirs();
			    }
			    
			    break;
		    }
		    catch (InterruptedIOException e) {
		        if (trial >= timeoutRetryCount) {
		            throw e;
		        }
		        trial++;
		    }
		}
		
		long end = System.currentTimeMillis();
		log.debug("Retrieved \""+setDescriptor.getProject()+
		    ": "+setDescriptor.getSpecifier().getName()
            +"\" from server in "+(end-start)+" ms.");
		
		return set;
	}
	
	/**
	 * Gets config & files from the local repository.
	 * 
	 * @param project
	 * @param setSpec
	 * @param targetDirs
	 * @return List of all the OS Files of the set.
	 * @throws IOException
	 */
	protected List<File> getConfigFromLocalRepo(String   project,
												BuildSetSpecifier  setSpec,
												String[] targetDirs)
	throws IOException {
        
        if (project == null){
            throw new NullPointerException("project was not specified");
        }
        List<File> targets = new ArrayList<File>();
		for (String targetDir : targetDirs) {
			File target = new File(workingDir, targetDir);
			targets.add(target);
		}
        
		String setName = setSpec.getName();
		
		// The transfer uses the instance's file filter, which getDependency may have set from an
		// earlier set.
		FileTransfer transfer =
		        this.repo.transferArtifactSet(setSpec, this.retrieveAllFileFilter);
		
		log.info("Retrieving \"" + project + ": "+setName+
		    "\" from local repository");
		
		long start = System.currentTimeMillis();
		
		// Locally published sets are recorded in their BOM with id 0, since they have no build
		// life.
		deleteFromBom(project, new Long(0), setName, targets, null);
        
		FileTransferResult transferResult = 
			transfer.transferTo(targets, 
                                log, 
								verbose, 					
								preserveTimestamps,
                                this.includeDirsAndSymlinks,
								this.includePermissions,
								this.includeOwner,
								this.includeGroup);
		
		// write the bom file
		Map<File, List<File>> target2files =
		        transferResult.getTarget2files();
		
		writeBom(project, new Long(0), setName, target2files, null);
		
		List<File> result = transferResult.getFiles();
		
		long end = System.currentTimeMillis();
		log.debug("Retrieved \""+project+": "+setName+"\" from local"
		    +" repository in "+formatDuration(end-start));
		log.debug("");
		
		return result;
	}
	
	/**
	 * Delete the files from the given BOM files.
	 * 
	 * @param project
	 * @param id
	 * @param setName
	 * @param targets
	 * @return A list of files that were deleted that matched the explicitExcludeFiles
	 * @throws IOException
	 */
	private List<File> deleteFromBom(String       project,
							 Long         id,
							 String       setName,
							 List<File>	  targets,
							 String[]     explicitExcludeFiles)
	throws IOException {
        
		// For project "My App" and set "lib.jar" the names are "My_App-lib_jar.bom" and
		// "My_App.bom". Both the per-set and the project-wide form are processed.
		String bomName = newBomName(project, setName);
		String bomNameV0 = newBomNameV0(project);
        
		List<File> resultList = new ArrayList<File>();
		
		for (File target : targets) {
			{
				File bomFile = new File(target, bomName);
				List<File> deleted = deleteFromBomFile(bomFile, explicitExcludeFiles);
				
				resultList.addAll(deleted);
			}
			{
				File bomFileV0 = new File(target, bomNameV0);
				List<File> deleted = deleteFromBomFile(bomFileV0, explicitExcludeFiles);
				
				resultList.addAll(deleted);
			}
        }
		
		return resultList;
	}
	
	/**
	 * Deletes the files under a reference.
	 * 
	 * @param bomFile
	 * @return A list of explicitExcludeFiles that were deleted, if they existed
	 * @throws IOException
	 */
	private List<File> deleteFromBomFile(File     bomFile,
	                                     String[] explicitExcludeFiles)
	throws IOException {
        
		// A null BOM is treated as "not present" and nothing is deleted.
		BillOfMaterials bom = BillOfMaterials.read(bomFile);
        
        List<File> result = new ArrayList<File>();
        
		if (bom != null) {
			List<File> files = bom.getFiles();
			
			// this is so we can remove from the list in the for each loop below
			files = new ArrayList<File>(files);
			
			if (explicitExcludeFiles != null) {
    			for (String excludeFile : explicitExcludeFiles) {
    				// Exclude paths are relative to the BOM's directory and made canonical, so
    				// they compare equal to the BOM's entries.
    				File file = new File(bomFile.getParent(),
                                         excludeFile).getCanonicalFile();
    				
    				// An exclude missing from the BOM only logs a warning. It is still returned,
    				// and so still written into the next BOM.
    				if (!files.remove(file))
    				{
    					log.warn(excludeFile + " was not found in bom file as expected!!!");
    				}
    				result.add(file);
    			}
			}
			
			// deleting in reverse order to delete nested files before parent
			// directories
			Collections.reverse(files);
            
			int fileCount = files.size();
			
			for (Iterator<File> iterator = files.iterator(); iterator.hasNext();) {
				File file = iterator.next();
                
				// A file that is already gone counts as deleted. Files that still exist after a
				// failed delete are left on disk.
				if (file.delete() || !file.exists()) {
					iterator.remove();
                }
                else {
					continue;
                }
            }
            
			// For example, 10 listed files with 2 left undeletable logs "8 out of 10".
			int deletedCount = fileCount - files.size();
			
			log.debug("BOM found; "+deletedCount+" out of "+fileCount+" files deleted");
            
			// The BOM is deleted even when some of its files could not be, so those files are no
			// longer tracked.
			bomFile.delete();
            if (!bomFile.isFile()){
                log.debug("BOM deleted");
            }
        }
        else {
			log.debug("BOM "+bomFile+" not found");
        }
        
		return result;
	}
	
	/**
	 * Creates a bill of materials and writes it to each target.
	 * 
	 * @param project
	 * @param setName
	 * @param target2files
	 * @throws IOException
	 */
	private void writeBom(String project,
						  Long   projectId,
						  String setName,
						  Map<File, List<File>> target2files,
                          List<File> unmodifiedFiles)
	throws IOException {
		// With suppressBoms, no BOM is written and the next retrieval cannot delete this one's
		// files.
		if (!suppressBoms) { // skip writing BOM file if user specifies to
			String bomName = newBomName(project, setName);
			
			for (Map.Entry<File, List<File>> entry : target2files.entrySet()) {
				File target = entry.getKey();
				List<File> files = entry.getValue();
				
				// Add in any files not modified if required
				if (unmodifiedFiles != null) {
    				// The same unmodified files are added to every target's list, skipping
    				// duplicates. The list taken from the transfer result is changed in place.
    				for (File file : unmodifiedFiles) {
    				    if (!files.contains(file)) {
    				        files.add(file);
    				    }
    				}
				}
				
				File bomFile = new File(target, bomName);
                
				BillOfMaterials bom =
					new BillOfMaterials(project, projectId, setName, files);
                
				bom.write(bomFile);
				
				log.debug("BOM "+bomFile+" written");
			}
		}
	}
	
	/**
	 * Writes out the dependency config (xml) to the indicated file.
	 * 
	 * @param info (required) the {@link ProjectInfo} to convert
	 * @param depConfigOut (optional) The file to write
	 * @throws IOException
	 * @throws JAXBException
	 */
    protected void writeProjectInfoToProjectConfigurationFile(
            ProjectInfo info,
            File depConfigOut)
    throws IOException,
           JAXBException {
        if (depConfigOut != null){
            ProjectInfoToProjectConfiguration converter =
                new ProjectInfoToProjectConfiguration();
            
            Project depConfig = converter.convert(info);
            
            // The JAXB context is built from the package of the generated Project class. Classes
            // outside that package cannot be marshalled.
            JAXBContext context = JAXBContext.newInstance(
                    depConfig.getClass().getPackage().getName());
            
            Marshaller marshaller = context.createMarshaller();
            
            // The writer is closed in finally, even when marshalling fails.
            FileWriter writer = new FileWriter(depConfigOut);
            
            try {
                marshaller.marshal(depConfig, writer);
            }
            finally {
                writer.close();
            }
        }
    }

	/**
	 * Builds the bill of materials name based on project and set name
	 * 
	 * @param project
	 * @param setName
	 * @return
	 */
	protected String newBomName(String project, String setName) {
		String bomName = "";
		bomName += clean(project);
		bomName += "-" + clean(setName);
		bomName += ".bom";
		return bomName;
	}
	
	/**
	 * Builds the bill of materials name based on project name
	 * 
	 * @param project
	 * @return
	 */
	protected String newBomNameV0(String project) {
		String bomName = "";
		bomName += clean(project);
		bomName += ".bom";
		return bomName;
	}

	/**
	 * Filters only the real file objects from the set.
	 * 
	 * @param files
	 * @return
	 */
	protected File[] realFilesOnly(List<File> files) {
		List<File> result = new ArrayList<File>();
		for (File file : files) {
			// isFile follows symlinks and is false for directories and missing paths.
			if (file.isFile()) {
				result.add(file);
			}
		}
		return result.toArray(new File[result.size()]);
	}

	/**
	 * Replaces every character that is not a letter, digit or hyphen with an
	 * underscore.
	 * 
	 * @param str
	 * @return
	 */
	protected String clean(String str) {
		// Every character outside letters, digits and '-' becomes '_', e.g. "lib.jar" becomes
		// "lib_jar". Different names can therefore map to the same BOM name.
		return str.replaceAll("[^A-Za-z0-9\\-]", "_"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Performs a file transfer, checking whether to proceed based upon certain
	 * conditions.
	 * 
	 * @param set
	 * @param transfer
	 * @throws IOException
	 * @throws InterruptedException
	 */
	protected void transfer(CachedArtifactSet set, FileTransfer transfer, boolean preserveTimeStamps)
	throws IOException,
	       InterruptedException {

		boolean completeTransfer = false;
		
		// A set already open for writing is always filled.
		if (set.isWriteable()) {
			completeTransfer = true;
        }
        else {
			// A set opened for reading is reopened for writing. If it is cached by then, it is
			// refilled only when force is set.
			set.reopenForWrite();
			boolean cached = set.isCached();
			completeTransfer = !cached || force;
		}
		
		if (completeTransfer) {
			FileTransferResult transferResult = set.update(transfer, log, verbose, preserveTimeStamps);
			
			if (!noVerify) {
				// A failed check deletes the cached set, so the bad copy is not served on later
				// runs.
				verify(transferResult, set);
			}
		}
        else {
			// When the data is not used, the transfer is aborted and not left open.
			transfer.abort();
		}
	}

	/**
     * Verify a file transfer against the descriptor's filter. If verification
     * fails, a FileVerificationException is thrown.
     * 
     * @param transferResult
     * @param descriptor
     * @param targets
     * @throws IOException
     */
    protected void verify(FileTransferResult transferResult,
                          ArtifactSetDescriptor descriptor,
                          List<File> targets)
    throws IOException {
        
        VerificationResult verifyResult = 
            transferResult.verify(descriptor.getFilter(), verbose);
        
        // Unlike the cache variant below, this one deletes nothing on failure. The copied files
        // stay in the targets.
        if (!verifyResult.isSuccessful()) {
            throw new FileVerificationException(
                "File(s) did not pass digest verification",
                verifyResult.getFailedFiles());
        }
    }

	/**
	 * Verify a file transfer. If verification fails, the set's files are
	 * deleted from the cache and a FileVerificationException is thrown.
	 * 
	 * @param transferResult
	 * @param set
	 * @throws IOException
	 */
	protected void verify(FileTransferResult transferResult, CachedArtifactSet set)
	throws IOException {
		
		VerificationResult verifyResult = transferResult.verify(verbose);
		
		if (!verifyResult.isSuccessful()) {
			try {
				// A failed delete is only logged. The verification exception below is thrown
				// either way.
				set.delete();
			}
			catch (IOException e) {
				log.error("Corrupt files may still be occupying the Codestation cache at " + set.getArtifactSetDirectory());
			}
			throw new FileVerificationException(
					"File(s) did not pass digest verification", verifyResult
							.getFailedFiles());
		}
	}
	
	/**
	 * Gets the anthill id for the given data.
     * @throws Exception 
	 */
	protected Long lookupBuildLife(String projectName,
                   	               String workflowName,
                   	               Long profileId,
                   	               Long codestationProjectId,
		   			  			   String stampPattern, 
								   String statusName,
								   String labelName)
	throws Exception {
		if (projectName == null){
		    throw new NullPointerException("projectName");
		}
        
		String fullProjectName = 
			projectName +
			" - " + workflowName;
		
		// Build lives are looked up only on the server, so offline mode always fails here.
		if (offline) {
		    throw new IllegalArgumentException("Can not perform "
	                + "build life lookup while offline");
		}
        
		Long result = null;
		
		if (!offline) {
			
			String message = "Looking up build life for ";
		    
		    if (profileId == null){
		    	message += "Codestation project "
				       + "\"" + projectName + "\"";
		    }
		    else {
		    	message += "\"" + fullProjectName + "\"";
		    }
		    
		    message += " from " + client.getServer();
		    
		    log.info(message);
			
			Originator originator = null;
			// Here a profile id, not a workflow name, selects a Workflow originator. projectLookup
			// decides by the workflow name.
			if (profileId != null){
				originator = new Workflow(projectName, workflowName);
			}
			else {
				originator = new CodestationProject(projectName);
			}
	        
	        // No explicit build life id is possible here. Stamp, status and label are passed as
	        // given, including nulls.
	        BuildSpecifier buildSpec =
	            BuildSpecifier.newInstance(stampPattern, statusName, labelName);
	        
			int trial = 0;
			while (true) {
                try {
        			result = client.lookupBuildLife(originator, buildSpec).getBuildLifeId();
        			break;
                }
                catch (InterruptedIOException e) {
                    if (trial >= timeoutRetryCount) {
                        throw e;
                    }
                    trial++;
                }
            }
            
			log.info("Lookup returned build life " + result);
		}
		
		return result;
	}
}
