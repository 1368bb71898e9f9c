/*
 * Handles an unauthenticated POST that texts a verification code to a phone number. It checks the
 * number's format, then looks up the code record stored under that phone number: a record that has
 * not yet expired blocks a resend, an expired one is overwritten, and a missing one is created.
 * Each branch calls SmsService.sendSms before it writes the record, and if that call throws, no
 * new code is stored. Every error, whatever its source, becomes an error response built by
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
import org.springframework.stereotype.Component;
import org.springframework.web.ErrorResponse;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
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
 * Exposed under the api.halo.run/v1alpha1 group version returned by groupVersion.
 */
@Component
@EnableConfigurationProperties(SmsProperties.class)
public class SmsAnonymousEndpoint implements CustomEndpoint {

    private static final Logger log = LoggerFactory.getLogger(SmsAnonymousEndpoint.class);
    private final SmsProperties properties;

    private final ReactiveExtensionClient client;

    private final SmsService smsService;

    private final MessageSource messageSource;

    public SmsAnonymousEndpoint(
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
        final var tag = "api.halo.run/v1alpha1/Sms";
        // Registers a single POST route, documented as requiring a JSON body shaped like
        // SmsSendRequest.
        return SpringdocRouteBuilder.route()
            .POST("sms/anonymous/send", this::sendCode,
                builder -> builder.operationId("send")
                    .description("send sms message")
                    .tag(tag)
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .content(contentBuilder().mediaType("application/json")
                            .schema(schemaBuilder().implementation(SmsSendRequest.class))))
                    .response(responseBuilder().implementation(Void.class))
            )
            .build();
    }

    /**
     * Returns a JSON SmsSendResp with code 200 and a localized success message once the code is
     * sent and the record is saved.
     */
    private Mono<ServerResponse> sendCode(ServerRequest serverRequest) {
        return serverRequest.bodyToMono(SmsSendRequest.class)
            .flatMap(smsSendRequest -> {
                // Format is checked before anything is generated or read, so a malformed number
                // touches no stored record.
                if (!SmsUtils.isPhone(smsSendRequest.phoneNum())) {
                    return Mono.error(new SmsError("Phone number format error!", null,
                        "problemDetail.sms.phone.formatter.error", null));
                }
                // generate a verification code of the configured length
                final String code = SmsUtils.generateTokenCode(properties.getCodeLenth());
                // Records are keyed by phone number, so each number has at most one record and a
                // new send replaces the old code.
                return client.fetch(SmsCodeRecord.class, smsSendRequest.phoneNum())
                    .flatMap(smsCodeRecord -> {
                        SmsCodeRecord.CodeRecordSpec spec = smsCodeRecord.getSpec();
                        // The record is live until createInstant plus duration seconds. With
                        // duration 60, a request 30 s after creation is rejected, and one at
                        // exactly 60 s is allowed because isBefore is strict.
                        if (Instant.now().isBefore(
                            spec.getCreateInstant().plusSeconds(spec.getDuration()))) {
                            return Mono.error(new SmsError("Captcha not expired!", null,
                                "problemDetail.sms.code.not.expired", null));
                        }
                        try {
                            // sendSms is called synchronously before the record is touched; if it
                            // throws, control jumps to the catch and the stored spec keeps its old
                            // values.
                            smsService.sendSms(smsSendRequest.phoneNum, code);
                            spec.setCode(code);
                            spec.setCreateInstant(Instant.now());
                            spec.setDuration(properties.getTimeout());
                            smsCodeRecord.setSpec(spec);
                            // Only optimistic-locking conflicts are retried, up to five times with
                            // exponential backoff starting near 300 ms; other update errors pass
                            // straight to onErrorResume.
                            return client.update(smsCodeRecord)
                                .retryWhen(Retry.backoff(5, Duration.ofMillis(300))
                                    .filter(OptimisticLockingFailureException.class::isInstance));
                        } catch (Exception e) {
                            // When sending fails, the expired record is deleted and the SmsError
                            // is raised only after the delete emits.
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
                        // Runs only when no record exists for the number; the defer keeps the send
                        // from happening while the pipeline is being assembled.
                        try {
                            smsService.sendSms(smsSendRequest.phoneNum, code);
                            SmsCodeRecord record = new SmsCodeRecord();
                            final Metadata metadata = new Metadata();
                            metadata.setName(smsSendRequest.phoneNum);
                            record.setMetadata(metadata);
                            SmsCodeRecord.CodeRecordSpec spec = new SmsCodeRecord.CodeRecordSpec();
                            spec.setCode(code);
                            spec.setCreateInstant(Instant.now());
                            spec.setDuration(properties.getTimeout());
                            record.setSpec(spec);
                            // The new record takes the phone number as its metadata name, so the
                            // next fetch for that number finds it.
                            return client.create(record)
                                .retryWhen(Retry.backoff(5, Duration.ofMillis(300))
                                    .filter(OptimisticLockingFailureException.class::isInstance));
                        } catch (Exception e) {
                            log.error("Send Message Error:", e);
                            // Throwing inside Mono.defer's supplier makes the deferred Mono emit
                            // this error, which onErrorResume then handles.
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
            })
            .onErrorResume(ex -> {
                // Catches validation, not-expired, send and storage errors alike;
                // createErrorResponse receives INTERNAL_SERVER_ERROR along with the exchange and
                // message source, and the response copies the status and body of the result.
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

    public static Locale getLocale(ServerWebExchange exchange) {
        // Uses the locale the exchange resolved for the request, and falls back to the JVM default
        // when none was resolved.
        Locale locale = exchange.getLocaleContext().getLocale();
        return (locale == null ? Locale.getDefault() : locale);
    }

    @Override
    public GroupVersion groupVersion() {
        return new GroupVersion("api.halo.run", "v1alpha1");
    }

    /**
     * JSON body of the send route; phoneNum is both the SMS target and the code record's name.
     */
    public record SmsSendRequest(String phoneNum) {

    }
}
