// Stand-in client, Fabric Loader's part: the Mixin service. Classes come from the stand-in
// client's class loader, which runs them through the Mixin transformer this service hands on.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.LoggerAdapterConsole;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.transformers.MixinClassReader;

public class MixinServiceStandIn extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
    private static IMixinTransformerFactory fabrique;
    private static IMixinTransformer transformer;
    static ClassLoader chargeur;

    /** The transformer, made once per JVM. */
    static synchronized IMixinTransformer transformer() {
        if (transformer == null) transformer = fabrique.createTransformer();
        return transformer;
    }

    @Override
    public void offer(IMixinInternal interne) {
        if (interne instanceof IMixinTransformerFactory f) fabrique = f;
        super.offer(interne);
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public IClassProvider getClassProvider() {
        return this;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        return null;
    }

    @Override
    public IClassTracker getClassTracker() {
        return null;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    @Override
    public Collection<String> getPlatformAgents() {
        return List.of("org.spongepowered.asm.launch.platform.MixinPlatformAgentDefault");
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        return new ContainerHandleVirtual(getName());
    }

    @Override
    public InputStream getResourceAsStream(String nom) {
        return chargeur.getResourceAsStream(nom);
    }

    @Override
    protected ILogger createLogger(String nom) {
        return new LoggerAdapterConsole(nom);
    }

    @Override
    public URL[] getClassPath() {
        return new URL[0];
    }

    @Override
    public Class<?> findClass(String nom) throws ClassNotFoundException {
        return Class.forName(nom, true, chargeur);
    }

    @Override
    public Class<?> findClass(String nom, boolean initialiser) throws ClassNotFoundException {
        return Class.forName(nom, initialiser, chargeur);
    }

    @Override
    public Class<?> findAgentClass(String nom, boolean initialiser) throws ClassNotFoundException {
        return Class.forName(nom, initialiser, MixinServiceStandIn.class.getClassLoader());
    }

    @Override
    public ClassNode getClassNode(String nom) throws ClassNotFoundException, IOException {
        return getClassNode(nom, true, 0);
    }

    @Override
    public ClassNode getClassNode(String nom, boolean transformer) throws ClassNotFoundException, IOException {
        return getClassNode(nom, transformer, 0);
    }

    @Override
    public ClassNode getClassNode(String nom, boolean transformer, int drapeaux)
            throws ClassNotFoundException, IOException {
        // This stub ignores the transformer flag and always parses the class bytes exactly as the
        // class loader's resource gives them, whereas Fabric Loader's service passes that flag on
        // when it fetches the bytes it parses.
        try (InputStream in = getResourceAsStream(nom.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(nom);
            ClassNode node = new ClassNode();
            new MixinClassReader(in.readAllBytes(), nom).accept(node, drapeaux);
            return node;
        }
    }
}
