/*
 * Checks that invalidateSession returns true only for a URI that is the context path plus
 * /j_spring_security_check, with or without a ;jsessionid parameter.
 */
package com.pb.stratus.controller.strategy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

public class SessionValidationStrategyImplTest {

    private final SessionValidationStrategy strategy = new SessionValidationStrategyImpl();

    /**
     * The dynamic proxy answers getContextPath and getRequestURI and returns null for every other
     * method.
     */
    private static HttpServletRequest request(String contextPath, String uri) {
        return (HttpServletRequest) Proxy.newProxyInstance(
                HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getContextPath") ? contextPath
                        : method.getName().equals("getRequestURI") ? uri : null);
    }

    @Test
    public void invalidatesOnlyForTheLoginUrl() {
        assertTrue(strategy.invalidateSession(request("", "/j_spring_security_check")));
        assertTrue(strategy.invalidateSession(
                request("/app", "/app/j_spring_security_check;jsessionid=ABC123")));

        assertFalse(strategy.invalidateSession(request("/app", "/app/home")));
        // The login path under another context must not match, so the context path takes part in
        // the check.
        assertFalse(strategy.invalidateSession(request("/app", "/other/j_spring_security_check")));
    }
}
