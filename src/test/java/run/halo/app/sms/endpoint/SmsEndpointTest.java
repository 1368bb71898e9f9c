/*
 * Exercises the signed-in phone change flow: send a code to the new number, then confirm it with
 * that code. The users admin and editor are created from properties. Each test uses its own phone
 * number, because code records stay in the shared context's store between tests. Codes are read
 * straight from the extension client, not from any message.
 */
package run.halo.app.sms.endpoint;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.core.extension.User;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.sms.extension.SmsCodeRecord;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
    "halo.security.users.admin=secret1", "halo.security.users.editor=secret2"})
class SmsEndpointTest {

    static final String API = "/apis/api.console.halo.run/v1alpha1/users/-/";

    @Autowired
    WebTestClient webClient;

    @Autowired
    ReactiveExtensionClient client;

    WebTestClient.ResponseSpec post(String user, String path, Map<String, String> body) {
        var request = webClient.post().uri(API + path);
        if (user != null) {
            // A null user sends no credentials, so the request runs as anonymous; the passwords
            // match the properties above.
            request.headers(headers -> headers.setBasicAuth(user, "admin".equals(user)
                ? "secret1" : "secret2"));
        }
        return request.bodyValue(body).exchange();
    }

    WebTestClient.ResponseSpec send(String user, String phone) {
        return post(user, "send-sms-code", Map.of("phoneNum", phone));
    }

    WebTestClient.ResponseSpec modify(String user, String phone, String code) {
        return post(user, "modify-phone", Map.of("phoneNum", phone, "code", code));
    }

    void expectDetail(WebTestClient.ResponseSpec response, String detail) {
        response.expectStatus().is5xxServerError().expectBody()
            .jsonPath("$.detail").isEqualTo(detail);
    }

    SmsCodeRecord record(String phone) {
        return client.fetch(SmsCodeRecord.class, phone).block();
    }

    String phoneOf(String user) {
        return client.fetch(User.class, user).block().getSpec().getPhone();
    }

    @Test
    void signedInUserChangesPhone() {
        send("admin", "13900139000").expectStatus().isOk().expectBody()
            .jsonPath("$.message").isEqualTo("The verification code has been sent.");
        // A correct code sets the user's phone and deletes the record.
        modify("admin", "13900139000", record("13900139000").getSpec().getCode())
            .expectStatus().isOk().expectBody()
            .jsonPath("$.message").isEqualTo("The phone number has been changed.");
        assertThat(phoneOf("admin")).isEqualTo("13900139000");
        assertThat(record("13900139000")).isNull();

        // Once a number belongs to admin, editor cannot request a code for it.
        expectDetail(send("editor", "13900139000"), "The phone number belongs to another user.");
        send("admin", "13900139000").expectStatus().isOk();
        // Confirming the number the user already has is refused, and that attempt also removes the
        // record.
        expectDetail(modify("admin", "13900139000", record("13900139000").getSpec().getCode()),
            "The phone number is the one you already have.");
        assertThat(record("13900139000")).isNull();
    }

    @Test
    void refusesToSendWithoutLoginOrValidPhoneOrBeforeExpiry() {
        // The anonymous attempt leaves no record, so the editor's later send to this number
        // succeeds, and the send after that hits the unexpired code.
        expectDetail(send(null, "13900139001"), "You are not logged in.");
        expectDetail(send("editor", "139001390"), "The phone number is malformed.");
        send("editor", "13900139001").expectStatus().isOk();
        expectDetail(send("editor", "13900139001"),
            "A code was sent to this phone and has not expired yet.");
    }

    @Test
    void refusesWrongExpiredOrMissingCodes() {
        expectDetail(modify("editor", "13900139002", "123456"),
            "No verification code was sent to this phone.");

        // The wrong code deleted the record, which is why a fresh code can be sent at once.
        send("editor", "13900139002").expectStatus().isOk();
        var code = record("13900139002").getSpec().getCode();
        expectDetail(modify("editor", "13900139002", code + "0"),
            "The verification code is wrong.");
        assertThat(record("13900139002")).isNull();

        send("editor", "13900139002").expectStatus().isOk();
        var expired = record("13900139002");
        // Backdating by 301 seconds puts the code one second past its 300-second validity; the
        // update succeeds because the fetched copy carries the current version.
        expired.getSpec().setCreateInstant(Instant.now().minusSeconds(301));
        client.update(expired).block();
        expectDetail(modify("editor", "13900139002", expired.getSpec().getCode()),
            "The verification code has expired.");
        // None of the failed attempts changed the editor's phone.
        assertThat(phoneOf("editor")).isNull();
    }
}
