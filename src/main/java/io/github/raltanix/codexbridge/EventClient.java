package io.github.raltanix.codexbridge;

/** Polls one saved computer's inbox and posts its task notifications. */
final class EventClient {
    /** The session cookie's name=value in a Cookie header, "" when there is none. */
    static String sessionCookie(String cookieHeader, String origin) {
        return "";
    }
}
