/*
 * Sends each ArtModel as a text field of one multipart form POST and parses the whole answer as a
 * JSON object. The call runs synchronously on the calling thread, waiting up to 60 s for each
 * read, so it must be made off Android's main thread.
 */
package com.garralia.cuteandpaste.utils;

import com.garralia.cuteandpaste.pbemodels.ArtModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Posts form fields as a multipart request and returns the JSON object the server answers with. */
public class FileUploader {
    private final OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    public JSONObject upload(String url, List<ArtModel> data) throws IOException, JSONException {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (ArtModel model : data)
            body.addFormDataPart(model.getKey(), model.getValue());
        Request request = new Request.Builder().url(url).post(body.build()).build();
        // The response is closed on return or throw; a non-2xx status throws IOException with its
        // code, and a body that isn't a JSON object throws JSONException.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful())
                throw new IOException("HTTP " + response.code() + " from " + url);
            return new JSONObject(response.body().string());
        }
    }
}
