/*
 * Shared base for the Codestation Ant tasks. It collects connection, credential and behaviour
 * attributes from the build file through Ant's setter convention, and configureBaseClient turns
 * them into a CodestationFacadeBuilder that subclasses finish with build(). Along the way it
 * routes both the client's Logger and selected log4j categories into this task's Ant log. The log
 * override and printIfVerbose together let the verbose attribute raise verbose-level messages to
 * info level, so they show without running Ant in verbose mode.
 */
package com.torrotix.codestation2.client.ant;

import com.torrotix.codestation2.client.CodestationFacadeBuilder;
import com.torrotix.codestation2.client.base.Credentials;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Base Ant task for interacting with Codestation.
 */
public abstract class CodestationTask extends Task {
    private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(CodestationTask.class);

    private String basedir;
    private String serverAddress;
    private String username;
    private String password;
    private String authToken;
    /**
     * Null means the attribute was never set, so the builder's certificate-checking setting is
     * left alone; when set, it holds the inverse of the noCheckCertificate attribute.
     */
    private Boolean secure = null;
    /**
     * These four default to false and so are always passed to the builder, whereas the three
     * nullable flags below are passed only when set in the build file.
     */
    private Boolean force = false;
    private Boolean verbose = false;
    private Boolean offline = false;
    private Boolean fallbackToOffline = false;

    private Boolean suppressBoms = null;
    private Boolean includeDirsAndSymlinks = null;
    private Boolean includePermissions = null;

    public CodestationFacadeBuilder configureBaseClient()
            throws BuildException {

        if (this.basedir == null) {
            try {
                // Without an explicit basedir attribute, the Ant project's base directory is used,
                // resolved to a canonical path; it becomes the builder's working directory at the
                // end.
                this.basedir = getProject().getBaseDir().getCanonicalPath();
            }
            catch (IOException e) {
                throw new BuildException(e);
            }
        }

        if (this.basedir == null) {
            throw new BuildException("Required field basedir left blank");
        }

        CodestationFacadeBuilder builder = new CodestationFacadeBuilder();
        // System properties are loaded first and the task attributes are applied after them, so
        // each attribute set on the task reaches the builder later than any property value.
        builder.configure(System.getProperties());

        if (serverAddress != null) {
            builder.setServer(serverAddress);
        }

        if (secure != null) {
            builder.setNoCheckCertificate(secure == null ? true : !secure);
        }

        //prefer personal access tokens to username/password credentials
        if (authToken != null) {
            builder.setAuthToken(authToken);
        }
        else if (username != null) {
            Credentials cred = new Credentials(username, password);
            builder.setCredentials(cred);
        }

        //translate log4j logging calls to ant loggers
        Log4JAntBridgeAppender bridgeAppender = new Log4JAntBridgeAppender(this);
        configureLog4JBridge(bridgeAppender, "org.apache.commons.httpclient");
        configureLog4JBridge(bridgeAppender, "httpclient");
        configureLog4JBridge(bridgeAppender, "com.torrotix");
        com.torrotix.codestation2.client.util.Logger bridge = new AntLoggerBridge(this);

        builder.setLog(bridge);

        if (force != null) {
            builder.setForce(force);
        }

        if (offline != null) {
            builder.setOffline(offline);
        }

        if (fallbackToOffline != null) {
            builder.setFallbackOffline(fallbackToOffline);
        }

        if (verbose != null) {
            builder.setVerbose(verbose);
        }

        if (suppressBoms != null) {
            builder.setSuppressBoms(suppressBoms);
        }

        if (includeDirsAndSymlinks != null) {
            builder.setIncludeDirsAndSymlinks(includeDirsAndSymlinks);
        }

        if (includePermissions != null) {
            builder.setIncludePermissions(includePermissions);
        }

        builder.setWorkingDir(new File(basedir));

        // The builder's toString is logged at verbose level, which the log override below raises
        // to info when verbose is set.
        this.log(builder.toString(), org.apache.tools.ant.Project.MSG_VERBOSE);

        return builder;
    }

    protected void configureLog4JBridge(Appender appender, String pkgName) {
        org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(pkgName);

        // Only the logger's own appenders are checked. When one exists, for example from an
        // earlier task in the same build, nothing is added and its level is left unchanged.
        // Otherwise the level is set to WARN, so only warnings and errors from that category reach
        // Ant.
        if (!logger.getAllAppenders().hasMoreElements()) {
            logger.addAppender(appender);
            logger.setLevel(Level.WARN);
        }
    }

    public void setServer(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public void setUserName(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setAuthToken(String authToken) {
        // Empty values are ignored, as are values still starting with "${", which Ant leaves in
        // place for an undefined property reference; neither one replaces an unset token.
        if (authToken != null && authToken.length() > 0 && !authToken.startsWith("${")) {
            this.authToken = authToken;
        }
    }

    public void setNoCheckCertificate(boolean insecure) {
        this.secure = new Boolean(!insecure);
    }

    public void setBasedir(File basedir) throws IOException {
        this.basedir = basedir.getCanonicalPath();
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public void setFallbackToOffline(boolean fallbackToOffline) {
        this.fallbackToOffline = fallbackToOffline;
    }

    public void setSuppressBoms(Boolean suppressBoms) {
        this.suppressBoms = suppressBoms;
    }

    public void setIncludeDirsAndSymlinks(boolean includeDirsAndSymlinks) {
        this.includeDirsAndSymlinks = includeDirsAndSymlinks;
    }

    public void setIncludePermissions(boolean includePermissions) {
        this.includePermissions = includePermissions;
    }

    protected void printIfVerbose(String msg) {
        if (this.verbose == true) {
            log(msg);
        }
        else {
            log(msg, org.apache.tools.ant.Project.MSG_VERBOSE);
        }
    }

    protected void printIfVerbose(Exception e) {
        StringWriter stacktrace = new StringWriter();
        PrintWriter stacktracewriter = new PrintWriter(stacktrace);
        e.printStackTrace(stacktracewriter);
        stacktracewriter.flush();
        printIfVerbose(stacktrace.toString());
    }

    protected void printVersionInfo() {
        // Reads the Implementation-Version from the jar manifest of this package; the value is
        // null when none is available, and then "null" is printed.
        final String message = CodestationTask.class.getPackage().getImplementationVersion();
        log("Using codestation client version " + message);
    }

    /**
     * Override to make messages logged at MSG_VERBOSE show up with MSG_INFO
     * when the verbose flag was specified.
     */
    @Override
    public void log(String msg, int msgLevel) {
        if (this.verbose == true && org.apache.tools.ant.Project.MSG_VERBOSE == msgLevel) {
            super.log(msg, org.apache.tools.ant.Project.MSG_INFO);
        }
        else {
            super.log(msg, msgLevel);
        }
    }
}
