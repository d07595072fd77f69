/*
 * Checked exception base with no message or cause; DetailedException extends it.
 */
package com.hp.eyrieapp;

public class AppException extends Exception
{

    //Parameterless Constructor
    public AppException() {}
}
