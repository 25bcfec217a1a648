/*
 * Wraps S3-protocol object storage calls. Each public method builds a fresh client from the given
 * OssConfig, performs one operation against the configured bucket, and closes the client before
 * returning. Keys are plain strings that callers compose themselves, and the upload joins path and
 * file name with no separator in between.
 */
package com.quanovio.logplatform.util;

import com.quanovio.plugin.file.oss.OssConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.CommonPrefix;
import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * OSS 文件操作（S3 协议，路径风格），桶与地址取自 OssConfig
 */
public class OssUtils {

    /**
     * Path-style addressing puts the bucket in the URL path instead of the host name, and request
     * checksums are sent only when an operation requires one.
     */
    private static S3Client client(OssConfig ossConfig) {
        return S3Client.builder()
                .endpointOverride(URI.create(ossConfig.getEndpoint()))
                .region(Region.of(ossConfig.getRegion()))
                .credentialsProvider(StaticCredentialsProvider.create(
                        AwsBasicCredentials.create(ossConfig.getAccessKey(), ossConfig.getSecretKey())))
                .forcePathStyle(true)
                .requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED)
                .build();
    }

    /**
     * 上传文件到 path + fileName
     */
    public static void uploadFileByInputStream(String path, String fileName, InputStream inputStream, OssConfig ossConfig) throws IOException {
        // The whole stream is read into memory first, so the request body has a known length; the
        // caller still owns the stream and must close it.
        byte[] bytes = inputStream.readAllBytes();
        try (S3Client s3 = client(ossConfig)) {
            s3.putObject(b -> b.bucket(ossConfig.getBucketName()).key(path + fileName), RequestBody.fromBytes(bytes));
        }
    }

    /**
     * 前缀下一级的“目录”，如 ability/x/
     */
    public static List<String> listObjects(String prefix, OssConfig ossConfig) {
        try (S3Client s3 = client(ossConfig)) {
            // With the slash delimiter, deeper keys fold into common prefixes, each ending in a
            // slash, and only those prefixes are returned, not the files directly under the
            // prefix. The paginator walks every page before the client closes.
            return s3.listObjectsV2Paginator(b -> b.bucket(ossConfig.getBucketName()).prefix(prefix).delimiter("/"))
                    .commonPrefixes().stream().map(CommonPrefix::prefix).collect(Collectors.toList());
        }
    }

    /**
     * 前缀下所有文件的 key
     */
    public static List<String> listFileObjects(String prefix, OssConfig ossConfig) {
        try (S3Client s3 = client(ossConfig)) {
            // Without a delimiter the listing is recursive and returns every object key under the
            // prefix, across all pages.
            return s3.listObjectsV2Paginator(b -> b.bucket(ossConfig.getBucketName()).prefix(prefix))
                    .contents().stream().map(S3Object::key).collect(Collectors.toList());
        }
    }

    /**
     * 删除文件，返回删除个数
     */
    public static int deleteFiles(List<String> keys, OssConfig ossConfig) {
        try (S3Client s3 = client(ossConfig)) {
            // Each key takes its own delete request, and the returned count is the list size
            // rather than a count reported by the server.
            keys.forEach(key -> s3.deleteObject(b -> b.bucket(ossConfig.getBucketName()).key(key)));
        }
        return keys.size();
    }
}
