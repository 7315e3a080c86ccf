// Part of the stand-in loader (NeoForge's loader is a host, see README "Stand-ins"): the -javaagent
// that hands the JVM's Instrumentation to host.MixinHost, which weaves the mixins through it.
package host;

import java.lang.instrument.Instrumentation;

public final class Agent {
    static volatile Instrumentation instrumentation;

    private Agent() {}

    public static void premain(String args, Instrumentation inst) {
        instrumentation = inst;
    }
}
