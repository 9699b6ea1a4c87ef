/*
 * Turns a brand and key name into an infrared timing pattern: the carrier frequency first, then
 * mark and space durations that alternate and always start with a mark. pattern gets the brand's
 * table from table and the key's code from find, then passes the code to that brand's encoder:
 * pulseDistance for Samsung and LG, sirc for Sony and rc5 for Philips. keys lists a brand's key
 * names, and the static toggle carries state from one Philips press to the next.
 */
package com.brilatia.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Codes infrarouges des télés. Pour chaque touche, le patron commence par la
 * fréquence porteuse (Hz), suivie des durées (µs) en alternance impulsion/pause.
 * Samsung et LG sont décrits en codes hexadécimaux ; RC5 et SIRC sont calculés ici.
 */
final class TvrIr {

    static final String[] BRANDS = {"samsung", "lg", "sony", "philips"};

    // plat "nom", "CODEHEX", ...
    private static final String[] SAMSUNG = {
        "power","E0E040BF","volup","E0E0E01F","voldown","E0E0D02F","mute","E0E0F00F",
        "chup","E0E048B7","chdown","E0E008F7","up","E0E006F9","down","E0E08679",
        "left","E0E0A659","right","E0E046B9","ok","E0E016E9","back","E0E01AE5",
        "home","E0E09E61","menu","E0E058A7","source","E0E0807F","exit","E0E0B44B",
        "info","E0E0F807","play","E0E0E21D","pause","E0E052AD","playpause","E0E0E21D",
        "stop","E0E0629D","rew","E0E0A25D","ff","E0E012ED",
        "red","E0E036C9","green","E0E028D7","yellow","E0E0A857","blue","E0E06897",
        "d1","E0E020DF","d2","E0E0A05F","d3","E0E0609F","d4","E0E010EF",
        "d5","E0E0906F","d6","E0E050AF","d7","E0E030CF","d8","E0E0B04F",
        "d9","E0E0708F","d0","E0E08877"};

    /**
     * Same flat name/code layout as SAMSUNG; pattern parses each code as 32 hex bits.
     */
    private static final String[] LG = {
        "power","20DF10EF","volup","20DF40BF","voldown","20DFC03F","mute","20DF906F",
        "chup","20DF00FF","chdown","20DF807F","up","20DF02FD","down","20DF827D",
        "left","20DFE01F","right","20DF609F","ok","20DF22DD","back","20DF14EB",
        "home","20DF3EC1","menu","20DFC23D","source","20DFD02F","exit","20DFDA25",
        "info","20DF55AA","play","20DF0DF2","pause","20DF5DA2","playpause","20DF0DF2",
        "stop","20DF8D72","rew","20DFF10E","ff","20DF718E",
        "red","20DF4EB1","green","20DF8E71","yellow","20DFC639","blue","20DF8679",
        "d1","20DF8877","d2","20DF48B7","d3","20DFC837","d4","20DF28D7",
        "d5","20DFA857","d6","20DF6897","d7","20DFE817","d8","20DF18E7",
        "d9","20DF9867","d0","20DF08F7"};

    // SIRC (Sony) : commande 7 bits, appareil 5 bits.
    private static final String[] SONY = {
        "power","21","volup","18","voldown","19","mute","20",
        "chup","16","chdown","17","up","116","down","117","left","52","right","51",
        "ok","101","home","96","menu","96","source","37","info","58",
        "d1","0","d2","1","d3","2","d4","3","d5","4","d6","5","d7","6","d8","7","d9","8","d0","9"};

    // Philips RC5 : numéros de commande (adresse système 0).
    private static final String[] PHILIPS = {
        "power","12","volup","16","voldown","17","mute","13",
        "chup","32","chdown","33","info","15",
        "d1","1","d2","2","d3","3","d4","4","d5","5",
        "d6","6","d7","7","d8","8","d9","9","d0","0"};

    /**
     * Flipped on every Philips call to pattern, so the first frame has it set and consecutive
     * frames alternate.
     */
    private static boolean toggle;   // bit de bascule RC5

    /**
     * Names sit at even indexes with their codes just after; the first match wins and null means
     * the key is absent.
     */
    private static String find(String[] a, String key) {
        for (int i = 0; i < a.length; i += 2) {
            if (a[i].equals(key)) return a[i + 1];
        }
        return null;
    }

    /** Touches d'une marque, dans l'ordre. */
    static List<String> keys(String brand) {
        String[] a = table(brand);
        List<String> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length; i += 2) {
            // Repeated names are skipped and first-seen order is kept; an unknown brand gives an
            // empty list.
            if (!out.contains(a[i])) out.add(a[i]);
        }
        return out;
    }

    private static String[] table(String brand) {
        if ("samsung".equals(brand)) return SAMSUNG;
        if ("lg".equals(brand)) return LG;
        if ("sony".equals(brand)) return SONY;
        if ("philips".equals(brand)) return PHILIPS;
        return null;
    }

    /** Construit le patron (porteuse puis µs) d'une touche, ou null. */
    static int[] pattern(String brand, String key) {
        String[] a = table(brand);
        if (a == null) return null;
        String code = find(a, key);
        if (code == null) return null;

        if ("samsung".equals(brand)) {
            // Long parsing is needed because codes such as E0E040BF exceed the int range; LG
            // differs only by its 9000 header mark.
            return pulseDistance(38000, 4500, 4500, Long.parseLong(code, 16), 32);
        }
        if ("lg".equals(brand)) {
            return pulseDistance(38000, 9000, 4500, Long.parseLong(code, 16), 32);
        }
        if ("sony".equals(brand)) {
            return sirc(Integer.parseInt(code), 1);
        }
        // Philips : trame RC5 de 14 bits.
        toggle = !toggle;
        return rc5(0, Integer.parseInt(code), toggle);
    }

    /** Codage par distance d'impulsions : bits de poids fort d'abord, 1 → pause longue, 0 → pause courte. */
    static int[] pulseDistance(int carrier, int m1, int s1, long code, int bits) {
        // Layout: carrier, header mark and space, then per bit a 560 mark and a 560 or 1690 space,
        // then a closing 560 mark and a 40000 gap, so 32 bits give 3 + 64 + 2 = 69 entries. For
        // code 5 with 3 bits the spaces are 1690, 560, 1690.
        List<Integer> p = new ArrayList<>();
        p.add(carrier); p.add(m1); p.add(s1);
        for (int i = bits - 1; i >= 0; i--) {
            p.add(560);
            p.add(((code >> i) & 1L) == 1L ? 1690 : 560);
        }
        p.add(560);
        p.add(40000);
        return toArray(p);
    }

    /** SIRC 12 bits, trois répétitions. */
    static int[] sirc(int command, int address) {
        List<Integer> out = new ArrayList<>();
        out.add(40000);
        // Command fills bits 0–6 and address bits 7–11; command 21 with address 1 gives 128 | 21 =
        // 149.
        int data = ((address & 0x1F) << 7) | (command & 0x7F);  // commande d'abord
        for (int rep = 0; rep < 3; rep++) {
            out.add(2400);
            out.add(600);
            int used = 2400 + 600;
            for (int i = 0; i < 12; i++) {
                // Bits go out least significant first: a 1 is a 1200 mark and a 0 a 600 mark, each
                // followed by a 600 space.
                boolean one = ((data >> i) & 1) == 1;
                int m = one ? 1200 : 600;
                out.add(m);
                out.add(600);
                used += m + 600;
            }
            // The last space is stretched so each repetition lasts at least 45000. With all-zero
            // data, used is 3000 + 12 × 1200 = 17400, so that space becomes 600 + 27600 = 28200.
            out.set(out.size() - 1, 600 + Math.max(0, 45000 - used));
        }
        return toArray(out);
    }

    /** RC5 (Manchester), bit de bascule fixé par l'appelant. */
    static int[] rc5(int address, int command, boolean toggle) {
        // Bit 13 is start, 12 field, 11 toggle, 10–6 address and 5–0 command; command 12, address
        // 0 and toggle set give 0x380C.
        int bits = 0x2000;                        // bit de départ
        if (command < 64) bits |= 0x1000;         // bit de champ : commande < 64
        if (toggle) bits |= 0x0800;
        bits |= (address & 0x1F) << 6;
        bits |= command & 0x3F;                   // 14 bits, le bit de poids fort d'abord

        final int half = 889;
        List<Boolean> level = new ArrayList<>();
        for (int i = 13; i >= 0; i--) {
            boolean one = ((bits >> i) & 1) == 1;
            level.add(!one);                      // 1 → pause puis impulsion
            level.add(one);                       // 0 → impulsion puis pause
        }
        List<Integer> dur = new ArrayList<>();
        dur.add(36000);                           // porteuse 36 kHz
        // Leading off halves are dropped so the pattern opens with a mark; because the start bit
        // is 1, exactly one half goes.
        int start = 0;
        while (start < level.size() && !level.get(start)) start++;
        // cur is the current run's level (1 = on) and run its length; equal neighbouring halves
        // merge, so a 0 followed by a 1 yields a 1778 space.
        int cur = 1, run = 0;
        for (int i = start; i < level.size(); i++) {
            if (level.get(i) == (cur == 1)) run += half;
            else { dur.add(run); cur = level.get(i) ? 1 : 0; run = half; }
        }
        dur.add(run);
        // A final mark gets its own 90000 gap, while a final space is lengthened by 90000 instead,
        // which keeps the alternation.
        if (cur == 1) dur.add(90000);
        else dur.set(dur.size() - 1, run + 90000);
        return toArray(dur);
    }

    private static int[] toArray(List<Integer> l) {
        int[] a = new int[l.size()];
        for (int i = 0; i < a.length; i++) a[i] = l.get(i);
        return a;
    }
}
