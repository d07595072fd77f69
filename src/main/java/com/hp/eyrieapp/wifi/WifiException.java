package com.hp.eyrieapp.wifi;

import com.hp.eyrieapp.DetailedException;

/**
 * Raised when the printer's address cannot be worked out from the Wi-Fi connection. The text
 * for the user is in getDetail().
 */
public class WifiException extends DetailedException {

    public WifiException(String code, String message) {
        super(code, message);
    }
}
