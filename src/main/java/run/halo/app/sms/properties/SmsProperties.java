/*
 * Binds settings under halo.sms: which provider bean is active, plus code length, timeout and the
 * per-provider credential groups.
 */
package run.halo.app.sms.properties;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

import run.halo.app.sms.constant.SmsProvider;

/**
 * Sms config properties
 *
 */
@Data
@ConfigurationProperties(prefix = "halo.sms", ignoreUnknownFields = true)
public class SmsProperties {
    /**
     * Defaults to local, which matches the local service's matchIfMissing condition.
     */
    private SmsProvider provider=SmsProvider.local;
    private Integer timeout=300;
    private Integer codeLenth=6;
    private AliyunSmsProperties aliyun;
    private TencentSmsProperties tencent;

}
