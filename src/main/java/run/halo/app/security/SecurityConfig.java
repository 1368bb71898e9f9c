/*
 * Sets up HTTP Basic sign-in against users held in the extension client, and seeds those users
 * from properties at startup. The filter chain lets every exchange through, so the checks fall to
 * the endpoints. The PasswordEncoder bean encodes passwords when users are seeded and checks the
 * passwords sent at sign-in.
 */
package run.halo.app.security;

import java.util.Map;

import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.reactive.EnableWebFluxSecurity;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.userdetails.ReactiveUserDetailsService;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.server.SecurityWebFilterChain;

import run.halo.app.core.extension.User;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;

@Configuration
@EnableWebFluxSecurity
public class SecurityConfig {

    /**
     * Endpoints authorise requests themselves; a request without credentials carries an
     * anonymous authentication.
     */
    @Bean
    SecurityWebFilterChain securityWebFilterChain(ServerHttpSecurity http) {
        // CSRF protection is disabled, so POST calls such as the SMS send and modify-phone
        // requests pass without a token.
        return http.csrf(ServerHttpSecurity.CsrfSpec::disable)
            .authorizeExchange(exchanges -> exchanges.anyExchange().permitAll())
            .anonymous(Customizer.withDefaults())
            .httpBasic(Customizer.withDefaults())
            .build();
    }

    @Bean
    PasswordEncoder passwordEncoder() {
        // Encodes with an id prefix such as {bcrypt} and matches any prefixed format it knows, so
        // each stored hash names its own algorithm.
        return PasswordEncoderFactories.createDelegatingPasswordEncoder();
    }

    /**
     * Signs in the users in the store, under their metadata name.
     */
    @Bean
    ReactiveUserDetailsService userDetailsService(ReactiveExtensionClient client) {
        // An unknown name gives an empty Mono, which fails the Basic sign-in; the stored password
        // is already encoded, so it is handed over as is.
        return username -> client.fetch(User.class, username)
            .map(user -> org.springframework.security.core.userdetails.User
                .withUsername(user.getMetadata().getName())
                .password(user.getSpec().getPassword())
                .build());
    }

    /**
     * Creates a user for each {@code halo.security.users.<name>=<password>} at start.
     */
    @Bean
    ApplicationRunner usersInitializer(Environment environment, ReactiveExtensionClient client,
        PasswordEncoder passwordEncoder) {
        // Example: halo.security.users.admin=secret1 binds to {admin=secret1} and stores user
        // admin with secret1 encoded and no phone; with no such properties, nothing is created.
        return args -> Binder.get(environment)
            .bind("halo.security.users", Bindable.mapOf(String.class, String.class))
            .orElse(Map.of())
            .forEach((name, password) -> {
                var user = new User();
                user.setMetadata(new Metadata());
                user.getMetadata().setName(name);
                user.setSpec(new User.UserSpec());
                user.getSpec().setPassword(passwordEncoder.encode(password));
                // block makes each create finish before the next one starts, and any error from
                // create is rethrown here, inside the runner.
                client.create(user).block();
            });
    }
}
