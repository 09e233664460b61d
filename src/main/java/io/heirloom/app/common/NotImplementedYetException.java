package io.heirloom.app.common;

/**
 * Unchecked exception type with no fields or constructors of its own.
 */
public class NotImplementedYetException extends RuntimeException
{
}
