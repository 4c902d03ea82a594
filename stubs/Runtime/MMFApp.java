/* Stand-in for the game runtime that hosts the extension: the application's header options. */
package Runtime;

public class MMFApp {
    public int hdr2Options;
}
