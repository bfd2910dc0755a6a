/*
 * Checks the multipart upload against a real HTTP server on the loopback interface. The server's
 * handler runs on the server's own thread. It stores the request method, Content-Type header and
 * body in volatile fields, which the test thread then checks, and it answers with whatever code
 * the status field holds. One file larger than 1 MiB is sent twice: first with a 200 answer, where
 * the task must return the body, and then with a 500 answer, where it must return null.
 */
package vaat.techsamvaad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vaat.techsamvaad.upload.FileUploadTask;

@RunWith(RobolectricTestRunner.class)
public class FileUploadTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    /**
     * These fields are volatile because the handler thread writes them and the test thread reads
     * them after the upload returns.
     */
    private volatile String method;
    private volatile String contentType;
    private volatile byte[] body;
    private volatile int status = 200;

    @After
    public void stopServer() {
        // The server is only created inside the test, so it is null if the test failed before that
        // point.
        if (server != null) server.stop(0);
    }

    @Test
    public void fileGoesAsMultipartAndOnlyAnOkAnswerIsReturned() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            method = exchange.getRequestMethod();
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            body = exchange.getRequestBody().readAllBytes();
            byte[] answer = "{\"saved\":1}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";

        // Over 1 MiB, so the file goes in more than one chunk.
        byte[] content = new byte[1024 * 1024 + 300];
        // The filler varies from byte to byte, so a chunk that was dropped, repeated or shifted
        // would change the compared bytes. For example, i=0 gives 7, i=1 gives 38, and i=9 gives
        // 286, which is stored as 30.
        for (int i = 0; i < content.length; i++) content[i] = (byte) (i * 31 + 7);
        File file = folder.newFile("photo.jpg");
        Files.write(file.toPath(), content);

        assertEquals("{\"saved\":1}", upload(file, url));
        assertEquals("POST", method);
        assertEquals("multipart/form-data;boundary=*****", contentType);
        // ISO-8859-1 maps each byte to exactly one character, so string indices here are also byte
        // offsets into body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("--*****\r\n"));
        assertTrue(text.contains("filename=\"photo.jpg\""));
        assertTrue(text.endsWith("\r\n--*****--\r\n"));
        // The part headers end at the first blank line, and the 4 skips that CRLF CRLF, so start
        // is the offset of the file's first byte.
        int start = text.indexOf("\r\n\r\n") + 4;
        assertTrue(Arrays.equals(content, Arrays.copyOfRange(body, start, start + content.length)));
        // The exact length proves that the body has nothing after the file except the closing
        // boundary.
        assertEquals(start + content.length + "\r\n--*****--\r\n".length(), body.length);

        // The same file is sent again, but now the server answers 500, so the task must hand back
        // null instead of the body.
        status = 500;
        assertNull(upload(file, url));
    }

    /**
     * Runs a fresh task for each upload and waits at most 20 seconds for its result, so a hung
     * request fails the test instead of blocking it.
     */
    private static Object upload(File file, String url) throws Exception {
        FileUploadTask task = new FileUploadTask();
        task.setFile(file);
        task.setUploadUrl(url);
        return task.execute().get(20, TimeUnit.SECONDS);
    }
}
