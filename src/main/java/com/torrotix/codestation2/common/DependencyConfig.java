/*
 * Holds the dependency settings for one node: project, profile, build life and creation
 * identifiers, transitive and resolve flags, the ids of conflicts it overrode, and
 * per-artifact-set entries of directories, include and exclude patterns. marshal writes a config
 * into a DOM element and unmarshal rebuilds one from such an element, finding each child by tag
 * name, so the order marshal writes them in is not needed when reading. Entries live in a map
 * keyed by artifact set name, while the per-set transitive flag sits in a second map that can hold
 * names with no entry. An entry counts as empty when it has no directories, and empty entries are
 * left out of the XML and out of getArtifactSetNames. depth and the build life are never written
 * to XML.
 */
package com.torrotix.codestation2.common;

import com.torrotix.codestation2.domain.artifacts.CodestationCompatableArtifactSet;
import com.torrotix.codestation2.domain.buildlife.CodestationCompatableBuildLife;
import com.torrotix.commons.xml.DOMUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.FactoryConfigurationError;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Config class for dependency configuration.
 */
public class DependencyConfig implements Serializable {
    private static final long serialVersionUID = -9134803177304284894L;

    /**
     * Tag name of the root element marshal creates; unmarshal does not check it and reads whatever
     * element it is given.
     */
    public static final String ME = "dependencyConfig";

    //=============================================================================================
    // Constants
    //=============================================================================================
    private final static String PROJECT_NAME = "project-name";
    private final static String BUILD_PROFILE_ID = "build-profile-id";
    private final static String CODESTATION_PROJECT_ID = "codestation-project-id";
    private final static String LIFE_ID = "buildlife-id";
    private final static String CREATION_TIME = "creation-time";
    private final static String ENTRY = "entry";
    private final static String SET_NAME = "set-name";
    /**
     * Same string as CREATION_TIME, so an entry's last-modified time is written under the tag
     * creation-time inside its entry element, while the config-level creation time uses that tag
     * directly under the root.
     */
    private final static String LAST_MODIFIED_TIME = "creation-time";
    private final static String DIRECTORY = "directory";
    private final static String INCLUDE = "include";
    private final static String EXCLUDE = "exclude";
    /**
     * Used at two levels: directly under the root for the config's own flag, and inside each entry
     * for that artifact set's flag.
     */
    private static final String TRANSITIVE = "transitive";
    private static final String TRANSITIVE_PARENT_ID = "transitive-parent-id";
    private static final String CONFLICT_OVERRODE_ID = "conflict-overrode-id";
    private static final String SHOULD_RESOLVE = "should-resolve";

    //=============================================================================================
    // XML Marshalling/Unmarshalling
    //=============================================================================================
    public static Element marshal(DependencyConfig config, Document doc)
        throws FactoryConfigurationError {

        // Builds the element in doc and returns it without attaching it anywhere. Nullable fields
        // are written only when set, so unmarshal leaves them null. transitive and shouldResolve
        // are always written. depth is never written, so a round trip resets it to 0.
        Element result = doc.createElement(ME);

        if (config.profileId != null) {
            Element buildProfileElement = doc.createElement(BUILD_PROFILE_ID);
            buildProfileElement.appendChild(doc.createTextNode(String.valueOf(config.profileId)));
            result.appendChild(buildProfileElement);
        }

        if (config.codestationProjectId != null) {
            Element codestationProjectId = doc.createElement(CODESTATION_PROJECT_ID);
            codestationProjectId.appendChild(doc.createTextNode(String.valueOf(config.codestationProjectId)));
            result.appendChild(codestationProjectId);
        }

        if (config.projectName != null) {
            Element projectName = doc.createElement(PROJECT_NAME);
            projectName.appendChild(doc.createTextNode(String.valueOf(config.projectName)));
            result.appendChild(projectName);
        }

        if (config.lifeId != null) {
            Element lifeIdElement = doc.createElement(LIFE_ID);
            lifeIdElement.appendChild(doc.createTextNode(String.valueOf(config.lifeId)));
            result.appendChild(lifeIdElement);
        }

        if (config.creationtime != null) {
            Element startDateElement = doc.createElement(CREATION_TIME);
            startDateElement.appendChild(doc.createTextNode(String.valueOf(config.creationtime)));
            result.appendChild(startDateElement);
        }

        Element transitiveElement = doc.createElement(TRANSITIVE);
        transitiveElement.appendChild(doc.createTextNode(String.valueOf(config.transitive)));
        result.appendChild(transitiveElement);

        if (config.transitiveParentId != null) {
            Element transitiveParentElement = doc.createElement(TRANSITIVE_PARENT_ID);
            transitiveParentElement.appendChild(doc.createTextNode(String.valueOf(config.transitiveParentId)));
            result.appendChild(transitiveParentElement);
        }

        // Ids arrive sorted ascending from getConflictOverrodeIds, so the output order is stable:
        // a set holding 7 and 3 writes 3 first, then 7.
        for (Long conflictOverrideId : config.getConflictOverrodeIds()) {
            Element conflictOverrodeIdElement = doc.createElement(CONFLICT_OVERRODE_ID);

            StringBuffer sb = new StringBuffer();
            sb.append(String.valueOf(conflictOverrideId));
            conflictOverrodeIdElement.appendChild(doc.createTextNode(sb.toString()));
            result.appendChild(conflictOverrodeIdElement);
        }

        // Always written because unmarshal keeps its default of true when the element is missing;
        // writing false explicitly is what carries a false value through a round trip.
        Element shouldResolveElement = doc.createElement(SHOULD_RESOLVE);
        shouldResolveElement.appendChild(doc.createTextNode(String.valueOf(config.shouldResolve)));
        result.appendChild(shouldResolveElement);

        // getEntries also returns entries with no dirs; the isEmpty check drops them, along with
        // their includes, excludes, last-modified time and transitive flag, so none of these
        // survive a round trip.
        DependencyMapEntry[] entries = config.getEntries();
        for (DependencyMapEntry entry : entries) {
            if (!entry.isEmpty()) {
                Element entryElement = doc.createElement(ENTRY);
                Element nameElement = doc.createElement(SET_NAME);
                nameElement.appendChild(doc.createTextNode(entry.getArtifactSetName()));
                entryElement.appendChild(nameElement);

                Element setTransitiveElement = doc.createElement(TRANSITIVE);
                // The per-set flag comes from artifactSetName2transitive and is false for a name
                // with no flag; flags for sets without a non-empty entry are never written.
                setTransitiveElement.appendChild(doc.createTextNode(String.valueOf(config.isArtifactSetTransitive(entry.getArtifactSetName()))));
                entryElement.appendChild(setTransitiveElement);

                if (entry.getLastModified() != null) {
                    Element lastModifiedElement = doc.createElement(LAST_MODIFIED_TIME);
                    lastModifiedElement.appendChild(doc.createTextNode(String.valueOf(entry.getLastModified())));
                    entryElement.appendChild(lastModifiedElement);
                }

                // Dir order follows the entry's HashSet and can differ between runs; includes and
                // excludes keep their insertion order.
                String[] dirs = entry.getDirs();
                for (String dir : dirs) {
                    Element dirElement = doc.createElement(DIRECTORY);
                    dirElement.appendChild(doc.createTextNode(dir));
                    entryElement.appendChild(dirElement);
                }

                String[] includes = entry.getIncludes();
                for (String i : includes) {
                    Element el = doc.createElement(DependencyConfig.INCLUDE);
                    el.appendChild(doc.createTextNode(i));
                    entryElement.appendChild(el);
                }

                String[] excludes = entry.getExcludes();
                for (String e : excludes) {
                    Element el = doc.createElement(DependencyConfig.EXCLUDE);
                    el.appendChild(doc.createTextNode(e));
                    entryElement.appendChild(el);
                }

                result.appendChild(entryElement);
            }
        }

        return result;
    }

    /**
     * Long.decode is used for the config-level numbers: it accepts a 0x or # hex prefix and reads
     * a leading zero as octal, so the text 017 gives 15. marshal writes numbers with
     * String.valueOf, which adds no leading zeros, so its own output reads back unchanged.
     * Malformed numeric text throws NumberFormatException.
     */
    public static DependencyConfig unmarshal(Element element) {
        DependencyConfig dependencyConfig = new DependencyConfig();

        Element projectNameElement = DOMUtils.getFirstChild(element, PROJECT_NAME);
        if (projectNameElement != null) {
            String projectName = DOMUtils.getChildText(projectNameElement);
            dependencyConfig.projectName = projectName;
        }

        Element buildProfileElement = DOMUtils.getFirstChild(element, BUILD_PROFILE_ID);
        if (buildProfileElement != null) {
            String idString = DOMUtils.getChildText(buildProfileElement);
            dependencyConfig.profileId = Long.decode(idString);
        }

        Element codestationElement = DOMUtils.getFirstChild(element, CODESTATION_PROJECT_ID);
        if (codestationElement != null) {
            String idString = DOMUtils.getChildText(codestationElement);
            dependencyConfig.codestationProjectId = Long.decode(idString);
        }

        Element timeElement = DOMUtils.getFirstChild(element, CREATION_TIME);
        if (timeElement != null) {
            String timeString = DOMUtils.getChildText(timeElement);
            dependencyConfig.creationtime = Long.decode(timeString);
        }

        Element lifeIdElement = DOMUtils.getFirstChild(element, LIFE_ID);
        if (lifeIdElement != null) {
            String lifeIdString = DOMUtils.getChildText(lifeIdElement);
            dependencyConfig.lifeId = Long.decode(lifeIdString);
        }

        // Boolean.valueOf gives true only for the text true in any letter case; any other text
        // gives false, and a missing element keeps the default false.
        Element transitiveElement = DOMUtils.getFirstChild(element, TRANSITIVE);
        if (transitiveElement != null) {
            String transitiveString = DOMUtils.getChildText(transitiveElement);
            dependencyConfig.transitive = Boolean.valueOf(transitiveString);
        }

        Element transitiveParentElement = DOMUtils.getFirstChild(element, TRANSITIVE_PARENT_ID);
        if (transitiveParentElement != null) {
            String transitiveElementIdString = DOMUtils.getChildText(transitiveParentElement);
            dependencyConfig.transitiveParentId = Long.decode(transitiveElementIdString);
        }

        // Every conflict-overrode-id child is added; repeated ids collapse into one in the set.
        for (Element conflictOverrodeId : DOMUtils.getChildElementList(element, CONFLICT_OVERRODE_ID)) {
            String conflictOverrodeIdString = DOMUtils.getChildText(conflictOverrodeId);
            dependencyConfig.conflictOverrodeIds.add(Long.decode(conflictOverrodeIdString));
        }

        // A missing element keeps the default true; a present element with any text other than
        // true sets false.
        Element shouldResolveElement = DOMUtils.getFirstChild(element, SHOULD_RESOLVE);
        if (shouldResolveElement != null) {
            String shouldResolveString = DOMUtils.getChildText(shouldResolveElement);
            dependencyConfig.shouldResolve = Boolean.valueOf(shouldResolveString);
        }

        Iterator<Element> entryElementItr = DOMUtils.getChildElementList(element, ENTRY).iterator();
        while (entryElementItr.hasNext()) {
            Element entryElement = entryElementItr.next();

            String setName = DOMUtils.getFirstChildText(entryElement, SET_NAME);

            Long lastModified = null;
            // Parsed with new Long, which reads decimal only, unlike the Long.decode used for the
            // config-level numbers; a null text leaves the entry's time null.
            String lastModifiedString = DOMUtils.getFirstChildText(entryElement, LAST_MODIFIED_TIME);
            if (lastModifiedString != null) {
                lastModified = new Long(lastModifiedString);
            }

            // The set's flag is recorded before the emptiness check below, so it is kept even when
            // the entry itself is dropped; missing text gives false through Boolean.valueOf.
            Boolean setTransitive = Boolean.valueOf(DOMUtils.getFirstChildText(entryElement, TRANSITIVE));
            dependencyConfig.setArtifactSetTransitive(setName, setTransitive);

            DependencyMapEntry entry = new DependencyMapEntry(setName);

            entry.setLastModified(lastModified);

            // Directories go into the entry's HashSet, so a directory listed twice is stored once.
            List<Element> directories = DOMUtils.getChildElementList(entryElement, DIRECTORY);
            for (Element dirElement : directories) {
                String dir = DOMUtils.getChildText(dirElement);
                entry.addDir(dir);
            }

            List<Element> includes = DOMUtils.getChildElementList(entryElement, INCLUDE);
            for (Element el : includes) {
                String inc = DOMUtils.getChildText(el);
                entry.addInclude(inc);
            }

            List<Element> excludes = DOMUtils.getChildElementList(entryElement, EXCLUDE);
            for (Element el : excludes) {
                String exc = DOMUtils.getChildText(el);
                entry.addExclude(exc);
            }

            // An entry with no directories is discarded even when it has includes, excludes or a
            // time. A later entry with the same set name replaces an earlier one through addEntry.
            if (!entry.isEmpty()) {
                dependencyConfig.addEntry(entry);
            }
        }

        return dependencyConfig;
    }

    //=============================================================================================
    // Common classes
    //=============================================================================================

    /**
     * Config attribute class.
     */
    public static class DependencyMapEntry implements Serializable {
        private static final long serialVersionUID = 7082467770014442057L;

        // required
        private final String artifactSetName;

        // optional
        private Long lastModified = null;
        /**
         * Dirs form a set: adding a directory twice stores it once and addDir then returns false.
         * Includes and excludes are lists that keep order and duplicates.
         */
        private final HashSet<String> dirs = new HashSet<String>();
        private final List<String> includes = new ArrayList<String>();
        private final List<String> excludes = new ArrayList<String>();

        /**
         * Transient, so it is null after Java deserialization; entries built from a name alone, as
         * unmarshal does, never have one.
         */
        transient CodestationCompatableArtifactSet artifactSet; // Not serialized

        /**
         * Constructor
         * @param artifactSet the artifact set
         */
        public DependencyMapEntry(CodestationCompatableArtifactSet artifactSet) {
            // Stores the set and copies its name, which becomes this entry's key in
            // DependencyConfig's map.
            this.artifactSet = artifactSet;
            this.artifactSetName = artifactSet.getName();
        }

        /**
         * constructor
         * @param artifactSetName the name of the artifact set
         */
        public DependencyMapEntry(String artifactSetName) {
            this.artifactSetName = artifactSetName;
        }

        public String getArtifactSetName() {
            return artifactSetName;
        }

        public void setLastModified(Long lastModified) {
            this.lastModified = lastModified;
        }

        public Long getLastModified() {
            return lastModified;
        }

        public boolean addDir(String dir) {
            return dirs.add(dir);
        }

        /**
         * Returns true when at least one new dir was added; a null array throws
         * NullPointerException from Arrays.asList.
         */
        public boolean addDirs(String[] dirs) {
            return this.dirs.addAll(Arrays.asList(dirs));
        }

        public String[] getDirs() {
            // Returns a fresh array, so changes to it do not reach the set.
            String[] dirs = new String[this.dirs.size()];
            this.dirs.toArray(dirs);
            return dirs;
        }

        public boolean addInclude(String inc) {
            return includes.add(inc);
        }

        public String[] getIncludes() {
            return includes.toArray(new String[includes.size()]);
        }

        public boolean addExclude(String exc) {
            return excludes.add(exc);
        }

        public String[] getExcludes() {
            return excludes.toArray(new String[excludes.size()]);
        }

        public void resetDirs() {
            // Clearing dirs makes the entry empty, so DependencyConfig hides it from
            // getArtifactSetNames and marshal, though it stays in the map and in getEntries.
            dirs.clear();
        }

        public boolean isEmpty() {
            // Only dirs count: an entry holding just includes, excludes or a last-modified time is
            // still empty.
            return dirs.isEmpty();
        }

        public CodestationCompatableArtifactSet getArtifactSet() {
            return artifactSet;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            String className = getClass().getName();
            // Keeps the text after the last '.' or '$', so
            // "com.torrotix.codestation2.common.DependencyConfig$DependencyMapEntry" prints as
            // "DependencyMapEntry". With neither character, -1 + 1 gives 0 and the whole name is
            // kept.
            className = className.substring(Math.max(className.lastIndexOf('.'), className.lastIndexOf('$')) + 1);
            String artifactSetName = getArtifactSetName();
            Long lastModified = getLastModified();
            String[] dirs = getDirs();

            // Prints only the name, last-modified time and dirs, leaving out includes and
            // excludes, e.g. DependencyMapEntry {artifactSetName:lib; lastModified:null;
            // dirs:[x]}.
            sb.append(className);
            sb.append(" {");

            sb.append("artifactSetName:");
            sb.append(artifactSetName);
            sb.append("; ");

            sb.append("lastModified:");
            sb.append(lastModified);
            sb.append("; ");

            sb.append("dirs:");
            if (dirs != null) {
                sb.append(Arrays.asList(dirs));
            }
            else {
                sb.append("null");
            }

            sb.append("}");

            return sb.toString();
        }
    }

    //=============================================================================================
    // Instance Data
    //=============================================================================================
    String projectName = null;
    /**
     * A null id or time means unset; marshal omits it and unmarshal leaves it null.
     */
    Long creationtime = null;
    Long codestationProjectId = null;
    Long profileId = null;
    Long lifeId = null;
    boolean transitive = false;
    Long transitiveParentId = null;
    /**
     * A set, so adding the same id twice keeps one copy.
     */
    Set<Long> conflictOverrodeIds = new HashSet<Long>();
    /**
     * Defaults to true, the value a config gets when its XML has no should-resolve element.
     */
    boolean shouldResolve = true;
    /**
     * Not written by marshal, though Java serialization keeps it since it is not transient.
     */
    int depth = 0;

    /**
     * Keyed by each entry's own artifact set name; addEntry replaces any entry already under that
     * name.
     */
    Map<String, DependencyMapEntry> artifactSetName2entry = new HashMap<String, DependencyMapEntry>();
    /**
     * Separate from the entries, so a set can be marked transitive without having an entry, and an
     * entry can exist with no flag.
     */
    Map<String, Boolean> artifactSetName2transitive = new HashMap<String, Boolean>();

    /**
     * Not written to XML either; a deserialized or unmarshalled config has a null build life until
     * setBuildLife is called.
     */
    transient CodestationCompatableBuildLife buildLife; // Not serialized

    //=============================================================================================
    // Getters/Setters
    //=============================================================================================
    /**
     * setter for creationtime
     * @param creationtime the creation time
     */
    public void setCreationTime(Long creationtime) {
        this.creationtime = creationtime;
    }

    /**
     * getter for creationtime
     * @return Long
     */
    public Long getCreationTime() {
        return creationtime;
    }

    /**
     * setter for project name
     * @param projectName Project name
     */
    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    /**
     * getter for project name
     * @return String
     */
    public String getProjectName() {
        return projectName;
    }

    /**
     * Setter for profileId
     * @param profileId Id for the profile
     */
    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    /**
     * getter for profileId
     * @return Long
     */
    public Long getProfileId() {
        return profileId;
    }

    /**
     * Setter for id of project,
     * @param codestationProjectId the project id
     */
    public void setCodestationProjectId(Long codestationProjectId) {
        this.codestationProjectId = codestationProjectId;
    }

    /**
     * getter for id of project
     * @return Long
     */
    public Long getCodestationProjectId() {
        return codestationProjectId;
    }

    /**
     * Setter for lifeId
     * @param lifeId Life id
     */
    public void setLifeId(Long lifeId) {
        this.lifeId = lifeId;
    }

    /**
     * getter for lifeId
     * @return Long
     */
    public Long getLifeId() {
        return lifeId;
    }

    /**
     *
     * @param transitive Setter for transitive
     */
    public void setTransitive(boolean transitive) {
        this.transitive = transitive;
    }

    /**
     *
     * @return boolean
     */
    public boolean isTransitive() {
        return transitive;
    }

    /**
     * @param transitiveParentId Setter for transitiveParentId
     */
    public void setTransitiveParentId(Long transitiveParentId) {
        this.transitiveParentId = transitiveParentId;
    }

    /**
     *
     * @return Long
     */
    public Long getTransitiveParentId() {
        return transitiveParentId;
    }

    /**
     * add a conflictOverrodeId
     * @param conflictOverrodeId conflictOverrodeId
     */
    public void addConflictOverrodeId(Long conflictOverrodeId) {
        this.conflictOverrodeIds.add(conflictOverrodeId);
    }

    /**
     * getter for conflictOverrodeIds
     * @return conflictOverrodeIds
     */
    public Long[] getConflictOverrodeIds() {
        // Sorted ascending, so ids 7 and 3 come back as [3, 7].
        Long[] ids = conflictOverrodeIds.toArray(new Long[conflictOverrodeIds.size()]);
        Arrays.sort(ids);
        return ids;
    }

    /**
     * getter for conflictOverrodeIdsString
     * @return conflictOverrodeIdsString
     */
    public String getConflictOverrodeIdsString() {
        // Unlike getConflictOverrodeIds, this follows HashSet iteration order and is not sorted.
        // Separators go only between ids, so one id 5 gives 5 and an empty set gives an empty
        // string.
        StringBuffer sb = new StringBuffer();
        Iterator<Long> idItr = conflictOverrodeIds.iterator();
        while (idItr.hasNext()) {
            Long id = idItr.next();
            sb.append(id);

            if (idItr.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    /**
     * Used to indicate that a conflict has overrode another node
     * @return boolean
     */
    public boolean hasConflictOverrode() {
        return !conflictOverrodeIds.isEmpty();
    }

    /**
     * Getter for shouldResolve
     * @return shouldResolve
     */
    public boolean isShouldResolve() {
        return shouldResolve;
    }

    /**
     * Setter for shouldResolve
     * @param shouldResolve whether to resolve this node or not
     */
    public void setShouldResolve(boolean shouldResolve) {
        this.shouldResolve = shouldResolve;
    }

    /**
     * getter for depth
     * @return depth
     */
    public int getDepth() {
        return depth;
    }

    /**
     * setter for depth
     * @param depth depth
     */
    public void setDepth(int depth) {
        this.depth = depth;
    }

    /**
     * getter for artifactset names
     * @return String[]
     */
    public String[] getArtifactSetNames() {
        // Starts from every key and removes names whose entries have no dirs; because addEntry
        // keys each entry by its own name, the removed name matches its key. Order of the result
        // is unspecified.
        Set<String> nameSet = new HashSet<String>(artifactSetName2entry.keySet());
        for (DependencyMapEntry entry : artifactSetName2entry.values()) {
            if (entry.isEmpty()) {
                String name = entry.getArtifactSetName();
                nameSet.remove(name);
            }
        }

        String[] result = new String[nameSet.size()];
        nameSet.toArray(result);
        return result;
    }

    /**
     * check if dirs are configured for any given artifact set
     * @return true if any given artifact set has dirs configured
     */
    public boolean hasDirsConfigured() {
        boolean hasDirs = false;

        String[] setNames = getArtifactSetNames();
        // Stops at the first set with dirs. Every name from getArtifactSetNames has a non-empty
        // entry, so this is true exactly when that array is non-empty.
        for (int i = 0; !hasDirs && i < setNames.length; i++) {
            String[] dirs = getDirsForArtifactSet(setNames[i]);
            hasDirs = (dirs != null && dirs.length > 0);
        }

        return hasDirs;
    }

    /**
     * get the dirs for the given artifact set
     * @param setName name of the artifact set to query
     * @return the dirs for the given artifact set
     */
    public String[] getDirsForArtifactSet(String setName) {
        DependencyMapEntry entry = getEntryForArtifactSet(setName);
        // An unknown set gives an empty array rather than null, so callers can loop without a null
        // check; the include and exclude lookups below do the same.
        return (entry == null) ? new String[0] : entry.getDirs();
    }

    /**
     * get the includes for the given artifact set
     * @param setName name of the artifact set to query
     * @return the includes for the given artifact set
     */
    public String[] getIncludesForArtifactSet(String setName) {
        DependencyMapEntry entry = getEntryForArtifactSet(setName);
        return (entry == null) ? new String[0] : entry.getIncludes();
    }

    /**
     * get the excludes for the given artifact set
     * @param setName name of the artifact set to query
     * @return the excludes for the given artifact set
     */
    public String[] getExcludesForArtifactSet(String setName) {
        DependencyMapEntry entry = getEntryForArtifactSet(setName);
        return (entry == null) ? new String[0] : entry.getExcludes();
    }

    /**
     * add dirs for a given artifact set
     * @param setName name of the artifact set to add the dirs to
     * @param dirs dirs to add
     */
    public void addArtifactSetDirs(String setName, String[] dirs) {
        // Creates and registers an entry on first use; later calls merge into the existing dirs,
        // storing a repeated directory once.
        DependencyMapEntry entry = getEntryForArtifactSet(setName);
        if (entry == null) {
            entry = new DependencyMapEntry(setName);
            addEntry(entry);
        }

        entry.addDirs(dirs);
    }

    /**
     * set the last modifed value for a given artifact set
     * @param setName the name of the artifact set to modify
     * @param lastModified the new last modified value for the artifact set
     */
    public void setLastModifiedForArtifactSet(String setName, Long lastModified) {
        DependencyMapEntry entry = getEntryForArtifactSet(setName);
        // An entry created here has no dirs, so it stays hidden from getArtifactSetNames and is
        // not marshalled until dirs are added.
        if (entry == null) {
            entry = new DependencyMapEntry(setName);
            addEntry(entry);
        }

        entry.setLastModified(lastModified);
    }

    /**
     * get the last modified value for a given artifact set
     * @param setName the name of the artifact set to query
     * @return the last modified value for a given artifact set
     */
    public Long getLastModifiedForArtifactSet(String setName) {
        DependencyMapEntry entry = getEntryForArtifactSet(setName);
        // Null when the set has no entry, the same as an entry whose time was never set.
        if (entry == null) {
            return null;
        }
        return entry.getLastModified();
    }

    /**
     * get an entry for a given artifact set
     * @param setName name of the artifact set to query
     * @return the entry for the given artifact set
     */
    public DependencyMapEntry getEntryForArtifactSet(String setName) {
        return artifactSetName2entry.get(setName);
    }

    /**
     * get all entries
     * @return all of the entries
     */
    public DependencyMapEntry[] getEntries() {
        // Includes entries without dirs, unlike getArtifactSetNames; order follows the HashMap and
        // is unspecified.
        DependencyMapEntry[] result = new DependencyMapEntry[artifactSetName2entry.size()];
        artifactSetName2entry.values().toArray(result);
        return result;
    }

    /**
     * add an entry
     * @param entry add an entry
     */
    public void addEntry(DependencyMapEntry entry) {
        // Replaces any entry with the same name, dropping its dirs, includes and excludes rather
        // than merging them.
        artifactSetName2entry.put(entry.getArtifactSetName(), entry);
    }

    /**
     * check if a given artifact set is transitive or not
     * @param setName name of the artifact set to query
     * @return true if it is
     */
    public boolean isArtifactSetTransitive(String setName) {
        Boolean transitive = artifactSetName2transitive.get(setName);
        // An unknown name gives false; the null check avoids a NullPointerException from unboxing
        // a missing value.
        return (transitive != null && transitive);
    }

    /**
     * set a given artifact set as transitive
     * @param setName name of the artifact set to set
     * @param transitive whether or not it is transitive
     */
    public void setArtifactSetTransitive(String setName, boolean transitive) {
        artifactSetName2transitive.put(setName, transitive);
    }

    /**
     * setter for buildLife
     * @param buildLife the build life for this config
     */
    public void setBuildLife(CodestationCompatableBuildLife buildLife) {
        this.buildLife = buildLife;
    }

    /**
     * getter for buildLife
     * @return CodestationCompatableBuildLife
     */
    public CodestationCompatableBuildLife getBuildLife() {
        return buildLife;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        String className = getClass().getName();
        // Same short-name logic as DependencyMapEntry.toString, so this prints DependencyConfig.
        className = className.substring(Math.max(className.lastIndexOf('.'), className.lastIndexOf('$')) + 1);
        String projectName = getProjectName();
        Long codestationProjectId = getCodestationProjectId();
        Long creationTime = getCreationTime();
        Long lifeId = getLifeId();
        Long profileId = getProfileId();
        String[] artifactSetNames = getArtifactSetNames();
        DependencyMapEntry[] entries = getEntries();

        sb.append(className);
        sb.append(" {\n");

        sb.append("  projectName:");
        sb.append(projectName);
        sb.append(";\n");

        sb.append("  codestationProjectId:");
        sb.append(codestationProjectId);
        sb.append(";\n");

        sb.append("  lifeId:");
        sb.append(lifeId);
        sb.append(";\n");

        sb.append("  profileId:");
        sb.append(profileId);
        sb.append(";\n");

        sb.append("  creationTime:");
        sb.append(creationTime);
        sb.append(";\n");

        sb.append("  transitiveParentId:");
        sb.append(transitiveParentId);
        sb.append(";\n");

        // Shows only how many conflict ids there are, not the ids themselves.
        sb.append("  conflictOverrides:");
        sb.append(conflictOverrodeIds.size());
        sb.append(";\n");

        sb.append("  shouldResolve:");
        sb.append(shouldResolve);
        sb.append(";\n");

        sb.append("  artifactSetNames:");
        if (artifactSetNames != null) {
            sb.append(Arrays.asList(artifactSetNames));
        }
        else {
            sb.append("null");
        }
        sb.append(";\n");

        sb.append("  entries:");
        if (entries != null) {
            // Each entry prints through DependencyMapEntry.toString, and entries without dirs are
            // included here even though artifactSetNames above leaves them out.
            sb.append(Arrays.asList(entries));
        }
        else {
            sb.append("null");
        }
        sb.append("\n");

        sb.append("}\n");

        return sb.toString();
    }
}
