// Stand-in for xUtils' RequestParams: the string and file parts of a multipart/form-data POST body.
package com.lidroid.xutils.http;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {
    private static final String BOUNDARY = "----xutils-stand-in-boundary-7d4a1f";

    // Each part is {name, String value} or {name, File}, kept in the order added.
    private final List<Object[]> parts = new ArrayList<Object[]>();

    public RequestParams() {
    }

    public void addBodyParameter(String name, String value) {
        parts.add(new Object[] {name, value});
    }

    public void addBodyParameter(String name, File file) {
        parts.add(new Object[] {name, file});
    }

    // Used by com.lidroid.xutils.HttpUtils: sets the content type and writes the multipart body.
    public void writeMultipart(HttpURLConnection connection) throws IOException {
        connection.setDoOutput(true);
        // This stub always sends a multipart body, even when no file part was added, whereas
        // xUtils sends a form-urlencoded body when a request has only string parameters.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        OutputStream out = connection.getOutputStream();
        try {
            for (Object[] part : parts) {
                String name = (String) part[0];
                StringBuilder head = new StringBuilder("--").append(BOUNDARY).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"").append(name).append('"');
                if (part[1] instanceof File) {
                    File file = (File) part[1];
                    head.append("; filename=\"").append(file.getName()).append("\"\r\n")
                            .append("Content-Type: application/octet-stream\r\n\r\n");
                    out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                    Files.copy(file.toPath(), out);
                } else {
                    head.append("\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n");
                    String value = part[1] == null ? "" : (String) part[1];
                    out.write(head.append(value).toString().getBytes(StandardCharsets.UTF_8));
                }
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }
}
