/*
 * Sends codes through each cloud provider's SDK and checks what the SMS cloud logged, then breaks
 * the key and checks the failure. The outer context selects one provider. The nested class
 * switches halo.sms.provider to the other, so it gets its own context, beans and store, which is
 * why the same phone numbers can be reused there.
 */
package run.halo.app.sms.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.sms.extension.SmsCodeRecord;
import run.halo.app.sms.properties.SmsProperties;

/**
 * Sends through the real SDKs to the stand-in SMS cloud, which README's test command starts
 * with the key id {@code stub-key}.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
    "halo.sms.provider=aliyun", "halo.sms.aliyun.access-key-id=stub-key",
    "halo.sms.aliyun.access-key-secret=secret", "halo.sms.aliyun.region-id=cn-hangzhou",
    "halo.sms.aliyun.sign-name=Sign", "halo.sms.aliyun.template-code=SMS_1",
    "halo.sms.tencent.secret-id=stub-key", "halo.sms.tencent.secret-key=secret",
    "halo.sms.tencent.region=ap-guangzhou", "halo.sms.tencent.app-id=1400000000",
    "halo.sms.tencent.sign-name=Sign", "halo.sms.tencent.template-id=1000"})
class SmsCloudProvidersTest {

    @Autowired
    WebTestClient webClient;

    @Autowired
    ReactiveExtensionClient client;

    @Autowired
    SmsProperties properties;

    static void sendsOnlyWithTheAcceptedKey(WebTestClient webClient,
        ReactiveExtensionClient client, Runnable refuseKey) throws Exception {
        // The log line must show the phone number, the configured sign, a template and parameters
        // containing the stored code; \w+ accepts either provider's template identifier.
        send(webClient, "13700137000").expectStatus().isOk();
        var code = client.fetch(SmsCodeRecord.class, "13700137000").block().getSpec().getCode();
        assertThat(Files.readString(Path.of("stubs/run/sms-cloud.log"))).containsPattern(
            "to 13700137000, sign Sign, template \\w+, parameters .*" + code);

        // The test expects sending to read the properties bean at send time, so changing it in
        // place makes the next send use the refused key; the change lasts for the rest of that
        // context.
        refuseKey.run();
        // A second phone number is used, so the unexpired record from the first send cannot be the
        // cause; a failed send must store no record.
        send(webClient, "13700137001").expectStatus().is5xxServerError().expectBody()
            .jsonPath("$.detail").isEqualTo("The message could not be sent.");
        assertThat(client.fetch(SmsCodeRecord.class, "13700137001").block()).isNull();
    }

    static WebTestClient.ResponseSpec send(WebTestClient webClient, String phone) {
        return webClient.post().uri("/apis/api.halo.run/v1alpha1/sms/anonymous/send")
            .bodyValue(Map.of("phoneNum", phone)).exchange();
    }

    @Test
    void sendsThroughAliyun() throws Exception {
        sendsOnlyWithTheAcceptedKey(webClient, client,
            () -> properties.getAliyun().setAccessKeyId("refused-key"));
    }

    @Nested
    @TestPropertySource(properties = "halo.sms.provider=tencent")
    class Tencent {

        @Autowired
        WebTestClient tencentWebClient;

        @Autowired
        ReactiveExtensionClient tencentClient;

        @Autowired
        SmsProperties tencentProperties;

        @Test
        void sendsThroughTencent() throws Exception {
            sendsOnlyWithTheAcceptedKey(tencentWebClient, tencentClient,
                () -> tencentProperties.getTencent().setSecretId("refused-key"));
        }
    }
}
