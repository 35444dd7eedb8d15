/*
 * Stand-in for the script packer (p.a.c.k.e.r) that video hosts run over their player scripts:
 * packs a script into eval(function(p,a,c,k,e,d){...}('payload',62,count,'w0|w1|...'.split('|'),0,{}))
 * the way JsUnpacker reads it. Every word becomes its index in base 62; a word that already is
 * its own index keeps its place with an empty table entry.
 */
package stubs.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Packer {

    private static final String ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final Pattern WORD = Pattern.compile("\\b\\w+\\b");
    private static final String DECODER = "eval(function(p,a,c,k,e,d){e=function(c){return(c<a?'':e(parseInt(c/a)))"
            + "+((c=c%a)>35?String.fromCharCode(c+29):c.toString(36))};if(!''.replace(/^/,String)){while(c--){d[e(c)]"
            + "=k[c]||e(c)}k=[function(e){return d[e]}];e=function(){return'\\\\w+'};c=1};while(c--){if(k[c]){p=p."
            + "replace(new RegExp('\\\\b'+e(c)+'\\\\b','g'),k[c])}}return p}";

    private Packer() {
    }

    /** The script must use double quotes only and no backslashes (they are not escaped). */
    static String pack(String script) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        Matcher m = WORD.matcher(script);
        while (m.find()) counts.merge(m.group(), 1, Integer::sum);
        List<String> words = new ArrayList<>(counts.keySet());
        words.sort((a, b) -> counts.get(b) - counts.get(a));

        int n = words.size();
        String[] table = new String[n];
        List<String> rest = new ArrayList<>();
        for (String w : words) {
            int own = ownIndex(w, n);
            if (own >= 0) table[own] = w;
            else rest.add(w);
        }
        int next = 0;
        for (String w : rest) {
            while (table[next] != null) next++;
            table[next] = w;
        }
        Map<String, String> codes = new HashMap<>();
        StringBuilder symtab = new StringBuilder();
        for (int i = 0; i < n; i++) {
            String code = base62(i);
            codes.put(table[i], code);
            if (i > 0) symtab.append('|');
            symtab.append(table[i].equals(code) ? "" : table[i]);
        }
        Matcher r = WORD.matcher(script);
        StringBuilder payload = new StringBuilder();
        while (r.find()) r.appendReplacement(payload, codes.get(r.group()));
        r.appendTail(payload);
        return DECODER + "('" + payload + "',62," + n + ",'" + symtab + "'.split('|'),0,{}))";
    }

    /** The index a word stands for when read as a base-62 number, or -1 if it is none below n. */
    private static int ownIndex(String word, int n) {
        long value = 0;
        for (char c : word.toCharArray()) {
            int d = ALPHABET.indexOf(c);
            if (d < 0) return -1;
            value = value * 62 + d;
            if (value >= n) return -1;
        }
        return base62((int) value).equals(word) ? (int) value : -1;
    }

    private static String base62(int value) {
        if (value == 0) return "0";
        StringBuilder sb = new StringBuilder();
        while (value > 0) {
            sb.insert(0, ALPHABET.charAt(value % 62));
            value /= 62;
        }
        return sb.toString();
    }
}
