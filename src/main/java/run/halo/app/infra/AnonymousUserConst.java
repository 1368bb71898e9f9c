package run.halo.app.infra;

public interface AnonymousUserConst {

    /**
     * The principal name Spring Security gives anonymous authentication.
     */
    String PRINCIPAL = "anonymousUser";

    static boolean isAnonymousUser(String name) {
        return PRINCIPAL.equals(name);
    }
}
