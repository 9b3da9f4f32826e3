/*
 * Command-line entry point: it declares every accepted option, loads console and XML command
 * implementations named in two classpath properties files, parses the arguments and runs exactly
 * one command. Control goes from main to the constructor, which loads the commands, and then to
 * run. Run either prints usage or picks console or XML mode by looking for a literal -xml token.
 * parseCommandLine then fills the shared builder and optionValues, and the chosen command is
 * initialized with them and executed. Console mode reports failures as text on standard error,
 * while XML mode writes them as marshalled XML to the output.
 */
package com.torrotix.codestation2.client.cli;

import com.torrotix.codestation2.client.CodestationFacadeBuilder;
import com.torrotix.codestation2.client.cli.exception.CliException;
import com.torrotix.codestation2.client.cli.exception.DependencyConfigNotFoundException;
import com.torrotix.codestation2.client.cli.exception.InvalidCommandLineException;
import com.torrotix.codestation2.client.cli.exception.NoSuchCommandException;
import com.torrotix.codestation2.client.cli.exception.TooManyCommandsException;
import com.torrotix.codestation2.client.cli.sos.StreamOfOutputStreams;
import com.torrotix.codestation2.common.xml.CommandError;
import com.torrotix.codestation2.common.xml.CommandOutput;
import com.torrotix.codestation2.common.xml.XmlObjectFactory;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class CodestationCLI {
    /**
     * A classpath resource that maps each console command name to the fully qualified class
     * implementing it. XML_COMMAND_RESOURCE_PATH does the same for XML commands, and the
     * constructor reads both.
     */
    public static final String CONSOLE_COMMAND_RESOURCE_PATH = "com/torrotix/codestation2/client/cli/ConsoleCommandList.properties";
    public static final String XML_COMMAND_RESOURCE_PATH = "com/torrotix/codestation2/client/cli/XmlCommandList.properties";
    
    /**
     * CLIArguments also looks options up by these strings, so changing one changes the flag users
     * must type in both places.
     */
    static final String SERVER_ARG = "server";
    static final String USER_ARG = "user";
    static final String PASS_ARG = "password";
    static final String AUTH_TOKEN_ARG = "authToken";
    static final String GUEST_AUTH_ARG = "guestAuth";
    static final String NO_CERT_ARG = "noCheckCertificate";
    static final String OFFLINE = "offline";
    static final String FALLBACK_OFFLINE = "fallbackToOffline";
    static final String FORCE = "force";
    static final String DEBUG = "debug";
    static final String NO_CACHE = "noCache";
    static final String NO_VERIFY = "noVerify";
    static final String SUPPRESS_BOMS = "suppressBoms";
    static final String XML = "xml";
    
    static final String INCLUDE_DIRS_AND_SYMLINKS = "includeDirsAndSymlinks";
    static final String INCLUDE_PERMISSIONS = "includePermissions";

    /**
     * Options with both a short and a long form are looked up by their short name; the dependency
     * file options pass their long names as literals rather than these constants.
     */
    static final String DIR_ARG = "d";
    static final String DIR_ARG_LONG = "directory";
    static final String DEP_FILE_ARG = "f";
    static final String DEP_FILE_ARG_LONG = "file";
    static final String DEP_FILE_OUTPUT_ARG = "o";
    static final String DEP_FILE_OUTPUT_ARG_LONG = "out";
    static final String PROJ_ARG = "p";
    static final String PROJ_ARG_LONG = "project";
    static final String PROJ_ID_ARG = "pid";
    static final String WF_ARG = "w";
    static final String WF_ID_ARG = "wid";
    static final String WF_ARG_LONG = "workflow";
    static final String PROFILE_ID_ARG = "profile";
    static final String CS_ARG = "cs";
    static final String CS_ARG_LONG = "csproject";
    static final String CS_ID_ARG = "csid";
    static final String SET_ARG = "set";
    static final String MAX_ARG = "max";
    static final String TIMEOUT = "timeout";
    static final String TIMEOUT_RETRY_COUNT = "timeoutRetryCount";
    static final String BL_ARG = "bl";
    static final String BL_ARG_LONG = "buildlife";
    static final String STAMP_ARG = "stamp";
    static final String STATUS_ARG = "status";
    static final String PROTOCOL = "protocol";

    
    /**
     * Built once in the static initializer and shared by every instance. Parsing, usage and help
     * output all read it.
     */
    private final static Options options;
    
    /**
     * Raw arguments kept as given. run scans them for help and -xml tokens before any parsing, and
     * parseCommandLine parses them afterwards.
     */
    private String[] args;

    static {
        Option serverAddress;
        Option username;
        Option password;
        Option guestAuth;
        Option authToken;
        Option workDir;
        Option depFile;
        Option depFileOutput;
        Option noCheckCertificate;
        Option project;
        Option projectId;
        Option workflow;
        Option workflowId;
        Option profileId;
        Option codestationProject;
        Option codestationProjectId;
        Option buildlife;
        Option stamp;
        Option status;
        Option set;
        Option max;
        Option timeout;
        Option timeoutRetryCount;
        Option protocolVersion;
        Option xml;
        Option includeDirsAndSymlinks;
        Option includePermissions;

        Option offline;
        Option fallbackOffline;
        Option force;
        Option debug;
        Option noCache;
        Option noVerify;
        Option suppressBoms;

        {
            // command line arguments
            options = new Options();
            
            // OptionBuilder keeps its settings in static fields and clears them in create. Each
            // option's calls must therefore run in this order and end with create before the next
            // option starts.
            OptionBuilder.withArgName("url"); 
            OptionBuilder.hasArg(); 
            OptionBuilder.withDescription("the URL of the Anthill Server");
            serverAddress = OptionBuilder.create(SERVER_ARG);

            OptionBuilder.withArgName("username"); 
            OptionBuilder.hasArg(); 
            OptionBuilder.withDescription("username for login");
            username = OptionBuilder.create(USER_ARG);

            OptionBuilder.withArgName("password"); 
            OptionBuilder.hasArg(); 
            OptionBuilder.withDescription("password for login");
            password = OptionBuilder.create(PASS_ARG);

            OptionBuilder.withArgName("guestAuth"); 
            // hasArg(false) makes guestAuth a bare flag that takes no value.
            OptionBuilder.hasArg(false); 
            OptionBuilder.withDescription("present if anonymously authenticating as guest");
            guestAuth = OptionBuilder.create(GUEST_AUTH_ARG);

            OptionBuilder.withArgName("authToken"); 
            OptionBuilder.hasArg(); 
            OptionBuilder.withDescription("authentication token for login");
            authToken = OptionBuilder.create(AUTH_TOKEN_ARG);

            OptionBuilder.withArgName("directory"); 
            OptionBuilder.withLongOpt(DIR_ARG_LONG); 
            OptionBuilder.hasArg(); 
            OptionBuilder.withDescription("use this directory as the base directory");
            workDir = OptionBuilder.create(DIR_ARG);

            OptionBuilder.withArgName("dependency_file"); 
            OptionBuilder.withLongOpt("file"); 
            OptionBuilder.hasArg(); 
            OptionBuilder.withDescription("XML dependency configuration file");
            depFile = OptionBuilder.create(DEP_FILE_ARG);
            
            OptionBuilder.withArgName("output_dependency_file"); 
            OptionBuilder.withLongOpt("out"); 
            OptionBuilder.hasArg(); 
            OptionBuilder.withDescription("output a XML dependency configuration file");
            depFileOutput = OptionBuilder.create(DEP_FILE_OUTPUT_ARG);
            
            // The two-argument Option constructor yields a flag without a value; the flags further
            // down are made the same way.
            noCheckCertificate = new Option(NO_CERT_ARG, "trust all certificates");

            OptionBuilder.withArgName("project_name"); 
            OptionBuilder.withLongOpt(PROJ_ARG_LONG); 
            OptionBuilder.hasArg(); 
            OptionBuilder.withDescription("the project");
            project = OptionBuilder.create(PROJ_ARG);
            
            OptionBuilder.withArgName("project_id"); 
            OptionBuilder.hasArg(); 
            OptionBuilder.withDescription("the project identifier");
            projectId = OptionBuilder.create(PROJ_ID_ARG);
            
            OptionBuilder.withArgName("workflow_name"); 
            OptionBuilder.withLongOpt(WF_ARG_LONG); 
            OptionBuilder.hasArg(); 
            OptionBuilder.withDescription("the workflow");
            workflow = OptionBuilder.create(WF_ARG);
            
            OptionBuilder.withArgName("workflow_id"); 
            OptionBuilder.hasArg(); 
            OptionBuilder.withDescription("the workflow identifier");
            workflowId = OptionBuilder.create(WF_ID_ARG);

            OptionBuilder.withArgName("profile_id"); 
            OptionBuilder.hasArg(); 
            OptionBuilder.withDescription("the profile identifier");
            profileId = OptionBuilder.create(PROFILE_ID_ARG);
            
            OptionBuilder.withArgName("codestation_project_name"); 
            OptionBuilder.withLongOpt(CS_ARG_LONG); 
            OptionBuilder.hasArg(); 
            OptionBuilder.withDescription("the codestation project name");
            codestationProject = OptionBuilder.create(CS_ARG);
            
            OptionBuilder.withArgName("codestation_project_id"); 
            OptionBuilder.hasArg(); 
            OptionBuilder.withDescription("the codestation project id");
            codestationProjectId = OptionBuilder.create(CS_ID_ARG);

            OptionBuilder.withArgName("buildlife_id"); 
            OptionBuilder.withLongOpt(BL_ARG_LONG); 
            OptionBuilder.hasArg(); 
            OptionBuilder.withDescription("a buildlife");
            buildlife = OptionBuilder.create(BL_ARG);

            OptionBuilder.withArgName("stamp_pattern"); 
            OptionBuilder.hasArg(); 
            OptionBuilder.withDescription("a stamp pattern");
            stamp = OptionBuilder.create(STAMP_ARG);

            OptionBuilder.withArgName("status_name"); 
            OptionBuilder.hasArg(); 
            OptionBuilder.withDescription("a status name");
            status = OptionBuilder.create(STATUS_ARG);

            OptionBuilder.withArgName("set_name"); 
            OptionBuilder.hasArg(); 
            OptionBuilder.withDescription("a set name");
            set = OptionBuilder.create(SET_ARG);

            OptionBuilder.withArgName("max_count"); 
            OptionBuilder.hasArg(); 
            OptionBuilder.withDescription("a max count for returned build lives");
            max = OptionBuilder.create(MAX_ARG);

            OptionBuilder.withArgName("version"); 
            OptionBuilder.hasArg(); 
            OptionBuilder.withDescription("set the codestation protocol version");
            protocolVersion = OptionBuilder.create(PROTOCOL);
            
            OptionBuilder.withArgName("timeout"); 
            OptionBuilder.hasArg(); 
            OptionBuilder.withDescription("set the network timeout");
            timeout = OptionBuilder.create(TIMEOUT);
            
            OptionBuilder.withArgName("timeoutRetryCount"); 
            OptionBuilder.hasArg(); 
            OptionBuilder.withDescription("set the network timeout retry count");
            timeoutRetryCount = OptionBuilder.create(TIMEOUT_RETRY_COUNT);
            
            offline = new Option(OFFLINE, "use only cached resources, do not contact the server");
            fallbackOffline = new Option(FALLBACK_OFFLINE, "fallback to offline mode if contacting the server fails");
            force = new Option(FORCE, "force the update of any cached resources from the server before using them");
            debug = new Option(DEBUG, "run in debug mode for more information");
            noCache = new Option(NO_CACHE, "do not use the local cache");
            noVerify = new Option(NO_VERIFY, "skip the artifact verification step");
            suppressBoms = new Option(SUPPRESS_BOMS, "suppress creation of BOM files");
            xml = new Option(XML, "input/output is in xml format");
            includePermissions = new Option(INCLUDE_PERMISSIONS, "includes permissions in artifact sets");
            includeDirsAndSymlinks = new Option(INCLUDE_DIRS_AND_SYMLINKS, "includes directories and symlinks in artifact sets");
            
            
            // Registering help and ? lets the parser accept -help and -? as options.
            options.addOption("help", false, "print this message");
            options.addOption("?", false, "print this message");
            options.addOption(serverAddress);
            options.addOption(username);
            options.addOption(password);
            options.addOption(guestAuth);
            options.addOption(authToken);
            options.addOption(workDir);
            options.addOption(depFile);
            options.addOption(depFileOutput);
            options.addOption(noCheckCertificate);
            options.addOption(project);
            options.addOption(projectId);
            options.addOption(workflow);
            options.addOption(workflowId);
            options.addOption(profileId);
            options.addOption(codestationProject);
            options.addOption(codestationProjectId);
            options.addOption(set);
            options.addOption(buildlife);
            options.addOption(stamp);
            options.addOption(status);
            options.addOption(max);
            options.addOption(protocolVersion);
            options.addOption(timeout);
            options.addOption(timeoutRetryCount);
            options.addOption(xml);
            options.addOption(includeDirsAndSymlinks);
            options.addOption(includePermissions);

            // Options in one OptionGroup are mutually exclusive. Passing -force and -offline
            // together makes the parser throw, and parseCommandLine turns that into
            // InvalidCommandLineException.
            OptionGroup updateOptions = new OptionGroup();
            updateOptions.addOption(force);
            updateOptions.addOption(offline);
            updateOptions.addOption(fallbackOffline);
            options.addOptionGroup(updateOptions);

            options.addOption(debug);
            options.addOption(noCache);
            options.addOption(noVerify);
            options.addOption(suppressBoms);
        }
    }
    
    public static void main(String[] args) {
        // Logging is set to ERROR while the commands load; run resets the levels later.
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.ERROR);
        int result = 0;
        try {
            CodestationCLI cli = new CodestationCLI(args);
            result = cli.run(System.in, System.out);
        }
        catch (Exception e) {
            result = 1;
        }
        System.exit(result);
    }
    
    /**
     * Prints usage of command line arguments to stdout.
     * @param options The arguments
     */
    private static void usage(Options options) {
        // HelpFormatter.printHelp writes the option table to System.out.
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("codestation [options] command", options);
    }

    /**
     * Shared state filled by parseCommandLine and then handed to the selected command's
     * initialize, so parsing must finish before a command executes.
     */
    private CodestationFacadeBuilder builder = new CodestationFacadeBuilder();
    
    /**
     * Case-insensitive keys let get and GET name the same command. Properties keys that differ
     * only in case collapse into one entry.
     */
    private Map<String, ConsoleCommand> conCommands = new TreeMap<String, ConsoleCommand>(String.CASE_INSENSITIVE_ORDER);
    
    private Map<String, XmlCommand> xmlCommands = new TreeMap<String, XmlCommand>(String.CASE_INSENSITIVE_ORDER);
    
    /**
     * Receives the command-specific values, such as project, workflow and build life, that
     * readOptionArguments copies from the command line.
     */
    private OptionValues optionValues = new OptionValues();

    /**
     * Both command tables are loaded eagerly by instantiating each listed class through its public
     * no-argument constructor. A single bad entry in either file makes construction throw. A null
     * args array is rejected up front with NullPointerException.
     */
    public CodestationCLI(String[] args) throws Exception {
        if (args == null) {
            throw new NullPointerException("args");
        }
        
        this.args = args;
        
        // A missing resource yields null here, and Properties.load then throws
        // NullPointerException, which fails construction.
        InputStream consoleCommandListIS = CodestationCLI.class.getClassLoader().getResourceAsStream(CodestationCLI.CONSOLE_COMMAND_RESOURCE_PATH);

        Properties consoleCmdListprops = new Properties();
        consoleCmdListprops.load(consoleCommandListIS);
        
        consoleCommandListIS.close();
        
        for (Object key : consoleCmdListprops.keySet()) {
            String keyString = (String) key;
            String value = consoleCmdListprops.getProperty(keyString);
            ConsoleCommand commandObj = null;
            
            try {
                // If the class does not implement ConsoleCommand, the cast throws
                // ClassCastException, which is caught and rethrown like a load failure.
                Class<?> clazz = Class.forName(value);
                commandObj = (ConsoleCommand) clazz.newInstance();
            }
            catch (Exception e) {
                // The failing key and class are printed before rethrowing, because main discards
                // the exception itself.
                System.err.println("Could not load command: " + keyString + " from class: " + value);
                throw e;
            }
            
            conCommands.put(keyString, commandObj);
        }
        
        InputStream xmlCommandListIS = CodestationCLI.class.getClassLoader().getResourceAsStream(CodestationCLI.XML_COMMAND_RESOURCE_PATH);

        Properties xmlCmdListprops = new Properties();
        xmlCmdListprops.load(xmlCommandListIS);
        
        xmlCommandListIS.close();
        
        for (Object key : xmlCmdListprops.keySet()) {
            String keyString = (String) key;
            String value = xmlCmdListprops.getProperty(keyString);
            XmlCommand commandObj = null;
            
            try {
                Class<?> clazz = Class.forName(value);
                commandObj = (XmlCommand) clazz.newInstance();
            }
            catch (Exception e) {
                System.err.println("Could not load command: " + keyString + " from class: " + value);
                throw e;
            }
            
            xmlCommands.put(keyString, commandObj);
        }
    }
    
    /**
     * Returns the process exit status, 0 on success and 1 on failure. Logging is reset so that
     * only loggers under com.torrotix.codestation2 print, at INFO.
     */
    public int run(InputStream in, PrintStream out)
    {
        int result = 0;
        {
            BasicConfigurator.configure();
            Logger.getRootLogger().setLevel(Level.OFF);
            Logger.getLogger("com.torrotix.codestation2").setLevel(Level.INFO);
        }
        // The raw tokens are checked for an exact help or ?, so the bare word help shows usage
        // without parsing. A dashed form such as -help does not match this check and goes through
        // parsing instead.
        if (Arrays.asList(args).contains("help") || Arrays.asList(args).contains("?"))
        {
            // Help combined with -xml is reported as an error with status 1, and the usage text
            // below is still printed.
            if (Arrays.asList(args).contains("-xml")) { 
                System.err.println("The 'help' command is not valid in xml mode"); 
                result = 1;
            }
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("codestation [options] command", options);
        } 
        else 
        {
        	// XML mode is chosen by the exact raw token -xml before parsing. The parsed xml option
        	// separately drives the logger choice and OptionValues.
        	boolean xmlMode=Arrays.asList(args).contains("-xml");
        	if (!xmlMode) {
        		result = runConsoleMode(in, out, result);
        	}
        	else {
            	try {
                    // The wrapper is closed in finally even when runXmlMode throws. An IOException
                    // from creating or closing it is printed and gives status 1.
                    StreamOfOutputStreams sos = new StreamOfOutputStreams(out);
                    try {
                    	result = runXmlMode(in, sos);
                    }
                    finally {
                    	sos.close();
                    }
				} catch (IOException e) {
					e.printStackTrace();
					result = 1;
				}
            }
        }
        return result;
    }

	/**
	 * Returns the incoming result unchanged on success, which is 0 as called from run, and 1 on
	 * any failure. Messages go to standard error.
	 */
	private int runConsoleMode(InputStream in, PrintStream out, int result) {
		try {
            String command = parseCommandLine();
            executeConsoleCommand(command, in, out);
        }
        catch (ParseException e) {
            System.err.println("Parsing failed.  Reason: " + e.getMessage());
            usage(options);
            result = 1;
        }
        catch (Exception e) {
            // Falls back to toString when the message is null or empty, so an exception without a
            // message still prints its class name.
            String msg = StringUtils.defaultIfEmpty(e.getMessage(), e.toString());
            System.err.println("Error: " + msg);
            
            // A stack trace is added only for runtime exceptions with no message, such as a
            // NullPointerException, where the one-line text says little.
            if (e.getMessage() == null && e instanceof RuntimeException) {
                e.printStackTrace(System.err);
            }
            
            result = 1;
        }
		return result;
	}
	
	/**
	 * Any failure, including a bad command line, is written as an XML CommandOutput carrying a
	 * CommandError, so the method returns 0 whether or not the command succeeded. Only an
	 * IOException while writing that error output yields 1.
	 */
	private int runXmlMode(InputStream in, StreamOfOutputStreams out) {
		try {
            String command = parseCommandLine();
            executeXmlCommand(command, in, out);
        }
        catch (Exception e) {
            XmlObjectFactory factory = new XmlObjectFactory();
            String errorOutput;
            try {
                CommandError commandError = factory.newCommandError(e);
                CommandOutput commandOutput = factory.newCommandOutput(commandError);
                errorOutput = factory.marshal(commandOutput);
            }
            catch (Exception e2) {
                // If building or marshalling the error document itself throws, a fixed fatal-error
                // document from the factory is written instead.
                errorOutput = factory.fatalErrorOutput();
            }
            try {
				// The error goes to a stream obtained from out.newStreamIfDirty(), and the
				// PrintStream is closed in finally after its single line is written.
				PrintStream ps = new PrintStream(out.newStreamIfDirty());
                try {
	                ps.println(errorOutput);
                } finally {
	                ps.close();
                }
			} catch (IOException e2) {
					e2.printStackTrace();
					return 1;
			}
        }
		return 0;
	}

    /**
     * Parses the command line arguments and returns the command name.
     */
    private String parseCommandLine() throws IOException, CliException {
        // Besides returning the command name, this fills builder and optionValues, so it must
        // complete before any command is initialized.
        CommandLineParser parser;
        CommandLine line;
        
        try {
            parser = new GnuParser();
            line = parser.parse(options, args);
        }
        catch (ParseException e) {
            // Unknown options, missing option values and conflicting options in the update group
            // all surface here, with the parser's exception as the cause.
            throw new InvalidCommandLineException("Unable to parse command line", e);
        }
        
        CLIArguments arguments = new CLIArguments(line);
        // System properties are applied to the builder before the command-line options. For a
        // setting given both ways, the command-line value is the last one passed.
        builder.configure(System.getProperties());
        arguments.setCodestationFacadeBuildProperties(builder);
        readOptionArguments(line);
        
        // getArgs holds the tokens left after option parsing. For example, -server URL -p app
        // resolve leaves [resolve], because -p consumes app.
        String[] commands = line.getArgs();
        if (commands.length == 0) {
            throw new InvalidCommandLineException("Command not specified");
        }

        if (commands.length > 1) {
            throw new TooManyCommandsException("Only one command may be specified at a time: " + 
                    Arrays.toString(commands));
        }
        
        String result = commands[0];
        return result;
    }

    /**
     * Lookup is case-insensitive through the TreeMap comparator. An unknown name throws
     * NoSuchCommandException carrying that name, and getXmlCommand behaves the same for XML
     * commands.
     */
    private ConsoleCommand getConsoleCommand(String commandName) throws NoSuchCommandException {
        ConsoleCommand command = conCommands.get(commandName);
        if (command == null) {
            throw new NoSuchCommandException(commandName);
        }
        
        return command;
    }
    
    private XmlCommand getXmlCommand(String commandName) throws NoSuchCommandException {
        XmlCommand command = xmlCommands.get(commandName);
        if (command == null) {
            throw new NoSuchCommandException(commandName);
        }
        
        return command;
    }

    /**
     * initialize must precede execute so the command sees the builder and option values populated
     * by parseCommandLine.
     */
    private void executeConsoleCommand(String commandName, InputStream in, PrintStream out) throws Exception {
        ConsoleCommand command = getConsoleCommand(commandName);
        
        command.initialize(builder, optionValues);
        command.execute(in, out);
    }

    /**
     * Follows the same sequence as console mode, but output goes to the StreamOfOutputStreams
     * wrapper.
     */
    private void executeXmlCommand(String commandName, InputStream in, StreamOfOutputStreams out) throws Exception {
        XmlCommand command = getXmlCommand(commandName);
        command.initialize(builder, optionValues);
        command.execute(in, out);
    }

    /**
     * Numeric options use Long.valueOf or Integer.valueOf, so a value like -bl abc throws
     * NumberFormatException, which both run modes report as an error. Options that are absent
     * leave optionValues untouched, except the xml flag, which is always set.
     */
    private void readOptionArguments(CommandLine line) throws IOException, CliException {
        // dependency config file
        if (line.hasOption(CodestationCLI.DEP_FILE_ARG)) {
            String depFileArg = line.getOptionValue(CodestationCLI.DEP_FILE_ARG);
            // A file name of - reads the dependency configuration as text from System.in, not from
            // the stream given to run.
            if ("-".equals(depFileArg)) {
                optionValues.setDepConfig(IO.readText(new InputStreamReader(System.in)));
            }
            else {
                File depFile = new File(depFileArg);
                try {
                    optionValues.setDepConfig(IO.readTextFile(depFile));
                }
                catch (FileNotFoundException e) {
                    // The missing file is reported by absolute path, so -f deps.xml run from /work
                    // names /work/deps.xml.
                    String path = depFile.getAbsolutePath();
                    throw new DependencyConfigNotFoundException("Dependency file \"" + path + "\" not found", e);
                }
            }
        }
        
        // dependency config output file
        if (line.hasOption(CodestationCLI.DEP_FILE_OUTPUT_ARG)) {
            // Only the File is recorded; nothing is written or checked at this point.
            optionValues.setDepConfigOut(new File(line.getOptionValue(CodestationCLI.DEP_FILE_OUTPUT_ARG)));
        }
        
        // project name
        if (line.hasOption(CodestationCLI.PROJ_ARG)) {
            optionValues.setProjectName(line.getOptionValue(CodestationCLI.PROJ_ARG));
        }
        
        // project id
        if (line.hasOption(CodestationCLI.PROJ_ID_ARG)) {
            optionValues.setProjectId(Long.valueOf(line.getOptionValue(CodestationCLI.PROJ_ID_ARG)));
        }
        
        // workflow name
        if (line.hasOption(CodestationCLI.WF_ARG)) {
            optionValues.setWorkflowName(line.getOptionValue(CodestationCLI.WF_ARG));
        }
        
        // workflow id
        if (line.hasOption(CodestationCLI.WF_ID_ARG)) {
            optionValues.setWorkflowId(Long.valueOf(line.getOptionValue(CodestationCLI.WF_ID_ARG)));
        }
        
        // profile id
        if (line.hasOption(CodestationCLI.PROFILE_ID_ARG)) {
            optionValues.setProfileId(Long.valueOf(line.getOptionValue(CodestationCLI.PROFILE_ID_ARG)));
        }
        
        // cs project name
        if (line.hasOption(CodestationCLI.CS_ARG)) {
            optionValues.setCodestationProjectName(line.getOptionValue(CodestationCLI.CS_ARG));
        }
        
        // cs project id
        if (line.hasOption(CodestationCLI.CS_ID_ARG)) {
            optionValues.setCodestationProjectId(Long.valueOf(line.getOptionValue(CodestationCLI.CS_ID_ARG)));
        }
        
        // build life
        if (line.hasOption(CodestationCLI.BL_ARG)) {
            optionValues.setBuildLife(Long.valueOf(line.getOptionValue(CodestationCLI.BL_ARG)));
        }
        
        // stamp 
        if (line.hasOption(CodestationCLI.STAMP_ARG)) {
            optionValues.setStamp(line.getOptionValue(CodestationCLI.STAMP_ARG));
        }
        
        // status 
        if (line.hasOption(CodestationCLI.STATUS_ARG)) {
            optionValues.setStatus(line.getOptionValue(CodestationCLI.STATUS_ARG));
        }
        
        // set name
        if (line.hasOption(CodestationCLI.SET_ARG)) {
            optionValues.setSetName(line.getOptionValue(CodestationCLI.SET_ARG));
        }        
        
        // max count
        if (line.hasOption(CodestationCLI.MAX_ARG)) {
            optionValues.setMaxCount(Integer.valueOf(line.getOptionValue(CodestationCLI.MAX_ARG)));
        }  
        
        // protocol version
        if (line.hasOption(CodestationCLI.PROTOCOL)) {
            // The protocol version is stored here as well as in the builder by CLIArguments.
            optionValues.setProtocolVersion(Integer.valueOf(line.getOptionValue(CodestationCLI.PROTOCOL)));
        }
        
        // timeout
        if (line.hasOption(CodestationCLI.TIMEOUT)) {
            optionValues.setTimeout(Integer.valueOf(line.getOptionValue(CodestationCLI.TIMEOUT)));
        } 
        
        // timeout retry count
        if (line.hasOption(CodestationCLI.TIMEOUT_RETRY_COUNT)) {
            optionValues.setTimeoutRetryCount(Integer.valueOf(line.getOptionValue(CodestationCLI.TIMEOUT_RETRY_COUNT)));
        }
        
        // xml mode
        optionValues.setXmlMode(line.hasOption(XML));
    }
}
