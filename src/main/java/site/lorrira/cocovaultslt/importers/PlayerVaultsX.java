/*
 * Declares an empty class in the importers package, with no members.
 */
package site.lorrira.cocovaultslt.importers;

public class PlayerVaultsX {
}
