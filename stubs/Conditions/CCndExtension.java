/* Stand-in for the game runtime that hosts the extension: a condition; the extension reads nothing from it. */
package Conditions;

public class CCndExtension {
}
