/*
 * Redirects anonymous visitors to the console login page when the site's basic settings require
 * login before access. filter first runs the request through the matcher from createPathMatcher,
 * which admits only HTML GET page loads outside the console and user-center paths; all other
 * requests go straight down the chain. For matched requests, isLoginRequired reads the setting,
 * and only when it is true does redirectToLogin check the principal. The original request URI is
 * carried in a redirect_uri query parameter.
 */
package run.halo.app.security;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Set;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.lang.NonNull;
import org.springframework.security.web.server.DefaultServerRedirectStrategy;
import org.springframework.security.web.server.ServerRedirectStrategy;
import org.springframework.security.web.server.util.matcher.AndServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.MediaTypeServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.NegatedServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

import run.halo.app.infra.AnonymousUserConst;
import run.halo.app.infra.SystemConfigurableEnvironmentFetcher;
import run.halo.app.infra.SystemSetting;

/**
 * A filter to redirect anonymous to login page when the access setting is
 * {@link SystemSetting.Basic#isLoginRequiredForAccess()}.
 *
 */
@Component
public class LoginRequiredForAccessWebFilter implements WebFilter {

    /**
     * Paths that are never redirected to the login page.
     */
    private static final String[] IGNORED_PATHS = {"/console", "/console/**", "/uc", "/uc/**"};

    /**
     * Built once per filter instance and shared by all requests; createPathMatcher depends on no
     * constructor argument, so it can run during field initialization.
     */
    private final ServerWebExchangeMatcher pathMatcher = createPathMatcher();

    private final ServerRedirectStrategy redirectStrategy = new DefaultServerRedirectStrategy();

    private final SystemConfigurableEnvironmentFetcher environmentFetcher;

    public LoginRequiredForAccessWebFilter(
        SystemConfigurableEnvironmentFetcher environmentFetcher) {
        this.environmentFetcher = environmentFetcher;
    }

    @Override
    @NonNull
    public Mono<Void> filter(@NonNull ServerWebExchange exchange, @NonNull
    WebFilterChain chain) {
        // Requests the matcher rejects run the rest of the chain, and then(Mono.empty()) ends that
        // branch so the flatMap below never runs for them. Only matched requests reach
        // redirectToLoginIfNotAuthenticated.
        return pathMatcher.matches(exchange)
            .filter(ServerWebExchangeMatcher.MatchResult::isMatch)
            .switchIfEmpty(chain.filter(exchange).then(Mono.empty()))
            .flatMap(s -> redirectToLoginIfNotAuthenticated(exchange, chain));
    }

    private Mono<Void> redirectToLoginIfNotAuthenticated(ServerWebExchange exchange,
        WebFilterChain chain) {
        // A true setting sends the request to the principal check; false lets it through
        // unchanged.
        return isLoginRequired()
            .flatMap(loginRequired -> {
                if (loginRequired) {
                    return redirectToLogin(exchange, chain);
                }
                return chain.filter(exchange);
            });
    }

    private Mono<Void> redirectToLogin(ServerWebExchange exchange, WebFilterChain chain) {
        // With no principal, or only the anonymous user, the stream is empty, so the deferred
        // redirect is sent. then(Mono.empty()) keeps the chain from also running after the
        // redirect. Any other principal continues down the chain.
        return exchange.getPrincipal()
            .filter(this::isNotAnonymousUser)
            .switchIfEmpty(Mono.defer(() -> redirectStrategy.sendRedirect(exchange,
                redirectLocation(exchange.getRequest().getURI())).then(Mono.empty())))
            .flatMap(principal -> chain.filter(exchange));
    }

    /**
     * The whole URI string is URL-encoded with UTF-8 so its own query cannot merge with this one:
     * "/archives?page=2" becomes "/console/login?redirect_uri=%2Farchives%3Fpage%3D2".
     */
    static URI redirectLocation(URI originalLocation) {
        return URI.create("/console/login?redirect_uri="
            + URLEncoder.encode(originalLocation.toString(), StandardCharsets.UTF_8));
    }

    boolean isNotAnonymousUser(Principal principal) {
        return !AnonymousUserConst.isAnonymousUser(principal.getName());
    }

    private Mono<Boolean> isLoginRequired() {
      // A missing "basic" setting is treated as login not required, so the site stays open.
      return environmentFetcher.fetch("basic", SystemSetting.Basic.class)
          .map(SystemSetting.Basic::isLoginRequiredForAccess)
          .defaultIfEmpty(false);
    }

    ServerWebExchangeMatcher createPathMatcher() {
        var pathMatcher = ServerWebExchangeMatchers.pathMatchers(HttpMethod.GET, "/**");
        var mediaTypeMatcher = new MediaTypeServerWebExchangeMatcher(MediaType.TEXT_HTML);
        mediaTypeMatcher.setIgnoredMediaTypes(Set.of(MediaType.ALL));
        // reverse matching
        var negatedMatcher =
            new NegatedServerWebExchangeMatcher(
                ServerWebExchangeMatchers.pathMatchers(HttpMethod.GET, IGNORED_PATHS));
        // All three matchers must match: any GET path, an explicit text/html Accept, and not one
        // of IGNORED_PATHS, so the login page itself under /console is never redirected.
        return new AndServerWebExchangeMatcher(
            pathMatcher, mediaTypeMatcher, negatedMatcher
        );
    }
}
