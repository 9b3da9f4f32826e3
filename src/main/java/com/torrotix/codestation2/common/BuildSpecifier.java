package com.torrotix.codestation2.common;

import java.util.Map;

/**
 * Specifies a build life as expected by Codestation.  An instance of this abstract class is
 * necessary in order to obtain a {@link BuildLifeRef}.  To obtain such an object, use one of
 * the static {@link #newInstance(Long) newInstance()} methods, or one of the constant instances.
 * All implementions of this class produce instances that are immutable, and thus thread-safe.
 * 
 */
@SuppressWarnings("serial")
public abstract class BuildSpecifier {
    
    /**
     * The constant instance of this class that represents the latest build life start, as
     * specified by Codestation.
     */
    public static final BuildSpecifier LATEST;
    
    /**
     * Returns an instance of this class that represents the build life with the given ID.
     * 
     * @param id    the ID of the build life
     * 
     * @return    an instance of this class
     */
    public static BuildSpecifier newInstance(Long id) {
        BuildSpecifier result;
        // A null ID means no particular build life, so the shared LATEST constant is returned
        // instead of a new object.
        if (id == null) {
            result = LATEST;
        }
        else {
            result = new BuildLifeIdSpecifier(id);
        }
        
        return result;
    }
    
    /**
     * Returns an instance of this class that represents the build life with the given stamp pattern and status.
     * 
     * @param stampPattern    the pattern that will be used to match the stamp of the build life
     * @param status          the status of the build life
     * 
     * @return an instance of this class
     */
    public static BuildSpecifier newInstance(String stampPattern, String status) {
        // This is the three-argument form with no label, so passing two nulls also yields LATEST.
        return newInstance(stampPattern, status, null);
    }
    
    /**
     * Returns an instance of this class that represents the build life with the given stamp pattern, status, and label.
     * @param stampPattern the pattern that will be used to match the stamp of the build life
     * @param status the status of the build life
     * @param label the label of the build life
     * @return an instance of this class
     */
    public static BuildSpecifier newInstance(String stampPattern, String status, String label) {
        BuildSpecifier result;
        // LATEST is returned only when all three values are null; any one non-null value gives a
        // StampStatusLabelSpecifier.
        if (status == null && stampPattern == null && label == null) {
            result = LATEST;
        }
        else {
            result = new StampStatusLabelSpecifier(stampPattern, status, label);
        }
        
        return result;
    }
    
    /**
     * Add parameters representing this specifier to the given map.  The keys and values of the
     * map will be strings.
     * 
     * @param params    the map to add parameters to
     */
    public abstract void addRequestParameters(Map<String, String> params);
    
    static {
        // LATEST is created once in this static block and shared by every caller of newInstance.
        LATEST = new BuildSpecifier() {
            public String toString() {
                return "LATEST";
            }
            
            public void addRequestParameters(Map<String, String> params) {
                // LATEST deliberately adds no parameters, so a request built from it names no
                // build life at all.
                return;
            }
        };
    }
}
