/* Stand-in for the maker's plugin library, which is not served: only what the log platform calls. */
package com.quanovio.plugin.file.oss;

import lombok.Data;

/** Where the object store is: the settings under oss. */
@Data
public class OssConfig {
    private String endpoint;
    private String region = "us-east-1";
    private String accessKey;
    private String secretKey;
    private String bucketName;
}
