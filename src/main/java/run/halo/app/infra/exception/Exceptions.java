package run.halo.app.infra.exception;

import java.util.Locale;

import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.web.ErrorResponse;
import org.springframework.web.server.ServerWebExchange;

public final class Exceptions {

    private Exceptions() {
    }

    /**
     * Turns the throwable into an error response (its own where it is one, else one with the
     * given status) whose problem detail is resolved in the request's locale.
     */
    public static ErrorResponse createErrorResponse(Throwable t, HttpStatus status,
        ServerWebExchange exchange, MessageSource messageSource) {
        var errorResponse = t instanceof ErrorResponse response ? response
            : ErrorResponse.builder(t, status, t.getMessage()).build();
        var locale = exchange.getLocaleContext().getLocale();
        errorResponse.updateAndGetBody(messageSource,
            locale == null ? Locale.getDefault() : locale);
        return errorResponse;
    }
}
