/*
 * Draws one cell of a 16-wide game board as a Button whose background follows its current value.
 * ActualizarContenido stores the value and swaps in the matching drawable. It insets the
 * drawable's inner layer by margenBandera and uses a distinct variant when the cell is the last
 * move. setMargenBandera therefore needs to run before that call for the inset to apply, and the
 * index alone gives the cell's row and column.
 */
package com.cynovo.mina2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.Button;

/**
 * Contiene el componente de cada casilla y define todos los cambios realizados al mismo.
 */
public class Casilla extends Button {
	
	/**
	 * Starts as a single space in every constructor, so getValor and getSinDestapar see an
	 * unrevealed cell before any update.
	 */
	String valor;
	/**
	 * Stays 0 when the cell is built through a constructor that takes no cell number.
	 */
	int _numeroCasilla;
	/**
	 * Inset in pixels applied to layer 1 of the bomb and digit drawables; it is 0 until
	 * setMargenBandera is called.
	 */
	int margenBandera;
	
	@SuppressLint("NewApi")
	public Casilla(Context context) {
        super(context);

        valor = " ";        
        // setElevation exists only from Lollipop on; zero elevation keeps the cell flat.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
        	this.setElevation(0);	
        }
    }

	/**
	 * Constructor con valores iniciales
	 */
	@SuppressLint("NewApi")
	public Casilla(Context context, int numeroCasilla) {
        super(context);
        
        _numeroCasilla = numeroCasilla;
        valor = " ";
        
        
        // Draws the unrevealed background at once. With a space the method never compares
        // ultimaTirada, so null is accepted here.
        this.ActualizarContenido(" ", null);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
        	this.setElevation(0);	
        }
    }

    @SuppressLint("NewApi")
	public Casilla(Context context, AttributeSet attrs) {
        super(context, attrs);
        valor = " ";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
        	this.setElevation(0);	
        }
    }

    @SuppressLint("NewApi")
	public Casilla(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        valor = " ";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
        	this.setElevation(0);	
        }
    }
	
    /**
     * Define el margen que tendrá la bandera (mínimo 4)
     */
    public void setMargenBandera(int margen){
    	// Values of 4 or below become 4, so 10 stays 10 while 3 or 4 both give 4.
    	if(margen > 4){
    		this.margenBandera = margen;
    	}else{
    		this.margenBandera = 4;
    	}
    }
    	
	/**
	 * Devuelve el numero de la casilla
	 */
	public int getNumeroCasilla(){
		return _numeroCasilla;
	}
	
	/**
	 * Devuelve la posicion de la casilla en el eje X
	 */
	public int getPosicionX(){
		// Integer division by the 16-cell row width, e.g. cell 37 gives 2.
		return _numeroCasilla / 16;
	}
	
	/**
	 * Devuelve la posicion de la casilla en el eje Y
	 */
	public int getPosicionY(){
		// Remainder by the same width, e.g. cell 37 gives 5; together with getPosicionX this
		// inverts index = x * 16 + y.
		return _numeroCasilla % 16;
	}
	
	/**
	 * Devuelve el valor de la casilla: 
	 *  espacio -> sin destapar
	 *  ? -> sin destapar pero con bandera
	 *  R -> bomba roja
	 *  B -> bomba verde
	 *  0 - 8 -> valor 0 al 8
	 */
	public String getValor(){
		return valor;
	}
	
	
	/**
	 * Devuelve si la casilla está sin destapar (true) o no (false)
	 */
	public boolean getSinDestapar(){
		// Both the plain and the flagged states count as still covered.
		return (valor.equals(" ") || valor.equals("?"));
	}
	
	/**
	 * Convierte los valores de pixel a DP
	 */
	public float convertPixelsToDp(float pixels){
		Resources resources = this.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// densityDpi / 160 is the scale from dp to pixels, e.g. 48 px at 320 dpi gives 48 / 2 = 24
		// dp.
		float dp = pixels / (metrics.densityDpi / 160f);
		return dp;
	}
	

	/**
	 * Actualiza el valor de la casilla con los cambios realizados al mapa y define las acciones visuales sobre la casilla (cambios de color, etc.).
	 */
	@SuppressLint("NewApi")
	public void ActualizarContenido(String contenido, Integer ultimaTirada){
		

		// Stored before any drawing, so getValor reflects the new content even where no branch
		// below changes the background.
		valor = contenido;
		
		
		// This first chain handles only revealed numbers. Values 1 to 8 take a digit drawable with
		// inset and 0 takes a plain one, each using the last-move variant when ultimaTirada equals
		// this cell's number; R and B are left to the second chain.
		if(valor.equals("1")){
		if(ultimaTirada == _numeroCasilla){
				setBackgroundWithMargin(R.drawable.casilla_ultima_tirada_1);
			}else{
				setBackgroundWithMargin(R.drawable.casilla_abierta_1);
			}
		
		
		}else if(valor.equals("2")){
		if(ultimaTirada == _numeroCasilla){
				setBackgroundWithMargin(R.drawable.casilla_ultima_tirada_2);
			}else{
				setBackgroundWithMargin(R.drawable.casilla_abierta_2);
			}
		}else if(valor.equals("3")){
		if(ultimaTirada == _numeroCasilla){
				setBackgroundWithMargin(R.drawable.casilla_ultima_tirada_3);
			}else{
				setBackgroundWithMargin(R.drawable.casilla_abierta_3);
			}
			
		}else if(valor.equals("4")){			
		if(ultimaTirada == _numeroCasilla){
				setBackgroundWithMargin(R.drawable.casilla_ultima_tirada_4);
			}else{
				setBackgroundWithMargin(R.drawable.casilla_abierta_4);
			}
		
		}else if(valor.equals("5")){
		if(ultimaTirada == _numeroCasilla){
				setBackgroundWithMargin(R.drawable.casilla_ultima_tirada_5);
			}else{
				setBackgroundWithMargin(R.drawable.casilla_abierta_5);
			}
		
		}else if(valor.equals("6")){
		if(ultimaTirada == _numeroCasilla){
				setBackgroundWithMargin(R.drawable.casilla_ultima_tirada_6);
			}else{
				setBackgroundWithMargin(R.drawable.casilla_abierta_6);
			}
			
		}else if(valor.equals("7")){
		if(ultimaTirada == _numeroCasilla){
				setBackgroundWithMargin(R.drawable.casilla_ultima_tirada_7);
			}else{
				setBackgroundWithMargin(R.drawable.casilla_abierta_7);
			} 
			
		}else if(valor.equals("8")){
		if(ultimaTirada == _numeroCasilla){
				setBackgroundWithMargin(R.drawable.casilla_ultima_tirada_8);
			}else{
				setBackgroundWithMargin(R.drawable.casilla_abierta_8);
			}		
			
		}else if(valor.equals("0")){
		if(ultimaTirada == _numeroCasilla){
				setBackgroundResource(R.drawable.casilla_ultima_tirada);	
			}else{
				setBackgroundResource(R.drawable.casilla_abierta_sin_bomba);
			}	
			
		}else if(valor.equals("R")){			
			
		}else if(valor.equals("B")){
			
		}
		
		
		// The second chain never matches a digit, so the background set above survives. It covers
		// the unrevealed and flagged states and the two bomb colours, and checks for the last move
		// before the plain bomb cases.
		if(valor.equals(" ") || valor.equals("")){
			setBackgroundResource(R.drawable.casilla_sin_desmarcar);		
		
		}else if(ultimaTirada == _numeroCasilla){
			if(valor.equals("B")){
				LayerDrawable ld = ((LayerDrawable)getResources().getDrawable(R.drawable.casilla_ultima_tirada_bomba_verde));
		        // Layer 1 is inset on all four sides by margenBandera, so these resources need at
		        // least two layers.
		        ld.setLayerInset(1, margenBandera,  margenBandera,  margenBandera,  margenBandera);
		        // setBackground only exists from Jelly Bean on; older versions fall back to
		        // setBackgroundDrawable.
		        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
		        	setBackgroundDrawable(ld);
		         }else {         	  		     		
		        	 setBackground(ld);
		         }
				
			}else if(valor.equals("R")){				
				LayerDrawable ld = ((LayerDrawable)getResources().getDrawable(R.drawable.casilla_ultima_tirada_bomba_roja));
		        ld.setLayerInset(1, margenBandera,  margenBandera,  margenBandera,  margenBandera);
		        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
		      	 setBackgroundDrawable(ld);
		        }else {          	  		     		
		     	 setBackground(ld);
		        }
			}
			
		}else if(valor.equals("B")){			
			LayerDrawable ld = ((LayerDrawable)getResources().getDrawable(R.drawable.casilla_bomba_verde));
	        ld.setLayerInset(1, margenBandera,  margenBandera,  margenBandera,  margenBandera);
	        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	        	setBackgroundDrawable(ld);
	        }else {          	  		     		
	        	setBackground(ld);
	        }		
		}else if(valor.equals("R")){
			LayerDrawable ld = ((LayerDrawable)getResources().getDrawable(R.drawable.casilla_bomba_roja));
	        ld.setLayerInset(1,  margenBandera,  margenBandera,  margenBandera,  margenBandera);
	        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	        	setBackgroundDrawable(ld);
	         }else {           	  		     		
	         	setBackground(ld);
	         }			
		}else if(valor.equals("?")){
			setBackgroundResource(R.drawable.casilla_sin_desmarcar_con_opcion);		
		}

	}
	
	
	
	@SuppressLint("NewApi")
	private void setBackgroundWithMargin(int backgroundResource){
		// The resource must be a LayerDrawable or the cast throws ClassCastException; every digit
		// drawable from ActualizarContenido comes through here.
		LayerDrawable ld = ((LayerDrawable)getResources().getDrawable(backgroundResource));
	    ld.setLayerInset(1, margenBandera,  margenBandera,  margenBandera,  margenBandera);
	    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	    	setBackgroundDrawable(ld);
	    }else {         	  		     		
	    	setBackground(ld);
	    }
	}
}
