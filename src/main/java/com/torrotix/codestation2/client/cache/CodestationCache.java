/*
 * Maps projects, build lives and artifact sets onto directories under one cache root and hands out
 * the objects that lock them: CachedArtifactSet for set directories and CachedProjectInfo for
 * cs.xml files. Names are sanitized into directory names. Sets go to
 * cacheDir/project/buildLifeId/set, build-life project info to
 * cacheDir/project/buildLifeId/cs.xml, and project info without a build life id to
 * cacheDir/project/cs.xml. All locking goes through the one static synchronizer, which every
 * instance shares. prune clears build lives whose timestamps are older than the time to live.
 */
package com.torrotix.codestation2.client.cache;

import com.torrotix.codestation2.client.base.ArtifactSource;
import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.codestation2.common.ArtifactSetDescriptor;
import com.torrotix.codestation2.common.ProjectInfo;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.fileutils.sync.DirectoryAccessSynchronizer;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * This is the description of a code station cache.
 * <br><br>
 * This class is thread safe.
 */
public class CodestationCache {
    
//**********************************************************************************************
// CLASS
//**********************************************************************************************
    
    static final DirectoryAccessSynchronizer sync = new DirectoryAccessSynchronizer();
    
    /**
     * Name of the project-information file; prune keeps it while clearing a build life.
     */
    private static final String CONFIG_FILE_NAME = "cs.xml";
    
    static final String ENCODING = "UTF-8";
    
    /**
     * Any character other than an ASCII letter, digit or '-' becomes '_', so 'my.project v2'
     * becomes 'my_project_v2'. Names that differ only in such characters map to the same
     * directory.
     */
    static final String REPLACEMENT_REGEX = "[^A-Za-z0-9\\-]";
    static final Pattern REPLACEMENT_PATTERN = Pattern.compile(REPLACEMENT_REGEX);
    static final String REPLACEMENT_STRING = "_";

    /**
     * Creates an empty DOM document for CachedProjectInfo.update. A parser configuration failure
     * becomes an unchecked RuntimeException.
     */
    static Document newDocument() {
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = builderFactory.newDocumentBuilder();
            return docBuilder.newDocument();
        }
        catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

//**********************************************************************************************
// INSTANCE
//**********************************************************************************************
    private final ArtifactSource type;
    private final File cacheDir;
    /**
     * Age limit in milliseconds. prune subtracts it from the current time to get the cutoff.
     */
    private final long timeToLive;
    
    final Logger log;
    
    //----------------------------------------------------------------------------------------------
    public CodestationCache(ArtifactSource aSource, File aDirectory, long aLong, 
            Logger aLogger) {
        type = aSource;
        cacheDir = aDirectory;
        timeToLive = aLong;
        log = aLogger;
    }
    
    //----------------------------------------------------------------------------------------------
    public ArtifactSource getType() {
        return type;
    }
    
    //----------------------------------------------------------------------------------------------
    public void prune() throws InterruptedException, IOException {
        // A missing cache root means there is nothing to prune.
        if (!cacheDir.exists()) {
            return;
        }
        
        // Example: a time to live of 86400000 ms, one day, marks as expired anything last modified
        // more than a day before now.
        long expiretimeMillis = System.currentTimeMillis() - timeToLive;
        
        File[] projectDirs = cacheDir.listFiles();
        for (File projectDir : projectDirs) {
            if (projectDir.isDirectory()) {
                File[] lifeDirs = projectDir.listFiles();
                for (File lifeDir : lifeDirs) {
                    if (lifeDir.isDirectory()) {
                        File configXml = new File(lifeDir, CONFIG_FILE_NAME);
                        
                        // A build life's cs.xml older than the cutoff is deleted directly, without
                        // beginning any action.
                        if (configXml.exists() && (configXml.lastModified() < expiretimeMillis)) {
                            configXml.delete();
                        }
                        
                        // The build life directory's own timestamp decides whether its contents
                        // are cleared. This is the directory CachedArtifactSet takes its actions
                        // on, so the clearing runs under the same kind of write action that set
                        // writers begin.
                        if (lifeDir.lastModified() < expiretimeMillis) {
                            sync.beginWriteAction(lifeDir);
                            
                            try {
                                File[] artifacts = lifeDir.listFiles();
                                for (int k = 0; k < artifacts.length; k++) {
                                    // Everything except cs.xml is deleted. cs.xml survives here
                                    // unless the earlier age check already removed it.
                                    if (!CONFIG_FILE_NAME.equals(artifacts[k].getName())) {
                                        FileUtils.deleteFile(artifacts[k]);
                                    }
                                }
                            }
                            finally {
                                sync.endWriteAction(lifeDir);
                            }
                        }
                        
                        // A build life left empty, with no sets and no cs.xml, is removed. A null
                        // listing counts as empty.
                        File[] lifeDirFiles = lifeDir.listFiles();
                        if ((lifeDirFiles == null) || (lifeDirFiles.length == 0)) {
                            lifeDir.delete();
                        }
                    }
                }
                
                // A project directory is removed only when no build life directory or
                // project-level cs.xml remains in it.
                File[] projectDirFiles = projectDir.listFiles();
                if ((projectDirFiles == null) || (projectDirFiles.length == 0)) {
                    projectDir.delete();
                }
            }
        }
    }
    
    //----------------------------------------------------------------------------------------------
    public CachedProjectInfo openProjectInfoForWrite(ProjectInfo info)
            throws InterruptedException, IOException {
        // Delegates with the info's project name and build life id; nothing is written to the file
        // here.
        String projectName = info.getProjectName();
        Long buildLifeId = info.getBuildLifeId();
        return openProjectInfoForWrite(projectName, buildLifeId);
    }

    //----------------------------------------------------------------------------------------------
    public CachedProjectInfo openProjectInfoForRead(ProjectInfo info)
            throws InterruptedException, IOException {
        String projectName = info.getProjectName();
        Long buildLifeId = info.getBuildLifeId();
        return lockProjectInfoForRead(projectName, buildLifeId);
    }

    //----------------------------------------------------------------------------------------------
    public CachedProjectInfo openProjectInfoForWrite(String projectName, Long buildLifeId)
            throws InterruptedException, IOException {
        return lockProjectInfo(projectName, buildLifeId, true);
    }

    //----------------------------------------------------------------------------------------------
    public CachedProjectInfo lockProjectInfoForRead(String projectName, Long buildLifeId)
            throws InterruptedException, IOException {
        return lockProjectInfo(projectName, buildLifeId, false);
    }

    //----------------------------------------------------------------------------------------------
    public CachedArtifactSet openArtifactSetForWrite(ArtifactSetDescriptor setDescriptor)
            throws InterruptedException, IOException {
        CachedArtifactSet result = new CachedArtifactSet(this, setDescriptor);
        result.openForWrite();
        return result;
    }
    
    //----------------------------------------------------------------------------------------------
    public CachedArtifactSet openArtifactSetForRead(ArtifactSetDescriptor setDescriptor)
            throws InterruptedException, IOException {
        CachedArtifactSet result = new CachedArtifactSet(this, setDescriptor);
        result.openForRead();
        return result;
    }

    //----------------------------------------------------------------------------------------------
    private CachedProjectInfo lockProjectInfo(String projectName, Long buildLifeId, boolean forWrite)
            throws InterruptedException, IOException {

        File projectDir = newProjectDir(projectName);

        File projectInfoFile;
        // Without a build life id, the file is the project-level cs.xml directly in the project
        // directory. With an id, it sits in the build life directory: 'Web App' and 42 give
        // cacheDir/Web_App/42/cs.xml.
        if (buildLifeId == null) {
            projectInfoFile = new File(projectDir, CONFIG_FILE_NAME);
        }
        else {
            String buildName = buildLifeId.toString();
            projectInfoFile = new File(projectDir, buildName);
            projectInfoFile = new File(projectInfoFile, CONFIG_FILE_NAME);
        }

        // The target keeps the unsanitized project name, giving 'Web App:42', or just 'Web App'
        // without an id.
        String target = projectName + (buildLifeId != null ? (":" + buildLifeId) : "");
        // The project directory is the lock directory, so all project-info files of one project
        // share a single lock directory.
        return new CachedProjectInfo(this, target, projectDir, projectInfoFile.getAbsolutePath(), forWrite);
    }

    //----------------------------------------------------------------------------------------------
    protected File newArtifactSetDir(String projectName, Long buildLifeId, String setName) {
        // The set name is sanitized the same way as the project name. The build life id needs no
        // sanitizing because it is the decimal form of a number.
        Matcher matcher = REPLACEMENT_PATTERN.matcher(setName);
        setName = matcher.replaceAll(REPLACEMENT_STRING);
        
        File buildLifeDir = newBuildLifeDir(projectName, buildLifeId);
        return new File(buildLifeDir, setName);
    }
    
    //----------------------------------------------------------------------------------------------
    File newBuildLifeDir(String projectName, Long buildLifeId) {
        File projectDir = newProjectDir(projectName);
        // A null build life id throws NullPointerException here.
        String dirName = buildLifeId.toString();
        return new File(projectDir, dirName);
    }
    
    //----------------------------------------------------------------------------------------------
    private File newProjectDir(String projectName) {
        Matcher matcher = REPLACEMENT_PATTERN.matcher(projectName);
        projectName = matcher.replaceAll(REPLACEMENT_STRING);

        return new File(cacheDir, projectName);
    }
}
