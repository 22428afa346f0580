/*
 * Builds a bucket's full name by appending the appId from cos.properties, and creates buckets
 * through the shared client from COSClientManage, turning a rejected access key into a readable
 * message.
 */
package com.af.api;

import com.qcloud.cos.exception.CosServiceException;

public class COSBucketManage {
    /**
     * 获取存储桶在COS中的完整名称（桶名称-appId）
     *
     * @param cosStorageName 桶名称
     * @return 完整的存储桶名称
     */
    public static String getStandardBucketName(String cosStorageName) {
        // With appId 1250000000, "test" becomes "test-1250000000"; if appId is missing, the text
        // "null" is appended.
        return cosStorageName + "-" + COSClientManage.CONFIG.getProperty("appId");
    }

    /**
     * 在COS中创建存储桶
     *
     * @param cosStorageName 桶名称
     */
    public static void create(String cosStorageName) {
        try {
            COSClientManage.getCosClient().createBucket(getStandardBucketName(cosStorageName));
        } catch (CosServiceException e) {
            // Only InvalidAccessKeyId is translated; every other service error code is rethrown
            // unchanged.
            switch (e.getErrorCode()) {
                case "InvalidAccessKeyId" -> throw new RuntimeException("鉴权失败，请检查secretId和secretValue的配置");
                default -> throw e;
            }
        }
    }
}
