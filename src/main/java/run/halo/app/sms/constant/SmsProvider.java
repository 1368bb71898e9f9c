/*
 * Selectable SMS senders: local, or one of two cloud services.
 */
package run.halo.app.sms.constant;

public enum SmsProvider {
    local, aliyun, tencent
}
