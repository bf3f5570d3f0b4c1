package kafka.network.netty;

import java.util.Locale;

/**
 * Validation modes for network context checks.
 *
 * Parsing is case-insensitive, ignores surrounding whitespace and falls back to {@link #OFF}
 * for null or unrecognised values.
 */
enum NetworkContextValidationMode {
    OFF,
    LENIENT,
    STRICT;

    /**
     * Case-insensitive parse with OFF fallback. Null and unknown values map to OFF.
     */
    static NetworkContextValidationMode fromString(String text) {
        if (text != null) {
            for (NetworkContextValidationMode mode : values()) {
                // Trimmed and case-folded, so " Strict " gives STRICT. "" and unknown text fall
                // through to OFF.
                if (mode.name().equalsIgnoreCase(text.trim())) {
                    return mode;
                }
            }
        }
        return OFF;
    }

    @Override
    public String toString() {
        // The lower-case form parses back through fromString, so the two round-trip.
        return name().toLowerCase(Locale.ROOT);
    }
}
