/*
 * Renames variable references inside one "${...}" expression body, leaving everything else as it
 * was written.
 */
package soltenix.interfaces.util;

import java.util.Map;
import java.util.Set;

public final class ExpressionRename {

    /** Words after which a name is bound locally, so the expression has its own meaning for it. */
    private static final Set<String> BINDERS = Set.of("let", "fn", "lambda", "for");

    private ExpressionRename() {
    }

    /**
     * Each identifier that is a variable reference and a key of oldToNew is replaced by its value.
     * String literals, names after a dot (members) and names directly followed by "(" (functions,
     * including dotted ones such as string.length) stay. Throws IllegalArgumentException for an
     * unterminated string, a "#{...}" interpolation inside a string that names a renamed variable,
     * a local binding of an old or new name, or a new name already used in the expression.
     */
    public static String rewrite(String expression, Map<String, String> oldToNew) {
        StringBuilder out = new StringBuilder(expression.length());
        String previousWord = "";
        int i = 0;
        while (i < expression.length()) {
            char c = expression.charAt(i);
            if (c == '"' || c == '\'') {
                int end = stringEnd(expression, i);
                String literal = expression.substring(i, end);
                if (literal.contains("#{") && oldToNew.keySet().stream()
                        .anyMatch(name -> literal.matches("(?s).*#\\{[^}]*\\b" + name + "\\b.*"))) {
                    throw new IllegalArgumentException("a string interpolation refers to it");
                }
                out.append(literal);
                i = end;
                previousWord = "";
            } else if (Character.isDigit(c)) {
                int end = i;
                while (end < expression.length() && (Character.isLetterOrDigit(expression.charAt(end))
                        || expression.charAt(end) == '.')) {
                    end++;
                }
                out.append(expression, i, end);
                i = end;
                previousWord = "";
            } else if (Character.isLetter(c) || c == '_') {
                int end = i;
                while (end < expression.length() && (Character.isLetterOrDigit(expression.charAt(end))
                        || expression.charAt(end) == '_')) {
                    end++;
                }
                String word = expression.substring(i, end);
                int next = skipSpaces(expression, end);
                boolean member = lastSignificant(out) == '.';
                boolean function = next < expression.length() && expression.charAt(next) == '(';
                boolean chainedCall = !member && next < expression.length() && expression.charAt(next) == '.'
                        && callsAfterChain(expression, next);
                if (BINDERS.contains(previousWord) && (oldToNew.containsKey(word) || oldToNew.containsValue(word))) {
                    throw new IllegalArgumentException(word + " is bound locally in the expression");
                }
                if ("lambda".equals(previousWord) || "fn".equals(previousWord)) {
                    checkParameters(expression, next, oldToNew);
                }
                if (member || function || chainedCall) {
                    out.append(word);
                } else if (oldToNew.containsValue(word)) {
                    throw new IllegalArgumentException("the name " + word + " is already used");
                } else {
                    out.append(oldToNew.getOrDefault(word, word));
                }
                i = end;
                previousWord = word;
            } else {
                if ("lambda".equals(previousWord) && c == '(') {
                    checkParameters(expression, i, oldToNew);
                }
                out.append(c);
                i++;
                if (!Character.isWhitespace(c)) {
                    previousWord = "";
                }
            }
        }
        return out.toString();
    }

    /** Index just after the closing quote; a backslash escapes the next character. */
    private static int stringEnd(String text, int start) {
        char quote = text.charAt(start);
        for (int i = start + 1; i < text.length(); i++) {
            if (text.charAt(i) == '\\') {
                i++;
            } else if (text.charAt(i) == quote) {
                return i + 1;
            }
        }
        throw new IllegalArgumentException("the expression has an unterminated string");
    }

    private static int skipSpaces(String text, int index) {
        while (index < text.length() && Character.isWhitespace(text.charAt(index))) {
            index++;
        }
        return index;
    }

    private static char lastSignificant(StringBuilder text) {
        for (int i = text.length() - 1; i >= 0; i--) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return text.charAt(i);
            }
        }
        return 0;
    }

    /** True when a ".name.name(" chain starting at dot ends in a call: a namespaced function. */
    private static boolean callsAfterChain(String text, int dot) {
        int i = dot;
        while (i < text.length() && text.charAt(i) == '.') {
            i++;
            while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_')) {
                i++;
            }
            i = skipSpaces(text, i);
        }
        return i < text.length() && text.charAt(i) == '(';
    }

    /** The parameter list of a lambda or fn may not bind an old or new name. */
    private static void checkParameters(String text, int open, Map<String, String> oldToNew) {
        if (open >= text.length() || text.charAt(open) != '(') {
            return;
        }
        int close = text.indexOf(')', open);
        String list = text.substring(open + 1, close < 0 ? text.length() : close);
        for (String parameter : list.split(",")) {
            String name = parameter.trim();
            if (oldToNew.containsKey(name) || oldToNew.containsValue(name)) {
                throw new IllegalArgumentException(name + " is bound locally in the expression");
            }
        }
    }
}
