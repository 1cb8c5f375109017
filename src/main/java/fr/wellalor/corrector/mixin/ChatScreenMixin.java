/*
 * Hooks the chat screen so that a correction proposed by ChatCorrector for the current input line
 * is drawn above the line and driven from the keyboard. Opening and closing the screen both reset
 * the corrector. Every render passes the field's text to ChatCorrector.tick and then draws
 * whatever ChatCorrector.get returns. Key handling runs before the screen's own handling, so Tab,
 * Ctrl+Space, Ctrl+Z and Escape can be consumed. ChatCorrector holds the state shared between
 * rendering and key presses.
 */
package fr.wellalor.corrector.mixin;

import fr.wellalor.corrector.ChatCorrector;
import fr.wellalor.corrector.Config;
import fr.wellalor.corrector.engine.RuleEngine;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_408;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_408.class)
public class ChatScreenMixin {

    @Shadow protected class_342 field_2382;

    /**
     * These are ARGB colours. The box background is partly transparent (alpha D8), and the others
     * are opaque.
     */
    private static final int FOND       = 0xD8101014;
    private static final int BORDURE    = 0xFF3B7A57;
    private static final int TEXTE      = 0xFFDDDDDD;
    private static final int SURLIGNE   = 0xFF55FF77;
    private static final int GRIS       = 0xFF7A7A7A;

    /**
     * With require = 0, a missing init target is tolerated instead of failing at load.
     */
    @Inject(method = "init", at = @At("TAIL"), require = 0)
    private void frcorrector$init(CallbackInfo ci) {
        ChatCorrector.reset();
    }

    @Inject(method = "removed", at = @At("TAIL"), require = 0)
    private void frcorrector$removed(CallbackInfo ci) {
        ChatCorrector.reset();
    }

    /** On réutilise le render vanilla ; on ajoute notre bulle par-dessus en post. */
    @Inject(method = "render", at = @At("TAIL"))
    private void frcorrector$render(class_332 ctx, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        if (this.field_2382 == null) return;

        ChatCorrector.tick(this.field_2382.method_1882());
        RuleEngine.Result r = ChatCorrector.get();
        if (r == null) return;

        class_310 mc = class_310.method_1551();
        class_327 tr = mc.field_1772;
        int largeurEcran = mc.method_22683().method_4486();
        int hauteurEcran = mc.method_22683().method_4502();
        String indice = "  [Tab]";
        // This is the width left for the correction once the hint and a 12-pixel margin are taken
        // off. For example, a 400-pixel screen with a 40-pixel hint leaves 348.
        int dispo = largeurEcran - 12 - tr.method_1727(indice);

        String texte = r.corrected;
        boolean tronque = tr.method_1727(texte) > dispo;
        if (tronque) {
            // The text is trimmed so that the kept text plus the ellipsis still fits within dispo.
            texte = tr.method_27523(texte, dispo - tr.method_1727("...")) + "...";
        }

        // Position juste au-dessus de la ligne de saisie du chat vanilla
        int y = hauteurEcran - 27;
        int largeur = Math.min(largeurEcran - 4, tr.method_1727(texte) + tr.method_1727(indice) + 8);

        ctx.method_25294(2, y - 3, 2 + largeur, y + 11, FOND);
        ctx.method_25294(2, y - 3, 3, y + 11, BORDURE); // liseré à gauche

        int x = 6;
        // Truncated text is drawn in one colour, because the change ranges index the full
        // corrected string and could run past the trimmed one.
        if (tronque) {
            ctx.method_25303(tr, texte, x, y, TEXTE);
            x += tr.method_1727(texte);
        } else {
            int curseur = 0;
            // Each change is a [start, end) range into corrected. Ranges are drawn in list order,
            // so they must be sorted and non-overlapping for the gaps between them to come out
            // right.
            for (int[] range : r.changes) {
                if (range[0] > curseur) {
                    String avant = texte.substring(curseur, range[0]);
                    ctx.method_25303(tr, avant, x, y, TEXTE);
                    x += tr.method_1727(avant);
                }
                String corrige = texte.substring(range[0], range[1]);
                ctx.method_25303(tr, corrige, x, y, SURLIGNE);
                x += tr.method_1727(corrige);
                curseur = range[1];
            }
            if (curseur < texte.length()) {
                String fin = texte.substring(curseur);
                ctx.method_25303(tr, fin, x, y, TEXTE);
                x += tr.method_1727(fin);
            }
        }
        ctx.method_25303(tr, indice, x, y, GRIS);
    }

    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void frcorrector$keyPressed(int key, int scan, int mods, CallbackInfoReturnable<Boolean> cir) {
        // Returning without setting a value lets the screen's own key handling run.
        if (!Config.actif || this.field_2382 == null) return;

        // Tab : appliquer la correction
        if (key == GLFW.GLFW_KEY_TAB && ChatCorrector.get() != null) {
            String nouveau = ChatCorrector.appliquer();
            if (nouveau != null) {
                this.field_2382.method_1852(nouveau);
                cir.setReturnValue(true);
            }
            // Tab stops here even when appliquer yields null, so it is never checked against the
            // other shortcuts. It is consumed only when a new text was applied.
            return;
        }

        // Ctrl+Espace : forcer la correction sur la ligne telle quelle
        if (key == GLFW.GLFW_KEY_SPACE && class_437.method_25441()) {
            ChatCorrector.forcer(this.field_2382.method_1882());
            cir.setReturnValue(true);
            return;
        }

        // Ctrl+Z : annuler la dernière correction
        if (key == GLFW.GLFW_KEY_Z && class_437.method_25441()) {
            String avant = ChatCorrector.annuler();
            if (avant != null) {
                this.field_2382.method_1852(avant);
                cir.setReturnValue(true);
            }
            return;
        }

        // Échap : masquer la proposition (sans toucher au chat)
        if (key == GLFW.GLFW_KEY_ESCAPE && ChatCorrector.get() != null) {
            // With no proposal shown, Escape falls through to the screen's own handling.
            ChatCorrector.rejeter(this.field_2382.method_1882());
            cir.setReturnValue(true);
        }
    }
}
