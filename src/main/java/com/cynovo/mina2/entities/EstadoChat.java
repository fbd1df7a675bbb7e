/*
 * Decodes a chat's blocking state from one integer into three boolean flags and exposes them
 * through plain accessors.
 */
package com.cynovo.mina2.entities;

public class EstadoChat {

	boolean bloqueadoGeneral;
	boolean bloqueadoEspecifico;
	boolean bloqueadoPorOponente;

	public EstadoChat(int valor) {
		// Each decimal digit is a flag: units general, tens specific, hundreds by opponent
		setBloqueadoGeneral(valor % 10 == 1);
		// Example: 110 gives units 0 (false), then resto 11 gives tens 1 (true) and hundreds 1
		// (true). Any digit other than 1, such as 2, reads as false.
		int resto = valor / 10;
		setBloqueadoEspecifico(resto % 10 == 1);
		setBloqueadoPorOponente(resto / 10 % 10 == 1);
	}

	public void setBloqueadoPorOponente(boolean value) {

		this.bloqueadoPorOponente = value;
	}

	public boolean getBloqueadoPorOponente() {

		return this.bloqueadoPorOponente;
	}

	public void setBloqueadoGeneral(boolean value) {

		this.bloqueadoGeneral = value;
	}

	public boolean getBloqueadoGeneral() {

		return this.bloqueadoGeneral;
	}

	public void setBloqueadoEspecifico(boolean value) {

		this.bloqueadoEspecifico = value;
	}

	public boolean getBloqueadoEspecifico() {

		return this.bloqueadoEspecifico;
	}
}
