/*
 * Part of the stand-in for the artifact repository server, which cannot be had here (see
 * StandInServer). The catalogue it answers from, read from a data directory in the project's own
 * XML formats:
 *   projects.xml, codestation-projects.xml   <projects> lists (name, id)
 *   workflows/<project id>.xml               <workflows> list (name, id, profileId)
 *   profiles/<profile id>.xml                <project> dependency document: the workflow's
 *                                            artifact sets (deliverables) and dependencies
 *   build-lives/profile-<id>.xml,
 *   build-lives/codestation-<id>.xml         <build-lives> list (id, latest-stamp, latest-status, date)
 *   sets/<build life id>/<set name>/         uploaded artifact sets (see SetStore)
 */
package standin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import com.torrotix.codestation2.common.ArtifactSetConfig;
import com.torrotix.codestation2.common.CodestationConstants;
import com.torrotix.codestation2.common.DependencyConfig;
import com.torrotix.codestation2.common.ProjectInfo;
import com.torrotix.codestation2.common.xml.ArtifactDelivery;
import com.torrotix.codestation2.common.xml.BuildLifeCriteria;
import com.torrotix.codestation2.common.xml.BuildLifeListEntry;
import com.torrotix.codestation2.common.xml.BuildLives;
import com.torrotix.codestation2.common.xml.Dependency;
import com.torrotix.codestation2.common.xml.DependencyConflictStrategy;
import com.torrotix.codestation2.common.xml.DependencyDelivery;
import com.torrotix.codestation2.common.xml.Project;
import com.torrotix.codestation2.common.xml.ProjectListEntry;
import com.torrotix.codestation2.common.xml.Projects;
import com.torrotix.codestation2.common.xml.WorkflowListEntry;
import com.torrotix.codestation2.common.xml.Workflows;
import com.torrotix.codestation2.server.CodestationServerException;

class Catalog {

    /** A build life with its owner: "profile-<id>" or "codestation-<id>". */
    static class Life {
        final String owner;
        final BuildLifeListEntry entry;

        Life(String owner, BuildLifeListEntry entry) {
            this.owner = owner;
            this.entry = entry;
        }

        long time() {
            return entry.getDate().toGregorianCalendar().getTimeInMillis();
        }
    }

    private static final Comparator<Life> NEWEST_FIRST = (a, b) -> a.time() != b.time()
            ? Long.compare(b.time(), a.time()) : Long.compare(b.entry.getId(), a.entry.getId());

    final File dataDir;
    final SetStore sets;
    private final JAXBContext jaxb;

    Catalog(File dataDir) throws JAXBException {
        this.dataDir = dataDir;
        this.sets = new SetStore(new File(dataDir, "sets"));
        this.jaxb = JAXBContext.newInstance(Projects.class, Workflows.class, BuildLives.class, Project.class);
    }

    <T> T read(String path, Class<T> type) throws Exception {
        File file = new File(dataDir, path);
        if (!file.isFile()) {
            throw new FileNotFoundException(path);
        }
        return type.cast(jaxb.createUnmarshaller().unmarshal(file));
    }

    Project parseProject(String xml) throws JAXBException {
        return (Project) jaxb.createUnmarshaller().unmarshal(new StringReader(xml));
    }

    String projectsFile(boolean codestation) {
        return codestation ? "codestation-projects.xml" : "projects.xml";
    }

    ProjectListEntry project(boolean codestation, String name, Long id) throws Exception {
        if (name == null && id == null) {
            throw new CodestationServerException(CodestationConstants.PROJECT_NOT_SPECIFIED, "No project given");
        }
        for (ProjectListEntry entry : read(projectsFile(codestation), Projects.class).getProject()) {
            if ((id != null && entry.getId() == id) || (id == null && entry.getName().equals(name))) {
                return entry;
            }
        }
        throw new CodestationServerException(CodestationConstants.PROJECT_INFO_NOT_FOUND,
                (codestation ? "Codestation project " : "Project ") + (id != null ? id : name) + " not found");
    }

    Workflows workflows(long projectId) throws Exception {
        File file = new File(dataDir, "workflows/" + projectId + ".xml");
        return file.isFile() ? read("workflows/" + projectId + ".xml", Workflows.class) : new Workflows();
    }

    WorkflowListEntry workflow(long projectId, String name) throws Exception {
        for (WorkflowListEntry entry : workflows(projectId).getWorkflow()) {
            if (entry.getName().equals(name)) {
                return entry;
            }
        }
        throw new CodestationServerException(CodestationConstants.PROJECT_INFO_NOT_FOUND,
                "Workflow " + name + " not found");
    }

    /** The project that owns a build profile through one of its workflows. */
    ProjectListEntry profileOwner(long profileId) throws Exception {
        for (ProjectListEntry project : read(projectsFile(false), Projects.class).getProject()) {
            for (WorkflowListEntry workflow : workflows(project.getId()).getWorkflow()) {
                if (workflow.getProfileId() == profileId) {
                    return project;
                }
            }
        }
        throw new CodestationServerException(CodestationConstants.PROJECT_INFO_NOT_FOUND,
                "Build profile " + profileId + " not found");
    }

    Project profileDocument(long profileId) throws Exception {
        File file = new File(dataDir, "profiles/" + profileId + ".xml");
        return file.isFile() ? read("profiles/" + profileId + ".xml", Project.class) : new Project();
    }

    /** The owner's build lives, newest first. */
    List<Life> lives(String owner) throws Exception {
        List<Life> result = new ArrayList<>();
        String path = "build-lives/" + owner + ".xml";
        if (new File(dataDir, path).isFile()) {
            for (BuildLifeListEntry entry : read(path, BuildLives.class).getBuildLife()) {
                result.add(new Life(owner, entry));
            }
        }
        Collections.sort(result, NEWEST_FIRST);
        return result;
    }

    /** The build life with that id, which must belong to the owner. */
    Life life(String owner, long id) throws Exception {
        for (Life life : lives(owner)) {
            if (life.entry.getId() == id) {
                return life;
            }
        }
        throw new CodestationServerException(CodestationConstants.BUILD_LIFE_NOT_FOUND,
                "Build life " + id + " not found");
    }

    /**
     * The newest of the owner's build lives that matches: a stamp containing the pattern, the
     * status, and no later than notAfter when given. Labels are not kept, so a label never
     * matches.
     */
    Life latest(String owner, String stamp, String status, String label, Long notAfter) throws Exception {
        for (Life life : lives(owner)) {
            String lifeStamp = life.entry.getLatestStamp();
            if ((stamp == null || (lifeStamp != null && lifeStamp.contains(stamp)))
                    && (status == null || status.equalsIgnoreCase(life.entry.getLatestStatus()))
                    && label == null
                    && (notAfter == null || life.time() <= notAfter)) {
                return life;
            }
        }
        throw new CodestationServerException(CodestationConstants.BUILD_LIFE_NOT_FOUND,
                "No build life matches" + (stamp != null ? " stamp " + stamp : "")
                + (status != null ? " status " + status : "") + (label != null ? " label " + label : ""));
    }

    /**
     * The project configuration of a dependency document: its artifact sets, and its dependencies
     * each resolved to a build life, no later than notAfter when given.
     */
    ProjectInfo projectInfo(Project doc, String name, Long lifeId, Long notAfter) throws Exception {
        ProjectInfo info = new ProjectInfo();
        info.setVersion(String.valueOf(CodestationConstants.LATEST_PROTOCOL));
        info.setProjectName(name);
        info.setProjectId(doc.getProjectId());
        info.setWorkflowId(doc.getWorkflowId());
        info.setProfileId(doc.getProfileId());
        info.setLifeId(lifeId);

        List<ArtifactSetConfig> configs = new ArrayList<>();
        if (doc.getDeliverables() != null) {
            for (ArtifactDelivery delivery : doc.getDeliverables().getDelivery()) {
                ArtifactSetConfig config = new ArtifactSetConfig();
                config.setSetName(delivery.getArtifactSet());
                config.setBaseDirectory(delivery.getDirectory());
                config.setTargetDirectory(delivery.getOffset());
                config.setBuildProfileId(doc.getProfileId());
                config.setIncludes(delivery.getInclude().toArray(new String[0]));
                config.setExcludes(delivery.getExclude().toArray(new String[0]));
                configs.add(config);
            }
        }
        info.setArtifactSetConfigs(configs.toArray(new ArtifactSetConfig[0]));

        // One configuration per dependency target; conflicting build lives of the same target are
        // settled by the document's strategy.
        Map<String, DependencyConfig> resolved = new LinkedHashMap<>();
        if (doc.getDependencies() != null) {
            DependencyConflictStrategy strategy = doc.getDependencies().getConflictStrategy();
            for (Dependency dependency : doc.getDependencies().getDependency()) {
                DependencyConfig config = dependencyConfig(dependency, notAfter);
                String key = config.getProfileId() != null ? "profile-" + config.getProfileId()
                        : "codestation-" + config.getCodestationProjectId();
                DependencyConfig other = resolved.get(key);
                if (other == null) {
                    resolved.put(key, config);
                    continue;
                }
                DependencyConfig winner = config;
                DependencyConfig loser = other;
                if (!other.getLifeId().equals(config.getLifeId())) {
                    if (strategy == DependencyConflictStrategy.FAIL) {
                        String message = doc.getDependencies().getConflictMessage();
                        throw new CodestationServerException(500, message != null ? message
                                : "Dependency conflict on " + config.getProjectName() + ": build lives "
                                  + other.getLifeId() + " and " + config.getLifeId());
                    }
                    boolean newer = config.getCreationTime() > other.getCreationTime();
                    if (newer != (strategy != DependencyConflictStrategy.FAVOR_OLD)) {
                        winner = other;
                        loser = config;
                    }
                    winner.addConflictOverrodeId(loser.getLifeId());
                }
                moveEntries(loser, winner);
                resolved.put(key, winner);
            }
        }
        info.setDependencyConfigs(resolved.values().toArray(new DependencyConfig[0]));
        return info;
    }

    /** The loser's deliveries still arrive, from the winner's build life; a set both ask for joins its directories. */
    private void moveEntries(DependencyConfig loser, DependencyConfig winner) {
        for (DependencyConfig.DependencyMapEntry entry : loser.getEntries()) {
            String set = entry.getArtifactSetName();
            if (winner.getEntryForArtifactSet(set) != null) {
                winner.addArtifactSetDirs(set, entry.getDirs());
                continue;
            }
            entry.setLastModified(setModified(winner.getLifeId(), set, winner.getCreationTime()));
            winner.addEntry(entry);
            winner.setArtifactSetTransitive(set, loser.isArtifactSetTransitive(set));
        }
    }

    /** When the set was last uploaded to, or else when its build life was made. */
    private long setModified(long lifeId, String set, long lifeTime) {
        long modified = sets.lastModified(lifeId, set);
        return modified != 0 ? modified : lifeTime;
    }

    private DependencyConfig dependencyConfig(Dependency dependency, Long notAfter) throws Exception {
        DependencyConfig config = new DependencyConfig();
        String owner;
        if (dependency.getAhProject() != null) {
            Long profileId = dependency.getAhProject().getProfileId();
            ProjectListEntry project;
            if (profileId != null) {
                project = profileOwner(profileId);
            }
            else {
                project = project(false, dependency.getAhProject().getName(), dependency.getAhProject().getProjectId());
                profileId = workflow(project.getId(), dependency.getAhProject().getWorkflow()).getProfileId();
            }
            config.setProjectName(project.getName());
            config.setProfileId(profileId);
            owner = "profile-" + profileId;
        }
        else {
            ProjectListEntry project = project(true, dependency.getCsProject().getName(),
                    dependency.getCsProject().getProjectId());
            config.setProjectName(project.getName());
            config.setCodestationProjectId(project.getId());
            owner = "codestation-" + project.getId();
        }
        BuildLifeCriteria criteria = dependency.getCriteria();
        Life life = criteria != null && criteria.getBuildLifeId() != null
                ? life(owner, criteria.getBuildLifeId())
                : latest(owner, criteria == null ? null : criteria.getStamp(),
                        criteria == null ? null : criteria.getStatus(),
                        criteria == null ? null : criteria.getLabel(), notAfter);
        config.setLifeId(life.entry.getId());
        config.setCreationTime(life.time());
        for (DependencyDelivery delivery : dependency.getDelivery()) {
            DependencyConfig.DependencyMapEntry entry = new DependencyConfig.DependencyMapEntry(delivery.getArtifactSet());
            entry.setLastModified(setModified(life.entry.getId(), delivery.getArtifactSet(), life.time()));
            entry.addDirs(delivery.getDirectory().toArray(new String[0]));
            for (String include : delivery.getInclude()) {
                entry.addInclude(include);
            }
            for (String exclude : delivery.getExclude()) {
                entry.addExclude(exclude);
            }
            config.addEntry(entry);
            config.setArtifactSetTransitive(delivery.getArtifactSet(), Boolean.TRUE.equals(delivery.getTransitive()));
        }
        return config;
    }
}
