/*
 * Uploads one local file to an HTTP endpoint on its own thread as a multipart/form-data POST,
 * followed by an accessId form field, and reports the outcome through FileUploadListener. The
 * constructor parses the URL, start() runs sending(), which resolves the Uri to a file path,
 * streams the request body, and hands a 200 response body to readStream. Listener callbacks run on
 * this upload thread, not on the caller's thread, and a single upload can call both onUploadFinish
 * and onUploadError.
 */
package com.garrera.vmsapp;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileUploadThread extends Thread {
    static final String TAG = "FileUploadThread";
    /**
     * Used both as the error text passed to onUploadError and, wrapped in description tags, as the
     * marker searched for in the server's reply.
     */
    static final String FILE_TOO_BIG = "file too big";
    static final String DESC_SUCCESS = "<description>success</description>";
    static final String DESC_FILE_TOO_BIG = "<description>" + FILE_TOO_BIG + "</description>";

    /**
     * Both callbacks run on the upload thread, so a receiver that updates UI has to switch threads
     * itself.
     */
    public interface FileUploadListener {
        void onUploadFinish(String msg);

        void onUploadError(String msg);
    }

    FileUploadListener mListener = null;
    Uri mUploadFile = null;
    URL mUrl = null;
    String mAccessId = "";

    /**
     * A malformed URL is only logged here, which leaves mUrl null so that sending() later reports
     * "Upload file or URL is null" instead of throwing.
     */
    FileUploadThread(FileUploadListener listener, Uri uploadFile, String url, String accessId) {
        mUploadFile = uploadFile;
        mAccessId = accessId;
        mListener = listener;
        try {
            mUrl = new URL(url);
        } catch (MalformedURLException e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void run() {
        sending();
    }

    void sending() {
        if (mUploadFile == null || mUrl == null) {
            if (mListener != null)
                mListener.onUploadError("Upload file or URL is null");
            return;
        }
        // The Uri is resolved against the application context, and the check below rejects a
        // missing path or a directory before any connection is opened.
        String fileAbsName = FileUtils.getPath(
                VmsApplication.getInstance(),
                mUploadFile);
        File file = new File(fileAbsName);
        String fileName = file.getName();
        HttpURLConnection connection = null;
        FileInputStream fileInputStream = null;
        DataOutputStream dataOutputStream = null;
        // The same boundary must appear in the Content-Type header and between every part of the
        // body, or the server cannot split the form.
        String boundary = "----------2015100787677";
        if (file == null || !file.exists() || !file.isFile()) {
            if (mListener != null)
                mListener.onUploadError("Upload file isn't a file");
            return;
        }
        try {
            fileInputStream = new FileInputStream(file);
            connection = (HttpURLConnection) mUrl.openConnection();
            // Connecting and waiting for the response each fail after 15 seconds, and that failure
            // reaches onUploadError through the catch below.
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);
            dataOutputStream = new DataOutputStream(connection.getOutputStream());
            dataOutputStream.writeBytes("--" + boundary + "\r\n");
            // The file name is encoded as UTF-8 explicitly because writeBytes keeps only the low
            // byte of each char and would garble non-ASCII names.
            dataOutputStream.write(("Content-Disposition: form-data; name=\""
                    + "file" + "\"; filename=\"" + fileName + "\"\r\n").getBytes("UTF-8"));
            dataOutputStream
                    .writeBytes("Content-Type: "
                            + HttpURLConnection.guessContentTypeFromName(file
                            .getName()) + "\r\n");
            dataOutputStream.writeBytes("Content-Transfer-Encoding: binary"
                    + "\r\n");
            // This blank line ends the part headers, so the file bytes come next.
            dataOutputStream.writeBytes("\r\n");
            dataOutputStream.flush();
            // Chunk size is the smaller of available() and 10 KiB; a 25,000-byte file goes out as
            // 10,240, 10,240 and 4,520 bytes.
            int bytesAvailable = fileInputStream.available();
            int maxBufferSize = 10 * 1024;
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];
            // read file and write it into form...
            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            // An empty file gives a zero-length buffer, read returns 0, and the part is sent with
            // no data bytes.
            while (bytesRead > 0) {
                dataOutputStream.write(buffer, 0, bytesRead);
                bytesAvailable = fileInputStream.available();
                if (bytesAvailable <= 0)
                    break;
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            dataOutputStream.flush();
            // The CRLF ends the file data so the next boundary starts on its own line.
            dataOutputStream.writeBytes("\r\n");
            dataOutputStream.flush();
            dataOutputStream.writeBytes("--" + boundary + "\r\n");
            dataOutputStream
                    .writeBytes("Content-Disposition: form-data; name=\"accessId\"");
            dataOutputStream.writeBytes("\r\n");
            dataOutputStream.writeBytes("\r\n");
            // Written with writeBytes, so the access id is expected to be ASCII.
            dataOutputStream.writeBytes(mAccessId);
            dataOutputStream.writeBytes("\r\n");
            // The trailing "--" marks the final boundary and ends the form.
            dataOutputStream.writeBytes("--" + boundary + "--" + "\r\n");
            dataOutputStream.flush();

            // getResponseCode sends the request and blocks for the status, so every body write
            // must be done before this call.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream responseStream = new
                        BufferedInputStream(connection.getInputStream());
                String response = readStream(responseStream);
                Log.d(TAG, "response for upload file: " + response);
                responseStream.close();
                if (mListener != null) {
                    mListener.onUploadFinish(response);
                    // On 200 the body always goes to onUploadFinish first; if it also holds
                    // DESC_FILE_TOO_BIG and the file name does not, onUploadError(FILE_TOO_BIG)
                    // follows.
                    if (response.contains(DESC_FILE_TOO_BIG) && !fileName.contains(DESC_FILE_TOO_BIG))
                        mListener.onUploadError(FILE_TOO_BIG);
                }
            } else {
                String message = connection.getResponseMessage();
                Log.e(TAG, "uploadFile response code is " +
                        responseCode + ". " + message);
                if (mListener != null) {
                    // For any other status, the server's status message is passed to both
                    // callbacks.
                    mListener.onUploadFinish(message);
                    mListener.onUploadError(message);
                }
            }
        } catch (MalformedURLException e) {
            Log.e(TAG, "Failed to upload " + fileAbsName +
                    " " + e.getMessage());
            String error = e.toString();
            if (mListener != null)
                mListener.onUploadError(error);
        } catch (Exception e) {
            Log.e(TAG, "Failed to upload " + fileAbsName +
                    " " + e.getMessage());
            String error = e.toString();
            if (mListener != null)
                mListener.onUploadError(error);
        } finally {
            // Close errors are ignored and the connection is disconnected, so the file and socket
            // are released on both the success and the failure path.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                }
            }
            if (dataOutputStream != null) {
                try {
                    dataOutputStream.close();
                } catch (IOException e) {
                }
            }
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Joins the lines with the line breaks dropped, so a body of "<a>" and "<b>" on two lines
     * becomes "<a><b>". It decodes with the platform default charset, and on an I/O error it logs
     * and returns the text read so far.
     */
    private String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(is));
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                sb.append(line);
            }
        } catch (IOException e) {
            Log.e(TAG, "readStream 1 " + e.toString());
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                    Log.e(TAG, "readStream 1 " + e.toString());
                }
            }
        }
        return sb.toString();
    }
}
