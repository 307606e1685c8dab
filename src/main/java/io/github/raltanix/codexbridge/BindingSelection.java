/*
 * Picks which session cookie from a browser Cookie header to bind, by comparing its token with a
 * stored header. Names are limited to the plain session name or that name plus a 24-hex-digit
 * suffix, and lookups return an empty string instead of null when nothing fits.
 */
package io.github.raltanix.codexbridge;

final class BindingSelection {
    static boolean validName(String value) {
        return value != null &&
            value.matches("codex_mobile_session_[a-f0-9]{24}|codex_mobile_session");
    }

    static String cookie(String header, String expectedName) {
        if (header == null || !validName(expectedName)) {
            return "";
        }
        for (String item : header.split(";")) {
            String cookie = item.trim();
            // Matching on the name plus '=' keeps the plain name from matching a suffixed cookie
            // such as codex_mobile_session_<24 hex>=...
            if (cookie.startsWith(expectedName + "=")) {
                return cookie;
            }
        }
        return "";
    }

    static String match(String storedHeader, String visibleHeader, String webName) {
        String visibleCookie = cookie(visibleHeader, webName);
        String storedCookie = cookie(storedHeader, webName);
        // A stored header with only the plain-named cookie can still match a suffixed visible
        // name: stored codex_mobile_session=T and visible codex_mobile_session_<hex>=T yield the
        // visible cookie, since only the tokens after '=' are compared.
        if (storedCookie.isEmpty() && !"codex_mobile_session".equals(webName)) {
            storedCookie = cookie(storedHeader, "codex_mobile_session");
        }
        if (storedCookie.isEmpty() || visibleCookie.isEmpty()) {
            return "";
        }
        String storedToken = storedCookie.substring(storedCookie.indexOf('=') + 1);
        String visibleToken = visibleCookie.substring(visibleCookie.indexOf('=') + 1);
        return storedToken.equals(visibleToken) ? visibleCookie : "";
    }
}
