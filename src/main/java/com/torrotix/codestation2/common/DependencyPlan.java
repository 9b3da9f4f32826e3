/*
 * Holds the outcome of a dependency planning step: warn and fail flags, an optional conflict
 * message, and two lists of configs, one to skip and one to transfer. The flags can only be
 * switched on, since no method clears them. Both lists keep insertion order and accept duplicates.
 */
package com.torrotix.codestation2.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DependencyPlan implements Serializable {
    private static final long serialVersionUID = 6324632937709033002L;

    private boolean warn = false;
    private boolean fail = false;
    private String conflictMessage = null;
    private List<DependencyConfig> skipList = new ArrayList<DependencyConfig>();
    private List<DependencyConfig> transferList = new ArrayList<DependencyConfig>();

    public DependencyPlan() {
        super();
    }

    public void setWarn() {
        this.warn = true;
    }

    public boolean isWarn() {
        return warn;
    }

    public void setFail() {
        this.fail = true;
    }

    public boolean isFail() {
        return fail;
    }

    public String getConflictMessage() {
        return conflictMessage;
    }

    public void setConflictMessage(String conflictMessage) {
        this.conflictMessage = conflictMessage;
    }

    public void addDependencyToSkip(DependencyConfig depConfig) {
        skipList.add(depConfig);
    }

    public DependencyConfig[] getDependenciesToSkip() {
        // Returns a new array in insertion order; changing it does not alter the plan.
        return skipList.toArray(new DependencyConfig[skipList.size()]);
    }

    public void addDependencyToTransfer(DependencyConfig depConfig) {
        transferList.add(depConfig);
    }

    public DependencyConfig[] getDependenciesToTransfer() {
        return transferList.toArray(new DependencyConfig[transferList.size()]);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Transfers print before skips, and the conflict message is not printed.
        sb.append("Dependency Plan:\n" +
                  "Warn: " + isWarn() + ", " +
                  "Fail: " + isFail() + "\n");

        for (int i = 0; i < transferList.size(); i++) {
            sb.append("Transfer: " + transferList.get(i) + "\n");
        }

        for (int i = 0; i < skipList.size(); i++) {
            sb.append("Skip: " + skipList.get(i) + "\n");
        }


        return sb.toString();
    }
}
