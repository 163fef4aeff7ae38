/*
 * STAND-IN for the product's backend server pc-server2, written from the app's calls: the small
 * JSON writer and checker the stand-in server (BackendServer) uses, since org.json is not at hand.
 */
package eu.privera.android.parentalcontrol.stubs;

import java.util.Collection;
import java.util.Map;

/** Writes maps, lists, strings, numbers and booleans as JSON; checks that a text is one JSON object. */
final class Json {

    /** JSON text that is written as it is (a checked settings document). */
    record Raw(String text) {
    }

    private Json() {
    }

    static String write(Object value) {
        StringBuilder out = new StringBuilder();
        append(out, value);
        return out.toString();
    }

    private static void append(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Raw raw) {
            out.append(raw.text());
        } else if (value instanceof String text) {
            quote(out, text);
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Map<?, ?> map) {
            out.append('{');
            String comma = "";
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                out.append(comma);
                quote(out, String.valueOf(entry.getKey()));
                out.append(':');
                append(out, entry.getValue());
                comma = ",";
            }
            out.append('}');
        } else if (value instanceof Collection<?> list) {
            out.append('[');
            String comma = "";
            for (Object item : list) {
                out.append(comma);
                append(out, item);
                comma = ",";
            }
            out.append(']');
        } else {
            throw new IllegalArgumentException("No JSON form for " + value.getClass());
        }
    }

    private static void quote(StringBuilder out, String text) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                default -> {
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        out.append('"');
    }

    /** True when the whole text is one well-formed JSON object (surrounding white space allowed). */
    static boolean isObject(String text) {
        if (text == null) {
            return false;
        }
        Checker checker = new Checker(text);
        try {
            checker.space();
            if (checker.peek() != '{') {
                return false;
            }
            checker.value(0);
            checker.space();
            return checker.pos == text.length();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /** A recursive-descent reader that only checks the syntax of RFC 8259 JSON. */
    private static final class Checker {
        private final String text;
        private int pos;

        Checker(String text) {
            this.text = text;
        }

        char peek() {
            if (pos >= text.length()) {
                throw new IllegalStateException("end of text");
            }
            return text.charAt(pos);
        }

        void expect(char c) {
            if (peek() != c) {
                throw new IllegalStateException("expected " + c);
            }
            pos++;
        }

        void space() {
            while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
        }

        void value(int depth) {
            if (depth > 64) {
                throw new IllegalStateException("too deep");
            }
            space();
            char c = peek();
            if (c == '{') {
                pos++;
                space();
                if (peek() == '}') {
                    pos++;
                    return;
                }
                while (true) {
                    space();
                    string();
                    space();
                    expect(':');
                    value(depth + 1);
                    space();
                    if (peek() != ',') {
                        break;
                    }
                    pos++;
                }
                expect('}');
            } else if (c == '[') {
                pos++;
                space();
                if (peek() == ']') {
                    pos++;
                    return;
                }
                while (true) {
                    value(depth + 1);
                    space();
                    if (peek() != ',') {
                        break;
                    }
                    pos++;
                }
                expect(']');
            } else if (c == '"') {
                string();
            } else if (c == '-' || (c >= '0' && c <= '9')) {
                number();
            } else if (!word("true") && !word("false") && !word("null")) {
                throw new IllegalStateException("unexpected " + c);
            }
        }

        private boolean word(String word) {
            if (text.startsWith(word, pos)) {
                pos += word.length();
                return true;
            }
            return false;
        }

        private void string() {
            expect('"');
            while (true) {
                char c = peek();
                pos++;
                if (c == '"') {
                    return;
                } else if (c < 0x20) {
                    throw new IllegalStateException("control character in string");
                } else if (c == '\\') {
                    char e = peek();
                    pos++;
                    if (e == 'u') {
                        for (int i = 0; i < 4; i++, pos++) {
                            if (Character.digit(peek(), 16) < 0) {
                                throw new IllegalStateException("bad \\u escape");
                            }
                        }
                    } else if ("\"\\/bfnrt".indexOf(e) < 0) {
                        throw new IllegalStateException("bad escape");
                    }
                }
            }
        }

        private void number() {
            if (peek() == '-') {
                pos++;
            }
            int start = pos;
            if (!digits() || (text.charAt(start) == '0' && pos - start > 1)) {
                throw new IllegalStateException("bad number");
            }
            if (pos < text.length() && text.charAt(pos) == '.') {
                pos++;
                if (!digits()) {
                    throw new IllegalStateException("bad fraction");
                }
            }
            if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
                pos++;
                if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                    pos++;
                }
                if (!digits()) {
                    throw new IllegalStateException("bad exponent");
                }
            }
        }

        private boolean digits() {
            int start = pos;
            while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') {
                pos++;
            }
            return pos > start;
        }
    }
}
