/*
 * Copies a source directory into a destination by running an external copy command built from one
 * of two MessageFormat templates, with {0} as the source path and {1} as the destination path.
 * copy creates the destination, asks getNativeCopyCommand for the argument array (built
 * differently when the path separator is a backslash), starts the process and closes its stdin. It
 * then waits for the exit code and logs stderr as an error and stdout only when verbose. A nonzero
 * exit code or a failed output read becomes ProcessException, and interruption becomes
 * InterruptedIOException.
 */
package com.torrotix.codestation2.client.transfer;

import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.commons.util.processes.ProcessException;
import com.torrotix.commons.util.processes.Processes;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.MessageFormat;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;

class NativeFileCopier
    implements FileCopier
{
    /**
     * Template used when timestamps are not preserved; {0} receives the source path and {1} the
     * destination's absolute path.
     */
    private final String nativeCopyCommandTemplate;
    /**
     * Template chosen instead of the plain one when copy is called with preserveTimestamps set.
     */
    private final String nativeCopyCommandPreserveTimestampsTemplate;
    
    NativeFileCopier(final String nativeCopyCommandTemplate,
                     final String nativeCopyCommandPreserveTimestampsTemplate)
    {
        this.nativeCopyCommandTemplate = nativeCopyCommandTemplate;
        this.nativeCopyCommandPreserveTimestampsTemplate = nativeCopyCommandPreserveTimestampsTemplate;
    }
    
    /**
     * @see FileCopier#copy(File, File, Logger, boolean, boolean)
     */
    public void copy(final File src, final File dst, 
                     final Logger logger, 
                     final boolean verbose,
                     final boolean preserveTimestamps)
        throws IOException
    {
        // The mkdirs result is ignored, so an existing destination is not an error; a destination
        // that cannot be created shows up only as a failure of the command itself.
        dst.mkdirs();

        String[] nativeCopyCommand = getNativeCopyCommand(src, dst, preserveTimestamps);
        if (verbose) {
            logger.debug("Executing " + StringUtils.join(nativeCopyCommand, " "));
            logger.debug(nativeCopyCommand.length + " arguments in the command line");
        }

        ProcessBuilder builder = new ProcessBuilder(nativeCopyCommand);
        // An IOException here, for example when the executable cannot be found, leaves the method
        // before any output future exists.
        Process process = builder.start();
        Processes processes = new Processes();

        // Closing stdin gives the child end-of-input at once, so a command that reads input does
        // not wait on it.
        process.getOutputStream().close();
        // Both futures are requested before waitFor; their results are read only after the process
        // has exited.
        Future<String> errorFuture = processes.getErrorStringFuture(process);
        Future<String> outputFuture = processes.getOutputStringFuture(process);

        try {
            // A nonzero exit code throws ProcessException once stderr is logged, as does a failure
            // to read the output.
            int exitCode = process.waitFor();
            try {
                if (verbose) {
                    // stdout is fetched only in verbose mode; otherwise its future is never read.
                    String output = outputFuture.get();
                    if (!StringUtils.isEmpty(output)) {
                        logger.debug(output);
                    }
                }

                // stderr is read and logged at error level on every run, including runs that exit
                // with 0.
                String error = errorFuture.get();
                if (!StringUtils.isEmpty(error)) {
                    logger.error(error);
                }
            }
            catch (ExecutionException e) {
                // A failure reading either stream is wrapped with the exit code, so it is thrown
                // even when the command itself succeeded.
                throw new ProcessException(exitCode, e);
            }
            if (exitCode != 0) {
                throw new ProcessException(exitCode, null);
            }
        }
        catch (InterruptedException e) {
            // Interruption while waiting is rethrown as an IOException subtype so callers handle
            // one exception family; initCause returns Throwable, hence the cast.
            throw (InterruptedIOException) new InterruptedIOException(e.getMessage())
                    .initCause(e);
        }
    }


    private String[] getNativeCopyCommand(final File src, final File dst,
                                          final boolean preserveTimestamps)
    {
        String commandLine = preserveTimestamps ?
                nativeCopyCommandPreserveTimestampsTemplate :
                nativeCopyCommandTemplate;
        // A backslash separator is taken to mean Windows and cmd.exe; every other separator uses
        // the space-split argument array.
        if (File.separatorChar == '\\') {
            return getWindowsNativeCopyCommand(src, dst, commandLine);
        }

        return getNonWindowsNativeCopyCommand(src, dst, commandLine);
    }


    /*
     * The whole command line is passed to cmd.exe via /C, with every quote
     * character doubled.
     */
    private String[] getWindowsNativeCopyCommand(final File src, final File dst, final String commandLine)
    {
        // Paths are substituted into the whole line before any quoting, so quotes in the template
        // must surround the placeholders. Example: copy "{0}" "{1}" with C:\a and C:\b becomes
        // copy "C:\a" "C:\b".
        String tokenReplacedCommandLine = MessageFormat.format(commandLine,
                                                               src.getAbsolutePath(),
                                                               dst.getAbsolutePath());
        // Replace every quote with a doubled quote
        String quoteReplacedCommandLine = tokenReplacedCommandLine.replace("\"", "\"\"");

        // The whole line travels as one argument after /C; continuing the example, it becomes copy
        // ""C:\a"" ""C:\b"".
        return new String[]{"cmd", "/C", quoteReplacedCommandLine};
    }


    private String[] getNonWindowsNativeCopyCommand(final File src, final File dst, final String commandLine)
    {
        String srcPath = src.getAbsolutePath();
        // A directory source gets a trailing slash, e.g. /data/set becomes /data/set/.
        if (src.isDirectory() && !srcPath.endsWith("/")) {
            srcPath += "/";
        }
        // The template is split on single spaces before substitution, so a path containing spaces
        // stays one argument. Example: cp -R {0} {1} becomes [cp, -R, /data/set/, /out].
        String[] commandArgs = commandLine.split(" ");
        for (int i = 0; i < commandArgs.length; i++) {
            commandArgs[i] = MessageFormat.format(commandArgs[i],
                                                  srcPath,
                                                  dst.getAbsolutePath());
        }

        return commandArgs;
    }
}
