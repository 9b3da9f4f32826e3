/*
 * Talks to a remote artifact server over HTTP: it resolves project and build-life details,
 * downloads artifact sets as a streamed aggregate, uploads local files in batches, submits
 * dependency configurations and fetches listings as raw text. Apart from the accessors and the
 * downloadArtifacts overload that names a server, each public operation runs a per-server method
 * against the primary and, on ConnectException, InvalidUrlException or HttpException, repeats it
 * on each backup in insertion order, rethrowing the primary's exception if all fail. Requests are
 * stamped with the protocol version, auth token and current client id, and non-200 statuses go
 * through mapRequestErrorToException.
 */
package com.torrotix.codestation2.client;

import com.torrotix.codestation2.client.exception.BuildLifeNotFoundException;
import com.torrotix.codestation2.client.exception.CodestationVersionException;
import com.torrotix.codestation2.client.exception.HttpException;
import com.torrotix.codestation2.client.exception.InternalServerErrorException;
import com.torrotix.codestation2.client.exception.InvalidCredentialsException;
import com.torrotix.codestation2.client.exception.InvalidParametersException;
import com.torrotix.codestation2.client.exception.InvalidUrlException;
import com.torrotix.codestation2.client.exception.ProjectInfoNotFoundException;
import com.torrotix.codestation2.client.exception.ServerNotFoundException;
import com.torrotix.codestation2.client.filemetadata.FileMetadataWriter;
import com.torrotix.codestation2.client.http.CodestationGetRequest;
import com.torrotix.codestation2.client.http.CodestationPostRequest;
import com.torrotix.codestation2.client.http.CodestationRequest;
import com.torrotix.codestation2.client.http.CodestationResponse;
import com.torrotix.codestation2.client.http.GetRequest;
import com.torrotix.codestation2.client.http.PostRequest;
import com.torrotix.codestation2.client.http.RequestFactory;
import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.codestation2.common.ArtifactSetDescriptor;
import com.torrotix.codestation2.common.BuildLifeIdSpecifier;
import com.torrotix.codestation2.common.BuildSpecifier;
import com.torrotix.codestation2.common.CodestationConstants;
import com.torrotix.codestation2.common.Originator;
import com.torrotix.codestation2.common.ProjectInfo;
import com.torrotix.codestation2.common.Workflow;
import com.torrotix.codestation2.common.aggregate.AggregateStreamReader;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.fileutils.digest.DigestUtil;
import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.xml.DOMUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class CodestationClient {
    private static final String CS_PATH =
        "/tasks/codestation2/Codestation";
    /**
     * Only the download endpoint is built on this base; lookup, build-life lookup, upload,
     * dependency processing and every listing request use CS_PATH.
     */
    private static final String CS2_PATH =
            "/tasks/codestation2/Codestation2";
    private static final String LOOKUP_PATH =
        CS_PATH + "/projectLookup";
    private static final String BL_LOOKUP_PATH =
        CS_PATH + "/buildLifeLookup";
    private static final String DOWNLOAD_PATH =
        CS2_PATH + "/download";
    private static final String UPLOAD_PATH =
        CS_PATH + "/artifactUpload";

    private static final String PROCESS_DEP_CONFIG_PATH =
        CS_PATH + "/processDependencyConfig";
    private static final String GET_ANTHILL_PROJECTS_PATH =
        CS_PATH + "/getAnthillProjects";
    private static final String GET_ANTHILL_PROJECT_WORKFLOWS_PATH =
        CS_PATH + "/getAnthillProjectWorkflows";
    private static final String GET_CODESTATION_PROJECTS_PATH =
        CS_PATH + "/getCodestationProjects";
    private static final String GET_PROJECT_DETAILS_PATH =
        CS_PATH + "/getProjectDetails";
    private static final String GET_PROJECT_BUILD_LIVES_PATH =
        CS_PATH + "/getProjectBuildLives";

    /**
     * Shared by the upload logging; the single %s receives either a relative file path or a label
     * such as "digest", "timestamps" or "special files".
     */
    private static final String ATTACH_PATH_MSG =
        "Attaching %s to upload request";

    /**
     * Validated by the constructor as absolute with a scheme and a host, and tried first by every
     * failover operation before any backup is contacted.
     */
    private final URI primaryServer;
    /**
     * Failover order is insertion order. addBackupServer appends without any check, so unlike
     * primaryServer a backup may be relative, host-less, repeated or null. The list is a plain
     * ArrayList with no synchronization, so adding backups while another thread runs an operation
     * is not coordinated.
     */
    private final List<URI> backupServerList = new ArrayList<>();
    /**
     * Creates the raw GET and POST requests that the new*Request methods wrap; every server call
     * in this class goes through it.
     */
    private final RequestFactory requestFactory;
    /**
     * Not checked for null by the constructor; it is passed unchanged to
     * addCodestationAuthorizationHeader on every request this client builds, GET or POST.
     */
    private final String authToken;
    /**
     * May be null: every logging call in this class is guarded by a null check, so passing null
     * simply turns off all output, including the upload response body that is otherwise read for
     * logging.
     */
    private final Logger log;
    /**
     * Sent with each request. checkClientVersion compares it with the version on successful
     * lookup, dependency-processing and listing responses and rejects any difference, higher or
     * lower; download and upload responses are not version-checked here.
     */
    private final int protocolVersion;
    /**
     * Null until setClientId is called. It is read each time a request is built, so a change
     * affects only requests created afterwards, and a null value is passed on to addClientId as
     * is.
     */
    private UUID clientId = null;

    /**
     * Checks run in this order: null server, null requestFactory, then the URI's form; authToken,
     * log and protocolVersion are stored without checks. The backup list starts empty, so until
     * addBackupServer is called a primary failure is simply rethrown.
     */
    public CodestationClient(URI server, RequestFactory requestFactory,
            String authToken, Logger log, int protocolVersion) {
        if (server == null) {
            throw new NullPointerException("server");
        }
        if (requestFactory == null) {
            throw new NullPointerException("requestFactory");
        }
        // A relative reference such as //host/x or host/x has no scheme and fails here.
        if (!server.isAbsolute()) {
            throw new IllegalArgumentException(
                    "server URI is not absolute: " + server);
        }
        if (server.getScheme() == null) {
            throw new IllegalArgumentException(
                    "server URI does not specify a scheme: " + server);
        }
        if (server.getHost() == null) {
            throw new IllegalArgumentException(
                    "server URI does not specify a host: " + server);
        }
        this.primaryServer = server;
        this.requestFactory = requestFactory;
        this.authToken = authToken;
        this.log = log;
        this.protocolVersion = protocolVersion;
    }

    public UUID getClientId() {
        return clientId;
    }

    /**
     * Takes effect for requests built after the call; requests already created keep the id they
     * were stamped with, because the value is handed over when each request is built.
     */
    public void setClientId(UUID clientId) {
        this.clientId = clientId;
    }

    /**
     * Returns only the primary server; the backups are read through getBackupServerArray.
     */
    public URI getServer() {
        return primaryServer;
    }

    /**
     * Appended at the end, so the new server is tried after every backup added before it.
     */
    public void addBackupServer(URI server) {
        this.backupServerList.add(server);
    }

    /**
     * Copies into a new array sized to the list, so the caller may change the array without
     * touching the failover list; an empty list yields a zero-length array, not null.
     */
    public URI[] getBackupServerArray() {
        URI[] backupServerArray = new URI[backupServerList.size()];
        backupServerList.toArray(backupServerArray);
        return backupServerArray;
    }

    /**
     *
     * Looks up project information on a remote <code>CodestationServer</code>.
     *
     *
     * @param originator Codestation workflow information.
     * @param specifier a class representing DI supported
     *        identifiers for this request, or null. The rule of least
     *        surprise is that only one property should be set.
     * @return the resolved project information.
     * @throws NullPointerException if originator is
     * <code>null</code>.
     * @throws ProjectInfoNotFoundException if requested information not found.
     * @throws InvalidUrlException if the URL does not point to a
     *         Codestation server.
     * @throws HttpException for all HTTP-level errors.
     * @throws ConnectException if a connection to the server cannot be
     *         established.
     */
    public ProjectInfo lookupProject(Originator originator,
                                     BuildSpecifier specifier)
                                        throws IOException {
        if (originator == null) {
            throw new NullPointerException("originator");
        }

        ProjectInfo projectInfo = null;

        // Holds the primary server's failure only. Backup failures are logged and dropped, so a
        // caller whose every server fails sees the primary's exception, not the last backup's.
        IOException exception = null;
        // try to talk to the primaryServer to get the project information
        try {
            // Only the three caught types and their subclasses lead to failover; any other
            // IOException or runtime exception from the primary propagates at once and the backups
            // are never tried.
            projectInfo = lookupProject(primaryServer, originator, specifier);
        } // exceptions that would result in trying again
        catch (ConnectException e) {
            exception = e;
        } catch (InvalidUrlException e) {
            exception = e;
        } catch (HttpException e) {
            exception = e;
        }

        // did not complete successfully on the primaryServer,
        // so retry on the backup servers
        if (exception != null) {
            if (log != null) {
                log.debug(String.format("Error contacting primary server %s: %s", primaryServer, exception.getMessage()));
            }
            boolean backupServerSuccess = false;
            // Backups are tried in insertion order and the first that returns wins through the
            // break; with an empty list the loop does nothing and the primary's exception is
            // rethrown below.
            for (int i = 0; i < backupServerList.size(); i++) {
                URI backupServer = backupServerList.get(i);
                // Reset for each backup so the finally block below logs only this backup's
                // retryable failure.
                Exception backupException = null;
                try {
                    projectInfo = lookupProject(backupServer, originator, specifier);
                    backupServerSuccess = true;
                    break;
                } // exceptions that would result in trying again
                catch (ConnectException e) {
                    backupException = e;
                } catch (InvalidUrlException e) {
                    backupException = e;
                } catch (HttpException e) {
                    backupException = e;
                } finally {
                    // On success backupException is still null, so nothing is logged; a
                    // non-retryable exception escapes the loop without a log line because it is
                    // never assigned here.
                    if (backupException != null && log != null) {
                        log.debug(String.format("Error contacting backup server %s: %s", backupServer, backupException.getMessage()));
                    }
                }
            }
            if (backupServerSuccess == false) {
                // Reached only when the primary failed and every backup failed with one of the
                // three retryable types.
                throw exception;
            } else {
                return projectInfo;
            }
        }
        else {
            return projectInfo;
        }
    }

    /**
     * One lookup against one server with no failover. Parameters come from the originator and, if
     * given, the specifier; a 200 reply is version-checked and parsed as XML, and the originator
     * is updated in place from attributes of the document element before the whole element is
     * unmarshalled.
     */
    private ProjectInfo lookupProject(URI server, Originator originator,
                                      BuildSpecifier specifier)
                                        throws IOException {
        Map<String, String> parameters = new HashMap<String, String>();
        // Originator parameters are always sent; the specifier is optional here, unlike in
        // lookupBuildLife, where it is required.
        originator.addRequestParameters(parameters);
        if (specifier != null) {
            specifier.addRequestParameters(parameters);
        }

        CodestationGetRequest request = newLookupRequest(server);
        request.addParameters(parameters);

        try {
            // execute sits inside the outer try so host and URL errors it raises are translated by
            // the catches below into ServerNotFoundException or InvalidUrlException.
            CodestationResponse response = request.execute();
            try {
                int code = response.getCode();
                switch (code) {
                    case 200: {
                        int version = response.getProtocolVersion();
                        // The version is checked before the body is read; a mismatch throws, and
                        // the finally still closes the response.
                        checkClientVersion(version);

                        InputStream stream = response.getContentStream();

                        // Parse failures are not IOExceptions; the catches below rethrow them as
                        // RuntimeException, so a malformed reply never causes failover to a
                        // backup.
                        Document doc = DOMUtils.loadDocument(stream);
                        Element root = doc.getDocumentElement();
                        
                        // DOM getAttribute returns an empty string, not null, for a missing
                        // attribute, so a reply without project-name sets an empty project name on
                        // the originator.
                        String name = doc.getDocumentElement().getAttribute("project-name");
                        // profile-id is optional and applied only when non-empty. When present,
                        // the value must parse as a long, else Long.valueOf throws
                        // NumberFormatException, and the originator must be a Workflow, else the
                        // cast throws ClassCastException; both escape unchanged after the finally
                        // closes the response.
                        if (StringUtils.isNotEmpty(doc.getDocumentElement().getAttribute("profile-id"))) {
                            Long profileId = Long.valueOf(doc.getDocumentElement().getAttribute("profile-id"));
                            ((Workflow)originator).setProfileId(profileId);
                        }
                        
                        // Mutates the caller's originator, so after a successful lookup the
                        // caller's own object carries the server's project name, and its profile
                        // id if one was sent.
                        originator.setProjectName(name);

                        // The document is fully loaded before unmarshalling, so closing the
                        // response in the finally afterwards does not affect the returned result.
                        return ProjectInfo.unmarshal(root);
                    }
                    default:
                        // mapRequestErrorToException throws for every status, so the
                        // AssertionError is never reached; it only lets this switch branch end
                        // without a return statement.
                        mapRequestErrorToException(request, response);
                        throw new AssertionError();
                }
            }
            finally {
                // Runs on every path, including version mismatch, parse errors and mapped HTTP
                // errors.
                response.close();
            }
        }
        catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
        catch (SAXException e) {
            throw new RuntimeException(e);
        }
        catch (UnknownHostException e) {
            // Carries the server URI so the caller can tell which server could not be resolved.
            // Whether it leads to failover depends on the type of ServerNotFoundException, since
            // the public method retries only three exception types.
            throw new ServerNotFoundException(
                    "Unknown host " + e.getMessage(), server);
        }
        catch (IllegalStateException e) {
            // An IllegalStateException whose message contains "unsupported protocol" becomes
            // InvalidUrlException, which the public method retries on backups; any other
            // IllegalStateException is rethrown unchanged and stops the operation.
            if (e.getMessage().indexOf("unsupported protocol") != -1) {
                throw new InvalidUrlException(
                        e.getMessage(), server);
            }
            else {
                throw e;
            }
        }
        catch (IllegalArgumentException e) {
            // Likewise an IllegalArgumentException whose message mentions a null host name becomes
            // InvalidUrlException; other IllegalArgumentExceptions propagate as they are.
            if (e.getMessage().indexOf("Host name may not be null") != -1) {
                throw new InvalidUrlException(
                        e.getMessage(), server);
            }
            else {
                throw e;
            }
        }
    }

    /**
     * Looks up build life information on a remote <code>CodestationServer</code>.
     *
     * @param originator Codestation workflow information.
     * @param specifier a class representing DI supported
     *        identifiers for this request. The rule of least
     *        surprise is that only one property should be set.
     * @return the resolved build life information
     * @throws NullPointerException if originator or specifier is
     * <code>null</code>.
     * @throws BuildLifeNotFoundException if requested information not found.
     * @throws InvalidUrlException if the URL does not point to a
     *         Codestation server.
     * @throws HttpException for all HTTP-level errors.
     * @throws ConnectException if a connection to the server cannot be
     *         established.
     */
    public BuildLifeIdSpecifier lookupBuildLife(Originator originator, BuildSpecifier specifier)
            throws IOException {
        if (originator == null) {
            throw new NullPointerException("originator");
        }

        if (specifier == null) {
            throw new NullPointerException("specifier");
        }

        BuildLifeIdSpecifier buildLife = null;

        // try to talk to the primaryServer to get the build life information
        IOException exception = null;
        // Same failover rule as lookupProject, but here neither the primary's failure nor any
        // backup's failure is logged.
        try {
            buildLife = lookupBuildLife(primaryServer, originator, specifier);
        }
        // exceptions that would result in trying again
        catch (ConnectException e) {
            exception = e;
        } catch (InvalidUrlException e) {
            exception = e;
        } catch (HttpException e) {
            exception = e;
        }

        // did not complete successfully on the primaryServer,
        // so retry on the backup servers
        if (exception != null) {
            boolean backupServerSuccess = false;
            // Backup failures of the three retryable types are discarded silently; the loop stops
            // at the first success, and an empty list leaves the primary's exception to be
            // rethrown.
            for (int i = 0; i < backupServerList.size(); i++) {
                URI backupServer = backupServerList.get(i);
                try {
                    buildLife = lookupBuildLife(backupServer, originator, specifier);
                    backupServerSuccess = true;
                    break;
                }
                // exceptions that would result in trying again
                catch (ConnectException e) {}
                catch (InvalidUrlException e) {}
                catch (HttpException e) {}
            }
            if (backupServerSuccess == false) {
                throw exception;
            } else {
                return buildLife;
            }
        }
        else {
            return buildLife;
        }
    }

    /**
     * One build-life lookup on one server with no failover. The reply's document element must
     * carry a numeric build-life-id; the originator is updated in place and then handed to the
     * returned BuildLifeIdSpecifier together with that id.
     */
    private BuildLifeIdSpecifier lookupBuildLife(URI server, Originator originator, BuildSpecifier specifier)
            throws IOException {
        Map<String, String> parameters = new HashMap<String, String>();
        originator.addRequestParameters(parameters);
        // No null check here: the public lookupBuildLife has already rejected a null specifier
        // before any server is contacted.
        specifier.addRequestParameters(parameters);

        CodestationGetRequest request = newBuildLifeLookupRequest(server);
        request.addParameters(parameters);

        try {
            CodestationResponse response = request.execute();
            try {
                int code = response.getCode();
                switch (code) {
                    case 200: {
                        int version = response.getProtocolVersion();
                        checkClientVersion(version);

                        InputStream stream = response.getContentStream();

                        Document doc = DOMUtils.loadDocument(stream);
                        // Writes the whole reply document to standard error on every successful
                        // lookup, before any attribute is read.
                        System.err.println(DOMUtils.documentToString(doc));
                        Element element = doc.getDocumentElement();
                        String name = element.getAttribute("project-name");
                        // build-life-id is required: a missing attribute yields an empty string,
                        // and Long.valueOf then throws NumberFormatException, which escapes
                        // unchanged after the finally closes the response.
                        Long id = Long.valueOf(element.getAttribute("build-life-id"));
                        // As in lookupProject, a present profile-id must parse as a long and
                        // requires the originator to be a Workflow.
                        if (StringUtils.isNotEmpty(element.getAttribute("profile-id"))) {
                            Long profileId = Long.valueOf(element.getAttribute("profile-id"));
                            ((Workflow)originator).setProfileId(profileId);
                        }
                        originator.setProjectName(name);

                        // The returned specifier is given the same originator object that was just
                        // updated with the project name.
                        return new BuildLifeIdSpecifier(originator, id);
                    }
                    default:
                        mapRequestErrorToException(request, response);
                        throw new AssertionError();
                }
            }
            finally {
                response.close();
            }
        }
        catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
        catch (SAXException e) {
            throw new RuntimeException(e);
        }
        catch (UnknownHostException e) {
            throw new ServerNotFoundException(
                    "Unknown host " + e.getMessage(), server);
        }
        catch (IllegalStateException e) {
            if (e.getMessage().indexOf("unsupported protocol") != -1) {
                throw new InvalidUrlException(
                        e.getMessage(), server);
            }
            else {
                throw e;
            }
        }
        catch (IllegalArgumentException e) {
            if (e.getMessage().indexOf("Host name may not be null") != -1) {
                throw new InvalidUrlException(
                        e.getMessage(), server);
            }
            else {
                throw e;
            }
        }
    }

    /**
     * Downloads the specified artifact set and returns it as a streamed
     * sequence of artifacts.
     * @param setDescriptor the <code>ArtifactSetDescriptor</code> to download.
     * @return the aggregate sequence of downloaded artifacts.
     * @throws NullPointerException if setDescriptor is null.
     * @throws ServerNotFoundException if the server could not be found on the
     *         network.
     * @throws ConnectException if a connection cannot be established with
     *         the server.
     * @throws InvalidUrlException if the URI does not reference a Codestation
     *         server.
     * @throws HttpException for all other HTTP-level errors.
     * @throws IOException if an I/O error occurs.
     */
    public AggregateStreamReader downloadArtifacts(
            ArtifactSetDescriptor setDescriptor) throws IOException {
        // Passes null as lastUpdate, the value that newDownloadRequest hands to
        // addIfModifiedSinceHeader.
        return downloadArtifacts(setDescriptor, null);
    }

    /**
     * Fails over like the lookups, with backup failures discarded silently. A null result from a
     * server counts as success, meaning 304 Not Modified or an empty artifact set, and no backup
     * is tried after it.
     */
    public AggregateStreamReader downloadArtifacts(
                ArtifactSetDescriptor setDescriptor, Date lastUpdate)
            throws IOException {
        if (setDescriptor == null) {
            throw new NullPointerException("setDescriptor");
        }

        AggregateStreamReader reader = null;

        // try to talk to the primaryServer to get the artifacts
        IOException exception = null;
        try {
            // A reader returned here still holds the open HTTP response; the caller must read and
            // close it.
            reader = downloadArtifacts(primaryServer, setDescriptor, lastUpdate);
        }
        // exceptions that would result in trying again
        catch (ConnectException e) {
            exception = e;
        } catch (InvalidUrlException e) {
            exception = e;
        } catch (HttpException e) {
            exception = e;
        }

        // did not complete successfully on the primaryServer,
        // so retry on the backup servers
        if (exception != null) {
            boolean backupServerSuccess = false;
            for (int i = 0; i < backupServerList.size(); i++) {
                URI backupServer = backupServerList.get(i);
                try {
                    reader = downloadArtifacts(backupServer, setDescriptor, lastUpdate);
                    backupServerSuccess = true;
                    break;
                }
                // exceptions that would result in trying again
                catch (ConnectException e) {}
                catch (InvalidUrlException e) {}
                catch (HttpException e) {}
            }
            if (backupServerSuccess == false) {
                throw exception;
            } else {
                return reader;
            }
        }
        else {
            return reader;
        }
    }

    /**
     * Downloads the specified artifact set from the given server and returns
     * it as a streamed sequence of artifacts. This does not fail over to any
     * backup servers.
     *
     * @param server The {@link URI} of the server.
     * @param setDescriptor the {@link ArtifactSetDescriptor} to download.
     * @param lastUpdate The date that the artifact set was last updated. It is
     *        sent as an <code>If-Modified-Since</code> header, and the server
     *        may answer with a 304 Not Modified response code indicating
     *        that the client should use the already-cached result.
     * @return the aggregate sequence of downloaded artifacts, or null if
     *         nothing was transferred.
     * @throws NullPointerException if either server or setDescriptor is null.
     * @throws ServerNotFoundException if the server could not be found on the
     *         network.
     * @throws ConnectException if a connection cannot be established with
     *         the specified server.
     * @throws InvalidUrlException if the URI does not reference a Codestation
     *         server.
     * @throws HttpException for all other HTTP-level errors.
     * @throws IOException if an I/O error occurs.
     */
    public AggregateStreamReader downloadArtifacts(URI server,
            ArtifactSetDescriptor setDescriptor, Date lastUpdate)
            throws IOException {

        // Stays null for 304 and for an empty set, and it is also the flag the finally block uses
        // to decide whether the response must be closed.
        AggregateStreamReader result = null;

        // parameters become request parameters and parts become string multipart fields of the
        // POST; the descriptor fills both maps.
        Map<String, String> parameters = new HashMap<String, String>();
        Map<String, String> parts = new HashMap<String, String>();
        setDescriptor.addRequestParameters(parameters);
        setDescriptor.addMultistringParts(parts);

        CodestationPostRequest request = newDownloadRequest(server, lastUpdate);
        request.addParameters(parameters);
        // Parts are added in HashMap key order, which is unspecified, so the field order in the
        // request can differ between runs.
        for (String key : parts.keySet()) {
            request.addStringMultiPart(key, parts.get(key));
        }

        try {
            // Set only after the switch completes without throwing; it tells the finally block
            // whether the content stream must be closed before the response.
            boolean successful = false;
            // execute sits inside the outer try so host and URL errors it raises are translated by
            // the catches below.
            CodestationResponse response = request.execute();
            try {
                int code = response.getCode();
                switch (code) {
                    case 200:
                        if (log != null) {
                            log.debug("Download: Status OK - preparing transfer from stream");
                        }
                        // The content stream is handed to the reader and the response is left
                        // open, because result is now non-null and the finally block skips close;
                        // the caller owns the stream from here.
                        result = new AggregateStreamReader(response.getContentStream(), null);
                        break;
                    // Answered with a plain IOException, which is none of the three retried types,
                    // so the public method does not fail over on it.
                    case 303:
                        throw new IOException(
                                "CAS does not yet support the Codestation2 protocol for downloading.");

                    // The server may answer 304 when lastUpdate was sent as If-Modified-Since;
                    // null is returned and the caller uses its cached copy.
                    case 304: {
                        if (log != null) {
                            log.info("Cache is up-to-date; skipping artifact transfer from server.");
                        }
                        break;
                    }
                    // An empty set also returns null, so callers cannot tell it from 304 by the
                    // return value; only the log message and level, info versus warn, differ.
                    case CodestationConstants.EMPTY_ARTIFACT_SET_FOUND: {
                        if (log != null) {
                            log.warn("Artifact set is empty");
                        }
                        break;
                    }
                    default:
                        // Every other status throws here, leaving successful false so the finally
                        // closes both the content stream and the response.
                        mapRequestErrorToException(request, response);
                        throw new AssertionError();
                }
                successful = true;
            }
            finally {
                // Close failures are swallowed so they cannot replace the exception already
                // propagating.
                if (!successful) {
                    if (response != null
                            && response.getContentStream() != null) {
                        try{
                            response.getContentStream().close();
                        } catch (Throwable swallow) {
                            //do nothing
                        }
                    }
                }
                // Closes the response for 304, for an empty set and for every failure, including
                // an AggregateStreamReader constructor that throws; only a completed 200 leaves it
                // open for the reader.
                if (result == null) {
                    response.close();
                }
            }
            return result;
        }
        catch (UnknownHostException e) {
            throw new ServerNotFoundException(
                    "Unknown host " + e.getMessage(), server);
        }
        catch (IllegalStateException e) {
            if (e.getMessage().indexOf("unsupported protocol") != -1) {
                throw new InvalidUrlException(
                        e.getMessage(), server);
            }
            else {
                throw e;
            }
        }
        catch (IllegalArgumentException e) {
            if (e.getMessage().indexOf("Host name may not be null") != -1) {
                throw new InvalidUrlException(
                        e.getMessage(), server);
            }
            else {
                throw e;
            }
        }
    }

    /**
     * Upload the specified files to Codestation. Covers the common case where
     * we do not need to preserve timestamps, or include any special
     * file information. Excludes the digest file from the artifacts
     * to upload automatically.
     *
     * @param setDescriptor The descriptor of the artifact set to upload.
     * @param baseDir The base directory of the artifacts.
     * @throws NullPointerException
     *             if <code>setDescriptor</code> is null
     * @throws ServerNotFoundException
     *             if the requested server could not be found on the network.
     * @throws ConnectException
     *             if a connection cannot be established with the specified
     *             server.
     * @throws InvalidUrlException
     *             if the URI does not reference a Codestation server.
     * @throws IOException
     *             if an I/O error occurs.
     */
    public void uploadArtifacts(ArtifactSetDescriptor setDescriptor, File baseDir)
            throws IOException {
        // Sends plain file contents only: no timestamps, no directories or symlinks, and no
        // permission, owner or group metadata.
        uploadArtifacts(setDescriptor, baseDir,
                false, false, false, false, false);
    }

    /**
     * Upload the specified files to Codestation. Excludes the digest file from
     * the artifacts to upload automatically.
     *
     * @param setDescriptor The descriptor of the artifact set to upload.
     * @param baseDir The base directory of the artifacts.
     * @param preserveTimeStamps Save timestamps of added files.
     * @param includeDirsAndSymlinks Include directories and symlinks in the artifact set.
     * @param includePermissions Transfer permission metadata for files.
     * @param includeOwner Transfer owner metadata for files and sub-files.
     * @param includeGroup Transfer grouping metadata for files and sub-files.
     * @throws NullPointerException
     *             if <code>setDescriptor</code> is null
     * @throws ServerNotFoundException
     *             if the requested server could not be found on the network.
     * @throws ConnectException
     *             if a connection cannot be established with the specified
     *             server.
     * @throws InvalidUrlException
     *             if the URI does not reference a Codestation server.
     * @throws IOException
     *             if an I/O error occurs.
     */
    public void uploadArtifacts(ArtifactSetDescriptor setDescriptor, File baseDir,
            boolean preserveTimeStamps, boolean includeDirsAndSymlinks,
            boolean includePermissions, boolean includeOwner,
            boolean includeGroup)
            throws IOException {
        if (setDescriptor == null) {
            throw new NullPointerException("setDescriptor");
        }

        // try to talk to the primaryServer to upload the artifacts
        IOException exception = null;
        // The per-server method uploads every batch. If it fails part-way, the batches the primary
        // already accepted are sent again, from the first one, when a backup is tried, since each
        // attempt restarts the whole upload.
        try {
            uploadArtifacts(primaryServer, setDescriptor, baseDir,
                    preserveTimeStamps, includeDirsAndSymlinks,
                    includePermissions, includeOwner, includeGroup);
        }
        // exceptions that would result in trying again
        catch (ConnectException e) {
            exception = e;
        } catch (InvalidUrlException e) {
            exception = e;
        } catch (HttpException e) {
            exception = e;
        }

        // did not complete successfully on the primaryServer,
        // so retry on the backup servers
        if (exception != null) {
            // Failures are logged at error level here, unlike the lookups, which log at debug
            // level or not at all.
            if (log != null) {
                log.error(
                        "Could not upload to primary server "
                            + primaryServer + ": " + exception.toString());
            }
            boolean backupServerSuccess = false;
            for (int i = 0; i < backupServerList.size(); i++) {
                URI backupServer = backupServerList.get(i);
                try {
                    uploadArtifacts(backupServer, setDescriptor, baseDir,
                            preserveTimeStamps, includeDirsAndSymlinks,
                            includePermissions, includeOwner, includeGroup);
                    backupServerSuccess = true;
                    break;
                }
                // exceptions that would result in trying again
                catch (ConnectException e) {
                    if (log != null) {
                        log.error(
                                "Could not upload to secondary server "
                                    + backupServer + ": " + e.toString());
                    }
                }
                catch (InvalidUrlException e) {
                    if (log != null) {
                        log.error(
                                "Could not upload to secondary server "
                                    + backupServer + ": " + e.toString());
                    }
                }
                catch (HttpException e) {
                    if (log != null) {
                        log.error(
                                "Could not upload to secondary server "
                                    + backupServer + ": " + e.toString());
                    }
                }
            }
            // Reaching the end of the method without throwing means some server accepted every
            // batch; the method has no result to return.
            if (backupServerSuccess == false) {
                throw exception;
            }
        }
        else {
            return;
        }
    }

    /**
     * Lists the files under baseDir that match the descriptor's filter, after logging the base
     * directory and the filter patterns, and delegates the listing to getFileListExcludingDigest
     * so the digest file is left out.
     */
    private List<TypedFile> getFilesToPublishFromFileSystem(
                                        ArtifactSetDescriptor setDescriptor,
                                        File baseDir,
                                        boolean preserveTimeStamps,
                                        boolean includeDirsAndSymlinks,
                                        boolean includePermissions,
                                        boolean includeOwner,
                                        boolean includeGroup)
            throws IOException {
        // Get include and exclude filters.
        final String[] includes = setDescriptor.getFilter() == null ? null
                                    : setDescriptor.getFilter().getIncludes();
        // A descriptor without a filter gives null includes and excludes: no include restriction
        // is applied and only the digest file is excluded.
        final String[] excludes = setDescriptor.getFilter() == null ? null
                                    : setDescriptor.getFilter().getExcludes();

        if (log != null) {
            StringBuilder includeMsg = new StringBuilder("Including [\n");

            // Null and empty arrays produce the same message, an empty bracket pair after the
            // heading.
            if ((includes != null) && (includes.length > 0)) {
                for (String include : includes) {
                    includeMsg.append("\t");
                    includeMsg.append(include);
                    includeMsg.append("\n");
                }
            }

            includeMsg.append("];");

            StringBuilder excludeMsg = new StringBuilder("Excluding [\n");

            if ((excludes != null) && (excludes.length > 0)) {
                for (String exclude : excludes) {
                    excludeMsg.append("\t");
                    excludeMsg.append(exclude);
                    excludeMsg.append("\n");
                }
            }

            excludeMsg.append("];");

            log.info("Base Dir " + baseDir);
            log.info(includeMsg.toString());
            log.info(excludeMsg.toString());
        }

        if (log != null) {
            if (includeDirsAndSymlinks) {
                log.debug("Including directories and symlinks in artifact set");
            }
            else {
                log.debug("Excluding directories and symlinks from artifact set");
            }
        }

        return getFileListExcludingDigest(baseDir, includes, excludes,
                includeDirsAndSymlinks, includePermissions, includeOwner,
                includeGroup);
    }

    /**
     * Get the list of files to publish.
     *
     * @param setDescriptor
     *            The set descriptor to publish.
     * @param baseDir
     *            The root build directory that the artifacts are at.
     * @param preserveTimeStamps
     *            Save timestamps of added files.
     * @param includeDirsAndSymlinks
     *            Include directories and symlinks in the artifact set.
     * @param includePermissions
     *            Transfer permission metadata for files.
     * @param includeOwner
     *            Transfer owner metadata for files and sub-files.
     * @param includeGroup
     *            Transfer grouping metadata for files and sub-files.
     * @param maxFilesPerUpload
     *            The maximum number of files to upload in one request.
     * @return The list of files to publish.
     * @throws IOException
     *             if I/O errors occur.
     */
    private List<FilesToPublish> getFilesToPublish(
            ArtifactSetDescriptor setDescriptor, File baseDir,
            boolean preserveTimeStamps, boolean includeDirsAndSymlinks,
            boolean includePermissions, boolean includeOwner,
            boolean includeGroup, int maxFilesPerUpload)
            throws IOException {
        // Batches are collected in listing order; each FilesToPublish later becomes one POST
        // request.
        List<FilesToPublish> artifactUploadList = new ArrayList<FilesToPublish>();

        // Get the files to upload.
        List<TypedFile> fileList = getFilesToPublishFromFileSystem(setDescriptor,
                baseDir, preserveTimeStamps, includeDirsAndSymlinks, includePermissions,
                includeOwner, includeGroup);

        if (log != null) {
            log.debug(fileList.size() + " files to copy");
        }

        // The batch currently being filled; it is replaced with a fresh one each time it reaches
        // the limit.
        FilesToPublish filesToPublish = new FilesToPublish();

        // Shared across all batches, so a directory's timestamp is sent once, with the first batch
        // that holds a file beneath it, and is not repeated in later batches.
        Set<File> sentDirs = new HashSet<File>();
        for (TypedFile file : fileList) {
            String path = file.path();
            FileType type = file.type();
            // Absolute location of the listed entry, used here only to read modification times of
            // the entry and its parent directories.
            File actualFile = file.translate(baseDir);
            if (log != null) {
                log.debug("File " + path + ", type " + type);
            }

            // The digest file is attached separately to each upload request.
            if (DigestUtil.getDigestFileName().equals(path)) {
                if (log != null) {
                    log.debug("-- Skipping for now");
                }
                continue;
            }

            // Add file post parameter.
            if (log != null) {
                log.debug("-- Attaching to upload");
            }
            // Every listed type is added, including directories and symlinks when listed, so they
            // count toward the batch limit even though only regular files are attached as content
            // later.
            filesToPublish.addTypedFile(file);

            if (preserveTimeStamps) {
                // Keyed by the listed relative path; directory entries below are keyed by the path
                // FileUtils.getRelativePath gives relative to baseDir.
                filesToPublish.addFileTimestamp(file.path(),
                        actualFile.lastModified());
                // Add in the timestamps of all the parent directories.
                File parentDir = actualFile.getParentFile();
                // Walks upward while the parent's canonical path is longer than baseDir's, so
                // baseDir itself is never stamped. E.g. base /b and file /b/x/y/f add f, then x/y,
                // then x, and stop at /b. Meeting a directory already in sentDirs ends the walk
                // early, which loses nothing because its ancestors were stamped on the walk that
                // first added it.
                while (parentDir != null
                        && parentDir.getCanonicalPath().length()
                                > baseDir.getCanonicalPath().length()) {
                    String relativePath = FileUtils.getRelativePath(baseDir,
                            parentDir);
                    // Only add directories that do not have their timestamps
                    // added already.
                    if (sentDirs.add(parentDir)) {
                        filesToPublish.addFileTimestamp(
                                relativePath, parentDir.lastModified());
                        parentDir = parentDir.getParentFile();
                    }
                    else {
                        parentDir = null;
                    }
                }
            }

            // Checked after each entry is added, so a batch is handed off as soon as size()
            // reaches maxFilesPerUpload; every batch holds at least the entry just added before
            // this check runs, even with a limit of zero or below.
            if (filesToPublish.size() >= maxFilesPerUpload) {
                artifactUploadList.add(filesToPublish);
                filesToPublish = new FilesToPublish();
            }
        }

        // Adds the final partial batch. If nothing was listed the result is empty, and the upload
        // loop then sends no request at all, not even the digest file.
        if (!filesToPublish.isEmpty()) {
            artifactUploadList.add(filesToPublish);
        }

        return artifactUploadList;
    }

    /**
     * Uploads every batch to one server, each as its own multipart POST carrying the descriptor's
     * parameters, the batch's regular files, the digest file if baseDir has one, and optional
     * timestamp and metadata parts. A failed batch throws at once and later batches are not sent,
     * while earlier ones have already reached the server.
     */
    private void uploadArtifacts(URI server, ArtifactSetDescriptor setDescriptor, File baseDir,
            boolean preserveTimeStamps, boolean includeDirsAndSymlinks,
            boolean includePermissions, boolean includeOwner,
            boolean includeGroup) throws IOException {
        if (log != null) {
            log.info("Upload To Codestation server " + server);
        }

        // Default batch size. The system property below is read on every call and overrides it
        // whenever the value parses as an int, including zero or negative values.
        int maxFilesPerUpload = 100;
        String maxFilesPerUploadStr =
                System.getProperty("codestation.maxFilesPerUpload");
        // isNotBlank skips unset and whitespace-only values, which keep the default; a value with
        // surrounding spaces such as " 50 " fails parseInt and also falls back to 100.
        if (StringUtils.isNotBlank(maxFilesPerUploadStr)) {
            try {
                 maxFilesPerUpload = Integer.parseInt(maxFilesPerUploadStr);
            }
            catch (NumberFormatException e) {
                if (log != null) {
                    log.warn("Unable to parse the codestation.maxFilesPerUpload"
                            + " property value '" + maxFilesPerUploadStr
                            + "'. Using the default instead.");
                }
            }
        }

        List<FilesToPublish> filesToPublishList = getFilesToPublish(
                setDescriptor, baseDir, preserveTimeStamps,
                includeDirsAndSymlinks, includePermissions, includeOwner,
                includeGroup, maxFilesPerUpload);

        if (log != null) {
            log.info("Uploading files using " + filesToPublishList.size() + " request(s).");
        }

        // Query parameters and the digest file are repeated in every batch's request.
        for (FilesToPublish filesToPublish : filesToPublishList) {
            if (log != null) {
                // An empty info line separates the output of consecutive batches.
                log.info("");
            }

            // A fresh request per batch; it is stamped with the auth token and client id as it is
            // built.
            CodestationPostRequest request = newUploadRequest(server);

            // The temporary file used to contain the special file information.
            File metadataTempFile = null;

            // The matching finally deletes the metadata temp file whether the request succeeds or
            // fails.
            try {
                Map<String, String> queryParams = new HashMap<String, String>();
                setDescriptor.addRequestParameters(queryParams);
                request.addParameters(queryParams);

                // Add file post parameters.
                for (TypedFile file : filesToPublish.getTypedFiles()) {
                    // Only regular files travel as content; directories and symlinks reach the
                    // server only as entries in the metadata file below.
                    if (file.type() == FileType.REGULAR) {
                        String path = file.path();
                        File actualFile = file.translate(baseDir);
                        if (log != null) {
                            log.info(String.format(ATTACH_PATH_MSG, path));
                        }
                        // The multipart field name is the path relative to baseDir, so the server
                        // sees the same relative layout.
                        request.addFileMultiPart(path, actualFile);
                    }
                }

                // Add digest file to the multi part request.
                File digestFile = new File(baseDir, DigestUtil.getDigestFileName());
                // Looked up at baseDir's top level only; when it is absent no digest part is sent.
                if (digestFile.exists()) {
                    if (log != null) {
                        log.debug(String.format(ATTACH_PATH_MSG, "digest"));
                    }
                    request.addFileMultiPart(DigestUtil.getDigestFileName(), digestFile);
                }

                // Timestamps for this batch only, including any directories first stamped while
                // building it, go into one string field.
                if (preserveTimeStamps) {
                    if (log != null) {
                        log.debug(String.format(ATTACH_PATH_MSG, "timestamps"));
                    }
                    // Add timestamp content field.
                    request.addStringMultiPart(
                            "..file-timestamp-info..", filesToPublish.getTimestampContent());
                }

                // Record directories, symlinks and the requested file
                // metadata in a special file attached to the request.
                if (includeDirsAndSymlinks
                        || includePermissions
                        || includeOwner
                        || includeGroup) {
                    // Created in the JVM's default temporary directory with a generated name
                    // between the given prefix and suffix; one file per batch.
                    metadataTempFile = File.createTempFile(
                            "special-file-info", ".tmp");

                    // The writer's close in the finally below is the only close call for this
                    // stream.
                    OutputStream out = new BufferedOutputStream(
                            new FileOutputStream(metadataTempFile));
                    FileMetadataWriter writer = new FileMetadataWriter(out);

                    try {
                        for (TypedFile file : filesToPublish.getTypedFiles()) {
                            // Only symlinks are logged here, together with the target their
                            // linkPath reports.
                            if (log != null && file.type() == FileType.SYMLINK) {
                                log.debug("-- Adding " + file.type()
                                        + " '" + file.path() + "' to '"
                                        + file.linkPath()
                                        + "' to special file");
                            }
                            // With no metadata flag set the file only needs to describe
                            // directories and symlinks, so regular files are skipped; with any
                            // flag set every entry, regular files included, is written so its
                            // permissions, owner or group reach the server.
                            if (!includePermissions
                                    && !includeOwner
                                    && !includeGroup) {
                                if (file.type() != FileType.REGULAR) {
                                    writer.addEntry(file);
                                }
                            }
                            else {
                                writer.addEntry(file);
                            }
                        }
                    }
                    finally {
                        writer.close();
                    }

                    if (log != null) {
                        log.debug(String.format(ATTACH_PATH_MSG, "special files"));
                    }

                    // Attached after the writer is closed, so the part is taken from a complete
                    // file.
                    request.addFileMultiPart(
                            "...torrotix-special-file-info", metadataTempFile);
                }

                if (log != null) {
                    log.info("Executing upload request");
                }
                CodestationResponse response = request.execute();

                try {
                    int code = response.getCode();

                    switch (code) {
                        case 200: {
                            String contentType = response.getContentType();
                            if (!"text/plain".equalsIgnoreCase(contentType)) {
                            }

                            if (log != null) {
                                log.debug("Upload: Status OK - preparing transfer from stream");

                                // The body is read only when logging is on; with a null log it
                                // stays unread until the response is closed.
                                String content = response.getContent();

                                // A null body is skipped; anything else is logged verbatim at info
                                // level.
                                if (content != null) {
                                    log.info(content);
                                }
                            }

                            if (log != null) {
                                log.info("");
                            }
                            break;
                        }
                        default:
                            // Any other status throws, which ends the batch loop so later batches
                            // are never sent.
                            mapRequestErrorToException(request, response);
                            throw new AssertionError();
                    }
                }
                catch (IllegalStateException e) {
                    if (e.getMessage().indexOf("unsupported protocol") != -1) {
                        throw new InvalidUrlException(
                                e.getMessage(), server);
                    }
                    else {
                        throw e;
                    }
                }
                catch (IllegalArgumentException e) {
                    if (e.getMessage().indexOf("Host name may not be null") != -1) {
                        throw new InvalidUrlException(
                                e.getMessage(), server);
                    }
                    else {
                        throw e;
                    }
                }
                finally {
                    // Closed for every outcome of the status handling, before the temp file is
                    // deleted.
                    response.close();
                }
            } finally {
                // Deleted even when the request fails; the boolean result of delete is ignored.
                if (metadataTempFile != null) {
                    metadataTempFile.delete();
                }
            }
        }
    }

    /**
     * Processes the configuration without any specifier parameters.
     */
    public ProjectInfo processDependencyConfig(String config) throws IOException {
        return processDependencyConfig(config, null);
    }

    /**
     * Fails over like uploadArtifacts, logging each failure at error level; a null config is
     * rejected before any server is contacted.
     */
    public ProjectInfo processDependencyConfig(String config, BuildSpecifier specifier)
            throws IOException {
        if (config == null) {
            throw new NullPointerException("config");
        }

        ProjectInfo projectInfo = null;

        // try to talk to the primaryServer to process the dependency config
        IOException exception = null;
        try {
            projectInfo = processDependencyConfig(primaryServer, config, specifier);
        } // exceptions that would result in trying again
        catch (ConnectException e) {
            exception = e;
        } catch (InvalidUrlException e) {
            exception = e;
        } catch (HttpException e) {
            exception = e;
        }

        // did not complete successfully on the primaryServer,
        // so retry on the backup servers
        if (exception != null) {
            if (log != null) {
                log.error(
                        "Could not upload to primary server "
                            + primaryServer + ": " + exception.toString());
            }
            boolean backupServerSuccess = false;
            for (int i = 0; i < backupServerList.size(); i++) {
                URI backupServer = backupServerList.get(i);
                try {
                    projectInfo = processDependencyConfig(backupServer, config, specifier);
                    backupServerSuccess = true;
                    break;
                }
                // exceptions that would result in trying again
                catch (ConnectException e) {
                    if (log != null) {
                        log.error(
                                "Could not upload to secondary server "
                                    + backupServer + ": " + e.toString());
                    }
                }
                catch (InvalidUrlException e) {
                    if (log != null) {
                        log.error(
                                "Could not upload to secondary server "
                                    + backupServer + ": " + e.toString());
                    }
                }
                catch (HttpException e) {
                    if (log != null) {
                        log.error(
                                "Could not upload to secondary server "
                                    + backupServer + ": " + e.toString());
                    }
                }
            }
            if (backupServerSuccess == false) {
                throw exception;
            } else {
                return projectInfo;
            }
        }
        else {
            return projectInfo;
        }
    }

    /**
     * Posts the configuration text to one server as a string multipart field named
     * project-dependencies.xml, with the specifier's parameters if one is given, and unmarshals
     * the version-checked XML reply.
     */
    private ProjectInfo processDependencyConfig(URI server, String config, BuildSpecifier specifier)
            throws IOException {
        CodestationPostRequest request = newProcessDepConfigRequest(server);

        ProjectInfo projectInfo = null;

        Map<String, String> parameters = new HashMap<String, String>();
        // A null specifier sends no parameters, leaving the configuration text as the only
        // payload.
        if (specifier != null) {
            specifier.addRequestParameters(parameters);
        }
        request.addParameters(parameters);
        request.addStringMultiPart("project-dependencies.xml", config);

        // Called before the try, so the finally block closes the response only once one exists.
        CodestationResponse response = request.execute();

        try {
            int code = response.getCode();

            switch (code) {
                case 200: {
                    int version = response.getProtocolVersion();
                    checkClientVersion(version);

                    // The whole body is read into a String before parsing, rather than parsed from
                    // the stream as in the lookups.
                    String responseStr = response.getContent();

                    Document doc = DOMUtils.loadDocument(responseStr);
                    Element root = doc.getDocumentElement();

                    projectInfo = ProjectInfo.unmarshal(root);
                    break;
                }
                default:
                    mapRequestErrorToException(request, response);
                    throw new AssertionError();
            }

            return projectInfo;
        }
        catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
        catch (SAXException e) {
            throw new RuntimeException(e);
        }
        catch (IllegalStateException e) {
            if (e.getMessage().indexOf("unsupported protocol") != -1) {
                throw new InvalidUrlException(
                        e.getMessage(), server);
            }
            else {
                throw e;
            }
        }
        catch (IllegalArgumentException e) {
            if (e.getMessage().indexOf("Host name may not be null") != -1) {
                throw new InvalidUrlException(
                        e.getMessage(), server);
            }
            else {
                throw e;
            }
        }
        finally {
            response.close();
        }
    }

    /**
     * Returns the server's reply body as raw text with no parsing. Failover matches the other
     * listings: every failure is logged at error level and the primary's exception is rethrown
     * when all servers fail.
     */
    public String getAnthillProjects()
            throws IOException {
        // try to talk to the primaryServer to get the projects
        IOException exception = null;
        try {
            CodestationGetRequest request = newAnthillProjectsRequest(primaryServer);

            // processGetRequest returns only after a 200 with a matching version, and leaves the
            // response open for the content read on the next line.
            CodestationResponse response = processGetRequest(request);

            return response.getContent();
        }
        // exceptions that would result in trying again
        catch (ConnectException e) {
            exception = e;
        } catch (InvalidUrlException e) {
            exception = e;
        } catch (HttpException e) {
            exception = e;
        }

        // did not complete successfully on the primaryServer,
        // so retry on the backup servers
        if (log != null) {
            // Reached only after the primary's try block failed, since a success returns from
            // inside it, so exception is always set here.
            log.error("Could not connect to primary server "
                    + primaryServer + ": " + exception.toString());
        }
        for (int i = 0; i < backupServerList.size(); i++) {
            URI backupServer = backupServerList.get(i);
            try {
                // A new request is built for each backup because each request is resolved against
                // one server.
                CodestationGetRequest request = newAnthillProjectsRequest(backupServer);

                CodestationResponse response = processGetRequest(request);

                return response.getContent();
            }
            // exceptions that would result in trying again
            catch (ConnectException e) {
                if (log != null) {
                    log.error("Could not connect to secondary server "
                            + backupServer + ": " + e.toString());
                }
            }
            catch (InvalidUrlException e) {
                if (log != null) {
                    log.error("Could not connect to secondary server "
                            + backupServer + ": " + e.toString());
                }
            }
            catch (HttpException e) {
                if (log != null) {
                    log.error("Could not connect to secondary server "
                            + backupServer + ": " + e.toString());
                }
            }
        }

        // Rethrows the primary's failure; backup failures were only logged.
        throw exception;
    }

    /**
     * Same flow as getAnthillProjects, against the getCodestationProjects endpoint and with no
     * parameters.
     */
    public String getCodestationProjects()
            throws IOException {
        // try to talk to the primaryServer to get the projects
        IOException exception = null;
        try {
            CodestationGetRequest request = newCodestationProjectsRequest(primaryServer);

            CodestationResponse response = processGetRequest(request);

            return response.getContent();
        }
        // exceptions that would result in trying again
        catch (ConnectException e) {
            exception = e;
        } catch (InvalidUrlException e) {
            exception = e;
        } catch (HttpException e) {
            exception = e;
        }

        // did not complete successfully on the primaryServer,
        // so retry on the backup servers
        if (log != null) {
            log.error("Could not connect to primary server "
                    + primaryServer + ": " + exception.toString());
        }
        for (int i = 0; i < backupServerList.size(); i++) {
            URI backupServer = backupServerList.get(i);
            try {
                CodestationGetRequest request = newCodestationProjectsRequest(backupServer);

                CodestationResponse response = processGetRequest(request);

                return response.getContent();
            }
            // exceptions that would result in trying again
            catch (ConnectException e) {
                if (log != null) {
                    log.error("Could not connect to secondary server "
                            + backupServer + ": " + e.toString());
                }
            }
            catch (InvalidUrlException e) {
                if (log != null) {
                    log.error("Could not connect to secondary server "
                            + backupServer + ": " + e.toString());
                }
            }
            catch (HttpException e) {
                if (log != null) {
                    log.error("Could not connect to secondary server "
                            + backupServer + ": " + e.toString());
                }
            }
        }

        throw exception;
    }

    /**
     * Adds projectId as the project parameter on every attempt, since each server gets a freshly
     * built request.
     */
    public String getAnthillProjectWorkflows(long projectId)
            throws IOException {
        // try to talk to the primaryServer to get the workflows
        IOException exception = null;
        try {
            CodestationGetRequest request = newAnthillProjectWorkflowsRequest(primaryServer);

            request.addParameter("project", projectId);

            CodestationResponse response = processGetRequest(request);

            return response.getContent();
        }
        // exceptions that would result in trying again
        catch (ConnectException e) {
            exception = e;
        } catch (InvalidUrlException e) {
            exception = e;
        } catch (HttpException e) {
            exception = e;
        }

        // did not complete successfully on the primaryServer,
        // so retry on the backup servers
        if (log != null) {
            log.error("Could not connect to primary server "
                    + primaryServer + ": " + exception.toString());
        }
        for (int i = 0; i < backupServerList.size(); i++) {
            URI backupServer = backupServerList.get(i);
            try {
                CodestationGetRequest request = newAnthillProjectWorkflowsRequest(backupServer);

                request.addParameter("project", projectId);

                CodestationResponse response = processGetRequest(request);

                return response.getContent();
            }
            // exceptions that would result in trying again
            catch (ConnectException e) {
                if (log != null) {
                    log.error("Could not connect to secondary server "
                            + backupServer + ": " + e.toString());
                }
            }
            catch (InvalidUrlException e) {
                if (log != null) {
                    log.error("Could not connect to secondary server "
                            + backupServer + ": " + e.toString());
                }
            }
            catch (HttpException e) {
                if (log != null) {
                    log.error("Could not connect to secondary server "
                            + backupServer + ": " + e.toString());
                }
            }
        }

        throw exception;
     }


    /**
     * Passes projectId first so getProjectDetails sends it as the project parameter.
     */
    public String getAnthillProjectDetails(long projectId)
            throws IOException {
        return getProjectDetails(projectId, null);
    }

    /**
     * Passes null first so getProjectDetails sends the id as the codestationProject parameter
     * instead.
     */
    public String getCodestationProjectDetails(long projectId)
            throws IOException {
        return getProjectDetails(null, projectId);
    }

    /**
     * projectId takes precedence: when it is non-null, csProjectId is ignored; otherwise
     * csProjectId is passed to addParameter as codestationProject, even if it is null too. The
     * same choice is repeated for every server tried.
     */
    protected String getProjectDetails(Long projectId, Long csProjectId)
            throws IOException {
        // try to talk to the primaryServer to get the details
        IOException exception = null;
        try {
            CodestationGetRequest request = newProjectDetailsRequest(primaryServer);

            if (projectId != null) {
                request.addParameter("project", projectId);
            }
            else {
                request.addParameter("codestationProject", csProjectId);
            }

            CodestationResponse response = processGetRequest(request);

            return response.getContent();
        }
        // exceptions that would result in trying again
        catch (ConnectException e) {
            exception = e;
        } catch (InvalidUrlException e) {
            exception = e;
        } catch (HttpException e) {
            exception = e;
        }

        // did not complete successfully on the primaryServer,
        // so retry on the backup servers
        if (log != null) {
            log.error("Could not connect to primary server "
                    + primaryServer + ": " + exception.toString());
        }
        for (int i = 0; i < backupServerList.size(); i++) {
            URI backupServer = backupServerList.get(i);
            try {
                CodestationGetRequest request = newProjectDetailsRequest(backupServer);

                if (projectId != null) {
                    request.addParameter("project", projectId);
                }
                else {
                    request.addParameter("codestationProject", csProjectId);
                }

                CodestationResponse response = processGetRequest(request);

                return response.getContent();
            }
            // exceptions that would result in trying again
            catch (ConnectException e) {
                if (log != null) {
                    log.error("Could not connect to secondary server "
                            + backupServer + ": " + e.toString());
                }
            }
            catch (InvalidUrlException e) {
                if (log != null) {
                    log.error("Could not connect to secondary server "
                            + backupServer + ": " + e.toString());
                }
            }
            catch (HttpException e) {
                if (log != null) {
                    log.error("Could not connect to secondary server "
                            + backupServer + ": " + e.toString());
                }
            }
        }

        throw exception;
    }

    /**
     * maxCount may be null, in which case no maxCount parameter is sent.
     */
    public String getAnthillProfileBuildLives(long profileId, Integer maxCount)
            throws IOException {
        return getProjectBuildLives(profileId, null, maxCount);
    }

    /**
     * No count limit: maxCount is null, and getProjectBuildLives sends maxCount only together with
     * a profile.
     */
    public String getCodestationProjectBuildLives(long projectId)
            throws IOException {
        return getProjectBuildLives(null, projectId, null);
    }

    /**
     * profileId takes precedence; maxCount is sent only alongside profile and is ignored for a
     * codestationProject query. Example: (7, 9, 20) sends profile=7 and maxCount=20 and drops 9,
     * while (null, 9, 20) sends only codestationProject=9.
     */
    protected String getProjectBuildLives(Long profileId, Long csProjectId,
            Integer maxCount) throws IOException {
        // try to talk to the primaryServer to get the build lives
        IOException exception = null;
        try {
            CodestationGetRequest request = newProjectBuildLivesRequest(primaryServer);

            if (profileId != null) {
                request.addParameter("profile", profileId);
                if (maxCount != null) {
                    request.addParameter("maxCount", maxCount);
                }
            }
            else {
                // Passed even when csProjectId is null, which happens only if both ids are null.
                request.addParameter("codestationProject", csProjectId);
            }

            CodestationResponse response = processGetRequest(request);

            return response.getContent();
        }
        // exceptions that would result in trying again
        catch (ConnectException e) {
            exception = e;
        } catch (InvalidUrlException e) {
            exception = e;
        } catch (HttpException e) {
            exception = e;
        }

        // did not complete successfully on the primaryServer,
        // so retry on the backup servers
        if (log != null) {
            log.error("Could not connect to primary server "
                    + primaryServer + ": " + exception.toString());
        }
        for (int i = 0; i < backupServerList.size(); i++) {
            URI backupServer = backupServerList.get(i);
            try {
                CodestationGetRequest request =
                    newProjectBuildLivesRequest(backupServer);

                if (profileId != null) {
                    request.addParameter("profile", profileId);
                    if (maxCount != null) {
                        request.addParameter("maxCount", maxCount);
                    }
                }
                else {
                    request.addParameter("codestationProject", csProjectId);
                }

                CodestationResponse response = processGetRequest(request);

                return response.getContent();
            }
            // exceptions that would result in trying again
            catch (ConnectException e) {
                if (log != null) {
                    log.error("Could not connect to secondary server "
                            + backupServer + ": " + e.toString());
                }
            }
            catch (InvalidUrlException e) {
                if (log != null) {
                    log.error("Could not connect to secondary server "
                            + backupServer + ": " + e.toString());
                }
            }
            catch (HttpException e) {
                if (log != null) {
                    log.error("Could not connect to secondary server "
                            + backupServer + ": " + e.toString());
                }
            }
        }

        throw exception;
    }

    /**
     * Executes one GET and returns the still-open response only for a 200 whose protocol version
     * matches; every other outcome throws, with host and URL errors translated using the request's
     * own URI, since no server argument is passed in.
     */
    private CodestationResponse processGetRequest(CodestationGetRequest request)
            throws IOException {
        try {
            CodestationResponse response = request.execute();
            int code = response.getCode();
            // Read for every status, but compared only on a 200.
            int version = response.getProtocolVersion();

            try {
                switch (code) {
                case 200: {
                    checkClientVersion(version);
                    break;
                }
                default:
                    mapRequestErrorToException(request, response);
                    throw new AssertionError();
                }
            }
            catch (IOException e) {
                // A refused response is closed here. A good one is released once the caller has
                // read its content to the end.
                response.close();
                throw e;
            }

            return response;
        }

        catch (UnknownHostException e) {
            // request.getUri() is the full endpoint URI, not only the server base, so the message
            // names the exact endpoint.
            throw new ServerNotFoundException(
                    "Unknown host " + e.getMessage(), request.getUri());
        }
        catch (IllegalStateException e) {
            if (e.getMessage().indexOf("unsupported protocol") != -1) {
                throw new InvalidUrlException(e.getMessage(), request.getUri());
            }
            else {
                throw e;
            }
        }
        catch (IllegalArgumentException e) {
            if (e.getMessage().indexOf("Host name may not be null") != -1) {
                throw new InvalidUrlException(e.getMessage(), request.getUri());
            }
            else {
                throw e;
            }
        }
    }

    /**
     * Exact match only. For example client 3 against server 4 throws with a message ending "client
     * v3, server v4", and client 4 against server 3 throws too.
     */
    private void checkClientVersion(int version)
            throws CodestationVersionException {
        if (version != protocolVersion) {
            throw new CodestationVersionException(
                    "Codestation client rejected server version: client v"
                         + protocolVersion + ", server v" + version);
        }
    }

    /**
     * Only download requests carry If-Modified-Since; lastUpdate is passed on even when null.
     */
    private CodestationPostRequest newDownloadRequest(URI server, Date lastUpdate) {
        PostRequest request = requestFactory.newPostRequest(
                downloadURIForServer(server));
        CodestationPostRequest csRequest = newCodestationPostRequest(request);
        csRequest.addIfModifiedSinceHeader(lastUpdate);

        return csRequest;
    }

    /**
     * Lookup, build-life lookup and listing requests are GETs, while upload, download and
     * dependency processing are POSTs. Each new*Request method resolves its endpoint path against
     * the given server and wraps the factory's raw request.
     */
    private CodestationGetRequest newLookupRequest(URI server) {
        GetRequest request = requestFactory.newGetRequest(
                lookupURIForServer(server));
        CodestationGetRequest csRequest = newCodestationGetRequest(request);

        return csRequest;
    }

    private CodestationGetRequest newBuildLifeLookupRequest(URI server) {
        GetRequest request = requestFactory.newGetRequest(
                buildLifeLookupURIForServer(server));
        CodestationGetRequest csRequest = newCodestationGetRequest(request);

        return csRequest;
    }

    private CodestationPostRequest newUploadRequest(URI server) {
        PostRequest request = requestFactory.newPostRequest(
                uploadURIForServer(server));
        CodestationPostRequest csRequest = newCodestationPostRequest(request);

        return csRequest;
    }

    private CodestationPostRequest newProcessDepConfigRequest(URI server) {
        PostRequest request = requestFactory.newPostRequest(
                processDepConfigURIForServer(server));
        CodestationPostRequest csRequest = newCodestationPostRequest(request);

        return csRequest;
    }

    private CodestationGetRequest newAnthillProjectsRequest(URI server) {
        GetRequest request = requestFactory.newGetRequest(
                getAnthillProjectsURIForServer(server));
        CodestationGetRequest csRequest = newCodestationGetRequest(request);

        return csRequest;
    }

    private CodestationGetRequest newAnthillProjectWorkflowsRequest(URI server) {
        GetRequest request = requestFactory.newGetRequest(
                getAnthillProjectWorkflowsURIForServer(server));
        CodestationGetRequest csRequest = newCodestationGetRequest(request);

        return csRequest;
    }

    private CodestationGetRequest newCodestationProjectsRequest(URI server) {
        GetRequest request = requestFactory.newGetRequest(
                getCodestationProjectsURIForServer(server));
        CodestationGetRequest csRequest = newCodestationGetRequest(request);

        return csRequest;
    }

    private CodestationGetRequest newProjectDetailsRequest(URI server) {
        GetRequest request = requestFactory.newGetRequest(
                getProjectDetailsURIForServer(server));
        CodestationGetRequest csRequest = newCodestationGetRequest(request);

        return csRequest;
    }

    private CodestationGetRequest newProjectBuildLivesRequest(URI server) {
        GetRequest request = requestFactory.newGetRequest(
                getProjectBuildLivesURIForServer(server));
        CodestationGetRequest csRequest = newCodestationGetRequest(request);

        return csRequest;
    }

    /**
     * Stamps the protocol version, auth token and current clientId. The POST variant below does
     * the same, so a header added to one must be added to the other for both request kinds to
     * match.
     */
    private CodestationGetRequest newCodestationGetRequest(
            GetRequest request) {
        CodestationGetRequest csRequest =
            new CodestationGetRequest(request, protocolVersion);
        csRequest.addCodestationAuthorizationHeader(authToken);
        csRequest.addClientId(clientId);

        return csRequest;
    }

    private CodestationPostRequest newCodestationPostRequest(
            PostRequest request) {
        CodestationPostRequest csRequest =
            new CodestationPostRequest(request, protocolVersion);
        csRequest.addCodestationAuthorizationHeader(authToken);
        csRequest.addClientId(clientId);

        return csRequest;
    }

    private URI lookupURIForServer(URI server) {
        return server.resolve(LOOKUP_PATH);
    }

    private URI buildLifeLookupURIForServer(URI server) {
        return server.resolve(BL_LOOKUP_PATH);
    }

    private URI downloadURIForServer(URI server) {
        return server.resolve(DOWNLOAD_PATH);
    }

    private URI uploadURIForServer(URI server) {
        return server.resolve(UPLOAD_PATH);
    }

    private URI processDepConfigURIForServer(URI server) {
        return server.resolve(PROCESS_DEP_CONFIG_PATH);
    }

    private URI getAnthillProjectsURIForServer(URI server) {
        return server.resolve(GET_ANTHILL_PROJECTS_PATH);
    }

    private URI getAnthillProjectWorkflowsURIForServer(URI server) {
        return server.resolve(GET_ANTHILL_PROJECT_WORKFLOWS_PATH);
    }

    private URI getCodestationProjectsURIForServer(URI server) {
        return server.resolve(GET_CODESTATION_PROJECTS_PATH);
    }

    private URI getProjectDetailsURIForServer(URI server) {
        return server.resolve(GET_PROJECT_DETAILS_PATH);
    }

    private URI getProjectBuildLivesURIForServer(URI server) {
        return server.resolve(GET_PROJECT_BUILD_LIVES_PATH);
    }

    protected List<TypedFile> getFileListExcludingDigest(
                                        File base, String[] includes,
                                        String[] excludes,
                                        boolean includeDirsAndSymlinks,
                                        boolean includePermissions,
                                        boolean includeOwner,
                                        boolean includeGroup)
            throws IOException {
        // One extra slot for the digest name, which always goes last.
        int newLength = (excludes == null ? 0 : excludes.length) + 1;
        final String[] fullExcludes = new String[newLength];
        if (excludes != null) {
            System.arraycopy(excludes, 0, fullExcludes, 0, excludes.length);
        }
        fullExcludes[fullExcludes.length - 1] = DigestUtil.getDigestFileName();

        FileListerBuilder builder = newFileListerBuilder(base);

        if (includes != null) {
            builder.include(includes);
        }

        builder.exclude(fullExcludes);

        // Directories and symlinks are switched together by the same flag: directories use
        // INCLUDE_ALL and symlinks use the AS_LINK mode.
        if (includeDirsAndSymlinks) {
            builder.directories(FileListerBuilder.Directories.INCLUDE_ALL);
        }

        if (includeDirsAndSymlinks) {
            builder.symlinks(FileListerBuilder.Symlinks.AS_LINK);
        }

        // Any one metadata flag requests BEST_EFFORT permission data; this call does not
        // distinguish which of permissions, owner or group was asked for.
        if (includePermissions || includeOwner || includeGroup) {
            builder.permissions(FileListerBuilder.Permissions.BEST_EFFORT);
        }

        FileLister lister = builder.build();

        return lister.list();
    }

    /**
     * Hook for subclasses to supply a differently configured builder; getFileListExcludingDigest
     * calls it once per listing.
     */
    protected FileListerBuilder newFileListerBuilder(File base) {
        return new FileListerBuilder(base);
    }

    /**
     * Always throws and never returns normally, which the callers' AssertionError lines rely on.
     * 403 and unlisted statuses become a plain HttpException and 404 an InvalidUrlException, so
     * all of these make the public methods fail over to backups; 401 and the server-specific codes
     * map to dedicated exception types.
     */
    protected void mapRequestErrorToException(CodestationRequest request,
                                              CodestationResponse response)
            throws IOException {
        switch (response.getCode()) {
            case 401:
                throw new InvalidCredentialsException(response.getReason());
            case 403:
                throw new HttpException(response.getCode(), response.getReason());
            case 404:
                throw new InvalidUrlException(
                        response.getReason(), request.getUri());
            // Server-specific status codes from CodestationConstants; each must differ from the
            // others and from 401, 403, 404 and 500, or the switch does not compile.
            case CodestationConstants.PROJECT_INFO_NOT_FOUND:
                throw new ProjectInfoNotFoundException(response.getReason());
            case CodestationConstants.BUILD_LIFE_NOT_FOUND:
                throw new BuildLifeNotFoundException(response.getReason());
            // All parameter-combination errors share one exception type; only the reason phrase
            // tells them apart.
            case CodestationConstants.PROJECT_NOT_SPECIFIED:
            case CodestationConstants.STAMP_AND_ID_SPECIFIED:
            case CodestationConstants.PROFILE_AND_CS_PROJECT_SPECIFIED:
            case CodestationConstants.PROFILE_OR_CS_PROJECT_NOT_SPECIFIED:
            case CodestationConstants.BUILD_LIFE_AND_CONFIG_NOT_SPECIFIED:
            case CodestationConstants.ARTIFACT_SET_NOT_SPECIFIED:
                throw new InvalidParametersException(response.getReason());
            case 500: {
                // A Codestation-Error-Detail header, when present, replaces the reason phrase as
                // the message; the response body is passed along as well.
                String detail = response.getHeader("Codestation-Error-Detail");
                String message = (detail != null) ? detail : response.getReason();
                throw new InternalServerErrorException(message, response.getContent());
            }
            // Reports the version carried on this error response next to the client's own.
            case CodestationConstants.CS_WRONG_VERSION_CODE:
                throw new CodestationVersionException(
                        "Codestation server rejected client version: client " + protocolVersion
                            + ", server " + response.getProtocolVersion());
            default:
                // Covers redirects and every other status not listed, e.g. 302 or 502, and these
                // lead the public methods to fail over.
                throw new HttpException(response.getCode(), response.getReason());
        }
    }
}
