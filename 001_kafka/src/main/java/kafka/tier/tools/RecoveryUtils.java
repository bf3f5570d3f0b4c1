package kafka.tier.tools;

/**
 * Helpers shared by the tier tools' command lines.
 */
public final class RecoveryUtils {
    private RecoveryUtils() {
    }

    /**
     * The command-line flag for an argument name, e.g. "topic" gives "--topic".
     */
    public static String makeArgument(String name) {
        return "--" + name;
    }
}
