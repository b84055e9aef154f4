/*
 * Plain stand-in for the sign-in's token handler, which is not rebuilt here: it is given a token
 * when constructed and hands it back as a Bearer Authorization header.
 */
package com.pb.stratus.onpremsecurity.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class JWTAuthorizationHandler {

    private final String token;

    public JWTAuthorizationHandler(String token) {
        this.token = token;
    }

    public Map<String, List<String>> getJWTHeaders(boolean refresh) {
        return Collections.singletonMap("Authorization", Collections.singletonList("Bearer " + token));
    }
}
