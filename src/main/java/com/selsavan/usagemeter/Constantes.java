/*
 * Static username and password string constants for other classes to read.
 */
package com.selsavan.usagemeter;

public class Constantes {

    // Constants
    public static final String MAG_CREDENTIALS_USERNAME         = "AAT";
    public static final String MAG_CREDENTIALS_PASSWORD         = "YOUR_MAG_PASSWORD";


}
