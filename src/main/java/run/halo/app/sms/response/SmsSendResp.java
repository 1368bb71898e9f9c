/*
 * Body of a send reply, for example code 200 with a message.
 */
package run.halo.app.sms.response;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class SmsSendResp {

    private Integer code;

    private String message;
}
