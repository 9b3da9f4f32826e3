/*
 * An HttpRequest that can also carry multipart body parts, given either as string content or as a
 * file that must exist.
 */
package com.torrotix.codestation2.client.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public interface PostRequest extends HttpRequest {
    void addStringMultiPart(String name, String content);

    void addFileMultiPart(String name, File file) throws FileNotFoundException;

    HttpResponse execute() throws IOException;
}
