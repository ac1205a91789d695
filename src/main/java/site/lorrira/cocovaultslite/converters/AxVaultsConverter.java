/*
 * Declares the AxVaultsConverter class in the converters package, with no members.
 */
package site.lorrira.cocovaultslite.converters;

public class AxVaultsConverter {

}
