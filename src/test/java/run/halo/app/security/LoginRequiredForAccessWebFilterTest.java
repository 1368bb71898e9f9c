/*
 * With login required for access, checks that anonymous HTML page requests are redirected to the
 * console login page, while console paths, non-HTML requests and signed-in users pass. A 404 shows
 * that the request reached routing instead of being redirected. The nested class reruns the
 * anonymous case with the setting off.
 */
package run.halo.app.security;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
    "halo.security.users.admin=secret1", "halo.system.basic.login-required-for-access=true"})
class LoginRequiredForAccessWebFilterTest {

    @Autowired
    WebTestClient webClient;

    WebTestClient.ResponseSpec page(String uri, MediaType accept) {
        return webClient.get().uri(uri).accept(accept).exchange();
    }

    @Test
    void redirectsAnonymousPageVisitorsToLogin() {
        // redirect_uri carries the whole original URL, query included, percent-encoded; the port
        // varies because the server takes a random one.
        page("/posts/1?x=2&y=3", MediaType.TEXT_HTML).expectStatus().isFound()
            .expectHeader().valueMatches("Location", "/console/login\\?redirect_uri="
                + "http%3A%2F%2Flocalhost%3A\\d+%2Fposts%2F1%3Fx%3D2%26y%3D3");
        page("/console/posts", MediaType.TEXT_HTML).expectStatus().isNotFound();
        page("/posts/1", MediaType.APPLICATION_JSON).expectStatus().isNotFound();
    }

    @Test
    void letsSignedInUsersThrough() {
        webClient.get().uri("/posts/1").accept(MediaType.TEXT_HTML)
            .headers(headers -> headers.setBasicAuth("admin", "secret1"))
            .exchange().expectStatus().isNotFound();
    }

    @Nested
    @TestPropertySource(properties = "halo.system.basic.login-required-for-access=false")
    class WhenLoginIsNotRequired {

        @Autowired
        WebTestClient openSiteClient;

        @Test
        void letsAnonymousVisitorsThrough() {
            openSiteClient.get().uri("/posts/1").accept(MediaType.TEXT_HTML).exchange()
                .expectStatus().isNotFound();
        }
    }
}
