/*
 * Exercises the unauthenticated send-code endpoint under the api.halo.run group, and the published
 * API description. Failures come back as a 5xx problem body whose detail names the reason.
 */
package run.halo.app.sms.endpoint;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.sms.extension.SmsCodeRecord;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SmsAnonymousEndpointTest {

    @Autowired
    WebTestClient webClient;

    @Autowired
    ReactiveExtensionClient client;

    WebTestClient.ResponseSpec send(String phone) {
        return webClient.post().uri("/apis/api.halo.run/v1alpha1/sms/anonymous/send")
            .bodyValue(Map.of("phoneNum", phone)).exchange();
    }

    @Test
    void sendsCodeAndKeepsItUntilItExpires() {
        // A successful send stores a record named by the phone number, holding a six-digit code
        // valid for 300 seconds.
        send("13800138000").expectStatus().isOk()
            .expectBody().json("{\"code\":200,\"message\":\"The verification code has been sent.\"}");
        var spec = client.fetch(SmsCodeRecord.class, "13800138000").block().getSpec();
        assertThat(spec.getCode()).matches("\\d{6}");
        assertThat(spec.getDuration()).isEqualTo(300);

        // Resending before those 300 seconds pass is refused and leaves the first code in place.
        send("13800138000").expectStatus().is5xxServerError().expectBody()
            .jsonPath("$.detail").isEqualTo("A code was sent to this phone and has not expired yet.");
        assertThat(client.fetch(SmsCodeRecord.class, "13800138000").block().getSpec().getCode())
            .isEqualTo(spec.getCode());
    }

    @Test
    void refusesMalformedNumber() {
        // Ten digits fail the 11-digit format check.
        send("1380013800").expectStatus().is5xxServerError().expectBody()
            .jsonPath("$.detail").isEqualTo("The phone number is malformed.");
    }

    @Test
    void describesTheEndpoints() {
        // The API document must list the anonymous send path and both console user paths, with the
        // phone change operation named verify.
        webClient.get().uri("/v3/api-docs").exchange().expectStatus().isOk().expectBody()
            .jsonPath("$.paths['/apis/api.halo.run/v1alpha1/sms/anonymous/send'].post").exists()
            .jsonPath("$.paths['/apis/api.console.halo.run/v1alpha1/users/-/send-sms-code'].post")
            .exists()
            .jsonPath("$.paths['/apis/api.console.halo.run/v1alpha1/users/-/modify-phone'].post")
            .exists()
            .jsonPath("$.paths['/apis/api.console.halo.run/v1alpha1/users/-/modify-phone'].post"
                + ".operationId").isEqualTo("verify");
    }
}
