/*
 * Unchecked exception type with no fields or messages of its own.
 */
package nordazo;

class NoAnnotationException extends RuntimeException{
}
