// Stand-in for the schema-registry client's qualified subject name: a subject with its context,
// written ":.ctx1.ctx2:subject", or "subject" alone in the default context ".".
package io.confluent.kafka.schemaregistry.utils;

/**
 * The tenant is only carried by the caller; names here are not tenant-prefixed.
 */
public class QualifiedSubject {
    private static final String DEFAULT_CONTEXT = ".";

    private final String context;
    private final String subject;

    public QualifiedSubject(String tenant, String context, String subject) {
        this.context = context == null || context.isEmpty() ? DEFAULT_CONTEXT : context;
        this.subject = subject;
    }

    /**
     * Parses a qualified subject name; null when it starts a context that it never closes.
     */
    public static QualifiedSubject create(String tenant, String qualifiedSubject) {
        if (qualifiedSubject == null) {
            return null;
        }
        if (!qualifiedSubject.startsWith(":")) {
            return new QualifiedSubject(tenant, DEFAULT_CONTEXT, qualifiedSubject);
        }
        int end = qualifiedSubject.indexOf(':', 1);
        if (end < 0) {
            return null;
        }
        String context = qualifiedSubject.substring(1, end);
        if (!context.isEmpty() && !context.startsWith(".")) {
            context = "." + context;
        }
        return new QualifiedSubject(tenant, context, qualifiedSubject.substring(end + 1));
    }

    public String getContext() {
        return context;
    }

    public String getSubject() {
        return subject;
    }

    public String toQualifiedSubject() {
        return DEFAULT_CONTEXT.equals(context) ? subject : ":" + context + ":" + subject;
    }
}
