package com.evtevia.jysoft.powermonitor.base.volley.multipart;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * multipart/form-data 请求，返回JSON对象。
 * 构造时传入的参数作为字符串部分发送，addFileUpload 添加的文件作为文件部分发送，由 MultiPartStack 组装请求体。
 */
public class MultiPartJSONObjectRequest extends Request<JSONObject> implements MultiPartRequest {
    private Response.Listener<JSONObject> mListener;
    /**
     * Linked maps keep insertion order, so parts go out in the order added. Reusing a name
     * replaces the earlier part.
     */
    private Map<String, File> mFileUploads = new LinkedHashMap<String, File>();
    private Map<String, String> mStringUploads = new LinkedHashMap<String, String>();

    public MultiPartJSONObjectRequest(int method, String url, Response.Listener<JSONObject> listener,
                                      Response.ErrorListener errorListener, Map<String, String> params) {
        super(method, url, errorListener);
        mListener = listener;
        if (params != null) {
            // Entries are copied, so later changes to params do not reach the request.
            mStringUploads.putAll(params);
        }
    }

    @Override
    public void addFileUpload(String param, File file) {
        mFileUploads.put(param, file);
    }

    @Override
    public void addStringUpload(String param, String stringPart) {
        mStringUploads.put(param, stringPart);
    }

    @Override
    public Map<String, File> getFileUploads() {
        // Returns the live map, which MultiPartStack reads when the request is sent.
        return mFileUploads;
    }

    @Override
    public Map<String, String> getStringUploads() {
        return mStringUploads;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        mListener.onResponse(response);
    }
}
