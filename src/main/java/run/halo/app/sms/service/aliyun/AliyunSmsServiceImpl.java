/*
 * Sends a verification code through Alibaba Cloud's SMS API when halo.sms.provider is aliyun. Each
 * call builds a fresh client from the aliyun group of SmsProperties and sends one request. Any
 * response code other than OK is turned into an exception carrying the provider's message.
 */
package run.halo.app.sms.service.aliyun;

import com.aliyun.dysmsapi20170525.Client;
import com.aliyun.dysmsapi20170525.models.SendSmsRequest;
import com.aliyun.dysmsapi20170525.models.SendSmsResponse;
import com.aliyun.teaopenapi.models.Config;
import com.aliyun.teautil.models.RuntimeOptions;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Service;

import run.halo.app.sms.properties.AliyunSmsProperties;
import run.halo.app.sms.properties.SmsProperties;
import run.halo.app.sms.service.SmsService;

/**
 * Aliyun Sms Service
 *
 */
@Slf4j
@Service
@ConditionalOnProperty(prefix = "halo.sms", name = "provider", havingValue = "aliyun")
@EnableConfigurationProperties({SmsProperties.class})
@AllArgsConstructor
public class AliyunSmsServiceImpl implements SmsService{

    private final SmsProperties properties;

    @Override
    public void sendSms(String phoneNum, String code) throws Exception {
        AliyunSmsProperties smsProperties = properties.getAliyun();
        // The config and client are rebuilt on every send; nothing is cached between calls.
        Config config = new Config()
                // 您的AccessKey ID
                .setAccessKeyId(smsProperties.getAccessKeyId())
                // 您的RegionId
                .setRegionId(smsProperties.getRegionId())
                // 您的AccessKey Secret
                .setAccessKeySecret(smsProperties.getAccessKeySecret());
        // 访问的域名
        config.endpoint = "dysmsapi.aliyuncs.com";
        Client client = new Client(config);
        // The template must declare a variable named code; for code 123456 the parameter becomes
        // {"code":"123456"}.
        SendSmsRequest sendSmsRequest = new SendSmsRequest()
                .setPhoneNumbers(phoneNum)
                .setSignName(smsProperties.getSignName())
                .setTemplateCode(smsProperties.getTemplateCode())
                .setTemplateParam("{\"code\":\"" + code + "\"}");
        SendSmsResponse smsResponse = client.sendSmsWithOptions(sendSmsRequest, new RuntimeOptions());
        // The comparison ignores case, so OK and ok both count as success; any other value aborts
        // the caller with an Exception.
        if(!smsResponse.getBody().getCode().equalsIgnoreCase("ok")){
            throw new Exception(smsResponse.getBody().getMessage());
        }
    }
}
