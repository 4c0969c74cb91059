/*
 * Holds a static shared instance that carries a clock object, which has no members.
 */
package renz.javacodez.vpn;

public class AppState {
    public static AppState instance;
    public Clock clock = new Clock();

    public static class Clock {
    }
}
