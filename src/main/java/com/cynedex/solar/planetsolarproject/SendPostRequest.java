package com.cynedex.solar.planetsolarproject;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a JSON body to a url off the UI thread and hands the server's reply to the listener on
 * the UI thread. Called as execute(url, body).
 */
class SendPostRequest extends AsyncTask<String, Void, String> {

    interface TaskListener {
        void onFinished(String result);
    }

    private final TaskListener taskListener;

    SendPostRequest(TaskListener listener) {
        taskListener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(params[1].getBytes("UTF-8"));
            out.close();
            String reply = readAll(connection.getInputStream());
            connection.disconnect();
            return reply;
        } catch (IOException e) {
            // The same reply UploadService falls back to, so callers take their error branch.
            return "{'error' : true, 'message' : 'Connection Error'}";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        taskListener.onFinished(result);
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        copy(in, reply);
        return reply.toString("UTF-8");
    }

    /** Copies the stream to its end and closes it. */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        in.close();
    }
}
