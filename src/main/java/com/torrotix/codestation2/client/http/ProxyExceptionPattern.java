/*
 * Turns a nonProxyHosts-style list such as "localhost|*.local" into compiled patterns that test
 * whether a URI's host is excepted from the proxy. The list is split on '|' and blank entries are
 * dropped. Each entry is translated so that only '*' keeps a special meaning, any run of
 * characters, while the other regex metacharacters are escaped. A pattern must match the whole
 * host, not just part of it.
 */
package com.torrotix.codestation2.client.http;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ProxyExceptionPattern {
    /*
     * Fields
     */
    private final Pattern pattern;
    
    /*
     * Methods
     */
    
    public static List<ProxyExceptionPattern> newExceptionList(String exceptionList) {
        if (exceptionList == null) {
            throw new NullPointerException("exceptionList");
        }
        
        // Blank entries, as produced by "a||b" or a trailing '|', are skipped, so an all-blank
        // list yields an empty list.
        String[] exceptions = exceptionList.split("\\|");
        List<ProxyExceptionPattern> result = new ArrayList<ProxyExceptionPattern>();
        
        for (int i = 0; i < exceptions.length; i++) {
            String exception = exceptions[i].trim();
            
            if (exception.length() > 0) {
                ProxyExceptionPattern p = new ProxyExceptionPattern(exception);
                result.add(p);
            }
        }
        
        return result;
    }
    
    /**
     * Translates a nonProxyHosts pattern into a matching Java regular expression.
     * These patterns are similar to regular expressions, but with some differences.
     */
    static String translate(String exception) {
        // first escape characters that have special meaning in
        // java regular expressions
        exception = exception.replaceAll("\\\\", "\\\\\\\\"); // backslash
        // This escape and the ones after it run after the backslash step, so the backslashes they
        // insert are not doubled again.
        exception = exception.replaceAll("\\.", "\\\\.");
        exception = exception.replaceAll("\\+", "\\\\+");
        exception = exception.replaceAll("\\[", "\\\\[");
        exception = exception.replaceAll("\\]", "\\\\]");
        exception = exception.replaceAll("\\^", "\\\\^");
        // The replacement needs an extra escape for '$', because replaceAll reads '$' in a
        // replacement as a group reference.
        exception = exception.replaceAll("\\$", "\\\\\\$");
        exception = exception.replaceAll("\\?", "\\\\?");
        exception = exception.replaceAll("\\{", "\\\\{");
        exception = exception.replaceAll("\\}", "\\\\}");
        exception = exception.replaceAll("\\|", "\\\\|");
        exception = exception.replaceAll("\\(", "\\\\(");
        exception = exception.replaceAll("\\)", "\\\\)");
        
        // convert * into .*
        exception = exception.replaceAll("\\*", ".*");
        
        // The '*' step runs last, so the dot it inserts stays unescaped: "*.local" becomes
        // ".*\.local", which matches "host.local" but not "hostlocal".
        return exception;
    }

    public ProxyExceptionPattern(String exception) {
        // translate the pattern and compile it
        exception = translate(exception);
        pattern = Pattern.compile(exception);
    }
    
    public boolean isExcepted(URI uri) {
        String host = uri.getHost();
        return pattern.matcher(host).matches();
    }
}
