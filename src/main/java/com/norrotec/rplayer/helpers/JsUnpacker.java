/*
 * Reverses a packed JavaScript form in which identifiers in the script body are replaced by short
 * base-N tokens, followed by a '|'-separated word list. unpack uses a regex to extract the
 * payload, radix, word count and word list. It maps each index, written in that radix by Unbaser,
 * to its word, then swaps every word token in the payload that appears in the map. It returns null
 * when the pattern is absent or any step throws.
 */
package com.norrotec.rplayer.helpers;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsUnpacker {
    private final String packed;

    public JsUnpacker(String packedJS) {
        this.packed = packedJS;
    }

    public String unpack() {
        try {
            String pattern = "}\\s*\\('(.*)',\\s*(.*?),\\s*(.*?),\\s*'(.*?)'\\.split\\('\\|'\\)";
            Pattern r = Pattern.compile(pattern, Pattern.DOTALL);
            Matcher m = r.matcher(packed);

            if (m.find()) {
                String payload = m.group(1);
                int radix = Integer.parseInt(m.group(2));
                int count = Integer.parseInt(m.group(3));
                String[] symtab = m.group(4).split("\\|");

                Unbaser unbaser = new Unbaser(radix);
                Map<String, String> words = new HashMap<>();

                // Indices are visited from count-1 down to 0, and empty entries are skipped so
                // their tokens stay unchanged. With radix 62, for example, index 10 becomes token
                // "a" and index 61 becomes "Z".
                while (count-- > 0) {
                    if (symtab[count] != null && !symtab[count].isEmpty()) {
                        String unbasedWord = unbaser.unbase(count);
                        words.put(unbasedWord, symtab[count]);
                    }
                }
                // \b\w+\b matches each run of letters, digits and underscores. quoteReplacement
                // keeps a '$' or '\' inside a word from being read as a group reference.
                Matcher w = Pattern.compile("\\b\\w+\\b").matcher(payload);
                StringBuffer sb = new StringBuffer();
                while (w.find()) {
                    String word = words.get(w.group());
                    w.appendReplacement(sb, Matcher.quoteReplacement(word != null ? word : w.group()));
                }
                w.appendTail(sb);
                return sb.toString();
            }

        } catch (Exception e) {
            // On any error, return null to indicate failure
            return null;
        }
        return null;
    }

    public static class Unbaser {
        private static final String ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        private final int radix;

        public Unbaser(int radix) {
            this.radix = radix;
        }

        /**
         * Writes value in the given radix, most significant digit first, using ALPHABET as the
         * digit set. For radix 36 and value 71: 71 % 36 = 35 gives 'z', 71 / 36 = 1 gives '1', so
         * the result is "1z".
         */
        public String unbase(int value) {
            if (value == 0) return "0";

            StringBuilder sb = new StringBuilder();
            while (value > 0) {
                sb.insert(0, ALPHABET.charAt(value % radix));
                value /= radix;
            }
            return sb.toString();
        }
    }
}
