package run.halo.app.sms.extension;

import java.time.Instant;

import lombok.Data;

import run.halo.app.extension.Extension;
import run.halo.app.extension.Metadata;

/**
 * The code last sent to a phone, named by the phone number.
 */
@Data
public class SmsCodeRecord implements Extension {

    private Metadata metadata;

    private CodeRecordSpec spec;

    @Data
    public static class CodeRecordSpec {

        private String code;

        private Instant createInstant;

        /**
         * Seconds the code stays valid after createInstant.
         */
        private Integer duration;
    }
}
