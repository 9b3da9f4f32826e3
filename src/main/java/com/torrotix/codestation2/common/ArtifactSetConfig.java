/*
 * Holds one artifact-delivery setting: an optional build profile id, set name, base and target
 * directories, and include and exclude patterns kept as single raw strings. marshal and unmarshal
 * convert it to and from an artifact-deliver XML element with one child per non-null field, and
 * getIncludes and getExcludes split the raw strings into pattern arrays while setIncludes and
 * setExcludes join arrays back. A null field means the setting is absent: marshal omits its
 * element and unmarshal leaves the field null when the element is missing.
 */
package com.torrotix.codestation2.common;

import com.torrotix.commons.xml.DOMUtils;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.FactoryConfigurationError;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ArtifactSetConfig implements Serializable {
    private static final long serialVersionUID = -7952788043999253373L;

    /**
     * Characters that separate patterns in the raw strings: carriage return, line feed, semicolon
     * and comma.
     */
    private static final String PATTERN_DELIMITERS = "\r\n;,";
    
    public static final String ME = "artifact-deliver";
    private static final String BUILD_PROFILE = "build-profile";
    /**
     * Element name under which the set name is stored.
     */
    private static final String CONF_NAME = "confName";
    private static final String INCLUDES = "artifact-patterns";
    private static final String EXCLUDES = "artifact-exclude-patterns";
    private static final String TARGET_DIR = "target-directory";
    private static final String BASE_DIR = "base-directory";

    
    /**
     * Converts an Artifact Set Configuration Object into an XML Element
     * @param doc the XML document where the element will be created.
     * @return the XML Element.
     */
    public static Element marshal(ArtifactSetConfig config, Document doc)
    throws FactoryConfigurationError {
        // Children are written in a fixed order, but unmarshal looks each one up by name, so the
        // order does not matter for reading back.
        Element result = doc.createElement(ME);

        if (config.buildProfileId != null) {
            Element buildProfileElement = doc.createElement(BUILD_PROFILE);
            // Written as decimal text, which Long.decode in unmarshal reads back unchanged.
            buildProfileElement.appendChild(doc.createTextNode(String.valueOf(config.buildProfileId)));
            result.appendChild(buildProfileElement);
        }

        if (config.setName != null) {
            Element confNameElement = doc.createElement(CONF_NAME);
            confNameElement.appendChild(doc.createTextNode(config.setName));
            result.appendChild(confNameElement);
        }

        if (config.targetDirectory != null) {
            Element targetDirElement = doc.createElement(TARGET_DIR);
            targetDirElement.appendChild(doc.createTextNode(config.targetDirectory));
            result.appendChild(targetDirElement);
        }
        
        if (config.baseDirectory != null) {
            Element baseDirElement = doc.createElement(BASE_DIR);
            baseDirElement.appendChild(doc.createTextNode(config.baseDirectory));
            result.appendChild(baseDirElement);
        }

        if (config.includePattern != null) {
            Element artPatElement = doc.createElement(INCLUDES);
            artPatElement.appendChild(doc.createTextNode(config.includePattern));
            result.appendChild(artPatElement);
        }
        
        if (config.excludePattern != null) {
            Element artPatElement = doc.createElement(EXCLUDES);
            artPatElement.appendChild(doc.createTextNode(config.excludePattern));
            result.appendChild(artPatElement);
        }

        return result;
    }

    
    /**
     * Converts an XML Element into an Artifact Set Configuration Object.
     * @param element the XML Element to be converted.
     * @return the Artifact Set Configuration object.
     */
    public static ArtifactSetConfig unmarshal(Element element) {
        // Starts from a config with every field null and fills only fields whose element is
        // present; when a name repeats, only its first child is read.
        ArtifactSetConfig artifactConfig = new ArtifactSetConfig();

        Element buildProfileElement = DOMUtils.getFirstChild(element, BUILD_PROFILE);
        if (buildProfileElement != null) {
            String idString = DOMUtils.getChildText(buildProfileElement);
            // Long.decode also accepts 0x, # and leading-zero forms, e.g. 017 gives 15, and throws
            // NumberFormatException on text that is not a number.
            artifactConfig.buildProfileId = Long.decode(idString);
        }
        
        Element confNameElement = DOMUtils.getFirstChild(element, CONF_NAME);
        if (confNameElement != null) {
            artifactConfig.setName = DOMUtils.getChildText(confNameElement);
        }
        
        Element targetDirElement = DOMUtils.getFirstChild(element, TARGET_DIR);
        if (targetDirElement != null) {
            artifactConfig.targetDirectory = DOMUtils.getChildText(targetDirElement);
        }
        
        Element baseDirElement = DOMUtils.getFirstChild(element, BASE_DIR);
        if (baseDirElement != null) {
            artifactConfig.baseDirectory = DOMUtils.getChildText(baseDirElement);
        }
        
        Element artPatElement = DOMUtils.getFirstChild(element, INCLUDES);
        if (artPatElement != null) {
            artifactConfig.includePattern = DOMUtils.getChildText(artPatElement);
        }       
        
        Element artExPatElement = DOMUtils.getFirstChild(element, EXCLUDES);
        if (artExPatElement != null) {
            artifactConfig.excludePattern = DOMUtils.getChildText(artExPatElement);
        }

        return artifactConfig;
    }

    protected Long buildProfileId = null;    
    protected String setName = null;
    protected String baseDirectory = null;
    protected String includePattern = null;
    protected String excludePattern = null;
    protected String targetDirectory = null;

    
    public void setSetName(String name) {
        this.setName = name;
    }
    

    public String getSetName() {
        return setName;
    }
    
    
    public void setBaseDirectory(String baseDirectory) {
        this.baseDirectory = baseDirectory;
    }
    
    
    public String getBaseDirectory() {
        return baseDirectory;
    }
    
    
    public void setTargetDirectory(String targetDirectory) {
        this.targetDirectory = targetDirectory;
    }
    
    
    public String getTargetDirectory() {
        return targetDirectory;
    }


    public void setBuildProfileId(Long buildProfileId) {
        this.buildProfileId = buildProfileId;
    }


    public Long getBuildProfileId() {
        return buildProfileId;
    }

    
    /**
     * Stores the raw string as given; splitting happens only in getIncludes.
     */
    public void setIncludePattern(String artifactPatterns) {
        this.includePattern = artifactPatterns;
    }
    
    public String getIncludePattern() {
        return includePattern;
    }
    
    /**
     * Always returns an array, empty when the raw pattern is null or holds only delimiters and
     * blanks.
     */
    public String[] getIncludes() {
        String[] patternArray = new String[0];
        List<String> patterns = extractPatterns(includePattern);
        if (patterns != null) {
            patternArray = patterns.toArray(new String[patterns.size()]);
        }
        return patternArray;
    }
    
    /**
     * Joins the array with commas, so after setIncludes([a, b]) getIncludePattern returns a,b and
     * getIncludes returns [a, b] again, unless a pattern itself contains a delimiter or
     * surrounding blanks.
     */
    public void setIncludes(String[] patternArray) {
        setIncludePattern(toPattern(patternArray));
    }

    
    public void setExcludePattern(String artifactExcludePatterns) {
        this.excludePattern = artifactExcludePatterns;
    }
    
    
    public String getExcludePattern() {
        return excludePattern;
    }
    
    
    public String[] getExcludes() {
        String[] patternArray = new String[0];
        List<String> patterns = extractPatterns(excludePattern);
        if (patterns != null) {
            patternArray = patterns.toArray(new String[patterns.size()]);
        }
        return patternArray;
    }
    
    
    /**
     * Same joining as setIncludes, applied to the exclude string.
     */
    public void setExcludes(String[] patternArray) {
        setExcludePattern(toPattern(patternArray));
    }


    private List<String> extractPatterns(String rawPatterns) {
        List<String> patternList = null;
        if (rawPatterns != null) {
            StringTokenizer patternTokenizer = new StringTokenizer(rawPatterns, 
                    PATTERN_DELIMITERS);
            while (patternTokenizer.hasMoreTokens()) {
                String pattern = patternTokenizer.nextToken();
                if (pattern != null && pattern.trim().length() > 0) {
                    if (patternList == null) {
                        patternList = new LinkedList<String>();
                    }
                    patternList.add(pattern.trim());
                }
            }
        }
        return patternList;
    }
    
    
    /**
     * Inserts a comma only between elements, so one element gives no comma and an empty array
     * gives no text, which getIncludes reads back as no patterns.
     */
    private String toPattern(String[] patternArray) {
        StringBuffer sb = new StringBuffer();
        
        for (int i = 0; i < patternArray.length; i++) {
            sb.append(patternArray[i]);
            if (patternArray.length > i + 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

}
