/* Stand-in for the game runtime that hosts the extension: creation info; the extension reads nothing from it. */
package RunLoop;

public class CCreateObjectInfo {
}
