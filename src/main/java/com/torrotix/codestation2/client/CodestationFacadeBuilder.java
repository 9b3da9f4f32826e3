package com.torrotix.codestation2.client;

import com.torrotix.codestation2.client.base.ArtifactSource;
import com.torrotix.codestation2.client.base.Credentials;
import com.torrotix.codestation2.client.cache.CodestationCache;
import com.torrotix.codestation2.client.exception.NoCredentialsException;
import com.torrotix.codestation2.client.http.BasicRequestFactoryBuilder;
import com.torrotix.codestation2.client.http.ProxySetup;
import com.torrotix.codestation2.client.http.ProxySetupBuilder;
import com.torrotix.codestation2.client.http.RequestFactory;
import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.codestation2.client.util.MicroLogger;
import com.torrotix.codestation2.common.CodestationConstants;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CodestationFacadeBuilder {
    //**********************************************************************************************
    // CONSTANTS
    //**********************************************************************************************
    public static final String CODESTATION_USER_HOME_DIR_NAME = ".codestation";
    public static final String CODESTATION_CACHE_DIR_NAME = "cache";
    public static final String CODESTATION_REPO_DIR_NAME = "repo";
    public static final String CODESTATION_DEFAULT_PROPS_FILE_NAME = "codestation.properties";
    
    public static final String SERVER_PROPERTY = "codestation.server";
    public static final String USERNAME_PROPERTY = "codestation.user";
    public static final String PASSWORD_PROPERTY = "codestation.password";
    public static final String GUEST_AUTH_PROPERTY = "codestation.guest";
    public static final String AUTH_TOKEN_PROPERTY = "codestation.authToken";
    public static final String NO_CHECK_CERTIFICATE_PROPERTY = "codestation.noCheckCertificate";
    public static final String NO_CACHE_PROPERTY = "codestation.noCache";
    public static final String NO_VERIFY_PROPERTY = "codestation.noVerify";
    public static final String OFFLINE_PROPERTY = "codestation.offline";
    public static final String FORCE_PROPERTY = "codestation.force";
    public static final String L1_CACHE_PROPERTY = "codestation.cache.dir";
    public static final String L2_CACHE_PROPERTY = "codestation.secondaryCache.dir";
    public static final String REPO_PROPERTY = "codestation.repo.dir";
    public static final String SUPPRESS_BOMS = "codestation.suppress.boms";
    public static final String FALLBACK_OFFLINE_PROPERTY = "codestation.fallbackToOffline";
    public static final String VERBOSE_PROPERTY = "codestation.verbose";
    public static final String L1_TIME_TO_LIVE = "codestation.cache.timeToLive";
    public static final String PROTOCOL_VERSION_PROPERTY = "codestation.protocolVersion";
    public static final String INCLUDE_DIRS_AND_SYMLINKS = "codestation.includeDirsAndSymlinks";
    public static final String INCLUDE_PERMISSIONS = "codestation.includePermissions";
    public static final String INCLUDE_OWNER = "codestation.includeOwner";
    public static final String INCLUDE_GROUP = "codestation.includeGroup";
    public static final String PRESERVE_TIMESTAMPS = "codestation.preserveTimestamps";
    public static final String USE_NATIVE_COPY = "codestation.useNativeCopy";
    public static final String NATIVE_COPY_COMMAND = "codestation.nativeCopyCommand";
    public static final String MAX_FILES_PER_UPLOAD_PROPERTY = "codestation.maxFilesPerUpload";
    public static final String TIMEOUT = "codestation.timeout";
    public static final String TIMEOUT_RETRY_COUNT = "codestation.timeoutRetryCount";
    
    public static final String ENV_WEB_URL = "AH_WEB_URL";
    public static final String ENV_AUTH_TOKEN = "AH_AUTH_TOKEN";
    
    /**
     * Used when no timeout is configured. build() passes a timeout to the request factory only
     * when it is positive.
     */
    private static final int DEFAULT_TIMEOUT = 30000;
    private static final int DEFAULT_TIMEOUT_RETRY_COUNT = 2;
    
    @Deprecated
    public static final String CACHE_PROPERTY = "codestation.cache.dir";
    @Deprecated
    public static final String DEBUG_PROPERTY = "codestation.debug";
    
    /**
     * Milliseconds per day: 1000 * 60 * 60 * 24 = 86,400,000. The product is computed in int and
     * fits before being widened to long.
     */
    public static final long DAY = 1000 * 60 * 60 * 24;
    private static final File DEFAULT_WORKING_DIR = new File(".");
    /**
     * Three days in milliseconds, 259,200,000. Because DAY is a long, this multiplication is done
     * in long arithmetic.
     */
    private static final long DEFAULT_TIME_TO_LIVE = DAY * 3;
    
    private static final Pattern URI_PATTERN =
        Pattern.compile("^(?:(http|https)://)?([^/:]+)(?::(\\d+))?/?$");
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    private URI server;
    private Credentials credentials;
    private boolean guestAuth;
    private String authToken;
    private boolean noCheckCertificate = false;
    private File localRepoDir;
    private File l1CacheDir;
    private File l2CacheDir;
    private File workingDir;
    private Logger log;
    private long l1TimeToLive;
    private boolean noCache;
    private boolean noVerify;
    private boolean offline;
    private boolean fallbackOffline;
    private boolean force;
    private boolean suppressBoms;
    private boolean verbose;
    private boolean includeDirsAndSymlinks;
    private boolean includePermissions;
    private boolean includeOwner;
    private boolean includeGroup;
    private boolean preserveTimestamps;
    private boolean useNativeCopy;
    private String nativeCopyCommand;

    private List<URI> backupServerList = new ArrayList<URI>();
    private int protocolVersion;
    private int timeout = DEFAULT_TIMEOUT;
    private int timeoutRetryCount = DEFAULT_TIMEOUT_RETRY_COUNT;
    private ProxySetupBuilder proxySetupBuilder = new ProxySetupBuilder();
    
    private final File defaultPropsFile;
    private final File defaultCacheDir;
    private final File defaultRepoDir;
    
    //**********************************************************************************************
    // CLASS METHODS
    //**********************************************************************************************
    
    /**
     * Constructor.
     */
    public CodestationFacadeBuilder() {
        // Proxy settings are seeded from JVM system properties here. configure() never touches
        // them, so changes must go through getProxySetupBuilder() or setProxySetupBuilder().
        super();

        String userHome = System.getProperty("user.home");
        File csHomeDir = new File(userHome, CODESTATION_USER_HOME_DIR_NAME);
        this.defaultCacheDir = new File(csHomeDir, CODESTATION_CACHE_DIR_NAME);
        this.defaultRepoDir = new File(csHomeDir, CODESTATION_REPO_DIR_NAME);
        this.defaultPropsFile = new File(csHomeDir, CODESTATION_DEFAULT_PROPS_FILE_NAME);
        
        getProxySetupBuilder().setFromProperties(System.getProperties());
    }
    
    /**
     * 
     * @return a proxy setup builder
     */
    public ProxySetupBuilder getProxySetupBuilder() {
        return this.proxySetupBuilder;
    }
    
    /**
     * 
     * @param proxySetupBuilder set the proxy setup builder.
     */
    public void setProxySetupBuilder(ProxySetupBuilder proxySetupBuilder) {
        this.proxySetupBuilder = proxySetupBuilder;
    }
    
    /**
     * Set the address of the Codestation server.
     * @param server address of Codestation server.
     */
    public void setServer(String server) {
        if (server == null) {
            throw new NullPointerException("server");
        }
        
        // parseUri throws RuntimeException for strings that do not match URI_PATTERN. The checks
        // below still apply when parseUri is overridden, since it is protected.
        URI uri = this.parseUri(server);
        
        if (!uri.isAbsolute()) {
            throw new IllegalArgumentException("uri is not absolute: " + server);
        }
        
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("uri does not specify a scheme: " + server);
        }
        
        if (uri.getHost() == null) {
            throw new IllegalArgumentException("uri does not specify a host: " + server);
        }
        
        this.server = uri;
    }
    
    /**
     * Adds an address of a backup Codestation server.
     * @param server address of Codestation server.
     */
    public void addBackupServer(String server) {
        if (server == null) {
            throw new NullPointerException("server");
        }
        
        URI uri = this.parseUri(server);
        
        if (!uri.isAbsolute()) {
            throw new IllegalArgumentException("uri is not absolute: " + server);
        }
        
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("uri does not specify a scheme: " + server);
        }
        
        if (uri.getHost() == null) {
            throw new IllegalArgumentException("uri does not specify a host: " + server);
        }
        
        // Backup servers keep insertion order and duplicates are kept. build() hands them to the
        // client in this order.
        this.backupServerList.add(uri);
    }

    
    /**
     * Set the credentials to use to authenticate with the Codestation server.
     * @param credentials Credentials.
     */
    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }
    
    /**
     * Set to true if guest authentication should be used.
     * @param guestAuth true for guest authentication
     */
    public void setGuestAuth(boolean guestAuth) {
        this.guestAuth = guestAuth;
    }

    /**
     * Sets the authentication token.
     * @param authToken authentication token.
     */
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * Disable checking certification.
     * @param noCheckCertificate true to disabling checking certificates.
     */
    public void setNoCheckCertificate(boolean noCheckCertificate) {
        this.noCheckCertificate = noCheckCertificate;
    }
    
    /**
     * Disable caching.
     * @param noCache true to disable caching.
     */
    public void setNoCache(boolean noCache) {
        this.noCache = noCache;
    }
    
    /**
     * 
     * @return true if caching is disabled.
     */
    public boolean getNoCache() {
        return this.noCache;
    }
    
    /**
     * Disable integrity verification of requested files.
     * @param noVerify true to disable integrity verification.
     */
    public void setNoVerify(boolean noVerify) {
        this.noVerify = noVerify;
    }
    
    /**
     * Set to true to put Codestation into offline mode.
     * @param offline true for codestation offline mode.
     */
    public void setOffline(boolean offline) {
        this.offline = offline;
    }
    
    /**
     * 
     * @param fallbackOffline true to go into offline mode if the Codestation server connection fails.
     */
    public void setFallbackOffline(boolean fallbackOffline) {
        this.fallbackOffline = fallbackOffline;
    }
    
    /**
     * Force the re-downloading of files.
     * @param force true to force the download of files.
     */
    public void setForce(boolean force) {
        this.force = force;
    }
    
    /**
     * Suppress loading of BOMs from the Codestation server.
     * @param suppressBoms false to allow boms to be loaded.
     */
    public void setSuppressBoms(boolean suppressBoms) {
        this.suppressBoms = suppressBoms;
    }
    
    /**
     * Enable logging DEBUG output.
     * @param verbose true to enable DEBUG output.
     */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * Set the local repository directory.
     * @param localRepoDir local repository location.
     */
    public void setLocalRepoDir(File localRepoDir) {
        this.localRepoDir = localRepoDir;
    }
    
    /**
     * Set to true to include directories and symlinks for both building the local directory cache
     * and creating the local directory tree.
     * @param includeDirsAndSymlinks true to include directories and symlinks.
     */
    public void setIncludeDirsAndSymlinks(boolean includeDirsAndSymlinks) {
        this.includeDirsAndSymlinks = includeDirsAndSymlinks;
    }
    
    
    /**
     * Set to true preserve the permission for the files when moving or copying and when creating
     * the cache.
     * @param includePermissions true to preserve permissions.
     */
    public void setIncludePermissions(boolean includePermissions) {
        this.includePermissions = includePermissions;
    }
    
    /**
     * Set to true preserve the owner for the files when moving or copying and when creating
     * the cache.
     * @param includeOwner true to preserve owner.
     */
    public void setIncludeOwner(boolean includeOwner) {
        this.includeOwner = includeOwner;
    }
    
    /**
     * Set to true preserve the group for the files when moving or copying and when creating
     * the cache.
     * @param includeGroup true to preserve the group.
     */
    public void setIncludeGroup(boolean includeGroup) {
        this.includeGroup = includeGroup;
    }
    
    /**
     * Set to true preserve the timestamp for the files when moving or copying and when creating
     * the cache.
     * @param preserveTimestamps true to preserve timestamps.
     */
    public void setPreserveTimestamps(boolean preserveTimestamps) {
        this.preserveTimestamps = preserveTimestamps;
    }

    /**
     * Set the location of the local, encrypted cache.
     *
     * @param cacheDir Where the encrypted cache is located.
     *
     * @deprecated In favor of {@link #setL1CacheDir(File)}.
     */
    @Deprecated
    public void setCacheDir(File cacheDir) {
        // Same field as setL1CacheDir. The deprecated property name also has the same key as
        // L1_CACHE_PROPERTY.
        setL1CacheDir(cacheDir);
    }

    /**
     * Set the location of the local, encrypted L1 cache.
     *
     * @param l1CacheDir Where the encrypted cache is located.
     */
    public void setL1CacheDir(File l1CacheDir) {
        this.l1CacheDir = l1CacheDir;
    }

    /**
     * Set the location of the local, encrypted additional cache.
     *
     * @param l2CacheDir Where the encrypted cache is located.
     */
    public void setL2CacheDir(File l2CacheDir) {
        this.l2CacheDir = l2CacheDir;
    }

    /**
     * Set the logger to use.
     * @param log Logger.
     */
    public void setLog(Logger log) {
        this.log = log;
    }
    
    /**
     * Set the length of time to keep files in the cache.
     *
     * @param l1TimeToLive Length of time to keep files in the cache.
     * Negative values will keep file indefinitely. Zero values will
     * be replaced with the default (3 days).
     */
    public void setL1TimeToLive(long l1TimeToLive) {
        // The value is in milliseconds. configure() converts the property from days, and build()
        // maps negative values to Long.MAX_VALUE and zero to DEFAULT_TIME_TO_LIVE. The L2 cache
        // uses the same value.
        this.l1TimeToLive = l1TimeToLive;
    }

    /**
     * Set the working directory.
     * @param workingDir working directory location.
     */
    public void setWorkingDir(File workingDir) {
        this.workingDir = workingDir;
    }
    
    /**
     * Set to true to use a native copy.
     * @param useNativeCopy to true to use native copy.
     */
    public void setUseNativeCopy(boolean useNativeCopy) {
        this.useNativeCopy = useNativeCopy;
    }
    
    /**
     * Set the native copy command.
     * @param nativeCopyCommand native copy command.
     */
    public void setNativeCopyCommand(String nativeCopyCommand) {
        this.nativeCopyCommand = nativeCopyCommand;
    }
    
    /**
     * Set the request timeout.
     * @param timeout request timeout.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
    
    /**
     * Sets the number of retries for timed out requests.
     * @param timeoutRetryCount number of retries for timed out requests.
     */
    public void setTimeoutRetryCount(int timeoutRetryCount) {
        this.timeoutRetryCount = timeoutRetryCount;
    }
    
    /**
     * Set the codestation protocol version.
     * @param protocolVersion protocol version.
     */
    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }
    
    /**
     * @return the default file the CLI reads properties from.
     */
    public File getDefaultPropertiesFile() {
        return this.defaultPropsFile;
    }
    
    /**
     * Reads the properties that would be used if no properties were specified on the command
     * line.
     */
    @SuppressWarnings("resource")
    protected Properties readUserDefaultProperties()
    throws IOException {
        // Stays null when the default file is missing or is not a regular file. applyProperties
        // ignores null.
        Properties result = null;
        
        // check the default properties file
        File defaultPropsFile = this.getDefaultPropertiesFile();
        
        if ((defaultPropsFile != null) && defaultPropsFile.exists() && defaultPropsFile.isFile()) {
            result = new Properties();
            
            InputStream in = new FileInputStream(defaultPropsFile);
            try {
                // The stream is closed in finally, so a malformed file still releases the handle
                // before the IOException propagates.
                result.load(in);
            }
            finally {
                IO.close(in);
            }
            
            // encrypt the password in the default properties (if necessary)
            String password = result.getProperty(PASSWORD_PROPERTY);
            // A plain-text password is replaced with its encrypted form, both in the returned
            // properties and on disk. Later calls then read it back already encrypted.
            if ((password != null) && !Credentials.isEncrypted(password)) {
                result.setProperty(PASSWORD_PROPERTY, Credentials.encrypt(password));
                
                try {
                    // store() rewrites the whole file from the Properties object, so comments and
                    // key order in the original file are not kept.
                    FileOutputStream output = new FileOutputStream(defaultPropsFile);
                    try {
                        result.store(output, null);
                    }
                    finally {
                        IO.close(output);
                    }
                }
                catch (Exception e) {
                    // A failed write leaves the in-memory encrypted value in use. The warning is
                    // only emitted if setLog was called before configure.
                    if (this.log != null) {
                        this.log.warn("Failed to encrypt the password in the default properties file: "
                                                  + defaultPropsFile);
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Configures this builder from user default properties, environment variable properties, and 
     * the given properties.
     * @param properties configuration properties.
     */
    public void configure(Properties properties) {
        // There are three passes in increasing precedence: the user default file, then environment
        // variables, then the given properties. A later pass overrides only the keys it contains.
        try {
            Properties defaultProps = this.readUserDefaultProperties();
            this.applyProperties(defaultProps);
        }
        catch (IOException e) {
            // TODO probably log something here
        }
        
        // readEnvironmentProperties always returns a Properties object, possibly empty, so this
        // pass always runs.
        Properties envProps = this.readEnvironmentProperties();
        this.applyProperties(envProps);
        
        this.applyProperties(properties);
    }

    private void applyProperties(Properties properties) {
        if (properties != null) {
            String server = properties.getProperty(SERVER_PROPERTY);
            if (server != null) {
                // The value is trimmed because URI_PATTERN does not allow surrounding whitespace.
                // An invalid server value throws out of configure().
                server = server.trim();
                this.setServer(server);
            }
            
            String guestAuth = properties.getProperty(GUEST_AUTH_PROPERTY);
            // Like the other keys, a pass without this key leaves the earlier value.
            if (guestAuth != null) {
                this.guestAuth = Boolean.valueOf(guestAuth);
            }
            
            String username = properties.getProperty(USERNAME_PROPERTY);
            String password = properties.getProperty(PASSWORD_PROPERTY);
            
            // Credentials are set only when both keys come from the same pass. A username alone,
            // or a password alone, is ignored.
            if ((username != null) && (password != null)) {
                Credentials credentials = new Credentials(username, password);
                this.setCredentials(credentials);
            }
            
            String localRepoDirStr = properties.getProperty(REPO_PROPERTY);
            if (localRepoDirStr != null) {
                File localRepoDir = new File(localRepoDirStr);
                this.setLocalRepoDir(localRepoDir);
            }
            
            String l1CacheDirStr = properties.getProperty(L1_CACHE_PROPERTY);
            if (l1CacheDirStr != null) {
                File l1CacheDir = new File(l1CacheDirStr);
                this.setL1CacheDir(l1CacheDir);
            }
            
            String l1TimeToLiveStr = properties.getProperty(L1_TIME_TO_LIVE);
            if (l1TimeToLiveStr != null) {
               try {
                   // The property is in days and may be fractional. For example "0.5" gives 0.5 *
                   // 86,400,000 = 43,200,000 ms. An unparseable value is ignored and the previous
                   // value is kept.
                   double l1TimeToLive = Double.valueOf(l1TimeToLiveStr);
                   this.setL1TimeToLive((long) (l1TimeToLive * 1000 * 60 * 60 * 24));
               }
               catch (NumberFormatException e) {}
            }
            
            String l2CacheDirStr = properties.getProperty(L2_CACHE_PROPERTY);
            if (l2CacheDirStr != null) {
                File l2CacheDir = new File(l2CacheDirStr);
                this.setL2CacheDir(l2CacheDir);
            }
            
            String authToken = properties.getProperty(AUTH_TOKEN_PROPERTY);
            if (authToken != null) {
                this.setAuthToken(authToken);
            }
            
            String noCheckCertificateStr = properties.getProperty(NO_CHECK_CERTIFICATE_PROPERTY);
            if (noCheckCertificateStr != null) {
                // Boolean.valueOf yields true only for "true", ignoring case. Any other present
                // value sets the flag to false rather than leaving it unchanged.
                boolean noCheckCertificate = Boolean.valueOf(noCheckCertificateStr);
                this.setNoCheckCertificate(noCheckCertificate);
            }
            
            String noVerifyStr = properties.getProperty(NO_VERIFY_PROPERTY);
            if (noVerifyStr != null) {
                boolean noVerify = Boolean.valueOf(noVerifyStr);
                this.setNoVerify(noVerify);
            }
            
            String noCacheStr = properties.getProperty(NO_CACHE_PROPERTY);
            if (noCacheStr != null) {
                boolean noCache = Boolean.valueOf(noCacheStr);
                this.setNoCache(noCache);
            }

            String offlineStr = properties.getProperty(OFFLINE_PROPERTY);
            if (offlineStr != null) {
                boolean offline = Boolean.valueOf(offlineStr);
                this.setOffline(offline);
            }
            
            String fallbackOfflineStr = properties.getProperty(FALLBACK_OFFLINE_PROPERTY);
            if (fallbackOfflineStr != null) {
                boolean fallbackOffline = Boolean.valueOf(fallbackOfflineStr);
                this.setFallbackOffline(fallbackOffline);
            }
            
            // DEPRECATED
            String debugStr = properties.getProperty(DEBUG_PROPERTY);
            // The deprecated debug key is read before the verbose key, so codestation.verbose wins
            // when both are present.
            if (debugStr != null) {
                boolean verbose = Boolean.valueOf(debugStr);
                this.setVerbose(verbose);
            }
            
            String verboseStr = properties.getProperty(VERBOSE_PROPERTY);
            if (verboseStr != null) {
                boolean verbose = Boolean.valueOf(verboseStr);
                this.setVerbose(verbose);
            }
            
            String forceStr = properties.getProperty(FORCE_PROPERTY);
            if (forceStr != null) {
                boolean force = Boolean.valueOf(forceStr);
                this.setForce(force);
            }
            
            String suppressBomsStr = properties.getProperty(SUPPRESS_BOMS);
            if (suppressBomsStr != null) {
                boolean suppressBoms = Boolean.valueOf(suppressBomsStr);
                this.setSuppressBoms(suppressBoms);
            }
            
            String protocolVersionStr = properties.getProperty(PROTOCOL_VERSION_PROPERTY);

            // Integer.parseInt throws NumberFormatException for a null string too. A missing key
            // and a non-numeric value both leave the current protocol version.
            try {
                int protocolVersion = Integer.parseInt(protocolVersionStr);
                this.setProtocolVersion(protocolVersion);
            }
            catch (NumberFormatException e) { }
            
            String includeDirsAndSymlinksStr = properties.getProperty(INCLUDE_DIRS_AND_SYMLINKS);
            if (includeDirsAndSymlinksStr != null) {
                boolean includeDirsAndSymlinks = Boolean.valueOf(includeDirsAndSymlinksStr);
                this.setIncludeDirsAndSymlinks(includeDirsAndSymlinks);
            }
            
            String includePermissionsStr = properties.getProperty(INCLUDE_PERMISSIONS);
            if (includePermissionsStr != null) {
                boolean includePermissions = Boolean.valueOf(includePermissionsStr);
                this.setIncludePermissions(includePermissions);
            }
            
            String includeOwnerStr = properties.getProperty(INCLUDE_OWNER);
            if (includeOwnerStr != null) {
                boolean includeOwner = Boolean.valueOf(includeOwnerStr);
                this.setIncludeOwner(includeOwner);
            }
            
            String includeGroupStr = properties.getProperty(INCLUDE_GROUP);
            if (includeGroupStr != null) {
                boolean includeGroup = Boolean.valueOf(includeGroupStr);
                this.setIncludeGroup(includeGroup);
            }
            
            String preserveTimestampsStr = properties.getProperty(PRESERVE_TIMESTAMPS);
            if (preserveTimestampsStr != null) {
                boolean preserveTimestamps = Boolean.valueOf(preserveTimestampsStr);
                this.setPreserveTimestamps(preserveTimestamps);
            }
            
            String useNativeCopyStr = properties.getProperty(USE_NATIVE_COPY);
            if (useNativeCopyStr != null) {
                boolean useNativeCopy = Boolean.valueOf(useNativeCopyStr);
                this.setUseNativeCopy(useNativeCopy);
            }
            
            String nativeCopyCommandStr = properties.getProperty(NATIVE_COPY_COMMAND);
            if (nativeCopyCommandStr != null) {
                this.setNativeCopyCommand(nativeCopyCommandStr);
            }
            
            String timeoutStr = properties.getProperty(TIMEOUT);

            // A missing or non-numeric timeout keeps the current value. Negative values are
            // accepted here and clamped to 0 in build().
            try {
                int timeout = Integer.parseInt(timeoutStr);
                this.setTimeout(timeout);
            }
            catch (NumberFormatException e) { }
            
            String timeoutRetryCountStr = properties.getProperty(TIMEOUT_RETRY_COUNT);
            
            try {
                int timeoutRetryCount = Integer.parseInt(timeoutRetryCountStr);
                this.setTimeoutRetryCount(timeoutRetryCount);
            }
            catch (NumberFormatException e) { }
        }
    }
    
    /**
     * Gather properties from known evironment variables.
     * 
     * @return environment-based properties
     */
    protected Properties readEnvironmentProperties() {
        Properties result = new Properties();
        
        // AH_WEB_URL becomes the server property and goes through setServer. A value containing a
        // path therefore makes configure() throw.
        String webUrl = System.getenv(ENV_WEB_URL);
        if (webUrl != null) {
            result.setProperty(SERVER_PROPERTY, webUrl);
        }
        
        String authToken = System.getenv(ENV_AUTH_TOKEN);
        if (authToken != null) {
            result.setProperty(AUTH_TOKEN_PROPERTY, authToken);
        }
        
        return result;
    }
    
    /**
     * Parse a URI from a string value - prepending the default scheme and
     * removing details unused by codestation.
     * @param uri String that represents the URI to be parsed
     * @return a newly allocated URI
     */
    protected URI parseUri(String uri) {
        Matcher matcher = URI_PATTERN.matcher(uri);
        
        if (matcher.matches()) {
            String scheme = matcher.group(1);
            String host = matcher.group(2);
            String port = matcher.group(3);
            
            scheme = ((scheme == null) ? null : scheme.trim());
            if ((scheme == null) || (scheme.length() == 0)) {
                scheme = "http";
            }
            
            String authority = host;
            if (port != null) {
                authority += ":" + port;
            }
            
            try {
                // Path, query and fragment are passed as null, so the result carries only scheme
                // and authority. A trailing slash in the input is dropped.
                URI result = new URI(scheme, authority, null, null, null);
                return result;
            }
            catch (URISyntaxException e) {
                throw new RuntimeException("invalid url: " + uri, e);
            }
        }
        else {
            throw new RuntimeException("invalid url: " + uri);
        }
    }

    /**
     * Build a CodestationFacade object based on the current state of this builder.
     * @return CodestationFacade with the current settings of this builder.
     */
    public CodestationFacade build() {
        // Defaults are applied to local copies, so the builder's own settings stay unchanged by
        // build(). The exception is authToken, which is a field.
        File localRepoDir = this.localRepoDir;
        File l1CacheDir = this.l1CacheDir;
        File l2CacheDir = this.l2CacheDir;
        File workingDir = this.workingDir;
        Logger log = this.log;
        long l1TimeToLive = this.l1TimeToLive;
        int protocolVersion = this.protocolVersion;
        int timeout = this.timeout;
        int timeoutRetryCount = this.timeoutRetryCount;
        
        // Negative values are clamped to 0. A timeout of 0 leaves the request factory on its own
        // default, while the facade still receives 0.
        if (timeout < 0) {
            timeout = 0;
        }
        
        if (timeoutRetryCount < 0) {
            timeoutRetryCount = 0;
        }
        
        if (guestAuth) {
            // This assigns the field, so guest mode replaces any configured token, and the
            // replacement persists for later builds.
            authToken = "Guest-Auth";
        }
        
        // This check runs before any factory, cache or repository is created. Guest mode passes it
        // because it sets a token.
        if ((credentials == null) && (authToken == null)) {
            throw new NoCredentialsException("No Codestation credentials have been supplied");
        }

        BasicRequestFactoryBuilder factoryBuilder = new BasicRequestFactoryBuilder();
        factoryBuilder.setLog(log);
        
        if (timeout > 0) {
            factoryBuilder.setTimeout(timeout);    
        }
        
        // A token takes precedence: credentials reach the request factory only when no token is
        // set. The client receives the token instead.
        if (authToken == null) {
            factoryBuilder.setCredentials(credentials);
        }
        factoryBuilder.setNoCheckCertificate(noCheckCertificate);

        ProxySetupBuilder proxyBuilder = this.getProxySetupBuilder();
        // The proxy is applied only when the proxy builder reports it is buildable. Otherwise the
        // factory is built without one.
        if (proxyBuilder.isBuildable()) {
            ProxySetup proxySetup = proxyBuilder.build();
            factoryBuilder.setProxySetup(proxySetup);
        }
        
        RequestFactory factory = factoryBuilder.build();
        
        if (localRepoDir == null) {
            localRepoDir = this.defaultRepoDir;
        }
        
        if (l1CacheDir == null) {
            l1CacheDir = this.defaultCacheDir;
        }
        
        if (workingDir == null) {
            workingDir = DEFAULT_WORKING_DIR;
        }
        
        if (log == null) {
            // When no logger was set, this default writes to standard output.
            log = new MicroLogger(System.out, 2);
        }
        
        // A negative time-to-live becomes Long.MAX_VALUE, so cached entries are kept indefinitely.
        // Zero falls back to three days.
        if (l1TimeToLive < 0) {
            l1TimeToLive = Long.MAX_VALUE;
        }
        else if (l1TimeToLive == 0) {
            l1TimeToLive = DEFAULT_TIME_TO_LIVE;
        }
        
        // Zero or negative protocol versions, including the unset default, become the latest.
        if (protocolVersion <= 0) {
            protocolVersion = CodestationConstants.LATEST_PROTOCOL;
        }
        
        CodestationClient client = new CodestationClient(
            this.server, factory, this.authToken, log, protocolVersion);
        
        for (int i = 0; i < this.backupServerList.size(); ++i) {
            URI backupServerURI = this.backupServerList.get(i);
            client.addBackupServer(backupServerURI);
        }
        
        LocalRepository repo = new LocalRepository(localRepoDir, log);
        
        CodestationCache l1Cache =
                new CodestationCache(ArtifactSource.L1_CACHE, l1CacheDir, l1TimeToLive, log);
        CodestationCache l2Cache = null;
        // The L2 cache is optional and created only when a directory was configured. It shares the
        // L1 time-to-live.
        if (l2CacheDir != null) {
            l2Cache =
                    new CodestationCache(ArtifactSource.L2_CACHE, l2CacheDir, l1TimeToLive, log);
        }

        return new CodestationFacade(
            client, repo, l1Cache, l2Cache, log, workingDir,
            offline, fallbackOffline, force, noCache, noVerify, suppressBoms,
            verbose, includeDirsAndSymlinks,
            includePermissions, includeOwner, includeGroup, preserveTimestamps,
            useNativeCopy, nativeCopyCommand, timeout, timeoutRetryCount);
    }

    /**
     * Lists only a subset of the settings. Credentials and the auth token are not included.
     */
    @Override
    public String toString() {
        String NL = System.getProperty("line.separator");
        StringBuffer sb = new StringBuffer();
        
        sb.append("server: ").append(this.server).append(NL);
        sb.append("noCheckCertificate: ").append(this.noCheckCertificate).append(NL);
        sb.append("localRepoDir: ").append(this.localRepoDir).append(NL);
        sb.append("cacheDir: ").append(this.l1CacheDir).append(NL);
        sb.append("workingDir: ").append(this.workingDir).append(NL);
        sb.append("cacheTimeToLive: ").append(this.l1TimeToLive).append(NL);
        sb.append("noCache: ").append(this.noCache).append(NL);
        sb.append("noVerify: ").append(this.noVerify).append(NL);
        sb.append("offline: ").append(this.offline).append(NL);
        sb.append("force: ").append(this.force).append(NL);
        
        return sb.toString();
    }
}
