/*
 * A pairing with one computer, read from the string its QR code holds: sytato://KEY@HOST:PORT.
 */
package com.sytato.companion;

import java.net.URI;
import java.net.URISyntaxException;

/** The computer's address and the key that proves this phone was paired with it. */
final class Link {
    /** As java.net.URI gives it: an IPv6 address keeps its brackets. */
    final String host;
    final int port;
    final String key;

    private Link(String host, int port, String key) {
        this.host = host;
        this.port = port;
        this.key = key;
    }

    /** Null for null, blank or anything that is not a complete pairing string. */
    static Link parse(String text) {
        if (text == null || text.isBlank()) return null;
        try {
            URI uri = new URI(text.trim());
            String key = uri.getUserInfo();
            if (!"sytato".equals(uri.getScheme()) || uri.getHost() == null || key == null
                    || key.isEmpty() || uri.getPort() < 1 || uri.getPort() > 65535) return null;
            return new Link(uri.getHost(), uri.getPort(), key);
        } catch (URISyntaxException unparsable) {
            return null;
        }
    }
}
