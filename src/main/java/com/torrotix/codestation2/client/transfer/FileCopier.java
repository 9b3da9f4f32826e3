/*
 * Copies src to dst, descending into directories, optionally preserving timestamps.
 */
package com.torrotix.codestation2.client.transfer;

import com.torrotix.codestation2.client.util.Logger;

import java.io.File;
import java.io.IOException;

interface FileCopier {
    void copy(File src, File dst, Logger log, boolean verbose, boolean preserveTimestamps) throws IOException;
}
