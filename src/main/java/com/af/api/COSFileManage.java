/*
 * Wraps a COS client for file transfer. Each operation fetches the client from COSClientManage,
 * turns the storage name into a bucket name through COSBucketManage.getStandardBucketName, and
 * sends one request for the object key webFilePath. Uploads from a path or from a URL both end in
 * upload(File, ...); the URL route first copies the response body to a temporary file. Service
 * errors for bad credentials and missing buckets, plus missing keys on download and delete, become
 * RuntimeExceptions with a readable message, while other service errors are rethrown unchanged.
 */
package com.af.api;

import com.qcloud.cos.COSClient;
import com.qcloud.cos.exception.CosServiceException;
import com.qcloud.cos.model.GetObjectRequest;
import com.qcloud.cos.model.PutObjectRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class COSFileManage {
    /**
     * 从本地文件上传到COS
     *
     * @param localFilePath  本地文件路径
     * @param webFilePath    上传到COS之后保存的相对路径
     * @param cosStorageName 桶名称
     */
    public static void upload(String localFilePath, String webFilePath, String cosStorageName) {
        // Delegates to the File overload, so both upload forms share its error mapping.
        upload(new File(localFilePath), webFilePath, cosStorageName);
    }

    /**
     * 从指定url文件上传到COS
     *
     * @param fileUrl        指定url文件路径
     * @param webFilePath    上传到COS之后保存的相对路径
     * @param cosStorageName 桶名称
     */
    public static void uploadByUrl(String fileUrl, String webFilePath, String cosStorageName) {
        File tempFile = null;
        try {
            URL url = new URL(fileUrl);
            HttpURLConnection httpUrl = (HttpURLConnection) url.openConnection();
            httpUrl.connect();
            // The name joins the current millisecond time with a fixed .png suffix, such as
            // url_<millis>.png, whatever the content of the response; it is also the temp file's
            // name.
            String uniqueFileName = "url_" + System.currentTimeMillis() + ".png";
            // The whole body is written to disk before the connection is disconnected, and
            // inputStreamToFile closes the response stream itself.
            tempFile = inputStreamToFile(httpUrl.getInputStream(), uniqueFileName);
            httpUrl.disconnect();
            upload(tempFile, webFilePath, cosStorageName);
        } catch (Exception e) {
            // The RuntimeExceptions from upload reach the caller unchanged; any other failure is wrapped.
            throw e instanceof RuntimeException runtimeException ? runtimeException : new RuntimeException("上传失败，无法获取指定的url文件[" + fileUrl + "]", e);
        } finally {
            // Runs after upload returns or throws, so the temp file is removed on success and on
            // failure; the null check covers a failure before the file was created.
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    /**
     * InputStream转文件
     *
     * @param ins  输入流
     * @param name 临时文件名称
     * @return 临时文件
     */
    public static File inputStreamToFile(InputStream ins, String name) throws Exception {
        // The file goes in the JVM temp directory under the given name, and a file already there
        // with that name is deleted first, so callers need distinct names.
        File file = new File(System.getProperty("java.io.tmpdir") + File.separator + name);
        if (file.exists()) {
            file.delete();
        }
        // The caller's input stream is closed here too, even on failure, so it cannot be read again afterwards.
        try (ins; OutputStream os = new FileOutputStream(file)) {
            int bytesRead;
            int len = 8192;
            byte[] buffer = new byte[len];
            // Writes only bytesRead bytes each pass because the last read is usually short: a
            // 20000-byte stream gives reads of 8192, 8192 and 3616, and then -1 ends the loop.
            while ((bytesRead = ins.read(buffer, 0, len)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
        }
        // The caller owns the returned file and must delete it; uploadByUrl does this in its
        // finally block.
        return file;
    }

    /**
     * 从本地文件上传到COS
     *
     * @param localFile      本地文件
     * @param webFilePath    上传到COS之后保存的相对路径
     * @param cosStorageName 桶名称
     */
    public static void upload(File localFile, String webFilePath, String cosStorageName) {
        COSClient cosClient = COSClientManage.getCosClient();

        // 指定文件将要存放的存储桶
        String bucketName = COSBucketManage.getStandardBucketName(cosStorageName);
        PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, webFilePath, localFile);

        try {
            // 上传文件
            cosClient.putObject(putObjectRequest);
        } catch (CosServiceException e) {
            // Only these two codes are mapped, and the new exceptions carry no cause; any other
            // code rethrows e unchanged.
            switch (e.getErrorCode()) {
                case "InvalidAccessKeyId" -> throw new RuntimeException("鉴权失败，请检查secretId和secretValue的配置");
                case "NoSuchBucket" -> throw new RuntimeException("上传失败，指定的存储桶" + "[" + cosStorageName + "]不存在，如果需要，可以调用COSBucketManage.create()进行创建");
                default -> throw e;
            }
        }
    }

    /**
     * 从COS下载到本地文件（注意，会覆盖重名的）
     *
     * @param outputFilePath 输出本地文件路径
     * @param webFilePath    上传到COS之后保存的相对路径
     * @param cosStorageName 桶名称
     */
    public static void download(String outputFilePath, String webFilePath, String cosStorageName) {
        COSClient cosClient = COSClientManage.getCosClient();

        // 创建 File 类，准备下载
        File downFile = new File(outputFilePath);

        // 指定文件所在的存储桶
        String bucketName = COSBucketManage.getStandardBucketName(cosStorageName);
        GetObjectRequest objectRequest = new GetObjectRequest(bucketName, webFilePath);

        try {
            // 下载文件
            cosClient.getObject(objectRequest, downFile);
        } catch (CosServiceException e) {
            // Adds NoSuchKey for a key that is absent from an existing bucket.
            switch (e.getErrorCode()) {
                case "InvalidAccessKeyId" -> throw new RuntimeException("鉴权失败，请检查secretId和secretValue的配置");
                case "NoSuchBucket" -> throw new RuntimeException("上传失败，指定的存储桶" + "[" + cosStorageName + "]不存在，如果需要，可以调用COSBucketManage.create()进行创建");
                case "NoSuchKey" -> throw new RuntimeException("指定的路径[" + webFilePath + "]所对应资源不存在，请检查资源路径");
                default -> throw e;
            }
        }
    }

    /**
     * 获取COS中上传的文件的URL
     *
     * @param webFilePath    上传到COS之后保存的相对路径
     * @param cosStorageName 桶名称
     */
    public static String getFileUrl(String webFilePath, String cosStorageName) {
        COSClient cosClient = COSClientManage.getCosClient();
        String bucketName = COSBucketManage.getStandardBucketName(cosStorageName);
        // Unlike the other operations, no service error mapping is applied here.
        return cosClient.getObjectUrl(bucketName, webFilePath).toString();
    }

    /**
     * 删除COS中上传的文件
     *
     * @param webFilePath    上传到COS之后保存的相对路径
     * @param cosStorageName 桶名称
     */
    public static void delete(String webFilePath, String cosStorageName) {
        COSClient cosClient = COSClientManage.getCosClient();
        try {
            cosClient.deleteObject(COSBucketManage.getStandardBucketName(cosStorageName), webFilePath);
        } catch (CosServiceException e) {
            // Same mapping as download, with a delete-specific message for a missing bucket.
            switch (e.getErrorCode()) {
                case "InvalidAccessKeyId" -> throw new RuntimeException("鉴权失败，请检查secretId和secretValue的配置");
                case "NoSuchBucket" -> throw new RuntimeException("删除失败，指定的存储桶" + "[" + cosStorageName + "]不存在，如果需要，可以调用COSBucketManage.create()进行创建");
                case "NoSuchKey" -> throw new RuntimeException("指定的路径[" + webFilePath + "]所对应资源不存在，请检查资源路径");
                default -> throw e;
            }
        }
    }
}
