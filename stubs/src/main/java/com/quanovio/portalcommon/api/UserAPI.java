/* Stand-in for the maker's portal-common library, which is not served: only what the log platform calls. */
package com.quanovio.portalcommon.api;

/** Sign-in stand-in: the logged-in user is the id given in the setting portal.stub.login-user-id. */
public class UserAPI {
    private final Long loginUserId;

    public UserAPI(Long loginUserId) {
        this.loginUserId = loginUserId;
    }

    public Long selectLoginUser() {
        return loginUserId;
    }
}
