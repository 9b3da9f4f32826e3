/*
 * Holds the error-code strings exchanged with the back end as constants. Each derived code is
 * built by inherit as "Name:Parent", so a code carries its whole ancestry from most specific to
 * root. For example, NO_SUCH_COMMAND becomes "NoSuchCommand:InvalidCommandLine:ClientError". A
 * parent must be declared above its children, or the compiler rejects the forward reference.
 */
package com.torrotix.codestation2.common.error;

/**
 * Error codes that are sent back by the Server/CodeStation back-end
 */
public final class ErrorCode {
    // Generic Codes
    public static final String GENERAL_FAILURE = "GeneralFailure";
    /**
     * A root code with no parent; every server-side code below ends with ":ServerError".
     */
    public static final String SERVER_ERROR = "ServerError";

    // Server Error Codes
    public static final String INVALID_CREDENTIALS =
        inherit("InvalidCredentials", SERVER_ERROR);

    public static final String PROJECT_INFO_NOT_FOUND =
        inherit("ProjectInfoNotFound", SERVER_ERROR);

    public static final String BUILD_LIFE_NOT_FOUND =
        inherit("BuildLifeNotFound", SERVER_ERROR);

    public static final String INVALID_PARAMETERS =
        inherit("InvalidParameters", SERVER_ERROR);

    /**
     * The constant name differs from its wire token, so the value is
     * "InternalServerError:ServerError".
     */
    public static final String SERVER_FAILED =
        inherit("InternalServerError", SERVER_ERROR);

    public static final String ARTIFACTS_NOT_FOUND =
        inherit("ArtifactsNotFound", SERVER_ERROR);

    public static final String REJECTED_PROTOCOL =
        inherit("RejectedProtocolVersion", SERVER_ERROR);

    // Client Error Codes
    public static final String CLIENT_ERROR = "ClientError";

    /**
     * The client root CLIENT_ERROR sits just above, so this value is "InvalidUrl:ClientError".
     */
    public static final String INVALID_URL =
        inherit("InvalidUrl", CLIENT_ERROR);

    public static final String BAD_CREDENTIAL_CRYPTO =
        inherit("InvalidCredentialCrypto", CLIENT_ERROR);

    public static final String FILE_VERIFY_FAILED = 
        inherit("FileVerificationFailed", CLIENT_ERROR);

    public static final String PROJECT_INFO_NOT_CACHED =
        inherit("ProjectInfoNotCached", CLIENT_ERROR);

    public static final String FORBIDDEN_BY_PROXY =
        inherit("ForbiddenByProxy", CLIENT_ERROR);

    public static final String SERVER_NOT_FOUND =
        inherit("ServerNotFound", CLIENT_ERROR);

    public static final String NO_CREDENTIALS =
        inherit("NoCredentials", CLIENT_ERROR);

    public static final String DEPENDENCY_CONFIG_NOT_FOUND =
        inherit("DependencyConfigNotFound", CLIENT_ERROR);

    public static final String INVALID_COMMAND_LINE =
        inherit("InvalidCommandLine", CLIENT_ERROR);

    /**
     * This is a three-level chain, because INVALID_COMMAND_LINE already ends in ":ClientError".
     */
    public static final String NO_SUCH_COMMAND =
        inherit("NoSuchCommand", INVALID_COMMAND_LINE);

    public static final String INVALID_XML_COMMAND =
        inherit("InvalidXmlCommand", INVALID_COMMAND_LINE);

    public static final String TOO_MANY_COMMANDS =
        inherit("TooManyCommands", INVALID_COMMAND_LINE);

    public static final String INVALID_OPTIONS =
        inherit("InvalidOptions", INVALID_COMMAND_LINE);

    /**
     * The result is computed by a method call, so none of the derived codes are compile-time
     * constants. They cannot serve as switch case labels and are not inlined into other classes.
     */
    private static String inherit(String name, String parent) {
        return name + ":" + parent;
    }


    /**
     * Default Constructor.
     */
    private ErrorCode() {}
}
