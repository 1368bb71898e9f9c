/*
 * A stored user, looked up by its metadata name, whose spec holds a phone number and the encoded
 * sign-in password.
 */
package run.halo.app.core.extension;

import lombok.Data;

import run.halo.app.extension.Extension;
import run.halo.app.extension.Metadata;

@Data
public class User implements Extension {

    private Metadata metadata;

    private UserSpec spec;

    @Data
    public static class UserSpec {

        private String phone;

        /**
         * Encoded with the application's password encoder.
         */
        private String password;
    }
}
