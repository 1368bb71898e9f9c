/*
 * Builds a single router that mounts every CustomEndpoint bean's routes under
 * /apis/{group}/{version}, taking the group and version from each endpoint.
 */
package run.halo.app.config;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.core.extension.endpoint.CustomEndpoint;

@Configuration
public class WebFluxConfig {

    @Bean
    RouterFunction<ServerResponse> customEndpoints(List<CustomEndpoint> endpoints) {
        var builder = RouterFunctions.route();
        endpoints.forEach(endpoint -> {
            var groupVersion = endpoint.groupVersion();
            // Each endpoint gets its own nested route, and these are tried in list order, so two
            // endpoints sharing a group version both stay reachable; the default group gives
            // /apis/api.console.halo.run/v1alpha1.
            builder.path("/apis/" + groupVersion.group() + "/" + groupVersion.version(),
                endpoint::endpoint);
        });
        return builder.build();
    }
}
