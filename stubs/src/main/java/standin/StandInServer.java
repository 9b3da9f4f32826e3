/*
 * Stand-in for the artifact repository server, which cannot be had here. A small HTTP server on
 * the loopback address that answers the ten requests CodestationClient sends, computed from the
 * data directory it is started on (see Catalog and SetStore). It is not the real server: it keeps
 * no users, history or labels, and resolves dependencies only as far as the client needs.
 *
 *   java -cp target/codestation2.jar standin.StandInServer <port> <data dir> <token> [user:password]
 *
 * The token (or user and password, sent as HTTP basic authentication) is accepted for every
 * request; "Guest-Auth" is accepted for every request but uploads.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.QCodec;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.torrotix.codestation2.common.CodestationConstants;
import com.torrotix.codestation2.common.ProjectInfo;
import com.torrotix.codestation2.common.aggregate.AggregateItemMeta;
import com.torrotix.codestation2.common.aggregate.PathFilter;
import com.torrotix.codestation2.common.xml.ArtifactDelivery;
import com.torrotix.codestation2.common.xml.ArtifactSetList;
import com.torrotix.codestation2.common.xml.BuildLives;
import com.torrotix.codestation2.common.xml.Project;
import com.torrotix.codestation2.common.xml.ProjectDetails;
import com.torrotix.codestation2.common.xml.ProjectListEntry;
import com.torrotix.codestation2.common.xml.StatusList;
import com.torrotix.codestation2.common.xml.WorkflowListEntry;
import com.torrotix.codestation2.server.CodestationServerException;

public class StandInServer {

    /** One part of a multipart request body. */
    private static class Part {
        final byte[] data;
        final boolean formField;

        Part(byte[] data, boolean formField) {
            this.data = data;
            this.formField = formField;
        }

        String getString() {
            return new String(data, StandardCharsets.UTF_8);
        }

        InputStream getInputStream() {
            return new ByteArrayInputStream(data);
        }
    }

    private static final String PREFIX = "/tasks/codestation2/";

    private final Catalog catalog;
    private final String token;
    private final String basicAuth;
    private final HttpServer server;

    public StandInServer(int port, File dataDir, String token, String userPassword) throws Exception {
        this.catalog = new Catalog(dataDir);
        this.token = token;
        this.basicAuth = userPassword == null ? null
                : "Basic " + Base64.getEncoder().encodeToString(userPassword.getBytes(StandardCharsets.UTF_8));
        this.server = ServerBootstrap.bootstrap()
                .setLocalAddress(InetAddress.getLoopbackAddress())
                .setListenerPort(port)
                .registerHandler("*", (request, response, context) -> handle(request, response))
                .create();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: StandInServer <port> <data dir> <token> [user:password]");
            System.exit(2);
        }
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), new File(args[1]), args[2],
                args.length > 3 ? args[3] : null);
        server.start();
        System.out.println("Stand-in server listening on http://127.0.0.1:" + server.getPort());
    }

    public void start() throws IOException {
        server.start();
    }

    public void stop() {
        server.shutdown(0, TimeUnit.SECONDS);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void handle(HttpRequest request, HttpResponse response) {
        response.setHeader(CodestationConstants.CODESTATION_PROTOCOL_VERSION,
                String.valueOf(CodestationConstants.LATEST_PROTOCOL));
        try {
            URI uri = URI.create(request.getRequestLine().getUri());
            String path = uri.getPath();
            Map<String, String> params = new HashMap<>();
            for (NameValuePair pair : URLEncodedUtils.parse(uri, StandardCharsets.UTF_8)) {
                params.put(pair.getName(), pair.getValue());
            }
            String name = path.startsWith(PREFIX + "Codestation/") ? path.substring(PREFIX.length() + 12)
                    : path.equals(PREFIX + "Codestation2/download") ? "download" : "";
            if (!name.matches("projectLookup|buildLifeLookup|artifactUpload|processDependencyConfig|download"
                    + "|getAnthillProjects|getAnthillProjectWorkflows|getCodestationProjects|getProjectDetails"
                    + "|getProjectBuildLives")) {
                throw new CodestationServerException(404, "Not Found");
            }
            authorize(request, name.equals("artifactUpload"));
            Header version = request.getFirstHeader(CodestationConstants.CODESTATION_PROTOCOL_VERSION);
            if (version == null || !version.getValue().equals(String.valueOf(CodestationConstants.LATEST_PROTOCOL))) {
                throw new CodestationServerException(CodestationConstants.CS_WRONG_VERSION_CODE,
                        "Protocol version " + (version == null ? "none" : version.getValue()) + " not supported");
            }
            Map<String, List<Part>> parts = request instanceof HttpEntityEnclosingRequest
                    ? parts(((HttpEntityEnclosingRequest) request).getEntity()) : new HashMap<>();
            switch (name) {
                case "projectLookup": xml(response, projectLookup(params)); break;
                case "buildLifeLookup": xml(response, buildLifeLookup(params)); break;
                case "processDependencyConfig": xml(response, processDependencyConfig(params, parts)); break;
                case "artifactUpload": text(response, upload(params, parts)); break;
                case "download": download(request, response, params, parts); break;
                case "getAnthillProjects": xml(response, marshal(catalog.read("projects.xml", Object.class))); break;
                case "getCodestationProjects": xml(response, marshal(catalog.read("codestation-projects.xml", Object.class))); break;
                case "getAnthillProjectWorkflows":
                    xml(response, marshal(catalog.workflows(catalog.project(false, null, id(params, "project")).getId())));
                    break;
                case "getProjectDetails": xml(response, marshal(projectDetails(params))); break;
                default: xml(response, marshal(buildLives(params))); break;
            }
        }
        catch (CodestationServerException e) {
            error(response, e.getCodestationCode(), e.getMessage());
        }
        catch (Exception e) {
            error(response, 500, e.toString());
        }
    }

    private void authorize(HttpRequest request, boolean write) throws CodestationServerException {
        Header tokenHeader = request.getFirstHeader(CodestationConstants.CODESTATION_AUTHORIZATION);
        Header basic = request.getFirstHeader("Authorization");
        if (tokenHeader != null && CodestationConstants.CODESTATION_GUEST_AUTH.equals(tokenHeader.getValue())) {
            if (write) {
                throw new CodestationServerException(403, "Guest may not upload");
            }
            return;
        }
        if ((tokenHeader != null && tokenHeader.getValue().equals(token))
                || (tokenHeader == null && basic != null && basic.getValue().equals(basicAuth))) {
            return;
        }
        throw new CodestationServerException(401, "Invalid credentials");
    }

    private static Long id(Map<String, String> params, String name) throws CodestationServerException {
        String value = params.get(name);
        try {
            return value == null ? null : Long.valueOf(value);
        }
        catch (NumberFormatException e) {
            throw new CodestationServerException(CodestationConstants.PROFILE_OR_CS_PROJECT_NOT_SPECIFIED,
                    "Invalid " + name + " " + value);
        }
    }

    /** What a lookup names: a workflow of a project, or a codestation project. */
    private static class Named {
        final ProjectListEntry project;
        final WorkflowListEntry workflow;

        Named(ProjectListEntry project, WorkflowListEntry workflow) {
            this.project = project;
            this.workflow = workflow;
        }

        String owner() {
            return workflow != null ? "profile-" + workflow.getProfileId() : "codestation-" + project.getId();
        }

        String name() {
            return workflow != null ? project.getName() + " - " + workflow.getName() : project.getName();
        }
    }

    private Named named(Map<String, String> params) throws Exception {
        if (params.get("project") != null && params.get("workflow") != null) {
            ProjectListEntry project = catalog.project(false, params.get("project"), null);
            return new Named(project, catalog.workflow(project.getId(), params.get("workflow")));
        }
        if (params.get("codestationProjectName") != null) {
            return new Named(catalog.project(true, params.get("codestationProjectName"), null), null);
        }
        throw new CodestationServerException(CodestationConstants.PROJECT_NOT_SPECIFIED, "No project given");
    }

    /** The project-info of a workflow or a codestation project, at a build life. */
    private String projectLookup(Map<String, String> params) throws Exception {
        String stamp = params.get("stamp");
        String status = params.get("status");
        String label = params.get("label");
        Long lifeId = id(params, "life");
        if (lifeId != null && (stamp != null || status != null || label != null)) {
            throw new CodestationServerException(CodestationConstants.STAMP_AND_ID_SPECIFIED,
                    "Both build life and stamp or status given");
        }
        Named named = named(params);
        Catalog.Life life = lifeId != null ? catalog.life(named.owner(), lifeId) : null;
        Project doc = new Project();
        if (named.workflow != null) {
            long profileId = named.workflow.getProfileId();
            if (life == null && (stamp != null || status != null || label != null)) {
                life = catalog.latest(named.owner(), stamp, status, label, null);
            }
            doc = catalog.profileDocument(profileId);
            doc.setWorkflowId(named.workflow.getId());
            doc.setProfileId(profileId);
        }
        doc.setProjectId(named.project.getId());
        ProjectInfo info = catalog.projectInfo(doc, named.name(), lifeId,
                life == null || named.workflow == null ? null : life.time());
        Document xml = newDocument();
        Element root = ProjectInfo.marshal(info, xml);
        root.setAttribute("project-name", info.getProjectName());
        if (named.workflow != null) {
            root.setAttribute("profile-id", String.valueOf(named.workflow.getProfileId()));
        }
        xml.appendChild(root);
        return serialize(xml);
    }

    /** The build life of a workflow or codestation project that matches stamp, status or label. */
    private String buildLifeLookup(Map<String, String> params) throws Exception {
        Named named = named(params);
        Long lifeId = id(params, "life");
        Catalog.Life life = lifeId != null ? catalog.life(named.owner(), lifeId)
                : catalog.latest(named.owner(), params.get("stamp"), params.get("status"), params.get("label"), null);
        Document doc = newDocument();
        Element root = doc.createElement("build-life-info");
        root.setAttribute("project-name", named.name());
        if (named.workflow != null) {
            root.setAttribute("profile-id", String.valueOf(named.workflow.getProfileId()));
        }
        root.setAttribute("build-life-id", String.valueOf(life.entry.getId()));
        doc.appendChild(root);
        return serialize(doc);
    }

    /** The project-info of a posted dependency document. */
    private String processDependencyConfig(Map<String, String> params, Map<String, List<Part>> parts) throws Exception {
        Part part = first(parts, "project-dependencies.xml");
        if (part == null) {
            throw new CodestationServerException(CodestationConstants.PROJECT_NOT_SPECIFIED, "No dependency document given");
        }
        Project doc;
        try {
            doc = catalog.parseProject(part.getString());
        }
        catch (Exception e) {
            throw new CodestationServerException(500, "Invalid dependency document: " + e);
        }
        Long lifeId = id(params, "life");
        Long notAfter = null;
        if (lifeId != null && doc.getProfileId() != null) {
            notAfter = catalog.life("profile-" + doc.getProfileId(), lifeId).time();
        }
        String name = doc.getWorkflow() != null ? doc.getName() + " - " + doc.getWorkflow() : doc.getName();
        ProjectInfo info = catalog.projectInfo(doc, name, lifeId, notAfter);
        Document xml = newDocument();
        xml.appendChild(ProjectInfo.marshal(info, xml));
        return serialize(xml);
    }

    /** The artifact set that a download or upload names. */
    private static class SetRef {
        final long lifeId;
        final String set;
        final Long profileId;

        SetRef(long lifeId, String set, Long profileId) {
            this.lifeId = lifeId;
            this.set = set;
            this.profileId = profileId;
        }
    }

    /** The set a request names by profile or codestation project, set and build life. */
    private SetRef setRef(Map<String, String> params) throws Exception {
        Long profileId = id(params, "profile");
        Long csId = id(params, "codestationProject");
        if (profileId != null && csId != null) {
            throw new CodestationServerException(CodestationConstants.PROFILE_AND_CS_PROJECT_SPECIFIED,
                    "Both profile and codestation project given");
        }
        if (profileId == null && csId == null) {
            throw new CodestationServerException(CodestationConstants.PROFILE_OR_CS_PROJECT_NOT_SPECIFIED,
                    "Neither profile nor codestation project given");
        }
        String set = params.get("set");
        if (set == null || set.isEmpty()) {
            throw new CodestationServerException(CodestationConstants.ARTIFACT_SET_NOT_SPECIFIED, "No artifact set given");
        }
        String owner;
        if (profileId != null) {
            catalog.profileOwner(profileId);
            owner = "profile-" + profileId;
        }
        else {
            catalog.project(true, null, csId);
            owner = "codestation-" + csId;
        }
        String life = params.get("life");
        if (life == null || !life.matches("\\d+")) {
            throw new CodestationServerException(CodestationConstants.PROFILE_OR_CS_PROJECT_NOT_SPECIFIED,
                    "No build life given");
        }
        return new SetRef(catalog.life(owner, Long.parseLong(life)).entry.getId(), set, profileId);
    }

    private String upload(Map<String, String> params, Map<String, List<Part>> parts) throws Exception {
        SetRef ref = setRef(params);
        long lifeId = ref.lifeId;
        String set = ref.set;
        if (ref.profileId != null) {
            boolean known = false;
            Project doc = catalog.profileDocument(ref.profileId);
            for (ArtifactDelivery delivery : doc.getDeliverables() == null ? new ArrayList<ArtifactDelivery>()
                    : doc.getDeliverables().getDelivery()) {
                known |= delivery.getArtifactSet().equals(set);
            }
            if (!known) {
                throw new CodestationServerException(CodestationConstants.ARTIFACT_SET_NOT_SPECIFIED,
                        "Unknown artifact set " + set);
            }
        }
        int count = 0;
        for (Map.Entry<String, List<Part>> part : parts.entrySet()) {
            for (Part item : part.getValue()) {
                if (part.getKey().equals(SetStore.TIMESTAMPS)) {
                    catalog.sets.storeTimestamps(lifeId, set, item.getString());
                }
                else if (part.getKey().equals(SetStore.SPECIAL)) {
                    catalog.sets.storeSpecial(lifeId, set, item.getInputStream());
                }
                else if (!item.formField) {
                    try (InputStream in = item.getInputStream()) {
                        catalog.sets.storeFile(lifeId, set, part.getKey(), in);
                    }
                    count++;
                }
            }
        }
        catalog.sets.touch(lifeId, set);
        return "Uploaded " + count + " files to " + set + " of build life " + lifeId;
    }

    private void download(HttpRequest request, HttpResponse response, Map<String, String> params,
            Map<String, List<Part>> parts) throws Exception {
        SetRef ref = setRef(params);
        long lifeId = ref.lifeId;
        String set = ref.set;
        PathFilter filter = PathFilter.compile(patterns(parts, "includes"), patterns(parts, "excludes"), true);
        Map<AggregateItemMeta, File> items = catalog.sets.items(lifeId, set, filter);
        if (items == null) {
            response.setStatusLine(HttpVersion.HTTP_1_1, CodestationConstants.EMPTY_ARTIFACT_SET_FOUND, "Artifact set is empty");
            return;
        }
        Header since = request.getFirstHeader(CodestationConstants.MODIFIED_SINCE_HEADER);
        if (since != null) {
            try {
                long time = CodestationConstants.newIfModifiedSinceFormatter().parse(since.getValue()).getTime();
                if (catalog.sets.lastModified(lifeId, set) / 1000 <= time / 1000) {
                    response.setStatusLine(HttpVersion.HTTP_1_1, 304, "Not Modified");
                    return;
                }
            }
            catch (ParseException e) {
                // An unreadable date asks for the whole set.
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        catalog.sets.write(items, lifeId, set, out);
        response.setEntity(new ByteArrayEntity(out.toByteArray(), ContentType.APPLICATION_OCTET_STREAM));
    }

    private ProjectDetails projectDetails(Map<String, String> params) throws Exception {
        Long projectId = id(params, "project");
        Long csId = id(params, "codestationProject");
        TreeSet<String> setNames = new TreeSet<>();
        List<Catalog.Life> lives = new ArrayList<>();
        if (projectId != null) {
            for (WorkflowListEntry workflow : catalog.workflows(catalog.project(false, null, projectId).getId()).getWorkflow()) {
                Project doc = catalog.profileDocument(workflow.getProfileId());
                if (doc.getDeliverables() != null) {
                    for (ArtifactDelivery delivery : doc.getDeliverables().getDelivery()) {
                        setNames.add(delivery.getArtifactSet());
                    }
                }
                lives.addAll(catalog.lives("profile-" + workflow.getProfileId()));
            }
        }
        else if (csId != null) {
            catalog.project(true, null, csId);
            lives.addAll(catalog.lives("codestation-" + csId));
            for (Catalog.Life life : lives) {
                setNames.addAll(Arrays.asList(catalog.sets.setNames(life.entry.getId())));
            }
        }
        else {
            throw new CodestationServerException(CodestationConstants.PROFILE_OR_CS_PROJECT_NOT_SPECIFIED, "No project given");
        }
        TreeSet<String> statuses = new TreeSet<>();
        for (Catalog.Life life : lives) {
            if (life.entry.getLatestStatus() != null) {
                statuses.add(life.entry.getLatestStatus());
            }
        }
        ProjectDetails details = new ProjectDetails();
        details.setArtifactSets(new ArtifactSetList());
        details.getArtifactSets().getArtifactSet().addAll(setNames);
        details.setStatuses(new StatusList());
        details.getStatuses().getStatus().addAll(statuses);
        return details;
    }

    private BuildLives buildLives(Map<String, String> params) throws Exception {
        Long profileId = id(params, "profile");
        Long csId = id(params, "codestationProject");
        String owner;
        if (profileId != null) {
            catalog.profileOwner(profileId);
            owner = "profile-" + profileId;
        }
        else if (csId != null) {
            catalog.project(true, null, csId);
            owner = "codestation-" + csId;
        }
        else {
            throw new CodestationServerException(CodestationConstants.PROFILE_OR_CS_PROJECT_NOT_SPECIFIED, "No project given");
        }
        Long max = id(params, "maxCount");
        BuildLives result = new BuildLives();
        for (Catalog.Life life : catalog.lives(owner)) {
            if (max == null || result.getBuildLife().size() < max) {
                result.getBuildLife().add(life.entry);
            }
        }
        return result;
    }

    private static String[] patterns(Map<String, List<Part>> parts, String name) throws IOException {
        Part part = first(parts, name);
        String value = part == null ? "" : part.getString();
        return value.isEmpty() ? null : value.replace('\\', '/').split(",");
    }

    private static Part first(Map<String, List<Part>> parts, String name) {
        List<Part> list = parts.get(name);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /** The multipart parts of a request body by name; non-ASCII names arrive Q-encoded. */
    private static Map<String, List<Part>> parts(final HttpEntity entity) throws Exception {
        Map<String, List<Part>> result = new HashMap<>();
        if (entity == null || entity.getContentType() == null) {
            return result;
        }
        RequestContext context = new RequestContext() {
            public String getCharacterEncoding() { return "UTF-8"; }
            public String getContentType() { return entity.getContentType().getValue(); }
            public int getContentLength() { return (int) entity.getContentLength(); }
            public InputStream getInputStream() throws IOException { return entity.getContent(); }
        };
        FileItemIterator items = new FileUpload().getItemIterator(context);
        while (items.hasNext()) {
            FileItemStream item = items.next();
            String name = item.getFieldName();
            if (name.startsWith("=?")) {
                try {
                    name = new QCodec().decode(name);
                }
                catch (DecoderException e) {
                    throw new CodestationServerException(CodestationConstants.ARTIFACT_SET_NOT_SPECIFIED, "Bad part name " + name);
                }
            }
            try (InputStream in = item.openStream()) {
                result.computeIfAbsent(name, k -> new ArrayList<>()).add(new Part(IOUtils.toByteArray(in), item.isFormField()));
            }
        }
        return result;
    }

    private static Document newDocument() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    private static String serialize(Document doc) throws Exception {
        return com.torrotix.commons.xml.DOMUtils.documentToString(doc);
    }

    private static String marshal(Object root) throws Exception {
        StringWriter out = new StringWriter();
        Marshaller marshaller = JAXBContext.newInstance(root.getClass()).createMarshaller();
        marshaller.marshal(root, out);
        return out.toString();
    }

    private static void xml(HttpResponse response, String body) {
        response.setEntity(new StringEntity(body, ContentType.create("text/xml", StandardCharsets.UTF_8)));
    }

    private static void text(HttpResponse response, String body) {
        response.setEntity(new StringEntity(body, ContentType.create("text/plain", StandardCharsets.UTF_8)));
    }

    private static void error(HttpResponse response, int code, String message) {
        String reason = message.replaceAll("[\\r\\n]", " ");
        response.setStatusLine(HttpVersion.HTTP_1_1, code, reason);
        if (code == 500) {
            response.setHeader(CodestationConstants.CODESTATION_ERROR_DETAIL, reason);
        }
        if (code == 401) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"codestation\"");
        }
        text(response, message);
    }
}
