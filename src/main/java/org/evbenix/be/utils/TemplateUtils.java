/*
 * Replaces ${name} placeholders in a template with values from a map. findVariablesInTemplate
 * finds the placeholders and stores their locations in a static map keyed by the template's hash
 * code. interpolateVariablesInTemplate then writes each value into a StringBuilder copy of the
 * template.
 */
package org.evbenix.be.utils;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

public final class TemplateUtils {

    /**
     * Matches ${...} with one or more characters other than }. Group 1 is the name with any spaces
     * kept, such as "sugg   ests".
     */
    private static Pattern variablesPattern;
    /**
     * Maps a template hash code to its placeholder list. Entries are only added, and callers
     * receive the cached list itself.
     */
    private static Map<Integer, List> templateCache;

    static {
        try {
            variablesPattern = Pattern.compile( "\\$\\{([^}]+)\\}" );
        } catch( Exception e ) {
            e.printStackTrace();
        }
        templateCache = new HashMap<>();
    }

    @Nonnull
    public static CharSequence interpolateVariablesInTemplate(@Nonnull Map<String, Object> context,
            @Nonnull CharSequence template) {
        // The template is copied, so the caller's CharSequence stays unchanged.
        StringBuilder evaluatedTemplate = new StringBuilder(template);
        List<VariableLocation> variablesInTemplate = findVariablesInTemplate(template);
        // Example: "${a}x${b}" replaces b at 5..9 first, then a at 0..4, so a's offsets stay
        // valid.
        for (VariableLocation location : variablesInTemplate) {
            Object val = context.get(location.varName);
            // A name that is missing from the map, or mapped to null, is replaced with an empty
            // string, as ${context} is in main.
            evaluatedTemplate.replace(location.start, location.end, val != null ? val.toString() : "");
        }
        return evaluatedTemplate;
    }

    private static List<VariableLocation> findVariablesInTemplate(CharSequence template) {
        int key = template.hashCode();
        @SuppressWarnings("unchecked")
        List<VariableLocation> loc = templateCache.get(key);
        if (loc != null) {
            return loc;
        }
        // Built only on a cache miss. start and end span the whole ${...}, with end exclusive, as
        // Matcher reports them.
        ArrayList<VariableLocation> result = new ArrayList<>();
        Matcher matcher = variablesPattern.matcher( template );
        while( matcher.find() ) {
            result.add(new VariableLocation(matcher.start(), matcher.end(), matcher.group(1)));
        }
        // Descending by start, so replacing a variable keeps earlier offsets valid
        Collections.sort(result);
        templateCache.put(key, result);
        return result;
    }

    /**
     * Prints the locations found, then runs the same interpolation four times; the later calls
     * reuse the cached locations.
     */
    public static void main(String[] args) {
        String test = "As the name ${sugg   ests}, it’s the <<${context}>> of the ${current} state of the application/object.";
        List<VariableLocation> vars = findVariablesInTemplate(test);
        System.out.println(vars);
        Map<String, Object> map = new HashMap<>();
        map.put("sugg   ests", "SUGGEST");
        map.put("current", "\"---CURRENT---\"");
        System.out.println(interpolateVariablesInTemplate(map, test));
        System.out.println(interpolateVariablesInTemplate(map, test));
        System.out.println(interpolateVariablesInTemplate(map, test));
        System.out.println(interpolateVariablesInTemplate(map, test));
    }

    /**
     * A placeholder's span and name. equals and hashCode use start alone, the same key the
     * ordering uses.
     */
    private static final class VariableLocation implements Comparable<VariableLocation> {
        int start;
        int end;
        String varName;

        public VariableLocation(int start, int end, String varName) {
            this.start = start;
            this.end = end;
            this.varName = varName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            VariableLocation that = (VariableLocation) o;
            return start == that.start;
        }

        @Override
        public int hashCode() {
            return start;
        }

        @Override
        public int compareTo(@NonNull VariableLocation o) {
            // Negating reverses Integer.compare. Matches never overlap, so no two placeholders
            // share a start and ties do not arise.
            return -Integer.compare(start, o.start);
        }

        @Override
        public String toString() {
            return  "${" + varName + ", " + start + ":" + end + '}';
        }
    }
}
