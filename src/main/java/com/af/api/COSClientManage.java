/*
 * Loads cos.properties from the classpath once, when the class initializes, and builds a single
 * COSClient from it on first request; every caller then shares that client. The region, secretId
 * and secretValue keys are always read. The optional endpoint key sends every request to one fixed
 * host:port over plain http, which is how the tests reach their local process.
 */
package com.af.api;

import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.auth.BasicCOSCredentials;
import com.qcloud.cos.endpoint.EndpointResolver;
import com.qcloud.cos.http.HttpProtocol;
import com.qcloud.cos.region.Region;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class COSClientManage {
    /**
     * 配置文件cos.properties中的配置
     */
    static final Properties CONFIG = new Properties();

    private static COSClient cosClient;

    static {
        // If cos.properties is absent, the stream is null and load throws NullPointerException
        // rather than the UncheckedIOException below; either way, class initialization fails.
        try (InputStream ins = COSClientManage.class.getResourceAsStream("/cos.properties")) {
            CONFIG.load(ins);
        } catch (IOException e) {
            throw new UncheckedIOException("读取配置文件cos.properties失败", e);
        }
    }

    /**
     * 获取COS客户端（首次使用时根据cos.properties创建，之后共用同一个）
     *
     * @return COS客户端
     */
    public static synchronized COSClient getCosClient() {
        // Because the method is synchronized, concurrent first calls build only one client;
        // nothing here ever shuts it down.
        if (cosClient == null) {
            ClientConfig clientConfig = new ClientConfig(new Region(CONFIG.getProperty("region")));
            String endpoint = CONFIG.getProperty("endpoint");
            if (endpoint != null) {
                // 请求改发到指定的host:port（Host头仍为存储桶的域名），走http
                clientConfig.setEndpointResolver(new EndpointResolver() {
                    public String resolveGeneralApiEndpoint(String generalApiEndpoint) {
                        // Both resolvers ignore the computed bucket domain and return the
                        // configured endpoint unchanged.
                        return endpoint;
                    }

                    public String resolveGetServiceApiEndpoint(String getServiceApiEndpoint) {
                        return endpoint;
                    }
                });
                clientConfig.setHttpProtocol(HttpProtocol.http);
            }
            BasicCOSCredentials credentials = new BasicCOSCredentials(CONFIG.getProperty("secretId"), CONFIG.getProperty("secretValue"));
            cosClient = new COSClient(credentials, clientConfig);
        }
        return cosClient;
    }
}
