/*
 * Changes, through reflection, a threshold on the shared default constant-score rewrite instance,
 * so every prefix or wildcard query that keeps the default rewrite sees the new value.
 */
package org.apache.lucene.search;

import java.lang.reflect.Field;

/**
 * In Lucene's package, so it can reach the package-private ConstantScoreAutoRewrite.
 */
public final class SearchUtils {

    private SearchUtils() {
    }

    /**
     * Sets the share of the index's documents, in percent, that a prefix or wildcard query may visit
     * before the default constant-score rewrite stops expanding it into term queries. The shared
     * default instance refuses its setter, so the field is set directly.
     */
    public static void setDocCountPercent(double percent) {
        try {
            Field field = ConstantScoreAutoRewrite.class.getDeclaredField("docCountPercent");
            field.setAccessible(true);
            field.setDouble(MultiTermQuery.CONSTANT_SCORE_AUTO_REWRITE_DEFAULT, percent);
        } catch (ReflectiveOperationException e) {
            // A renamed or inaccessible field becomes an unchecked error rather than a checked
            // one.
            throw new IllegalStateException(e);
        }
    }
}
