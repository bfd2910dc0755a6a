/*
 * Uploads one file to a set URL as a multipart/form-data POST on an AsyncTask background thread
 * and returns the response body when the status is HTTP 200. setFile and setUploadUrl must be
 * called before the task runs; doInBackground passes its arguments to uploadFile, which ignores
 * them. The body is a single part named uploaded_file, framed by the fixed boundary, with the file
 * copied in chunks of at most 1 MiB. Any exception, or any status other than 200, yields null.
 */
package vaat.techsamvaad.upload;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

// Uploading File to server
public class FileUploadTask extends AsyncTask {

    private HttpURLConnection connection = null;
    private DataOutputStream outputStream = null;
    private String lineEnd = "\r\n";
    private String twoHyphens = "--";
    /**
     * Must match the boundary in the Content-Type header; the part opens with "--" plus the
     * boundary, and the body closes with "--", the boundary, then "--".
     */
    private String boundary = "*****";
    private int bytesRead, bytesAvailable, bufferSize;
    private byte[] buffer;
    /**
     * Caps each read at 1,048,576 bytes; a 2,500,000-byte file whose available() reports the
     * remaining bytes is read as 1,048,576, 1,048,576 and 402,848.
     */
    private int maxBufferSize = 1024 * 1024;
    private int serverResponseCode = 0;
    private File sourceFile = null;
    private String uploadUrl = "";

    /**
     * The file and URL come from the setters, not from params.
     */
    protected String uploadFile(Object... params) {
        try {
            FileInputStream fileInputStream = new FileInputStream(sourceFile);

            URL url = new URL(uploadUrl);
            // Open a HTTP connection to the URL
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true); // Allow Inputs
            connection.setDoOutput(true);
            connection.setUseCaches(false); // Don't use a Cached Copy
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            connection.setRequestProperty("User-Agent", "Techsamvaad");
            connection.setRequestProperty("uploaded_file", sourceFile.getName());

            outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";filename=\"" + sourceFile.getName() + "\"" + lineEnd);
            outputStream.writeBytes("Content-Type: text/plain" + lineEnd);
            // The blank line ends the part headers, so the file bytes follow directly.
            outputStream.writeBytes(lineEnd);

            // available() serves as the size estimate for each chunk.
            bytesAvailable = fileInputStream.available();

            bufferSize = Math.min(bytesAvailable, maxBufferSize); // Create a buffer of the maximum size
            buffer = new byte[bufferSize];

            // Read the file
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);

            // Read file and write contents to output stream
            while (bytesRead > 0) {
                outputStream.write(buffer, 0, bufferSize);

                // Once available() reaches 0 the next read asks for 0 bytes and returns 0, which
                // ends the loop; end of stream returns -1 and ends it too.
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }

            outputStream.writeBytes(lineEnd);
            // The closing delimiter marks the end of the multipart body.
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            fileInputStream.close();
            outputStream.flush();
            outputStream.close();

            // Read response from server
            serverResponseCode = connection.getResponseCode();
            // The status message is requested but its value is discarded.
            connection.getResponseMessage();
            if (serverResponseCode == HttpURLConnection.HTTP_OK) {
                StringBuffer responseData = new StringBuffer();

                InputStream in = new BufferedInputStream(connection.getInputStream());
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines are joined without separators, so line breaks in the response are
                    // dropped.
                    responseData.append(line);
                }
                br.close();
                in.close();

                return responseData.toString();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached after any exception and for every status other than 200.
        return null;
    }

    public void setFile(File file) {
        this.sourceFile = file;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Becomes the AsyncTask result, null when the upload failed or the status was not 200.
        String response = uploadFile(params);

        return response;
    }
}
