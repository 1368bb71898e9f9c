package run.halo.app.sms.service;

/**
 * SmsService
 *
 */
public interface SmsService {
    /**
     * Send Sms
     * @param phoneNum
     * @param code The code for verify
     * @throws Exception
     */
    void sendSms(String phoneNum, String code) throws Exception;
}
