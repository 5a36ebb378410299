/*
 * Holds a client, a user id, a file and a handler. Both upload methods go through send, which
 * builds one POST with the file as an octet-stream body.
 */
package com.ralnevan.ww.android.network;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.json.JSONObject;

import java.io.File;

/**
 * Uploads a user's new avatar image: POST users/{id}/avatar with the image bytes; the server
 * answers the image's URL as text, which reaches the handler's onSuccess(String).
 */
public class FileUploadTask {
    private final HttpClient client;
    private final String userId;
    private final File file;
    private final RalnevanJsonHttpResponseHandler handler;

    public FileUploadTask(HttpClient client, String userId, File file,
            RalnevanJsonHttpResponseHandler handler) {
        this.client = client;
        this.userId = userId;
        this.file = file;
        this.handler = handler;
    }

    /** Sends the file; a missing one fails through the handler's onFailure(Throwable). */
    public void upload() {
        // Sends without checking the file first, unlike the other upload method.
        send(handler);
    }

    /**
     * A path that is no local file names an image the server already serves (a badge the user
     * picked): there is nothing to upload, and this handler's onSuccess(JSONObject) keeps it.
     * A local file is sent, its answer going to this handler.
     */
    public void upload(RalnevanJsonHttpResponseHandler responseHandler) {
        if (!file.isFile()) {
            // Called at once on the caller's thread, not posted to the main thread as HttpClient's
            // answers are. The JSON object passed is empty.
            responseHandler.onSuccess(new JSONObject());
            return;
        }
        send(responseHandler);
    }

    private void send(RalnevanJsonHttpResponseHandler responseHandler) {
        final HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        // e.g. user id 42 gives users/42/avatar under the client's host or URL.
        request.setPath("users/" + userId + "/avatar");
        request.setBody(new FileEntity(file, ContentType.APPLICATION_OCTET_STREAM));
        client.send(request, responseHandler);
    }
}
