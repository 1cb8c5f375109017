package fr.wellalor.corrector;

import fr.wellalor.corrector.engine.RuleEngine;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * État de l'analyse pour le message courant. Une analyse qui plante est
 * simplement ignorée : aucune proposition n'est faite.
 */
public final class ChatCorrector {

    /** Un seul thread d'analyse, en démon. */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "frcorrector-analyse");
        t.setDaemon(true);
        return t;
    });

    /**
     * Written by the analysis thread and read by the client thread, hence volatile. Null means
     * there is nothing to propose.
     */
    private static volatile RuleEngine.Result pending;
    private static volatile String annule;

    private static String dernierTexte = "";
    private static long dernierChangement;
    private static boolean analyseDemandee;

    /** Appelé régulièrement avec le texte en cours de saisie. */
    public static synchronized void tick(String texte) {
        if (!Config.actif) {
            pending = null;
            return;
        }
        // Any edit restarts the quiet-time timer and drops the proposal and the undo text, since
        // both belong to the previous text.
        if (!texte.equals(dernierTexte)) {
            dernierTexte = texte;
            dernierChangement = System.currentTimeMillis();
            analyseDemandee = false;
            pending = null;
            annule = null;
        }
        // Only one analysis runs per quiet period. With delaiMs = 400 and a last keystroke at
        // t=1000, the first tick at or after t=1400 launches it.
        if (!Config.auto || analyseDemandee) return;
        if (System.currentTimeMillis() - dernierChangement < Config.delaiMs) return;
        lancer(texte);
    }

    /** Analyse immédiate, sans attendre la fin de frappe. */
    public static synchronized void forcer(String texte) {
        dernierTexte = texte;
        analyseDemandee = false;
        lancer(texte);
    }

    private static void lancer(String texte) {
        // Set before the length check so that a too-short text is not re-examined on every tick.
        analyseDemandee = true;
        if (texte.trim().length() < Config.longueurMini) {
            pending = null;
            return;
        }
        // The single worker runs analyses one at a time, in submission order.
        POOL.submit(() -> {
            try {
                RuleEngine.Result r = RuleEngine.analyse(texte, Config.majuscule);
                // Si la zone a changé pendant l'analyse, le résultat est périmé. Le verrou de la
                // classe empêche une frappe entre la vérification et l'écriture.
                synchronized (ChatCorrector.class) {
                    if (texte.equals(dernierTexte) && r.hasChanges()) {
                        pending = r;
                    } else if (texte.equals(dernierTexte)) {
                        pending = null;
                    }
                }
            } catch (Throwable ignored) {
                pending = null;
            }
        });
    }

    /** Null si rien à proposer (ou analyse encore en cours). */
    public static RuleEngine.Result get() {
        return pending;
    }

    /** Applique la proposition : retourne le nouveau texte à mettre dans la zone. */
    public static synchronized String appliquer() {
        RuleEngine.Result r = pending;
        if (r == null) return null;
        // Keeps the text before correction for a single annuler().
        annule = r.original;
        pending = null;
        // Recorded as the current text so the next tick sees no change and keeps annule.
        dernierTexte = r.corrected;
        analyseDemandee = true; // ne pas relancer une analyse dessus
        return r.corrected;
    }

    /** Annule la dernière application : retourne le texte d'avant, une fois. */
    public static synchronized String annuler() {
        String a = annule;
        annule = null;
        if (a != null) {
            dernierTexte = a;
            analyseDemandee = true;
            pending = null;
        }
        return a;
    }

    /** Ignore la proposition courante (jusqu'à la prochaine frappe). */
    public static synchronized void rejeter(String texte) {
        pending = null;
        annule = null;
        dernierTexte = texte;
        analyseDemandee = true;
    }

    public static synchronized void reset() {
        pending = null;
        annule = null;
        dernierTexte = "";
        analyseDemandee = false;
    }

    private ChatCorrector() {}
}
