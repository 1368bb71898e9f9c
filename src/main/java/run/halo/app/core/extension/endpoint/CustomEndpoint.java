/*
 * Contract for beans that contribute routes; WebFluxConfig prefixes each one's routes with its
 * group version, which defaults to the console API group at v1alpha1.
 */
package run.halo.app.core.extension.endpoint;

import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.extension.GroupVersion;

/**
 * Routes that are mounted under {@code /apis/{group}/{version}}.
 */
public interface CustomEndpoint {

    RouterFunction<ServerResponse> endpoint();

    default GroupVersion groupVersion() {
        return new GroupVersion("api.console.halo.run", "v1alpha1");
    }
}
