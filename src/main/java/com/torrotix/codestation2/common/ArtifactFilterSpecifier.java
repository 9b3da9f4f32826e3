/*
 * Holds include and exclude path patterns for selecting artifacts, keeps a pattern added one at a
 * time from sitting in both lists, and renders both lists as comma-joined strings for logging and
 * request parameters.
 */
package com.torrotix.codestation2.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ArtifactFilterSpecifier {
    
    private final List<String> includeList = new ArrayList<String>(); 
    private final List<String> excludeList = new ArrayList<String>();
    
    
    public ArtifactFilterSpecifier() {
    }


    /**
     * Null arrays or lists leave the matching list empty; entries are copied into this object's
     * own lists, so later changes to the caller's array do not affect it.
     */
    public ArtifactFilterSpecifier(String[] includes, String[] excludes) {
        if (includes != null) {
            for (String include : includes) {
                includeList.add(include);
            }
        }
        
        if (excludes != null) {
            for (String exclude : excludes) {
                excludeList.add(exclude);
            }
        }
    }
    
    
    public ArtifactFilterSpecifier(List<String> includes, List<String> excludes) {    
        if (includes != null) {
            includeList.addAll(includes);
        }
        
        if (excludes != null) {
            excludeList.addAll(excludes);
        }
    }

    
    /**
     * Adding a pattern removes its first matching occurrence from the other list, so the newest
     * call decides which list holds it.
     */
    public void addInclude(String includeFilter) {
        includeList.add(includeFilter);
        excludeList.remove(includeFilter);
    }
    
    
    public void addExclude(String excludeFilter) {
        includeList.remove(excludeFilter);
        excludeList.add(excludeFilter);
    } 
    
    
    public String[] getIncludes() {
        return includeList.toArray(new String[includeList.size()]);
    }
    
    
    private String getIncludesString() {
        return arrayToString(getIncludes());
    }
    
    
    public String[] getExcludes() {
        return excludeList.toArray(new String[excludeList.size()]);
    }
    
    
    private String getExcludesString() {
        return arrayToString(getExcludes());
    }

    
    public boolean isIncludingAll() {
        return excludeList.isEmpty() && (includeList.isEmpty() ||
                (includeList.size() == 1 && ("**/*".equals(includeList.get(0)) 
                        || "**\\*".equals(includeList.get(0)))));
    }
    
    
    public String toString() {
        return "includes:" + getIncludesString() + " excludes:" + getExcludesString();
    }
    
    
    public void addRequestParameters(Map<String, String> parameters) {
        parameters.put("includes", getIncludesString());
        parameters.put("excludes", getExcludesString());
    }


    /**
     * Joins with commas and no spaces: [a, b] gives a,b, and an empty array gives no text.
     */
    private String arrayToString(String[] array) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < array.length; i++) {
            sb.append(array[i]);
            if (i < array.length - 1) {
                sb.append(",");
            }
        }
        return sb.toString();        
    }
}
