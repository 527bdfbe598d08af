/*
 * Unchecked exception the import path catches before asking the user whether to continue.
 */
package nordazo;

class DimensionMismatchException extends RuntimeException{
}
