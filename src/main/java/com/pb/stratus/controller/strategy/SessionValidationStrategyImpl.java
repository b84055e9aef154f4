/*
 * Returns true only when the request URI, stripped of path parameters, ends with the context path
 * plus "/j_spring_security_check".
 */
package com.pb.stratus.controller.strategy;

import jakarta.servlet.http.HttpServletRequest;

public class SessionValidationStrategyImpl implements
		SessionValidationStrategy {

	@Override
	public boolean invalidateSession(HttpServletRequest request) {
		boolean invalidate = false;
		if (matchLoginUrl(request)) {
			invalidate = true;
		}
		return invalidate;
	}

    private boolean matchLoginUrl(HttpServletRequest request) {
        String uri = request.getRequestURI();
        int pathParamIndex = uri.indexOf(';');

        // E.g. "/app/j_spring_security_check;jsessionid=1" is cut to
        // "/app/j_spring_security_check", which matches context "/app"; a semicolon at index 0 is
        // left in place.
        if (pathParamIndex > 0) {
            // strip everything from the first semi-colon on
            uri = uri.substring(0, pathParamIndex);
        }
        String loginProcessUrl = "/j_spring_security_check";
        if ("".equals(request.getContextPath())) {
            return uri.endsWith(loginProcessUrl);
        }

        return uri.endsWith(request.getContextPath() + loginProcessUrl);
    }

}
