/*
 * Carries the settings of one write to the targets given at construction, acts as a Logger that
 * forwards to an optional delegate, and collects the files written for each target. The option
 * flags, filter and duration are stored values that are simply read back. Output recording works
 * only after setOutputPaths supplies a map. addOutputPath then appends each path to its target's
 * list, creating the list on first use and caching it across consecutive calls for the same
 * target. Without a delegate logger, every logging call is dropped.
 */
package com.torrotix.codestation2.client.cache;

import com.torrotix.codestation2.client.util.Logger;
import com.torrotix.codestation2.common.aggregate.PathFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class WriteContext
        implements Logger {

    /*==========================================
     * Properties
     *========================================*/

    Collection<File> targets;
    /**
     * Optional delegate; while it is null, logging calls are dropped.
     */
    Logger logger;
    PathFilter filter;
    boolean verbose;
    boolean verify;
    boolean preserveTimeStamps;
    boolean includeDirsAndSymlinks;
    boolean includePermissions;
    boolean includeOwner;
    boolean includeGroup;
    /**
     * Filled in place by addOutputPath, which puts new lists into it, so the map must accept put;
     * while it is null, output paths are not recorded.
     */
    Map<File, List<File>> outputPaths;
    long duration;

    /**
     * Reference to the target of the previous addOutputPath call; with currOutputPaths, its stored
     * list, it lets a run of calls for one target skip the map lookup.
     */
    File prevTarget;
    List<File> currOutputPaths;

    /*==========================================
     * Constructors
     *========================================*/

    public WriteContext(Collection<File> targets) {
        // Targets are copied into a new list as absolute files, so later changes to the caller's
        // collection are not seen, and relative paths resolve against the current directory as it
        // is now.
        this.targets = new ArrayList<File>(targets.size());
        for (File t: targets) {
            this.targets.add(t.getAbsoluteFile());
        }
    }

    /*==========================================
     * Accessors / Mutators
     *========================================*/

    public Collection<File> getTargets() {
        // Returns the internal list itself, so changes made by the caller alter this context's
        // targets.
        return targets;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public PathFilter getFilter() {
        return filter;
    }

    public void setFilter(PathFilter filter) {
        this.filter = filter;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public boolean isVerify() {
        return verify;
    }

    public void setVerify(boolean verify) {
        this.verify = verify;
    }

    public boolean isPreserveTimeStamps() {
        return preserveTimeStamps;
    }

    public void setPreserveTimeStamps(boolean preserveTimeStamps) {
        this.preserveTimeStamps = preserveTimeStamps;
    }

    public boolean isIncludeDirsAndSymlinks() {
        return includeDirsAndSymlinks;
    }

    public void setIncludeDirsAndSymlinks(boolean includeDirsAndSymlinks) {
        this.includeDirsAndSymlinks = includeDirsAndSymlinks;
    }

    public boolean isIncludePermissions() {
        return includePermissions;
    }

    public void setIncludePermissions(boolean includePermissions) {
        this.includePermissions = includePermissions;
    }

    public boolean isIncludeOwner() {
        return includeOwner;
    }

    public void setIncludeOwner(boolean includeOwner) {
        this.includeOwner = includeOwner;
    }

    public boolean isIncludeGroup() {
        return includeGroup;
    }

    public void setIncludeGroup(boolean includeGroup) {
        this.includeGroup = includeGroup;
    }

    public Map<File, List<File>> getOutputPaths() {
        // The same map passed to setOutputPaths, holding the lists added by addOutputPath.
        return outputPaths;
    }

    public void setOutputPaths(Map<File, List<File>> outputPaths) {
        this.outputPaths = outputPaths;
        // The cached list belongs to the old map.
        this.currOutputPaths = null;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /*==========================================
     * Public Methods
     *========================================*/

    public void addOutputPath(File target, File path) {
        // Null arguments are rejected even when no output map is set, so callers meet the same
        // precondition either way.
        if ((target == null) | (path == null)) {
            throw new NullPointerException();
        }
        if (outputPaths != null) {
            // The cache compares targets by reference, not equals: another File object for the
            // same target falls through to the map lookup, which uses equals and finds the same
            // list. Example: (t1, p1) creates t1's list, (t1, p2) reuses it without a lookup, and
            // (t2, p3) looks up t2 and creates its list.
            if (prevTarget != target || currOutputPaths == null) {
                prevTarget = target;
                currOutputPaths = outputPaths.get(target);
                if (currOutputPaths == null) {
                    currOutputPaths = new ArrayList<File>();
                    outputPaths.put(target, currOutputPaths);
                }
            }
            currOutputPaths.add(path);
        }
    }

    public void trace(String message) {
        // Each logging method here and below forwards to the delegate only when one is set.
        if (logger != null) {
            logger.trace(message);
        }
    }

    public void trace(String message, Throwable cause) {
        if (logger != null) {
            logger.trace(message, cause);
        }
    }

    public void debug(String message) {
        if (logger != null) {
            logger.debug(message);
        }
    }

    public void debug(String message, Throwable cause) {
        if (logger != null) {
            logger.debug(message, cause);
        }
    }

    public void info(String message) {
        if (logger != null) {
            logger.info(message);
        }
    }

    public void info(String message, Throwable cause) {
        if (logger != null) {
            logger.info(message, cause);
        }
    }

    public void warn(String message) {
        if (logger != null) {
            logger.warn(message);
        }
    }

    public void warn(String message, Throwable cause) {
        if (logger != null) {
            logger.warn(message, cause);
        }
    }

    public void error(String message) {
        if (logger != null) {
            logger.error(message);
        }
    }

    public void error(String message, Throwable cause) {
        if (logger != null) {
            logger.error(message, cause);
        }
    }

    public void fatal(String message) {
        if (logger != null) {
            logger.fatal(message);
        }
    }

    public void fatal(String message, Throwable cause) {
        if (logger != null) {
            logger.fatal(message, cause);
        }
    }
}
