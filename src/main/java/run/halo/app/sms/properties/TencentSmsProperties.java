/*
 * Secret pair, region, application id, sign name and template id for this provider's SMS.
 */
package run.halo.app.sms.properties;

import lombok.Data;

@Data
public class TencentSmsProperties {

    private String secretId;

    private String secretKey;

    private String region;

    private String appId;

    private String signName;

    private String templateId;
}
