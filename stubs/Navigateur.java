/*
 * Stand-in of the system browser for Google's sign-in on a machine without one (setting
 * gmail.browser / GMAIL_BROWSER = "java stubs/Navigateur.java"): it opens the given address as a
 * browser would, following the redirects, so that the sign-in stand-in's redirect reaches the
 * program's loopback listener. Run by the JDK as a single source file.
 */
public class Navigateur {
    public static void main(String[] args) throws Exception {
        try (var page = new java.net.URL(args[0]).openStream()) {
            System.out.println("Navigateur (remplaçant) : " + new String(page.readAllBytes()).replaceAll("<[^>]*>", " ").trim());
        }
    }
}
