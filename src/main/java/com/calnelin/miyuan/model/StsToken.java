package com.calnelin.miyuan.model;

/**
 * <p> 描述：阿里云OSS临时凭证
 */
public class StsToken {

    public String accessKeyId; // 凭证中的access Key ID
    public String accessKeySecret; // 凭证中的access Key Secret
    public long expiration; // 凭证的过期时间
    public String requestId;
    /**
     * The key pair is only valid together with this securityToken.
     */
    public String securityToken;
}
