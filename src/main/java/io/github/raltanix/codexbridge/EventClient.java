package io.github.raltanix.codexbridge;

/** Polls one saved computer's inbox and posts its task notifications. */
final class EventClient {
    /** {endpoint, cookie} for subject's saved credential, or null. */
    static String[] route(android.content.Context context, String subject) {
        return null;
    }

    /** The session cookie's name=value in a Cookie header, "" when there is none. */
    static String sessionCookie(String cookieHeader, String origin) {
        if (cookieHeader == null) return "";
        for (String item : cookieHeader.split(";"))
            if (BindingSelection.name(item.trim().split("=", 2)[0]) && !item.trim().endsWith("=")) return item.trim();
        return "";
    }
}
