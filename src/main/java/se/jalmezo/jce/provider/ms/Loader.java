/*
 * Loads the provider's native library. init first rejects systems whose file separator is not a
 * backslash. It then copies the DLL bundled on the class path into memory, asks the command shell
 * for the Windows system root, writes the bytes there and loads the library by name.
 * checkCertificate parses a signature block resource as PKCS#7 and throws CertificateException
 * unless its second certificate has the expected subject and serial number.
 */
package se.jalmezo.jce.provider.ms;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import sun.security.pkcs.PKCS7;

final class Loader {
  /**
   * The same base name is used for the bundled resource, the file written to disk and
   * System.loadLibrary, so the three must stay in step.
   */
  private static final String libName = "MSKeyStoreJNI";

  private Loader() {
  }
  /**
   * Runs the platform check, then extracts and loads the native library; the certificate check is
   * not called from init.
   */
  static void init() throws Throwable {
    // The platform check runs first, so no shell command is run and no file is written on other
    // systems.
    checkPlatform();
    extractAndLoadLib();
  }
  private static void checkPlatform() throws Exception {
    if (!File.separator.equals("\\")) {
      throw new Exception(
        "The Jalmezo JCE Provider can only be executed on a windows operating system."
      );
    }
  }
  private static void checkCertificate() throws Exception {
    InputStream is = new Loader().getClass().getResourceAsStream(
      "/META-INF/JALMEZO.DSA"
    );
    if (is == null) {
      throw new java.security.cert.CertificateException("Invalid JAR file. It is not signed by Example Signing Company.");
    }
    byte [] b = new byte [is.available()];
    for (int i = 0, len = is.available(); i < len; i++) {
      b[i] = (byte)is.read();
    }
    PKCS7 pkcs7 = new PKCS7(b);
    X509Certificate [] certs = pkcs7.getCertificates();
    // Exactly two certificates must be present, and only the one at index 1 is compared.
    if (certs.length != 2) {
      throw new java.security.cert.CertificateException("Invalid JAR file. It is not signed by Example Signing Company.");
    }
    String s1 = certs[1].getSubjectDN().getName();
    BigInteger bi1 = new BigInteger("296");
    if (s1.equals("CN=Example Signing Company, OU=Java Software Code Signing, O=Sun Microsystems Inc") && bi1.equals(certs[1].getSerialNumber())) {
      //Ok
    } else {
      throw new java.security.cert.CertificateException("Invalid JAR file. It is not signed by Example Signing Company.");
    }
  }
  private static void extractAndLoadLib() throws Throwable {
    InputStream is = Loader.class.getResourceAsStream(
      "/" + libName + ".dll"
    );
    byte [] b = new byte [is.available()];

    for (int i = 0, len = is.available(); i < len; i++) {
        b[i] = (byte)is.read();
    }
    is.close();

    /* Ask the shell for the Windows system root, falling back to
     * command.com and %windir% if cmd cannot be started.
     */
    String rootCommand = "cmd /c echo %SystemRoot%";
    BufferedReader in = null;
    String systemRoot = null;
    try {
        Process r = Runtime.getRuntime().exec(rootCommand);
        in = new BufferedReader(new InputStreamReader(new BufferedInputStream(r.getInputStream())));
    } catch (Exception ex1) {
        rootCommand = "command.com /c echo %windir%";
        try {
            Process r = Runtime.getRuntime().exec(rootCommand);
            in = new BufferedReader(new InputStreamReader(new BufferedInputStream(r.getInputStream())));
        } catch (Exception ex2) {
          // Ignored; the missing result is reported below
        }
    }
    if (in != null) {
        systemRoot = in.readLine();
    }
    // When the variable is unset, the shell echoes the literal text "%SystemRoot%" or "%windir%",
    // so those results are rejected along with empty or missing output.
    if (
      systemRoot == null
      || systemRoot.equals("")
      || systemRoot.equals("%SystemRoot%")
      || systemRoot.equals("%windir%")
    ) {
        throw new Exception(
          "Could not find correct system root for windows. Neither SYSTEMROOT or WINDIR environment variables could give any useful information.\n" +
          "Hint: you can manually extract the file " + libName + ".dll from the JAR file and copy it to an arbitrary directory defined in your PATH environment variable."
        );
    }
    // For example, "C:\WINDOWS" becomes "C:/WINDOWS", so the DLL is written to
    // "C:/WINDOWS/MSKeyStoreJNI.dll".
    systemRoot = systemRoot.replace('\\', '/');
    FileOutputStream f = new FileOutputStream(systemRoot + "/" + libName + ".dll");
    f.write(b);
    f.close();
    // Loading by name depends on the library search path including the directory just written to,
    // which is why the error hint points to PATH.
    System.loadLibrary(libName);
  }
}
