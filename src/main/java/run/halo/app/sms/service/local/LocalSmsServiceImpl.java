/*
 * Default SMS sender, used when halo.sms.provider is local or unset; it sends nothing and only
 * logs the number and the code.
 */
package run.halo.app.sms.service.local;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

import run.halo.app.sms.service.SmsService;

/**
 * Local Sms Service
 *
 */
@Slf4j
@Service
@ConditionalOnProperty(prefix = "halo.sms", name = "provider", havingValue = "local" , matchIfMissing = true)
public class LocalSmsServiceImpl implements SmsService{
    /**
     * local send sms(print)
     *
     * @param phoneNum
     * @param code
     */
    @Override
    public void sendSms(String phoneNum, String code) throws Exception {
        // The code is written at info level, so it can be read from the application log.
        log.info("Phone Number:{},The Code:{}",phoneNum,code);
    }
}
