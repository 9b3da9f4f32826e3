package com.torrotix.codestation2.common.manifest;

import java.util.List;
import java.util.Map;

/**
 * The JSON form of a manifest as ManifestProperties stores it: {"files":[{...}, ...]}.
 */
public class ManifestFormatter {

    private List<Map<String, String>> files;

    public List<Map<String, String>> getFiles() {
        return files;
    }
}
