// Stand-in client, Fabric Loader's part: Mixin's global properties, kept in a map.
package standin;

import java.util.HashMap;
import java.util.Map;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

public class GlobalProperties implements IGlobalPropertyService {
    private final Map<IPropertyKey, Object> valeurs = new HashMap<>();

    private record Cle(String nom) implements IPropertyKey {
    }

    @Override
    public IPropertyKey resolveKey(String nom) {
        return new Cle(nom);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey cle) {
        return (T) valeurs.get(cle);
    }

    @Override
    public void setProperty(IPropertyKey cle, Object valeur) {
        valeurs.put(cle, valeur);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey cle, T defaut) {
        return (T) valeurs.getOrDefault(cle, defaut);
    }

    @Override
    public String getPropertyString(IPropertyKey cle, String defaut) {
        Object v = valeurs.get(cle);
        return v == null ? defaut : v.toString();
    }
}
