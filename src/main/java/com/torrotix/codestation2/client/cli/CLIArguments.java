/*
 * Copies the global options from a parsed command line onto a CodestationFacadeBuilder. Any
 * builder property whose option is absent is left as it was. The method reads each option by name
 * from the held CommandLine and calls the matching setter. Where two options feed the same setter,
 * the one checked later is the last value passed to the builder.
 */
package com.torrotix.codestation2.client.cli;

import com.torrotix.codestation2.client.CodestationFacadeBuilder;
import com.torrotix.codestation2.client.base.Credentials;
import com.torrotix.codestation2.client.util.MicroLogger;

import java.io.File;

import org.apache.commons.cli.CommandLine;

/**
 * This class exists to simply compartmentalize the code that converts 
 * global arguments (those that apply to more than one console command)
 * on the command line into CodestationFacade builder arguments.
 */
class CLIArguments {
    
    /**
     * The parsed command line supplied by the caller; only setCodestationFacadeBuildProperties
     * reads it.
     */
    private CommandLine line;
    
    
    CLIArguments(CommandLine line) {
        this.line = line;
    }
    
    /**
     * Numeric options are parsed with Integer.parseInt, so a value such as -timeout 5s throws
     * NumberFormatException out of this method.
     */
    void setCodestationFacadeBuildProperties(CodestationFacadeBuilder builder) {
        String username = null;
        String password = null;
        boolean guestAuth = false;
        if (line.hasOption(CodestationCLI.USER_ARG)) {
            username = line.getOptionValue(CodestationCLI.USER_ARG);
        }
        
        if (line.hasOption(CodestationCLI.PASS_ARG)) {
            password = line.getOptionValue(CodestationCLI.PASS_ARG);
        }
        
        if (line.hasOption(CodestationCLI.GUEST_AUTH_ARG)) {
            // Guest login is passed as the fixed token "Guest-Auth". The explicit authToken option
            // is applied below this, so -guestAuth -authToken abc ends with abc as the last token
            // passed.
            builder.setAuthToken("Guest-Auth");
        }
        
        // Credentials are set only when both values are given; -user alice without -password
        // leaves them unset.
        if (username != null && password != null) {
            Credentials cred = new Credentials(username, password);
            builder.setCredentials(cred);
        }
        
        if (line.hasOption(CodestationCLI.AUTH_TOKEN_ARG)) {
            builder.setAuthToken(line.getOptionValue(CodestationCLI.AUTH_TOKEN_ARG));
        }

        if (line.hasOption(CodestationCLI.SERVER_ARG)) {
            builder.setServer(line.getOptionValue(CodestationCLI.SERVER_ARG));
        }
        
        // DIR_ARG is the short name d, and it also matches when the user typed the long form
        // --directory, because both forms resolve to the same Option.
        if (line.hasOption(CodestationCLI.DIR_ARG)) {
            builder.setWorkingDir(new File(line.getOptionValue(CodestationCLI.DIR_ARG)));
        }
        
        MicroLogger log;
        // Debug is checked before xml, so with both present the logger gets threshold 1 with
        // levels printed. Xml alone gives Integer.MAX_VALUE, and neither option gives 2.
        if (line.hasOption(CodestationCLI.DEBUG)) {
            log = new MicroLogger(System.err, 1);
            log.setLogLevelPrinted(true);
        } 
        else if (line.hasOption(CodestationCLI.XML)) {
            log = new MicroLogger(System.err, Integer.MAX_VALUE);
            log.setLogLevelPrinted(false);
        }
        else {
            log = new MicroLogger(System.err, 2);
            log.setLogLevelPrinted(false);
        }
        builder.setLog(log);
        
        if (line.hasOption(CodestationCLI.NO_CERT_ARG)) {
            builder.setNoCheckCertificate(true);
        }
        
        if (line.hasOption(CodestationCLI.OFFLINE)) {
            builder.setOffline(true);
        }
        
        if (line.hasOption(CodestationCLI.FALLBACK_OFFLINE)) {
            builder.setFallbackOffline(true);
        }
        
        if (line.hasOption(CodestationCLI.FORCE)) {
            builder.setForce(true);
        }
        
        if (line.hasOption(CodestationCLI.SUPPRESS_BOMS)) {
            builder.setSuppressBoms(true);
        }
        
        if (line.hasOption(CodestationCLI.NO_CACHE)) {
            builder.setNoCache(true);
        }
        
        if (line.hasOption(CodestationCLI.NO_VERIFY)) {
            builder.setNoVerify(true);
        }
        
        // readOptionArguments also parses the protocol into OptionValues, but this call runs
        // first, so a bad number fails here.
        if (line.hasOption(CodestationCLI.PROTOCOL)) {
            builder.setProtocolVersion(Integer.parseInt(line.getOptionValue(CodestationCLI.PROTOCOL)));
        }
        
        if (line.hasOption(CodestationCLI.TIMEOUT)) {
            builder.setTimeout(Integer.parseInt(line.getOptionValue(CodestationCLI.TIMEOUT)));
        }
        
        if (line.hasOption(CodestationCLI.TIMEOUT_RETRY_COUNT)) {
            builder.setTimeoutRetryCount(Integer.parseInt(line.getOptionValue(CodestationCLI.TIMEOUT_RETRY_COUNT)));
        }
        
        if (line.hasOption(CodestationCLI.INCLUDE_DIRS_AND_SYMLINKS)) {
            builder.setIncludeDirsAndSymlinks(true);
        }
        
        if (line.hasOption(CodestationCLI.INCLUDE_PERMISSIONS)) {
            builder.setIncludePermissions(true);
        }
    }
}
