package com.cynovo.mina2;

import com.cynovo.mina2.controls.SlipButton;
import com.cynovo.mina2.entities.OpcionMenu;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SlipButtonTest extends Apoyo {

    @Test
    public void tocarAvisaYSetCheckNo() {
        entrar("ana@correo.example");
        MainActivity main = start();
        cajon(main, OpcionMenu.Ajustes);
        esperarPantalla(main, "FRAGMENT_CONFIGURACION");
        SlipButton sonido = (SlipButton) main.findViewById(R.id.fragment_configuracion_sw_sonido);
        assertTrue(new AppConfig(main).getSonido());

        sonido.performClick();
        assertFalse("a tap is stored through the listener", new AppConfig(main).getSonido());
        sonido.setCheck(true);
        assertFalse("setCheck tells no listener", new AppConfig(main).getSonido());
        // From the state setCheck set, two taps end on it again.
        sonido.performClick();
        sonido.performClick();
        assertTrue(new AppConfig(main).getSonido());
    }
}
