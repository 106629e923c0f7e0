// Stand-in for the app's OAPI backend (test side, runs on the JVM beside Robolectric, never in the app):
// one received request, parsed from its multipart/form-data body.
package com.galbeto.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An OAPI call as the backend stand-in received it: the port it came in on, the method of its path
 * and its form fields in the order they came. File parts are kept apart (name -> file name), as
 * they are not signed.
 */
public class BackendRequest {
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public final int port;
    public final String method;
    public final Map<String, String> fields;
    public final Map<String, String> files;

    BackendRequest(int port, String method, Map<String, String> fields, Map<String, String> files) {
        this.port = port;
        this.method = method;
        this.fields = Collections.unmodifiableMap(fields);
        this.files = Collections.unmodifiableMap(files);
    }

    /** The value of a form field, or null when it was not sent. */
    public String field(String name) {
        return fields.get(name);
    }

    /**
     * Splits a multipart/form-data body on the boundary named in its Content-Type. Bytes are read
     * as ISO-8859-1 (one char per byte) to find the parts, and each value is then decoded as UTF-8.
     */
    static BackendRequest parse(int port, String method, String contentType, byte[] body) {
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, String> files = new LinkedHashMap<>();
        Matcher b = contentType == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (b != null && b.find()) {
            String text = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(Pattern.quote("\r\n--" + b.group(1)))) {
                int split = part.indexOf("\r\n\r\n");
                if (!part.startsWith("\r\n") || split < 0) {
                    continue; // the preamble before the first boundary and the closing "--"
                }
                String headers = part.substring(2, split);
                String value = new String(part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1),
                        StandardCharsets.UTF_8);
                Matcher name = NAME.matcher(headers);
                if (!name.find()) {
                    continue;
                }
                Matcher fileName = FILE_NAME.matcher(headers);
                if (fileName.find()) {
                    files.put(name.group(1), fileName.group(1));
                } else {
                    fields.put(name.group(1), value);
                }
            }
        }
        return new BackendRequest(port, method, fields, files);
    }

    /** One line: the method, then the fields (and file parts as "@name") as JSON. */
    @Override
    public String toString() {
        JsonObject json = new JsonObject();
        fields.forEach(json::addProperty);
        files.forEach((name, file) -> json.addProperty(name, "@" + file));
        return method + " " + GSON.toJson(json);
    }
}
