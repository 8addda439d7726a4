package com.evtevia.jysoft.powermonitor.base.volley.multipart;

import java.io.File;
import java.util.Map;

/**
 * Interface that enables a Request class to support multi-part request.
 */
public interface MultiPartRequest {

    /**
     * Adds a file upload entry in the multi-part request.
     * @param param The form parameter name.
     * @param file Contains file name and binary content of file.
     */
    public void addFileUpload(String param, File file);
    
    /**
     * Adds a string upload entry in the multi-part request.
     * @param param The form parameter name.
     * @param stringPart Content of the string part.
     */
    public void addStringUpload(String param, String stringPart);
    
    /**
     * Returns stored file uploads.
     * @return Map of file uploads.
     */
    public Map<String, File> getFileUploads();
    
    /**
     * Returns stored string uploads.
     * @return The String uploads.
     */
    public Map<String, String> getStringUploads();
    
}
