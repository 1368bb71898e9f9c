/*
 * Access key pair, region, sign name and template code for this provider's SMS.
 */
package run.halo.app.sms.properties;

import lombok.Data;

@Data
public class AliyunSmsProperties {

    private String accessKeyId;

    private String accessKeySecret;

    private String regionId;

    private String signName;

    private String templateCode;
}
