/*
 * Decides from an HTTP request whether the session should be invalidated.
 */
package com.pb.stratus.controller.strategy;

import jakarta.servlet.http.HttpServletRequest;

public interface SessionValidationStrategy {

	boolean invalidateSession(HttpServletRequest request);

}
