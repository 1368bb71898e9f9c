/*
 * Runtime exception for SMS failures that always maps to HTTP 500 through ResponseStatusException.
 */
package run.halo.app.sms.exception;

import org.springframework.http.HttpStatus;
import org.springframework.lang.Nullable;
import org.springframework.web.server.ResponseStatusException;

/**
 * Sms Error
 *
 */

public class SmsError extends ResponseStatusException {
    public SmsError(){
        // The no-argument form uses a fixed reason with no cause and no message detail code.
        this("Sms Exception",null,null,null);
    }
    public SmsError(String reason, @Nullable Throwable cause, @Nullable String messageDetailCode, @Nullable Object[] messageDetailArguments) {
        super(HttpStatus.INTERNAL_SERVER_ERROR, reason, cause, messageDetailCode, messageDetailArguments);
    }
}
