/*
 * Checked exception for a chat message that is too long; the no-argument constructor supplies a
 * fixed Spanish message naming a 140-character limit.
 */
package com.cynovo.mina2.exceptions;

public class ChatMensajeLimiteLongitudException extends Exception {

    public ChatMensajeLimiteLongitudException (String message) {
        super(message);
    }

    public ChatMensajeLimiteLongitudException (String message, Throwable cause) {
        super (message, cause);
    }

    public ChatMensajeLimiteLongitudException () {
        super("La longitud del mensaje supera el limite de 140 caracteres.");
    }
}
