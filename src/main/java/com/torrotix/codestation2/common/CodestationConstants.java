package com.torrotix.codestation2.common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class exists merely to define an API for codestation. It keeps the magic strings in one place.
 * 
 */
public final class CodestationConstants {

    /***************** URL Parameter Keys ******************************************************/

    public static final String PROJECT_NAME_PARAMETER = "project";

    public static final String WORKFLOW_NAME_PARAMETER = "workflow";

    public static final String PROJECT_ID_PARAMETER = "projectId";

    public static final String WORKFLOW_ID_PARAMETER = "workflowId";

    public static final String CODESTATION_PROJECT_NAME_PARAMETER = "codestationProjectName";

    public static final String PROFILE_ID_PARAMETER = "profile";

    /**
     * The ID key is "codestationProject" with no "Id" suffix, while the name key above is
     * "codestationProjectName"; the two are easy to swap by mistake.
     */
    public static final String CODESTATION_PROJECT_ID_PARAMETER = "codestationProject";

    public static final String CLIENT_ID = "clientId";

    /**
     * These values are the parameter names sent in requests. Renaming a constant only affects Java
     * code, but changing a string changes what the server receives.
     */
    public static final String LIFE_ID_PARAMETER = "life";

    public static final String STAMP_PATTERN_PARAMETER = "stamp";

    public static final String ADDITIONAL_STAMP_PATTERN_PARAMETER = "additionalStamp";

    public static final String STATUS_PARAMETER = "status";

    public static final String LABEL_PARAMETER = "label";

    @Deprecated
    public static final String CONFIG_NAME_PARAMETER = "config";

    public static final String ARTIFACT_SET_PARAMETER = "set";

    public static final String INCLUDES_PARAMETER = "includes";

    public static final String EXCLUDES_PARAMETER = "excludes";

    public static final String MAX_COUNT_PARAMETER = "maxCount";

    /***************** Headers for HTTP requests ***********************************************/

    public static final String MODIFIED_SINCE_HEADER = "If-Modified-Since";

    /***************** Response Codes **********************************************************/
    /*
     * The 400-series codes below deal with the user making mistakes in HTTP requests, getting logged
     * out, or typing the wrong password. The 500-series codes deal with bugs and server-side problems.
     */

    public static final int EMPTY_ARTIFACT_SET_FOUND = 420; // Will occur when a given profile/project/set triplet
                                                            // points to an empty artifact set.

    public static final int PROJECT_INFO_NOT_FOUND = 421; // The specified project(s) aren't found; the user typed an
                                                          // incorrect name/ID or the project was deleted.

    public static final int BUILD_LIFE_NOT_FOUND = 422; // The specified build life isn't found; the user typed an
                                                        // incorrect version stamp/ID or the actual build life entry was
                                                        // deleted.

    public static final int PROJECT_NOT_SPECIFIED = 423; // The server doesn't know which project the client is
                                                         // requesting data for.

    public static final int STAMP_AND_ID_SPECIFIED = 424; // The client specified both a version stamp pattern and a
                                                          // build life ID.

    public static final int PROFILE_AND_CS_PROJECT_SPECIFIED = 425; // The client specified profile and codestation
                                                                    // project IDs, which are mutually exclusive.

    public static final int PROFILE_OR_CS_PROJECT_NOT_SPECIFIED = 426; // The client specified profile ID without a
                                                                       // build life, or specified neither.

    public static final int BUILD_LIFE_AND_CONFIG_NOT_SPECIFIED = 427; // The client specified a configuration ID
                                                                       // without a build life, or specified neither.

    public static final int ARTIFACT_SET_NOT_SPECIFIED = 428; // The client passed in nothing useful for the
                                                              // includes/excludes parameters.

    public static final int ARTIFACT_VERIFY_FAILURE = 550; // Indicates that the client failed to query the server for
                                                           // checksum info on each artifact, so the server verified the
                                                           // files itself.

    public static final int CS_WRONG_VERSION_CODE = 551; // The Warehouse protocol has been incremented; all clients
                                                         // are sent this error code as a final response to ensure
                                                         // they're using a minimum client version.
    
    /***************** The Codestation Authorization ***********************************************/

    public static final String CODESTATION_AUTHORIZATION = "Codestation-Authorization";
    
    
    /***************** The Codestation Protocol Version ********************************************/
    
    public static final String CODESTATION_PROTOCOL_VERSION = "Codestation-Protocol-Version";
    
    
    /*************** Additional Errors ***********************************************************/
    
    public static final String CODESTATION_ERROR_DETAIL = "Codestation-Error-Detail";

    public static final String CODESTATION_GUEST_AUTH = "Guest-Auth";
    
    /****************** The Protocol Versions ******************************************************/
    
    public static final int PROTOCOL_0 = 0;
    
    public static final int PROTOCOL_1 = 1;
    
    public static final int PROTOCOL_2 = 2;
    
    /**
     * This currently equals PROTOCOL_2, the highest version defined here.
     */
    public static final int LATEST_PROTOCOL = PROTOCOL_2;
    
    /***************** etc *********************************************************************/
    
    public static final String FILE_TIMESTAMP_INFO_FILE_NAME =
        "..file-timestamp-info..";
    
    /**
     * The leading dots make these names hidden files on Unix-like systems.
     */
    public static final String SPECIAL_FILE_INFO_FILE_NAME =
        "...torrotix-special-file-info";
    
    public static final String MANIFEST_FILE_INFO_FILE_NAME =
        ".ahs.manifest";
    
    /**
     * A new formatter is returned on every call because SimpleDateFormat keeps mutable state and
     * is not thread-safe. Callers must not share one instance across threads.
     */
    public static final DateFormat newIfModifiedSinceFormatter() {
        // Locale.US keeps day and month names in English whatever the default locale is.
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        // Times are written and parsed in GMT rather than the JVM's default zone.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        
        return formatter;
    }

    /**
     * The class holds only constants and a factory method, so it must never be instantiated.
     */
    private CodestationConstants() {
    }
}
