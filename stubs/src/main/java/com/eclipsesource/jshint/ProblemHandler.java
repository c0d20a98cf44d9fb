/*
 * Stand-in for the JSHint wrapper's ProblemHandler (not served by any registry).
 */
package com.eclipsesource.jshint;

public interface ProblemHandler {

    void handleProblem(Problem problem);
}
