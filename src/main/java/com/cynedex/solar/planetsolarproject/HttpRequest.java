/*
 * Builds and sends a single multipart/form-data POST over one HttpURLConnection. The constructor
 * fixes the method, the boundary and the Content-Type. Header fields must come before any form
 * field or file, because the first part written opens the request body. Each part is written
 * straight to that body as it is added. getResponse writes the closing boundary, sends the request
 * and returns the reply text, or throws on any status other than 200.
 */
package com.cynedex.solar.planetsolarproject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * One multipart/form-data POST: header fields first, then form fields and files, then
 * getResponse sends it and returns the reply's text. Every failure is an IOException.
 */
class HttpRequest {

    private static final String LINE_END = "\r\n";

    /**
     * The boundary is built from the clock at construction. It goes into the Content-Type header
     * and also marks every part and the end of the body.
     */
    private final String boundary = "----PlanetSolar" + System.currentTimeMillis();
    private final HttpURLConnection connection;
    private OutputStream request;

    HttpRequest(String requestURL) throws IOException {
        connection = (HttpURLConnection) new URL(requestURL).openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    /**
     * This only works before the first addFormField or addFilePart. Once the body is open the
     * connection is connected, and HttpURLConnection then rejects new request properties.
     */
    void addHeaderField(String name, String value) {
        connection.setRequestProperty(name, value);
    }

    void addFormField(String name, String value) throws IOException {
        writePartHeader("name=\"" + name + "\"", null);
        write(value + LINE_END);
    }

    /**
     * The part's Content-Type comes from the file name's extension, so "site.jpg" gives
     * image/jpeg. When the extension is unknown the guess is null, and writePartHeader then leaves
     * out the Content-Type line. The file's bytes are copied as they are, then a CRLF ends the
     * part.
     */
    void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        writePartHeader("name=\"" + fieldName + "\"; filename=\"" + fileName + "\"",
                URLConnection.guessContentTypeFromName(fileName));
        SendPostRequest.copy(new FileInputStream(uploadFile), request);
        write(LINE_END);
    }

    String getResponse() throws IOException {
        // "--boundary--" marks the end of the multipart body. The body stream must be closed
        // before getResponseCode, which sends the request and waits for the reply.
        write("--" + boundary + "--" + LINE_END);
        request.close();
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("Server returned status " + status);
        }
        String response = SendPostRequest.readAll(connection.getInputStream());
        connection.disconnect();
        return response;
    }

    private void writePartHeader(String disposition, String contentType) throws IOException {
        // Each part starts with "--boundary", a Content-Disposition line and an optional
        // Content-Type line. A blank line then separates the headers from the value, as
        // "--b\r\nContent-Disposition: form-data; name=\"id\"\r\n\r\n4\r\n".
        write("--" + boundary + LINE_END + "Content-Disposition: form-data; " + disposition + LINE_END);
        if (contentType != null) {
            write("Content-Type: " + contentType + LINE_END);
        }
        write(LINE_END);
    }

    private void write(String text) throws IOException {
        // The body is opened by the first write, after every header field has been set.
        if (request == null) {
            request = connection.getOutputStream();
        }
        request.write(text.getBytes("UTF-8"));
    }
}
