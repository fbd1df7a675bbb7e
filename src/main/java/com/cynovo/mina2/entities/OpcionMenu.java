/*
 * Menu options; NavigationItem maps each constant to a title and icon.
 */
package com.cynovo.mina2.entities;

public enum OpcionMenu {
    MiPerfil,
    Ajustes,
    Ayuda,
    Facebook,
    Twitter,
    Contactar,
    PoliticaPrivacidad,
    CondicionesUso,
    CerrarSesion,
    Ranking,
    RankingSemanal,
    VerVideo
}
