/*
 * Sends a verification code through Tencent Cloud's SMS API when halo.sms.provider is tencent.
 * sendSms builds a generic CommonClient from the tencent property group and posts a SendSms action
 * whose parameter map is serialized to JSON. It then parses the reply into the nested SmsResponse,
 * Response and SendStatusSet classes to find per-number failures.
 */
package run.halo.app.sms.service.tencent;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.tencentcloudapi.common.CommonClient;
import com.tencentcloudapi.common.Credential;
import com.tencentcloudapi.common.profile.ClientProfile;
import com.tencentcloudapi.common.profile.HttpProfile;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.sms.properties.SmsProperties;
import run.halo.app.sms.properties.TencentSmsProperties;
import run.halo.app.sms.service.SmsService;

/**
 * Tencent Sms Service
 *
 */
@Slf4j
@Service
@ConditionalOnProperty(prefix = "halo.sms", name = "provider", havingValue = "tencent")
@EnableConfigurationProperties({SmsProperties.class})
@AllArgsConstructor
public class TencentSmsServiceImpl implements SmsService{
    private final SmsProperties properties;
    @Override
    public void sendSms(String phoneNum, String code) throws Exception {
        TencentSmsProperties smsProperties = properties.getTencent();
        // Credential, profiles and client are set up again on every call; nothing is cached
        // between sends.
        Credential cred =  new Credential(smsProperties.getSecretId(), smsProperties.getSecretKey());
        HttpProfile httpProfile = new HttpProfile();
        httpProfile.setEndpoint("sms.tencentcloudapi.com");
        ClientProfile clientProfile = new ClientProfile();
        clientProfile.setHttpProfile(httpProfile);
        CommonClient client =new CommonClient("sms", "2021-01-11", cred, smsProperties.getRegion(), clientProfile);
        Map<String,Object> params = new HashMap<>();
        // The API takes arrays, so the single number and the single code are each wrapped in
        // one-element sets, and the template's first parameter receives the code.
        params.put("PhoneNumberSet", Collections.singleton(phoneNum));
        params.put("SmsSdkAppId",smsProperties.getAppId());
        params.put("SignName",smsProperties.getSignName());
        params.put("TemplateId",smsProperties.getTemplateId());
        params.put("TemplateParamSet",Collections.singleton(code));
        // The action name and JSON body go to the service chosen when the client was built, and
        // the raw JSON reply comes back as a string.
        String resp = client.call("SendSms",JsonUtils.objectToJson(params));
        SmsResponse smsResponse = JsonUtils.jsonToObject(resp,SmsResponse.class);
        // A missing reply, Response or status list passes silently. Only a status entry whose code
        // is anything other than ok, in any case, raises an Exception with that entry's message.
        if(!ObjectUtils.isEmpty(smsResponse)){
            if(!ObjectUtils.isEmpty(smsResponse.getResponse())){
                if(!CollectionUtils.isEmpty(smsResponse.getResponse().getSendStatusSet())){
                    for(SendStatusSet sendStatusSet:smsResponse.getResponse().getSendStatusSet()){
                        if(!sendStatusSet.getCode().equalsIgnoreCase("ok")){
                            throw new Exception(sendStatusSet.getMessage());
                        }
                    }
                }
            }
        }
    }

    // Top-level JSON wrapper whose Response key holds the result body.
    @Data
    public static class SmsResponse {

        @JsonProperty("Response")
        private Response response;
    }

    @Data
    public static class Response {

        @JsonProperty("RequestId")
        private String requestId;

        /**
         * Holds one entry per phone number sent to; sendSms reads only Code and Message from each
         * entry.
         */
        @JsonProperty("SendStatusSet")
        private List<SendStatusSet> sendStatusSet;
    }

    @Data
    public static class SendStatusSet {

        @JsonProperty("SerialNo")
        private String serialNo;

        @JsonProperty("PhoneNumber")
        private String phoneNumber;

        @JsonProperty("Fee")
        private Integer fee;

        @JsonProperty("SessionContext")
        private String sessionContext;

        @JsonProperty("Code")
        private String code;

        @JsonProperty("Message")
        private String message;

        @JsonProperty("IsoCode")
        private String isoCode;
    }
}
