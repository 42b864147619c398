/*
 * STAND-IN for the chat server's translation service, which can't be had here. It translates
 * word by word through a small English<->Spanish table and keeps unknown words as they are; the
 * confidence is the share of words it knew, in percent, and 100 when both sides speak the same
 * language.
 */
package stubs;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Translator {

    private static final String[][] EN_ES = {
            {"hello", "hola"}, {"goodbye", "adiós"}, {"thanks", "gracias"}, {"yes", "sí"},
            {"friend", "amigo"}, {"water", "agua"}, {"house", "casa"}, {"cat", "gato"},
            {"dog", "perro"}, {"world", "mundo"}, {"good", "bueno"}, {"day", "día"},
    };
    private static final Map<String, Map<String, String>> TABLES = new HashMap<>();
    private static final Pattern WORD = Pattern.compile("\\p{L}+");

    static {
        Map<String, String> enEs = new HashMap<>();
        Map<String, String> esEn = new HashMap<>();
        for (String[] pair : EN_ES) {
            enEs.put(pair[0], pair[1]);
            esEn.put(pair[1], pair[0]);
        }
        TABLES.put("en>es", enEs);
        TABLES.put("es>en", esEn);
    }

    /** The translated text and its confidence in percent. */
    static final class Result {
        final String text;
        final int confidence;

        Result(String text, int confidence) {
            this.text = text;
            this.confidence = confidence;
        }
    }

    static Result translate(String text, String from, String to) {
        if (from.equalsIgnoreCase(to)) return new Result(text, 100);
        Map<String, String> table = TABLES.getOrDefault(from.toLowerCase(Locale.ROOT) + ">" + to.toLowerCase(Locale.ROOT), Map.of());
        Matcher m = WORD.matcher(text);
        StringBuilder out = new StringBuilder();
        int words = 0, known = 0;
        while (m.find()) {
            words++;
            String word = m.group();
            String found = table.get(word.toLowerCase(Locale.ROOT));
            if (found != null) {
                known++;
                if (Character.isUpperCase(word.charAt(0))) found = Character.toUpperCase(found.charAt(0)) + found.substring(1);
                word = found;
            }
            m.appendReplacement(out, Matcher.quoteReplacement(word));
        }
        m.appendTail(out);
        return new Result(out.toString(), words == 0 ? 100 : known * 100 / words);
    }
}
