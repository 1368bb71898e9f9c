/*
 * Binds a system setting from the Spring environment on each subscription, and completes empty
 * when nothing is set under the key.
 */
package run.halo.app.infra;

import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Reads the system settings under {@code halo.system.<key>}.
 */
@Component
public class SystemConfigurableEnvironmentFetcher {

    private final Environment environment;

    public SystemConfigurableEnvironmentFetcher(Environment environment) {
        this.environment = environment;
    }

    public <T> Mono<T> fetch(String key, Class<T> type) {
        // Relaxed binding lets key basic with SystemSetting.Basic read login-required-for-access
        // into loginRequiredForAccess.
        return Mono.fromSupplier(() -> Binder.get(environment)
            .bind("halo.system." + key, type).orElse(null));
    }
}
