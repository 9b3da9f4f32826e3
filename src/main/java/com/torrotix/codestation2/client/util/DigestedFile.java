/*
 * Pairs a file, stored by canonical path, with the digest it is expected to have, and checks its
 * content against that digest. verify() recomputes the digest with the expected algorithm and
 * stores it as the actual digest, which getActualDigest, isVerified and isValid then read.
 * getActualDigest and isValid throw IllegalStateException until verify() has run. Equality and the
 * hash use only the file and the expected digest.
 */
package com.torrotix.codestation2.client.util;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestedFile {
    
    private final File file;
    private final Digest digest;
    private Digest actualDigest;

    public DigestedFile(File file, Digest digest) throws IOException {
        if (file == null) {
            throw new NullPointerException("file");
        }
        if (digest == null) {
            throw new NullPointerException("digest");
        }

        // The canonical form makes two paths naming the same file compare equal; resolving it may
        // throw IOException.
        this.file = file.getCanonicalFile();
        this.digest = digest;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof DigestedFile) {
            DigestedFile that = (DigestedFile) obj;
            result = this.file.equals(that.file) &&
                     this.digest.equals(that.digest);
        }

        return result;
    }

    @Override
    public int hashCode() {
        int hashCode = 29308341;
        hashCode = 381771 * hashCode + this.file.hashCode();
        hashCode = 381771 * hashCode + this.digest.hashCode();
        return hashCode;
    }

    @Override
    public String toString() {
        return this.file.toString() + " (" + this.digest.toString() + ")";
    }

    public File getFile() {
        return this.file;
    }

    public Digest getDigest() {
        return this.digest;
    }

    public Digest getActualDigest() {
        if (actualDigest == null) {
            throw new IllegalStateException("Not verified yet");
        }
        return actualDigest;
    }
    
    public boolean isVerified() {
        return actualDigest != null;
    }

    public boolean isValid() {
        // Calls getActualDigest, so it throws IllegalStateException before verify() has run.
        return this.getDigest().equals(this.getActualDigest());
    }

    public boolean verify()
    throws IOException, NoSuchAlgorithmException {
        String algorithm = this.digest.getAlgorithm();
        // A new digester each call means no reset is needed; an algorithm name the platform does
        // not support raises NoSuchAlgorithmException.
        MessageDigest digester = MessageDigest.getInstance(algorithm);
        IO.digest(this.file, digester);
        // Overwritten on every call, so the state reflects only the most recent verification.
        this.actualDigest = Digest.newInstance(digester);

        return this.digest.equals(this.actualDigest);
    }
}
