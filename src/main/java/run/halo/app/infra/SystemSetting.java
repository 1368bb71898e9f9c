/*
 * Typed holders for halo.system settings; Basic carries the login-required-for-access flag.
 */
package run.halo.app.infra;

import lombok.Data;

public class SystemSetting {

    @Data
    public static class Basic {

        private boolean loginRequiredForAccess;
    }
}
