/*
 * Creates GET and POST requests aimed at a given URI.
 */
package com.torrotix.codestation2.client.http;

import java.net.URI;

public interface RequestFactory {
    GetRequest newGetRequest(URI uri);
    PostRequest newPostRequest(URI uri);
}
