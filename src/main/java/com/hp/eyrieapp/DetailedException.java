/*
 * Carries a code and detail text read through getters; the inherited exception message stays
 * unset.
 */
package com.hp.eyrieapp;

public class DetailedException extends AppException
{
    private String detail, code;

    public DetailedException (String code, String message)
    {
        super();
        this.code = code;
        this.detail = message;
    }

    public String getDetail ()
    {
        return this.detail;
    }

    public String getCode ()
    {
        return this.code;
    }

}
