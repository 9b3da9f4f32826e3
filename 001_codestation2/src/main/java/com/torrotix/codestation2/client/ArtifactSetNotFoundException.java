package com.torrotix.codestation2.client;

/**
 * Exception used to indicate when a requested artifact set can not be located.
 */
public class ArtifactSetNotFoundException
extends Exception {
    /**
     * Fixed serial version so serialized instances stay readable across builds that keep the same
     * fields.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     */
    public ArtifactSetNotFoundException() {
        super();
    }

    /**
     * Constructor.
     * @param pMessage exception message.
     */
    public ArtifactSetNotFoundException(String pMessage) {
        super(pMessage);
    }

    /**
     * Constructor.
     * @param pCause another exception.
     */
    public ArtifactSetNotFoundException(Throwable pCause) {
        super(pCause);
    }

    /**
     * Constructor.
     * @param pMessage exception message.
     * @param pCause another exception.
     */
    public ArtifactSetNotFoundException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
