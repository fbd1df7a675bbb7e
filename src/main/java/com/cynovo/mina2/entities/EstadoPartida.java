/*
 * Five fixed states with no data or behaviour attached.
 */
package com.cynovo.mina2.entities;

public enum EstadoPartida {
    CHAT, MI_TURNO, SU_TURNO, ESPERANDO_APROBACION, FINALIZADA
}
