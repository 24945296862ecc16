/*
 * Stand-in for the Hyves client's HyvesError (a sign-in service, not rebuilt).
 */
package nl.hyves.api;

public class HyvesError extends Exception {
    private static final long serialVersionUID = 1L;

    public HyvesError(String message) {
        super(message);
    }
}
