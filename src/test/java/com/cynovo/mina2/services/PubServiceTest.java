/*
 * Fetches the advertising settings from the server. It checks them against the values the app uses
 * by default and expects nothing logged under either advertising tag.
 */
package com.cynovo.mina2.services;

import com.cynovo.mina2.Harness;
import com.cynovo.mina2.entities.EstadoPublicidad;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PubServiceTest extends Harness {

    @Test
    public void estadoPublicidad() {
        EstadoPublicidad estado = PubService.GetEstadoPublicidad();
        // The server's answer equals the local defaults, so the call must also have logged no failure.
        assertTrue(ShadowLog.getLogsForTag("EstadoPublicidad").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("EstadoPublicidad-error").isEmpty());
        // Expected: 120 seconds and 20 games for interstitials, with the banner enabled.
        assertEquals(120, estado.getIntersitialSegundos());
        assertEquals(20, estado.getIntersitialNumeroPartidas());
        assertTrue(estado.getBannerHabilitado());
    }
}
