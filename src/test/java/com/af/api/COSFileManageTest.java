/*
 * JUnit tests that run COSBucketManage, COSClientManage and COSFileManage against a CosStub
 * process listening on the port from the endpoint setting. Class setup starts that process and
 * creates the shared "test" bucket, and teardown kills it. The process keeps buckets only in
 * memory, so each restart loses them; the authentication test therefore restarts it and calls the
 * setup again to recreate the bucket. All tests share that bucket and the one cached client.
 */
package com.af.api;

import com.sun.net.httpserver.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import static org.junit.Assert.*;

public class COSFileManageTest {
    private static Process stub;

    /**
     * 按README的方式启动替身COS服务，等它开始监听
     */
    private static void startStub(String secretId) throws IOException {
        String port = COSClientManage.CONFIG.getProperty("endpoint").split(":")[1];
        stub = new ProcessBuilder("java", "stubs/CosStub.java", port, secretId).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the child prints its first line, which it does only after binding its
        // socket, so later requests find it listening.
        new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
    }

    @BeforeClass
    public static void start() throws IOException {
        startStub(COSClientManage.CONFIG.getProperty("secretId"));
        COSBucketManage.create("test");
    }

    @AfterClass
    public static void stop() throws InterruptedException {
        stub.destroy();
        stub.waitFor();
    }

    private static File localFile(String text) throws IOException {
        File file = File.createTempFile("local", ".txt");
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * Downloads into a new temp file and returns its text, so a failed download surfaces as the
     * exception thrown by COSFileManage.download.
     */
    private static String downloaded(String webFilePath, String cosStorageName) throws IOException {
        File file = File.createTempFile("download", ".txt");
        COSFileManage.download(file.getPath(), webFilePath, cosStorageName);
        return Files.readString(file.toPath());
    }

    @Test
    public void uploadThenDownload() throws IOException {
        COSFileManage.upload(localFile("local text").getPath(), "dir/a.txt", "test");
        assertEquals("local text", downloaded("dir/a.txt", "test"));
    }

    @Test
    public void uploadByUrlStoresWhatTheUrlServes() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Declares exactly 8 bytes, the length of "web text".
            exchange.sendResponseHeaders(200, 8);
            exchange.getResponseBody().write("web text".getBytes());
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/picture";
        COSFileManage.uploadByUrl(url, "url.txt", "test");
        // The "missing" bucket is never created, so this call must fail with the bucket-missing
        // message.
        RuntimeException e = assertThrows(RuntimeException.class, () -> COSFileManage.uploadByUrl(url, "url.txt", "missing"));
        assertTrue(e.getMessage().startsWith("上传失败，指定的存储桶[missing]不存在"));
        // Port 1 on loopback normally has no listener, so fetching the source fails and
        // uploadByUrl must throw.
        assertThrows(RuntimeException.class, () -> COSFileManage.uploadByUrl("http://127.0.0.1:1/", "url.txt", "test"));
        // The web server is stopped before the download, so the final check proves the bytes came
        // from the stored object, not from a refetch of the URL.
        server.stop(0);
        assertEquals("web text", downloaded("url.txt", "test"));
    }

    @Test
    public void inputStreamToFileKeepsEveryByte() throws Exception {
        byte[] data = new byte[20000];
        // Only the last byte is non-zero, so a copy that dropped or zeroed the final partial
        // buffer would fail the comparison.
        data[19999] = 7;
        File file = COSFileManage.inputStreamToFile(new ByteArrayInputStream(data), "stream.bin");
        // The result must be a file with exactly the given name inside java.io.tmpdir.
        assertEquals(new File(System.getProperty("java.io.tmpdir"), "stream.bin"), file);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void getFileUrlUsesTheFullBucketName() {
        assertEquals("http://test-1250000000.cos.ap-guangzhou.myqcloud.com/a.txt", COSFileManage.getFileUrl("a.txt", "test"));
    }

    @Test
    public void deleteRemovesTheObject() throws IOException {
        COSFileManage.upload(localFile("x"), "gone.txt", "test");
        COSFileManage.delete("gone.txt", "test");
        String noSuchKey = "指定的路径[gone.txt]所对应资源不存在，请检查资源路径";
        assertEquals(noSuchKey, assertThrows(RuntimeException.class, () -> downloaded("gone.txt", "test")).getMessage());
        // Deleting a key that is already gone must fail with the same message as downloading it.
        assertEquals(noSuchKey, assertThrows(RuntimeException.class, () -> COSFileManage.delete("gone.txt", "test")).getMessage());
    }

    @Test
    public void createMakesTheBucketUsable() throws IOException {
        File file = localFile("x");
        // "fresh" does not exist until create runs, so this upload fails first; after create, the
        // same upload must succeed.
        RuntimeException e = assertThrows(RuntimeException.class, () -> COSFileManage.upload(file, "a.txt", "fresh"));
        assertTrue(e.getMessage().startsWith("上传失败，指定的存储桶[fresh]不存在"));
        COSBucketManage.create("fresh");
        COSFileManage.upload(file, "a.txt", "fresh");
    }

    @Test
    public void oneClientFromTheSettings() {
        assertSame(COSClientManage.getCosClient(), COSClientManage.getCosClient());
    }

    @Test
    public void unknownSecretIdFailsAuthentication() throws Exception {
        // Calls the class hooks directly to restart the process with a secretId the client never
        // sends, so every request is rejected; the finally block restores the normal process and
        // the "test" bucket for the other tests.
        stop();
        startStub("AKIDunknown");
        try {
            RuntimeException e = assertThrows(RuntimeException.class, () -> COSFileManage.upload(localFile("x"), "a.txt", "test"));
            assertEquals("鉴权失败，请检查secretId和secretValue的配置", e.getMessage());
        } finally {
            stop();
            start();
        }
    }
}
