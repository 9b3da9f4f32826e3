/*
 * An HttpRequest for GET, with execute re-declared to return the plain HttpResponse.
 */
package com.torrotix.codestation2.client.http;

import java.io.IOException;

public interface GetRequest extends HttpRequest {

    HttpResponse execute() throws IOException;

}
