package com.evtevia.jysoft.powermonitor.base.volley.multipart;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * Volley 的 HttpStack：MultiPartRequest 以 multipart/form-data POST 发送（字符串部分UTF-8，文件部分用文件名），
 * 其余请求交给 HurlStack。
 */
public class MultiPartStack extends HurlStack {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        if (!(request instanceof MultiPartRequest)) {
            // Any other request goes through plain HurlStack unchanged.
            return super.performRequest(request, additionalHeaders);
        }
        MultiPartRequest multiPartRequest = (MultiPartRequest) request;
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // RFC6532 mode lets field names and file names carry UTF-8 characters.
        builder.setMode(HttpMultipartMode.RFC6532);
        builder.setCharset(UTF_8);
        for (Map.Entry<String, String> entry : multiPartRequest.getStringUploads().entrySet()) {
            // A null value is sent as an empty text part, not skipped.
            builder.addTextBody(entry.getKey(), entry.getValue() == null ? "" : entry.getValue(),
                    ContentType.create("text/plain", UTF_8));
        }
        for (Map.Entry<String, File> entry : multiPartRequest.getFileUploads().entrySet()) {
            File file = entry.getValue();
            // Each file value must be non-null; its name becomes the part's filename.
            builder.addBinaryBody(entry.getKey(), file, ContentType.APPLICATION_OCTET_STREAM, file.getName());
        }
        HttpEntity entity = builder.build();

        HashMap<String, String> map = new HashMap<String, String>();
        map.putAll(request.getHeaders());
        // Added second, so additionalHeaders win over request headers with the same name.
        map.putAll(additionalHeaders);
        HttpURLConnection connection = createConnection(new URL(request.getUrl()));
        int timeoutMs = request.getTimeoutMs();
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        // Always POST, whatever method the request was built with.
        connection.setRequestMethod("POST");
        for (String headerName : map.keySet()) {
            connection.addRequestProperty(headerName, map.get(headerName));
        }
        // Set after the other headers so it replaces any Content-Type from them. Its value carries
        // the multipart boundary the body uses.
        connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
        OutputStream out = connection.getOutputStream();
        try {
            entity.writeTo(out);
        } finally {
            // Only the output stream is closed; the connection stays open to read the response.
            out.close();
        }

        int responseCode = connection.getResponseCode();
        // -1 means the response was not valid HTTP.
        if (responseCode == -1) {
            throw new IOException("Could not retrieve response code from HttpUrlConnection.");
        }
        BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(
                new ProtocolVersion("HTTP", 1, 1), responseCode, connection.getResponseMessage()));
        BasicHttpEntity body = new BasicHttpEntity();
        InputStream inputStream;
        try {
            inputStream = connection.getInputStream();
        } catch (IOException ioe) {
            // For error statuses getInputStream() throws, so the error body is read instead and
            // still reaches Volley.
            inputStream = connection.getErrorStream();
        }
        body.setContent(inputStream);
        body.setContentLength(connection.getContentLength());
        body.setContentEncoding(connection.getContentEncoding());
        body.setContentType(connection.getContentType());
        response.setEntity(body);
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() != null) {
                // The null key is the status line. For repeated headers only the first value is
                // kept.
                response.addHeader(new BasicHeader(header.getKey(), header.getValue().get(0)));
            }
        }
        return response;
    }
}
