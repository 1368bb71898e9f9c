/*
 * Serves two routes for a logged-in user changing their phone number: one texts a verification
 * code to the new number, and one checks that code and saves the number on the user. Both read the
 * caller from the reactive security context and reject a missing or anonymous authentication. Both
 * share code records keyed by phone number: sendCode writes them with the same expiry rules as the
 * anonymous endpoint, and verifyCode reads them and deletes each one once it has been used or
 * guessed wrongly. Errors from either route become error responses built by
 * Exceptions.createErrorResponse.
 */
package run.halo.app.sms.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;

import java.time.Duration;
import java.time.Instant;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.MessageSource;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.ErrorResponse;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.core.extension.User;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.exception.Exceptions;
import run.halo.app.sms.exception.SmsError;
import run.halo.app.sms.extension.SmsCodeRecord;
import run.halo.app.sms.properties.SmsProperties;
import run.halo.app.sms.response.SmsSendResp;
import run.halo.app.sms.service.SmsService;
import run.halo.app.sms.utils.SmsUtils;

/**
 * Registered as a CustomEndpoint; the route paths and the tag refer to the current user through
 * "-".
 */
@Component
@EnableConfigurationProperties(SmsProperties.class)
public class SmsEndpoint implements CustomEndpoint {

    private static final Logger log = LoggerFactory.getLogger(SmsEndpoint.class);
    private final SmsProperties properties;

    private final ReactiveExtensionClient client;

    private final SmsService smsService;

    private final MessageSource messageSource;

    public SmsEndpoint(
        SmsProperties properties,
        ReactiveExtensionClient client,
        SmsService smsService,
        MessageSource messageSource
    ) {
        this.properties = properties;
        this.client = client;
        this.smsService = smsService;
        this.messageSource = messageSource;
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        final var tag = "api.console.halo.run/v1alpha1/User";
        // The send route issues the code and the modify-phone route uses it, so a client must call
        // them in that order with the same phone number.
        return SpringdocRouteBuilder.route()
            .POST("users/-/send-sms-code", this::sendCode,
                builder -> builder.operationId("send")
                    .description("send sms message")
                    .tag(tag)
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .content(contentBuilder().mediaType("application/json")
                            .schema(schemaBuilder().implementation(SmsSendRequest.class))))
                    .response(responseBuilder().implementation(Void.class))
            )
            .POST("users/-/modify-phone", this::verifyCode,
                builder -> builder.operationId("verify")
                    .description("verify phone number")
                    .tag(tag)
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .content(contentBuilder().mediaType("application/json")
                            .schema(schemaBuilder().implementation(SmsCodeVerifyRequest.class))))
                    .response(responseBuilder().implementation(Void.class))
            )
            .build();
    }

    /**
     * Sends a code only to a well-formed number that no other user holds, and answers with a
     * localized success SmsSendResp.
     */
    private Mono<ServerResponse> sendCode(ServerRequest serverRequest) {
        return ReactiveSecurityContextHolder.getContext().flatMap(securityContext -> {
            var authentication = securityContext.getAuthentication();
            // A null authentication and an anonymous token are treated alike as not logged in.
            if (authentication == null || authentication instanceof AnonymousAuthenticationToken) {
                return Mono.error(
                    new SmsError("User not login!", null,
                        "problemDetail.sms.user.not.login", null)
                );
            }
            // get user info
            String name = authentication.getName();
            // The caller's User is loaded first and the body is read only inside it, so the body
            // is parsed only for a user that exists.
            return client.fetch(User.class, name)
                .flatMap(user -> serverRequest.bodyToMono(SmsSendRequest.class).flatMap(
                    smsSendRequest -> {
                        if (!SmsUtils.isPhone(smsSendRequest.phoneNum)) {
                            return Mono.error(new SmsError("Phone number format error!", null,
                                "problemDetail.sms.phone.formatter.error", null));
                        }
                        // Matches users whose stored phone equals the requested number exactly,
                        // leaving out the caller; the name comparison ignores case, so the caller
                        // may still request a code for their own current number.
                        return client.list(User.class,
                            u -> smsSendRequest.phoneNum.equals(u.getSpec().getPhone())
                                 && !u.getMetadata().getName().equalsIgnoreCase(name),
                            null
                        ).collectList().flatMap(users -> {
                            // Any match at all, even one, rejects the request, so two users cannot
                            // end up sharing a number through this flow.
                            if (!users.isEmpty()) {
                                return Mono.error(
                                    new SmsError("The phone number already exists!",
                                        null, "problemDetail.sms.phone.has.exists", null)
                                );
                            }
                            // generate a verification code of the configured length
                            final String code = SmsUtils.generateTokenCode(properties.getCodeLenth());
                            return client.fetch(SmsCodeRecord.class, smsSendRequest.phoneNum)
                                .flatMap(smsCodeRecord -> {
                                    SmsCodeRecord.CodeRecordSpec spec = smsCodeRecord.getSpec();
                                    // Same window as the anonymous send: with duration 60, a
                                    // resend 30 s after creation fails and one 60 s or more after
                                    // creation is allowed.
                                    if (Instant.now().isBefore(
                                        spec.getCreateInstant()
                                            .plusSeconds(spec.getDuration())
                                    )) {
                                        return Mono.error(
                                            new SmsError("Captcha not expired!", null,
                                                "problemDetail.sms.code.not.expired", null)
                                        );
                                    }
                                    try {
                                        // The SMS goes out before the record is updated; a
                                        // synchronous failure in sendSms skips the update and
                                        // deletes the record in the catch below.
                                        smsService.sendSms(smsSendRequest.phoneNum, code);
                                        spec.setCode(code);
                                        spec.setCreateInstant(Instant.now());
                                        spec.setDuration(properties.getTimeout());
                                        smsCodeRecord.setSpec(spec);
                                        // Retries only on optimistic-locking conflicts, up to five
                                        // times with exponential backoff starting near 300 ms.
                                        return client.update(smsCodeRecord)
                                            .retryWhen(Retry.backoff(5, Duration.ofMillis(300))
                                                .filter(SmsEndpoint::optimisticLockingError));
                                    } catch (Exception e) {
                                        // The SmsError is emitted only after the delete emits, and
                                        // the cause is logged at that point.
                                        return client.delete(smsCodeRecord)
                                            .flatMap(rd -> {
                                                log.error("Send Message Error:", e);
                                                return Mono.error(
                                                    new SmsError("Send Message Error", e,
                                                        "problemDetail.sms.send.failed", null));
                                            });
                                    }
                                })
                                .switchIfEmpty(Mono.defer(() -> {
                                    // Runs when the number has no record yet; sendSms happens
                                    // first, so a failed send creates nothing.
                                    try {
                                        smsService.sendSms(smsSendRequest.phoneNum, code);
                                        SmsCodeRecord record = new SmsCodeRecord();
                                        final Metadata metadata = new Metadata();
                                        metadata.setName(smsSendRequest.phoneNum);
                                        record.setMetadata(metadata);
                                        SmsCodeRecord.CodeRecordSpec spec =
                                            new SmsCodeRecord.CodeRecordSpec();
                                        spec.setCode(code);
                                        spec.setCreateInstant(Instant.now());
                                        spec.setDuration(properties.getTimeout());
                                        record.setSpec(spec);
                                        // The new record is named after the phone number, which is
                                        // the key verifyCode fetches by.
                                        return client.create(record)
                                            .retryWhen(Retry.backoff(5, Duration.ofMillis(300))
                                                .filter(SmsEndpoint::optimisticLockingError));
                                    } catch (Exception e) {
                                        log.error("Send Message Error:", e);
                                        // Thrown inside Mono.defer's supplier, so it reaches
                                        // onErrorResume as an error signal.
                                        throw new SmsError("Send Message Error", e,
                                            "problemDetail.sms.send.failed", null);
                                    }
                                }))
                                .flatMap(rd -> ServerResponse.ok()
                                    .contentType(MediaType.APPLICATION_JSON)
                                    .bodyValue(SmsSendResp.builder()
                                        .code(HttpStatus.OK.value())
                                        .message(messageSource.getMessage(
                                            "run.halo.app.sms.send.message.success", null,
                                            getLocale(serverRequest.exchange())))
                                        .build()));
                        });
                    }));
        })
            .onErrorResume(ex -> {
                // All failures, including the login, duplicate-number and not-expired checks, end
                // here; the response takes the status and body from the ErrorResponse built with
                // INTERNAL_SERVER_ERROR passed in.
                log.error("send sms message error:", ex);
                // create error response
                ErrorResponse errorResponse =
                    Exceptions.createErrorResponse(ex, HttpStatus.INTERNAL_SERVER_ERROR,
                        serverRequest.exchange(), messageSource);
                return ServerResponse.status(errorResponse.getStatusCode())
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(errorResponse.getBody());
            });
    }

    /**
     * Checks the submitted code against the stored record, then writes the phone number onto the
     * caller's User. The outcome is one of four errors (wrong code, same number, expired, no
     * record) or a success message.
     */
    Mono<ServerResponse> verifyCode(ServerRequest serverRequest) {
        return ReactiveSecurityContextHolder.getContext()
            .flatMap(ctx -> {
                final Authentication authentication = ctx.getAuthentication();
                if (authentication == null
                    || authentication instanceof AnonymousAuthenticationToken) {
                    return Mono.error(
                        new SmsError("User not login!", null,
                            "problemDetail.sms.user.not.login", null)
                    );
                }
                final String name = authentication.getName();
                // The body names both the phone number and the code, and the number is the key of
                // the record to check.
                return serverRequest.bodyToMono(SmsCodeVerifyRequest.class)
                    .flatMap(req -> {
                        final String phone = req.phoneNum;
                        final String code = req.code;
                        return client.fetch(SmsCodeRecord.class, phone)
                            .flatMap(record -> {
                                // Compared ignoring case; a null submitted code never equals the
                                // stored one, so it counts as wrong. This check comes before the
                                // expiry check, so even an expired record is deleted on a wrong
                                // guess.
                                if (!record.getSpec().getCode().equalsIgnoreCase(code)) {
                                    // Deleting on a mismatch means one wrong guess spends the
                                    // code, and the user must request a new one before trying
                                    // again.
                                    return client.delete(record)
                                        .retryWhen(
                                            Retry.backoff(5, Duration.ofMillis(300))
                                                .filter(SmsEndpoint::optimisticLockingError)
                                        )
                                        .then(Mono.<ServerResponse>error(
                                            new SmsError("Sms code error", null,
                                                "problemDetail.run.halo.app.sms.security.exception"
                                                + ".SmsCodeErrorException", null)));
                                }
                                // The same strict isBefore window as sending: a correct code
                                // submitted at 59 s of a 60 s duration is accepted, and one at 60
                                // s falls through to the invalid-code error.
                                if (Instant.now().isBefore(record.getSpec().getCreateInstant()
                                    .plusSeconds(record.getSpec().getDuration()))) {
                                    return client.fetch(User.class, name)
                                        .flatMap(user -> {
                                            // Compared ignoring case against the user's current
                                            // phone; submitting the number already on the account
                                            // spends the code and fails.
                                            if (phone.equalsIgnoreCase(user.getSpec().getPhone())) {
                                                return client.delete(record)
                                                    .retryWhen(
                                                        Retry.backoff(5,
                                                            Duration.ofMillis(300))
                                                            .filter(
                                                                SmsEndpoint::optimisticLockingError)
                                                    )
                                                    .then(Mono.error(
                                                        new SmsError("The phone number is not "
                                                                     + "changed!", null,
                                                            "problemDetail.sms.user"
                                                            + ".phone.not.changed", null)));
                                            }
                                            // The user spec is changed in place and written back,
                                            // keeping the other spec fields as fetched.
                                            var spec = user.getSpec();
                                            spec.setPhone(phone);
                                            user.setSpec(spec);
                                            // The record is deleted only after the user update
                                            // succeeds, so a failed update leaves the code in
                                            // place until it expires or is replaced.
                                            return client.update(user)
                                                .retryWhen(Retry.backoff(5, Duration.ofMillis(300))
                                                    .filter(
                                                        OptimisticLockingFailureException.class::isInstance))
                                                .flatMap(u -> client.delete(record)
                                                    .retryWhen(
                                                        Retry.backoff(5, Duration.ofMillis(300))
                                                            .filter(
                                                                OptimisticLockingFailureException.class::isInstance))
                                                    .flatMap(r -> ServerResponse.ok()
                                                        .contentType(MediaType.APPLICATION_JSON)
                                                        .bodyValue(
                                                            SmsSendResp.builder()
                                                                .code(HttpStatus.OK.value())
                                                                .message(
                                                                    messageSource.getMessage(
                                                                        "problemDetail"
                                                                        + ".sms.phone.modify"
                                                                        + ".success", null,
                                                                        getLocale(
                                                                            serverRequest.exchange())))
                                                                .build())));
                                        });
                                }
                                // Reached when the code matched but its window has closed; the
                                // record is kept, so sendCode will treat it as expired and
                                // overwrite it.
                                return Mono.error(
                                    new SmsError("Sms message invalid", null,
                                        "problemDetail.run.halo.app.sms.security.exception"
                                        + ".SmsCodeInvalidException", null)
                                );
                            })
                            .switchIfEmpty(Mono.defer(() ->
                                Mono.error(new SmsError("Sms message not found", null,
                                    "problemDetail.run.halo.app.sms.security.exception"
                                    + ".SmsCodeNotFoundException", null))));
                    });
            })
            .onErrorResume(ex -> {
                // Maps all verify errors, including login, wrong, expired and missing codes, to an
                // error response in the same way as sendCode.
                log.error("Sms code verify error:", ex);
                // create error response
                ErrorResponse errorResponse = Exceptions.createErrorResponse(ex,
                    HttpStatus.INTERNAL_SERVER_ERROR, serverRequest.exchange(), messageSource);
                return ServerResponse.status(errorResponse.getStatusCode())
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(errorResponse.getBody());
            });
    }

    /**
     * Used as a retry filter so that only optimistic-locking conflicts are retried; any other
     * error fails at once.
     */
    private static boolean optimisticLockingError(Throwable t) {
        return t instanceof OptimisticLockingFailureException;
    }

    public static Locale getLocale(ServerWebExchange exchange) {
        // Falls back to the JVM default locale when the exchange resolved none, so getMessage
        // always gets a non-null locale.
        Locale locale = exchange.getLocaleContext().getLocale();
        return (locale == null ? Locale.getDefault() : locale);
    }

    /**
     * Body of the send-code route, carrying the number that will receive the code.
     */
    public record SmsSendRequest(String phoneNum) {

    }

    /**
     * Body of the modify-phone route; phoneNum selects the code record and becomes the user's new
     * phone if code matches.
     */
    public record SmsCodeVerifyRequest(String phoneNum, String code) {

    }
}
