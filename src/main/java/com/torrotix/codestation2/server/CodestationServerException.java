/*
 * Checked exception that carries an integer code along with the usual message and cause. Every
 * constructor needs the code, and getCodestationCode returns it unchanged.
 */
package com.torrotix.codestation2.server;

public class CodestationServerException extends Exception {
    private static final long serialVersionUID = 1L;
    
    int codestationCode;
    
    public CodestationServerException(int codestationCode, String message) {
        super(message);
        this.codestationCode = codestationCode;
    }
    
    /**
     * Throwable(Throwable) sets the message to the cause's toString(), or to null when the cause
     * is null.
     */
    public CodestationServerException(int codestationCode, Throwable cause) {
        super(cause);
        this.codestationCode = codestationCode;
    }
    
    public CodestationServerException(int codestationCode, String message, Throwable cause) {
        super(message, cause);
        this.codestationCode = codestationCode;
    }
    
    public int getCodestationCode() {
        return codestationCode;
    }
}
