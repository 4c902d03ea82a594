/* Stand-in for the game runtime that hosts the extension: the run loop; the extension only hands it on. */
package RunLoop;

public class CRun {
}
