/*
 * Runs create, upload, URL, download and delete once, in that order, against the service set in
 * cos.properties; args[0] must name an existing local file.
 */
package com.af.api;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * 示例：创建存储桶，上传命令行指定的文件，打印其URL，下载到另一路径并打印内容，最后删除
 */
public class Example {
    public static void main(String[] args) throws Exception {
        COSBucketManage.create("example");
        COSFileManage.upload(args[0], "example.txt", "example");
        System.out.println(COSFileManage.getFileUrl("example.txt", "example"));
        Path copy = Files.createTempFile("example", ".txt");
        COSFileManage.download(copy.toString(), "example.txt", "example");
        System.out.println(Files.readString(copy));
        COSFileManage.delete("example.txt", "example");
    }
}
