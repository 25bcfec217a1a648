/* Stand-in for the maker's portal-common library, which is not served: only what the log platform calls. */
package com.quanovio.portalcommon.util;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BiFunction;

public class HttpUtil {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /** POSTs the JSON body with the headers and hands the status and body text to the handler. */
    public static <T> T doPostJson(String url, String json, BiFunction<Integer, String, T> handler,
                                   Map<String, String> headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8));
        headers.forEach(request::header);
        HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        return handler.apply(response.statusCode(), response.body());
    }
}
