/*
 * Stand-in replacement for the maker's library class com.torrotix.commons.util.processes.Processes,
 * which cannot be had. Drains a process's output streams on background threads.
 */
package com.torrotix.commons.util.processes;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;

public class Processes {

    public Future<String> getErrorStringFuture(Process process) {
        return drain(process.getErrorStream());
    }

    public Future<String> getOutputStringFuture(Process process) {
        return drain(process.getInputStream());
    }

    private static Future<String> drain(InputStream in) {
        return CompletableFuture.supplyAsync(() -> {
            try (InputStream stream = in) {
                return IOUtils.toString(stream, Charset.defaultCharset());
            }
            catch (java.io.IOException e) {
                throw new CompletionException(e);
            }
        });
    }
}
