package se.jalmezo.jce.provider.ms;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.security.Provider;
import java.security.Security;

/**
 * Builds a dump of the system's environment: the provider and DLL versions,
 * the Java and OS properties and the registered security providers.
 */
public final class Environment {
    private native String getDLLVersion();

    /**
     * Returns a String containing a dump of the system's environment.
     * @return        A String containing a dump of the system's environment.
     */
    public String toString() {
        // The dump is built by string concatenation in a fixed order, so sections always appear in
        // the same sequence even when the provider fails.
        String dump = "***** Start of environment dump *****\n";

        MSProvider msProvider = null;
        // Any Throwable, including a link error from the native call, is caught so the rest of the
        // dump is still produced.
        try {
            msProvider = new MSProvider();
            dump += "\nJalmezo JCE Provider version: " + msProvider.getVersion();
            dump += "\nJalmezo JCE Provider DLL version: " + getDLLVersion();
        } catch (Throwable t) {
            dump += "\nOops, could not initiate the Jalmezo JCE Provider. Fatal error:\n";
            // The stack trace is captured into a byte buffer so it can be appended to the dump
            // text instead of going to standard error.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(baos, true);
            t.printStackTrace(pw);
            dump += baos.toString();
        }
        
        dump += "\n\nJava version: " + System.getProperty("java.version");
        dump += "\nJava vendor: " + System.getProperty("java.vendor");
        dump += "\nJava class path: " + System.getProperty("java.class.path");
        dump += "\nJava library path: " + System.getProperty("java.library.path");
        
        dump += "\nJVM version: " + System.getProperty("java.vm.version");
        dump += "\nJVM vendor: " + System.getProperty("java.vm.vendor");
        
        dump += "\nOS name: " + System.getProperty("os.name");
        dump += "\nOS architecture: " + System.getProperty("os.arch");
        dump += "\nOS version: " + System.getProperty("os.version");
        
        dump += "\n\nRegistered security providers:";
        // Providers are numbered from 1 in their registered preference order.
        Provider[] provs = Security.getProviders();
        for (int i = 0; i < provs.length; i++) {
            dump += "\n" + (i + 1) + ". " + provs[i].getName() + ", version " + provs[i].getVersion();
        }
        dump += "\n\n***** End of environment dump *****\n";
        return dump;
    }
}
