/*
 * Stand-in for the Twitter client's TwitterError (a sign-in service, not rebuilt).
 */
package me.grantland.twitter;

public class TwitterError extends Exception {
    private static final long serialVersionUID = 1L;

    public TwitterError(String message) {
        super(message);
    }
}
