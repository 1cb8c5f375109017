package fr.wellalor.corrector.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The correction engine. Works token-by-token with light context and
 *  tracked positions, so it never merges or drops text. */
public final class RuleEngine {

    private final List<Token> tokens;

    /** Indices (into {@code tokens}) of the word tokens, in reading order. */
    private final List<Integer> wi;

    /**
     * wi lets the passes step through words only, while tokens keeps every separator for
     * rebuilding the text.
     */
    private RuleEngine(String t) {
        this.tokens = Tokenizer.tokenize(t);
        this.wi = new ArrayList<>();
        for (int i = 0; i < tokens.size(); i++) if (tokens.get(i).word) wi.add(i);
    }

    /**
     * Analyse a whole message without ever altering its structure.
     * @param majusculeDebut also apply the message-start capital rule.
     */
    public static Result analyse(String input, boolean majusculeDebut) {
        List<int[]> noChange = new ArrayList<>();
        // Null gives empty text on both sides. Blank input is returned as is, with no changes.
        if (input == null) return new Result("", "", noChange);
        if (input.trim().isEmpty()) return new Result(input, input, noChange);

        // A message can start with a chat command that introduces (or targets) a
        // free-text part. Only that free-text part is corrected; the command stays untouched.
        String prefix = "", body = input;
        if (input.trim().startsWith("/")) {
            int cut = debutDuMessage(input);
            // -1 covers both an unknown command and a command with nothing to correct after it.
            if (cut < 0) return new Result(input, input, noChange);   // unknown command
            prefix = input.substring(0, cut);
            body = input.substring(cut);
            if (body.trim().isEmpty())                                // nothing to correct
                return new Result(input, input, noChange);
        }

        // Pass order matters. The spelling pass skips tokens the dictionary pass already changed.
        // The context and agreement rules read words through mot(), which sees the text as
        // corrected by the earlier passes.
        RuleEngine e = new RuleEngine(body);
        e.passeDictionnaire();
        e.passeOrthographe();
        e.passeContexte();
        e.passePonctuation();
        // The capital rule applies only with no command prefix, because a body that follows a
        // command does not start the message.
        if (majusculeDebut && prefix.isEmpty()) e.passeMajuscule();

        Result r = e.build();
        if (prefix.isEmpty()) return r;

        // Re-attach the untouched prefix (and shift highlight positions).
        List<int[]> shifted = new ArrayList<>();
        // Highlight positions were computed against the body alone. For example, with the prefix
        // "/msg bob " (9 chars), a change at [0, 4) becomes [9, 13).
        for (int[] c : r.changes)
            shifted.add(new int[]{ c[0] + prefix.length(), c[1] + prefix.length() });
        return new Result(prefix + r.original, prefix + r.corrected, shifted);
    }

    /**
     * Offset where corrected text starts for a {@code /}-command, or -1 to skip the
     * message entirely. The command itself is skipped, as is an optional
     * target word for commands that take one.
     */
    private static int debutDuMessage(String s) {
        int i = 0;
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        if (i >= s.length() || s.charAt(i) != '/') return -1;
        i++;
        int debutCommande = i;
        while (i < s.length() && !Character.isWhitespace(s.charAt(i))) i++;
        // Only the command name is lower-cased. The target is a single whitespace-delimited word.
        String cmd = s.substring(debutCommande, i).toLowerCase();
        boolean avecCible = Lexicon.CMD_AVEC_CIBLE.contains(cmd);
        if (!avecCible && !Lexicon.CMD_TEXTE.contains(cmd)) return -1;   // unknown: don't touch
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        if (avecCible) {
            while (i < s.length() && !Character.isWhitespace(s.charAt(i))) i++; // target
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
        // A known command followed only by spaces, or only by its target, returns -1.
        return i >= s.length() ? -1 : i;               // nothing after the command
    }

    // ------------------------------------------------------------------ pass 1

    /** Dictionary: typos and rare errors with no context. Protects names. */
    private void passeDictionnaire() {
        for (int k = 0; k < wi.size(); k++) {
            Token t = tokens.get(wi.get(k));
            if (protege(t, k)) continue;
            String n = Tokenizer.norm(t.text);
            String fix = Lexicon.MOTS.get(n);
            // Entries that differ only by case are skipped, so a case-only match is never counted
            // as a change. The fix takes the case of the typed word.
            if (fix != null && !fix.equalsIgnoreCase(t.text))
                t.set(Tokenizer.matchCase(t.text, fix));
        }
    }

    /** Words that must never be "corrected": whitelisted words, words with digits,
     *  and capitalised proper nouns (mid-sentence). */
    private boolean protege(Token t, int k) {
        String n = Tokenizer.norm(t.text);
        // The whitelist lookup uses the normalised, de-accented form, so accent variants of a
        // whitelisted word are protected too.
        if (Lexicon.BLANC.contains(Tokenizer.deaccent(n))) return true;
        for (char c : t.text.toCharArray()) if (Character.isDigit(c)) return true;
        // A capital after the start of the message marks a proper noun unless the previous word
        // closes a clause. k == 0 is never protected, so the first word stays correctable. This
        // check reads the typed text, not the corrected one.
        if (k > 0 && Character.isUpperCase(t.text.charAt(0)) && !finDeProposition(k - 1))
            return true;                                // first name / mid-sentence
        return false;
    }

    // ------------------------------------------------------------------ pass 3

    /** Context: words whose correct form depends on the neighbours. */
    private void passeContexte() {
        for (int k = 0; k < wi.size(); k++) {
            Token t = tokens.get(wi.get(k));
            if (protege(t, k)) continue;
            String w = mot(k), prev = mot(k - 1), next = mot(k + 1);

            // subject/verb agreement: corrects person endings
            if (accordSujet(t, k, w, next)) continue;

            switch (w) {
                // --- set phrases / collisions ---
                case "rappel": case "rapel":
                    if ("pour".equals(prev)) remplace(t, "rappel"); else remplace(t, "rappelle"); break;
                case "rappelle": if ("pour".equals(prev)) remplace(t, "rappel"); break;
                case "ou": if ("là".equals(prev) || "la".equals(prev) || "partout".equals(prev)
                            || (next != null && (next.equals("est") || next.equals("sont"))))
                                remplace(t, "où"); break;
                // « la bas » becomes « là-bas ». At a clause end after a demonstrative, « ce jour
                // la » becomes « ce jour-là », with the hyphen placed before « là ».
                case "la": if ("bas".equals(next) ) { remplace(t, "là"); colleAvecTiret(k); }
                            else if (finDeProposition(k) && demonstratifAvant(k)) { remplace(t, "là"); colleAvecTiret(k - 1); } break;

                // --- homophones à/a ---
                case "a":
                    // Before an infinitive, « a » becomes « à » whatever the subject, as in « a
                    // faire » → « à faire ».
                    if (estInfinitif(next))                       // « a faire » → à faire
                        remplace(t, "à");
                    else if (!Lexicon.SUJET_AVOIR.contains(noyau(prev)) && !nomPropreAvant(k)) {
                        // before a strong marker, or at the start of a clause
                        // before a determiner → « à »
                        boolean debut = finDeProposition(k - 1);
                        boolean forte = in(Lexicon.APRES_A_FORT, next);
                        if (forte || (debut && in(Lexicon.DETERMINANT, next)))
                            remplace(t, "à");
                    }
                    break;
                // The change applies only when a participle follows, for example « il à mangé » →
                // « il a mangé ».
                case "à": if (in(Lexicon.SUJET_SING, prev)                       // « il à » → « il a »
                            && estParticipe(next))                                // (« à le » → « a le » is unsafe)
                                remplace(t, "a"); break;

                // --- homophones et/est ---
                case "et":                                         // "et" where "est" belongs:
                    // If next is tagged ADJ, PPAS or ADV, a word also tagged NOM still lets « et »
                    // become « est ».
                    boolean attribut = aTag(next, Speller.ADJ) || aTag(next, Speller.PPAS) || aTag(next, Speller.ADV); // état, pas action
                    if (in(Lexicon.SUJET_SING, prev) && next != null && !in(Lexicon.VERBES_CONJ, next)
                            && !in(Lexicon.CLITIQUES, next) && (attribut || !aTag(next, Speller.NOM)))
                        remplace(t, "est");
                    break;
                // « est » becomes « et » only before a word tagged IMPE and not PPAS, and only
                // when imperatifIsoleAvant finds a bare imperative earlier in the clause.
                case "est": if (aTag(next, Speller.IMPE) && !aTag(next, Speller.PPAS)          // « est » joining two clauses
                             && imperatifIsoleAvant(k)) remplace(t, "et"); break;
                // « qui » is excluded so « toi qui es » keeps its second-person form.
                case "es": if (in(Lexicon.SUJET_SING, prev) && !"qui".equals(prev)) remplace(t, "est"); break;

                // --- homophones ce/se ---
                case "se": if (next != null && Lexicon.NOMS_APRES_CE.contains(next)) remplace(t, "ce");
                            else if (next != null && (next.equals("n'") || next.equals("est") || next.equals("sont")
                                || next.equals("sera") || next.equals("était") || next.equals("qui")
                                || next.equals("que") || next.equals("dont"))) remplace(t, "ce"); break;
                case "ce": if (next != null && Lexicon.PRONOMINAUX.contains(next)) remplace(t, "se"); break;

                // --- homophones mes/mais ---
                case "mes": if (next != null && (next.equals("je") || next.equals("tu") || next.equals("il")
                            || next.equals("on") || next.equals("c'") || next.equals("bon") || next.equals("non")
                            || next.equals("oui") || next.equals("bref")))
                                remplace(t, "mais"); break;                    // « mes bon » → « mais »

                // --- homophones on/ont ---
                case "on": if ("ils".equals(prev) || "elles".equals(prev)) remplace(t, "ont"); break;
                case "ont":
                    boolean pluriel = in(Lexicon.SUJET_PLUR, prev);
                    // Without a plural subject, « ont » becomes « on » at the message start, or
                    // before a clitic, a conjugated or unambiguous verb, or « va ».
                    if (!pluriel && (prev == null || in(Lexicon.CLITIQUES, next) || in(Lexicon.VERBES_CONJ, next)
                            || verbeSansAmbiguite(next) || (next != null && next.equals("va"))))
                        { remplace(t, "on"); accordeApresOn(k); }  // « ont va » → « on va »
                    break;

                // --- homophones son/sont ---
                case "son": if (in(Lexicon.SUJET_PLUR, prev) && !"n'".equals(prev)) remplace(t, "sont"); break;

                // --- homophones s'est/c'est ---
                case "s'était": if (!estParticipe(sauteAdverbes(k))) remplace(t, "c'était"); break;
                // It stays « s'est » when a participle follows the adverbs, as in « s'est vite
                // levé »; otherwise it becomes « c'est ».
                case "s'est": if (!estParticipe(sauteAdverbes(k))) remplace(t, "c'est"); break;

                // --- homophones ça/sa ---
                case "sa":
                    // « sa » becomes « ça » at a clause end, before a verb or clitic, after « tout
                    // »/« tous », or before a known word tagged neither NOM, ADJ nor NPR.
                    boolean ca = next == null || finDeProposition(k)
                        || in(Lexicon.CLITIQUES, next) || in(Lexicon.VERBES_CONJ, next) || verbeSansAmbiguite(next)
                        || "tout".equals(prev) || "tous".equals(prev)
                        || (Speller.tags(noyau(next)) != 0                      // known word that is NOT
                            && !aTag(next, Speller.NOM) && !aTag(next, Speller.ADJ)                 // noun nor adjective
                            && !aTag(next, Speller.NPR));                              // → it's a pronoun, so « ça »
                    if (ca) remplace(t, "ça"); break;

                default:
                    // accordPluriel returns true only when it rewrote the word, and then the
                    // infinitive/participle rule is skipped. Participle agreement still runs on
                    // the current, possibly pluralised, text.
                    if (!accordPluriel(t, k, w))              // plural agreement after a determiner
                        reglerInfinitifParticipe(t, k, w, prev);   // infinitive ↔ past participle
                    accordParticipePasse(t, k);               // agreement of the past participle
            }
        }
    }

    /** Agreement with the subject: conjugation ending for je, tu and ils/elles.
     *  Finds the subject by skipping object clitics. */
    private boolean accordSujet(Token t, int k, String w, String next) {
        // « j'est » : l'élision n'a pas besoin d'un sujet avant
        // (« Et j'est nul ! ») ; la forme dépend du participe qui suit.
        String sujet = w.startsWith("j'") ? "je" : noyau(sujetAvant(k));
        if (sujet == null) return false;

        if (sujet.equals("ils") || sujet.equals("elles")) {   // plural subject
            String pl = Lexicon.VERS_PLURIEL.get(noyau(w));
            if (pl != null) { remplace(t, remplaceNoyau(w, pl)); return true; }
        }
        if (sujet.equals("je") || sujet.equals("j")) {
            String n = noyau(w);
            if (n.equals("est") || n.equals("es")) {        // « j'est » / « je es » → ai/suis
                // The form after « je » depends on what follows the adverbs. « j'est mangé »
                // becomes « j'ai mangé »; otherwise « suis » is used, and the « j' » elision is
                // kept.
                remplace(t, remplaceNoyau(w, estParticipe(sauteAdverbes(k)) ? "ai" : "suis")); return true; }
            String f = Lexicon.AVEC_JE.get(n);
            if (f != null) { remplace(t, remplaceNoyau(w, f)); return true; }
            if (formeAvecS(t, w, n, Speller.P1SG)) return true;      // missing -s with je
        }
        if (sujet.equals("tu")) {
            String f = Lexicon.AVEC_TU.get(noyau(w));
            if (f != null) { remplace(t, remplaceNoyau(w, f)); return true; }
            if (formeAvecS(t, w, noyau(w), Speller.P2SG)) return true; // missing -s with tu
        }
        return false;
    }

    /**
     * If {@code n} is a verb that is not valid for the person {@code cible} but
     * {@code n + "s"} is, rewrite {@code w} with the -s form. Returns true if it acted.
     */
    private boolean formeAvecS(Token t, String w, String n, int cible) {
        // Words already ending in -s or -x are left as they are, so an -s is never doubled.
        if (n == null || n.endsWith("s") || n.endsWith("x")) return false;
        if (!Speller.est(n, Speller.VER)) return false;                // not a verb at all: spell checker's job
        if (Speller.est(n, cible)) return false;             // already valid here: keep
        String avecS = n + "s";
        if (!Speller.est(avecS, cible)) return false;        // -s would not validate either: keep
        remplace(t, remplaceNoyau(w, avecS)); return true;
    }

    /** After « ont » was corrected to « on », the verb right after « on »
     *  takes the third person singular. */
    private void accordeApresOn(int k) {
        Token nt = tokenMot(k + 1);
        if (nt == null) return;
        String n = mot(k + 1), fix = null;
        switch (n) {
            case "avaient": fix = "avait"; break;
            case "étaient": fix = "était"; break;
            case "sont":    fix = "est";   break;
            case "ont":     fix = "a";     break;
            case "vont":    fix = "va";    break;
            case "font":    fix = "fait";  break;
            case "peuvent": fix = "peut";  break;
            case "veulent": fix = "veut";  break;
            case "doivent": fix = "doit";  break;
            default: break;
        }
        if (fix != null) remplace(nt, fix);
    }

    /** Is there a plural determiner within the few words before {@code k}? Walks
     *  back over adjectives, but stops at any other word. */
    private boolean determinantPlurielAvant(int k) {
        // This looks back at most 3 words, and each word crossed must be tagged ADJ. For example, «
        // les petit chat » finds « les » at distance 2.
        for (int saut = 1; saut <= 3; saut++) {
            String p = mot(k - saut);
            if (p == null) return false;
            if (Lexicon.DET_PLURIEL.contains(p)) return true;
            if (!Speller.est(p, Speller.ADJ)) return false;    // not an adjective: stop
        }
        return false;
    }

    /** Plural agreement after a plural determiner ("les petit", "ces maison"). */
    private boolean accordPluriel(Token t, int k, String w) {
        // Words under 3 letters are never pluralised, and nothing is done without the dictionary.
        if (w.length() < 3 || !Speller.estPret()) return false;
        if (!determinantPlurielAvant(k)) return false;                             // no plural det. nearby
        int tg = Speller.tags(w);
        if ((tg & (Speller.NOM | Speller.ADJ)) == 0) return false;
        // Already plural ("les nouveaux"): leave it.
        if ((tg & (Speller.PL | Speller.INV)) != 0) return false;
        if ((tg & Speller.SG) == 0) return false;  // not singular: nothing to fix
        // The -al → -aux plural is tried first, as in « les journal » → « journaux ». Adding "s"
        // is used only if that form is not a dictionary plural.
        if (w.endsWith("al")) {                           // -al → -aux
            String aux = w.substring(0, w.length() - 2) + "aux";
            if (Speller.est(aux, Speller.PL)) { remplace(t, aux); return true; }
        }
        String pl = w + "s";
        if (Speller.est(pl, Speller.PL)) { remplace(t, pl); return true; }
        return false;
    }

    /** infinitive ↔ past participle after an auxiliary/causative. */
    private void reglerInfinitifParticipe(Token t, int k, String w, String prev) {
        String utile = motAvantUtile(k);
        // Adverbs between the auxiliary and the word are skipped, so « j'ai bien manger » checks «
        // j'ai ».
        if (utile != null) prev = utile;               // skip adverbs
        if (prev == null) return;

        if (Speller.estPret()) {
            // « j'ai manger » → « j'ai mangé » : infinitive after an auxiliary = past participle
            if (w.endsWith("er") && aTag(w, Speller.INF) && in(Lexicon.AUX, prev)) {
                String pp = w.substring(0, w.length() - 2) + "é";
                if (Speller.est(pp, Speller.PPAS)) { remplace(t, pp); return; }
            }
            // « laisse passé » → « passer » : participle after a causative = infinitive
            if (w.endsWith("é") && aTag(w, Speller.PPAS) && in(Lexicon.DECLENCHE_INF, prev)
                    && !in(Lexicon.AUX, prev)) {
                String inf = w.substring(0, w.length() - 1) + "er";
                if (Speller.est(inf, Speller.INF)) { remplace(t, inf); return; }
            }
            // missing accent: « j'ai mange » → « j'ai mangé »
            if (w.endsWith("e") && in(Lexicon.AUX, prev) && !Lexicon.APRES_AVOIR.contains(w)
                    && aTag(w, Speller.VER) && !aTag(w, Speller.ADJ)) {                   // verb, not also an adjective
                String pp = w.substring(0, w.length() - 1) + "é";
                if (Speller.est(pp, Speller.PPAS)) { remplace(t, pp); return; }
            }
            // With the dictionary loaded, the de-accented list fallback below never runs, even if
            // no rule matched.
            return;                            // dictionary available: no de-accented guesswork
        }
        String plain = Tokenizer.deaccent(w);
        if (plain.endsWith("er") && !Lexicon.PAS_UN_VERBE.contains(w)
                && Lexicon.VERBES_ER.contains(plain)) {            // an -er verb, never a (de-accented) noun
            if (in(Lexicon.AUX, prev))                     // « je suis gagner » → « gagné »
                remplace(t, w.substring(0, w.length() - 2) + "é");
        } else if (w.endsWith("é")) {
            String inf = Tokenizer.deaccent(w.substring(0, w.length() - 1)) + "er";
            if (Lexicon.VERBES_ER.contains(inf)
                    && in(Lexicon.DECLENCHE_INF, prev) && !in(Lexicon.AUX, prev))  // « laisse passé » → « passer »
                remplace(t, w.substring(0, w.length() - 1) + "er");
        }
    }

    // ------------------------------------------------------------------ pass 2

    /** Dictionary-based spell check for the remaining regular typos. */
    private void passeOrthographe() {
        if (!Speller.estPret()) return;
        for (int k = 0; k < wi.size(); k++) {
            Token t = tokens.get(wi.get(k));
            // Tokens already rewritten by the dictionary pass are left alone, so the spell checker
            // cannot override them.
            if (t.changed() || protege(t, k)) continue;
            String w = Tokenizer.norm(t.current());
            String s = Speller.suggestion(w);
            if (s != null && !s.equals(w)) remplace(t, s);
        }
    }

    // ------------------------------------------------------------------ pass 4

    /** No space before , or . and a space after , ; when missing. Minimal, visible edit per token. */
    private void passePonctuation() {
        for (int i = 0; i < tokens.size(); i++) {
            Token t = tokens.get(i);
            if (t.word) continue;
            String s = t.current();
            // For example, the separator " , " becomes ", ", and "," before a word becomes ", ".
            String fixed = s.replaceAll("\\s+([,.])", "$1");   // no space before , or .
            // A separator that is not the last token ends right before a word.
            fixed = fixed.replaceAll(i + 1 < tokens.size() ? "([,;])(?=\\S|$)" : "([,;])(?=\\S)", "$1 ");  // space after , ; when missing
            if (!fixed.equals(s)) t.set(fixed);
        }
    }

    /** Capital at the very start of the message, on the first word. */
    private void passeMajuscule() {
        for (int i = 0; i < tokens.size(); i++) {
            Token t = tokens.get(i);
            if (!t.word) continue;                          // skip leading separators
            String s = t.current();
            if (!s.isEmpty() && Character.isLowerCase(s.charAt(0)))
                t.set(Character.toUpperCase(s.charAt(0)) + s.substring(1));
            // Only the first word is considered, even when it already starts with a capital or a
            // non-letter.
            return;
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Drops the elision prefix (« j'ai » → « ai »). */
    private static String noyau(String w) {
        if (w == null) return null;
        // The word is cut after the last ASCII apostrophe, so « qu'il » → « il ».
        int i = w.lastIndexOf('\'');
        return i < 0 ? w : w.substring(i + 1);
    }

    /** Replaces the conjugated part after « j' » while keeping the elision (« j'a » → « j'ai »). */
    private static String remplaceNoyau(String w, String nouveau) {
        int i = w.lastIndexOf('\'');
        return i < 0 ? nouveau : w.substring(0, i + 1) + nouveau;
    }

    /** Set containment, also trying each side of an elision. */
    private static boolean in(Set<String> set, String w) {
        if (w == null) return false;
        if (set.contains(w)) return true;
        int i = w.lastIndexOf('\'');
        if (i >= 0) {
            if (set.contains(w.substring(i + 1))) return true;     // qu'on → on
            // Both sides of an elision are matched: « qu'on » is found through « on » and through
            // « qu' ».
            if (set.contains(w.substring(0, i + 1))) return true;  // the « j' » / « qu' » part itself
        }
        return false;
    }

    /** Subject pronoun just before index k, ignoring object clitics (« Je t'aime plus »). */
    private String sujetAvant(int k) {
        for (int j = k - 1; j >= 0; j--) {
            String w = mot(j);
            if (w == null) return null;
            // Only clitics are skipped. The first other word is returned even if it is not a
            // pronoun, and reaching the message start gives null.
            if (Lexicon.CLITIQUES.contains(w)) continue;
            return w;
        }
        return null;
    }

    private Token tokenMot(int k) {
        return (k >= 0 && k < wi.size()) ? tokens.get(wi.get(k)) : null;
    }

    private String mot(int k) {
        Token t = tokenMot(k);
        return t == null ? null : Tokenizer.norm(t.current());
    }

    /** Sets new text while preserving the capitalisation of the current word. */
    private void remplace(Token t, String s) {
        t.set(Tokenizer.matchCase(t.current(), s));
    }

    /** Is word k followed by sentence-breaking punctuation (or nothing)? */
    private boolean finDeProposition(int k) {
        // Out-of-range indices count as a clause end, so the message start (k - 1 == -1) and the
        // last word both act as sentence boundaries.
        if (k < 0 || k >= wi.size()) return true;
        int idx = wi.get(k);
        if (idx + 1 >= tokens.size()) return true;
        Token sep = tokens.get(idx + 1);
        // A word token directly followed by another word token has no separator, hence no break.
        if (sep.word) return false;                  // two words directly joined
        String s = sep.text;
        return s.contains(".") || s.contains(",") || s.contains("!")
            || s.contains("?") || s.contains(";") || s.contains("…");
    }

    /** A mid-sentence Capitalised word right before k: a proper name. */
    private boolean nomPropreAvant(int k) {
        Token p = tokenMot(k - 1);
        if (p == null) return false;
        String s = p.current();
        // The capitalised previous word counts as a name only when the word before it does not end
        // a clause.
        return !s.isEmpty() && Character.isUpperCase(s.charAt(0)) && !finDeProposition(k - 2);
    }

    /** A demonstrative two words before k (« ce/cet/cette/ces »): the word is the adverb « là ». */
    private boolean demonstratifAvant(int k) {
        String p2 = mot(k - 2);
        return p2 != null && (p2.equals("ce") || p2.equals("cet") || p2.equals("cette") || p2.equals("ces"));
    }

    /** Replaces a single space after word k by a hyphen (« là-bas », « ce jour-là »). */
    private void colleAvecTiret(int k) {
        if (k < 0 || k >= wi.size()) return;
        int idx = wi.get(k);
        if (idx + 1 < tokens.size() && !tokens.get(idx + 1).word) {
            Token sep = tokens.get(idx + 1);
            // Only an exact single space becomes a hyphen; other separators are kept.
            if (sep.current().equals(" ")) sep.set("-");
        }
    }

    /** « est » joignant deux propositions est un « et » erroné seulement si la
     *  première contient un impératif nu, sans sujet devant, dans les 8 mots
     *  précédents de la même proposition. Sinon « est » est légitime. */
    private boolean imperatifIsoleAvant(int k) {
        // The scan goes at most 8 words back and stops at the first word that ends a clause, so
        // only the same clause counts.
        for (int j = k - 1; j >= 0 && j >= k - 8 && !finDeProposition(j); j--) {
            String w = mot(j);
            if (w == null) break;
            if (aTag(w, Speller.IMPE)) {
                String avant = mot(j - 1);
                // A tagged word with nothing before it counts as a bare imperative at the message
                // start.
                if (avant == null) return true;          // verbe en tête de message
                if (in(Lexicon.SUJET_SING, avant) || in(Lexicon.SUJET_PLUR, avant)
                        || avant.equals("qui") || avant.equals("que") || avant.equals("qu'")
                        || aTag(avant, Speller.DET) || aTag(avant, Speller.NOM)) continue; // précédé d'un sujet ou autre
                return true;                              // impératif nu → « et » probable
            }
        }
        return false;
    }

    /** Accord du participe passé après « être » : un participe au masculin singulier
     *  prend le genre et le nombre du sujet, en sautant les adverbes entre les deux. */
    private void accordParticipePasse(Token t, int k) {
        if (!Speller.estPret()) return;
        String w = Tokenizer.norm(t.current());
        int tw = Speller.tags(w);
        // Only masculine singular participles are changed. Forms also tagged feminine, plural or
        // invariable are left alone.
        if ((tw & Speller.PPAS) == 0) return;                  // la forme elle-même n'est pas un PP
        if ((tw & Speller.MAS) == 0 || (tw & Speller.SG) == 0) return; // seulement la forme masculin singulier
        if ((tw & (Speller.FEM | Speller.PL | Speller.INV)) != 0) return; // forme aussi féminine, plurielle ou invariable
        int jAux = indexAvantUtile(k);
        // The first non-adverb before the participle must be a form of « être », so « elle est
        // très fatigué » still reaches « est ».
        if (jAux < 0 || !Lexicon.ETRE.contains(mot(jAux))) return; // pas d'« être » avant
        int gn = genreNombreSujet(jAux);
        boolean fem = (gn & Speller.FEM) != 0, plur = (gn & Speller.PL) != 0;
        if (!fem && !plur) return;
        // « la porte est fermé » becomes « fermée », and « les portes sont fermé » becomes «
        // fermées ». The result is kept only if the dictionary knows it as a participle.
        String cible = w + (fem ? "e" : "") + (plur ? "s" : "");
        if (Speller.est(cible, Speller.PPAS)) remplace(t, cible);
    }

    /** Position du premier mot avant k qui n'est pas un adverbe (-1 s'il n'y en a pas). */
    private int indexAvantUtile(int k) {
        int j = k - 1;
        while (j >= 0 && Lexicon.ADVERBES.contains(mot(j))) j--;
        return j;
    }

    /** Genre et nombre du nom sujet qui précède jVerbe, sous forme de bits de
     *  {@link Speller} (0 si inconnu ou ambigu, ou si le sujet est un pronom).
     *  Remonte au plus 8 mots en sautant les clitiques, « qui » et les
     *  compléments du nom introduits par « de/des/du/d' ». */
    private int genreNombreSujet(int jVerbe) {
        int j = jVerbe - 1;
        // This looks back at most 8 words. Pronouns give 0, so the participle is left unchanged.
        for (int garde = 0; j >= 0 && garde < 8; j--, garde++) {
            String w = mot(j);
            if (w == null) return 0;
            if (in(Lexicon.CLITIQUES, w) || w.equals("qui")) continue;
            if (w.equals("je") || w.equals("tu") || w.equals("on") || w.equals("nous") || w.equals("vous")
                    || w.equals("ce") || w.equals("c'") || w.equals("ça")) return 0;
            int tw = Speller.tags(w);
            if ((tw & (Speller.NOM | Speller.PRO)) == 0) return 0;
            String avant = mot(j - 1);
            // A word after « de/des/du/d' » is a noun complement, not the subject, so the search
            // goes on leftwards.
            if (avant != null && (avant.equals("de") || avant.equals("des") || avant.equals("du")
                    || avant.equals("d'"))) continue;            // complément du nom (« chef de section ») : on remonte
            boolean mas = (tw & Speller.MAS) != 0, fem = (tw & Speller.FEM) != 0;
            boolean sg = (tw & Speller.SG) != 0, pl = (tw & Speller.PL) != 0;
            if ((tw & Speller.INV) != 0) return 0;
            // genre ambigu : tranché par le déterminant juste avant, sinon on renonce
            if (mas && fem) {
                if (avant == null) return 0;
                if (Lexicon.DET_FEM_SG.contains(avant)) { mas = false; fem = true; sg = true; pl = false; }
                else if (Lexicon.DET_MAS_SG.contains(avant)) { mas = true; fem = false; sg = true; pl = false; }
                else if (Lexicon.DET_PLURIEL.contains(avant)) return Speller.PL;   // genre inconnu, mais pluriel
                else return 0;
            }
            // nombre ambigu : tranché par le déterminant juste avant, sinon on renonce
            if (sg && pl) {
                if (avant != null && Lexicon.DET_PLURIEL.contains(avant)) { sg = false; pl = true; }
                else if (avant != null && (Lexicon.DET_FEM_SG.contains(avant) || Lexicon.DET_MAS_SG.contains(avant))) { sg = true; pl = false; }
                else return 0;
            }
            return (mas ? Speller.MAS : 0) | (fem ? Speller.FEM : 0) | (sg ? Speller.SG : 0) | (pl ? Speller.PL : 0);
        }
        return 0;
    }

    /** Premier mot avant k qui n'est pas un adverbe (même logique que {@link #indexAvantUtile}). */
    private String motAvantUtile(int k) {
        int j = k - 1;
        String w = mot(j);
        while (w != null && Lexicon.ADVERBES.contains(w)) w = mot(--j);
        return w;
    }

    /** Premier mot après les adverbes qui suivent le token k. */
    private String sauteAdverbes(int k) {
        int j = k + 1;
        String w = mot(j);
        while (w != null && Lexicon.ADVERBES.contains(w)) w = mot(++j);
        return w;
    }

    /** The word (if any) is a verb that is neither a noun nor an adjective. */
    private static boolean verbeSansAmbiguite(String w) {
        if (w == null) return false;
        String n = noyau(w);
        int t = Speller.tags(n);
        if ((t & Speller.VER) == 0) return false;
        // This is true only with the VER tag and neither NOM nor ADJ.
        return (t & (Speller.NOM | Speller.ADJ)) == 0;
    }

    /** The (elided) word has a given dictionary tag. */
    private static boolean aTag(String w, int drapeau) {
        return w != null && Speller.est(noyau(w), drapeau);
    }

    /** Is this word (probably) an infinitive? Excludes the -er nouns/adjectives
     *  false friends ("boucher", "premier"). */
    private boolean estInfinitif(String w) {
        // Dictionary tag INF is tried first. The lists below use the de-accented form, so « écrire »
        // matches « ecrire ».
        if (aTag(w, Speller.INF)) return true;
        if (w == null) return false;
        if (Lexicon.PAS_UN_VERBE.contains(w)) return false;
        String p = Tokenizer.deaccent(w);
        if (Lexicon.VERBES_ER.contains(p)) return true;
        switch (p) {                                                          // verbes d'autre groupe courants
            case "faire": case "dire": case "voir": case "avoir": case "etre": case "prendre":
            case "mettre": case "venir": case "partir": case "sortir": case "finir": case "choisir":
            case "revenir": case "savoir": case "pouvoir": case "vouloir": case "devoir":
            case "attendre": case "repondre": case "vendre": case "perdre":
            case "rendre": case "comprendre": case "apprendre": case "reussir":
            case "ouvrir": case "courir": case "boire": case "lire": case "ecrire":
            case "construire": case "detruire": case "rejoindre": case "aller": return true;
            default: return false;
        }
    }

    /** Is this word (probably) a past participle? */
    private boolean estParticipe(String w) {
        if (w == null) return false;
        if (aTag(w, Speller.PPAS)) return true;
        String p = Tokenizer.deaccent(w);
        // These two are accepted without the dictionary, as « été » and « eu » after de-accenting.
        if (p.equals("ete") || p.equals("eu")) return true;               // « s'était été », « s'est eu »
        if (w.endsWith("é") || w.endsWith("ée") || w.endsWith("és") || w.endsWith("ées")) return true;
        // The stem + -er lookup makes « mange » count as a participle because « manger » is in
        // VERBES_ER.
        if (p.length() > 2 && p.endsWith("e")
                && Lexicon.VERBES_ER.contains(p.substring(0, p.length() - 1) + "er")) return true; // mange → manger
        switch (p) {                                            // irréguliers courants
            case "fait": case "dit": case "mis": case "pris": case "venu": case "allé": case "alle":
            case "produit": case "compris": case "appris": case "vu": case "su": case "pu": case "voulu":
            case "recu": case "perdu": case "rendu": case "vendu": case "attendu": case "repondu":
            case "fini": case "dormi": case "senti": case "menti": case "reussi": case "choisi":
            case "grandi": case "rempli": case "agi": case "obei": case "sali": case "trahi":
            case "cru": case "connu": case "parti": case "sorti": case "servi": case "suivi":
            case "ouvert": case "mort": return true;
            default: return false;
        }
    }

    // ------------------------------------------------------------------ build

    private Result build() {
        StringBuilder sb = new StringBuilder(), orig = new StringBuilder();
        List<int[]> changes = new ArrayList<>();
        for (Token t : tokens) {
            String out = t.current();
            // Only changed word tokens get a highlight, so separator edits from the punctuation
            // pass never do. Positions are taken before appending, so they are [start, end) in the
            // corrected text.
            if (t.word && t.changed()) changes.add(new int[]{sb.length(), sb.length() + out.length()});
            sb.append(out);
            orig.append(t.text);
        }
        return new Result(orig.toString(), sb.toString(), changes);
    }

    /** Result of an analysis, with highlight positions against the {@link #corrected} text. */
    public static class Result {
        public final String original;
        public final String corrected;
        /** [start, end) positions of corrected words, in the corrected text. */
        public final List<int[]> changes;

        Result(String original, String corrected, List<int[]> changes) {
            this.original = original;
            this.corrected = corrected;
            this.changes = changes;
        }

        public boolean hasChanges() { return !corrected.equals(original); }
        /**
         * This is at least 1 whenever the text differs, because punctuation edits in separators
         * change the text without adding a highlight range.
         */
        public int count() { return Math.max(changes.size(), hasChanges() ? 1 : 0); }
    }
}
