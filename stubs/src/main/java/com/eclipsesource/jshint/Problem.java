/*
 * Stand-in for the JSHint wrapper's Problem (not served by any registry): one problem that JSHint
 * reported, with its 1-based line and character.
 */
package com.eclipsesource.jshint;

public class Problem {

    private final int line;
    private final int character;
    private final String message;

    public Problem(int line, int character, String message) {
        this.line = line;
        this.character = character;
        this.message = message;
    }

    public int getLine() {
        return line;
    }

    public int getCharacter() {
        return character;
    }

    public String getMessage() {
        return message;
    }
}
