/*
 * Second login step, where the user types a password, asks for a new one or writes to a contact
 * address. Entering works through the button or the keyboard's Done action. Like the reset link,
 * it first hides any status message and then calls the host activity through
 * OnLoginEmailPasswordClickRequestedListener, which onAttach requires. The host reports the
 * outcome by calling mostrarPasswordIncorrecto, mostrarPasswordGenerado or
 * mostrarErrorPasswordGenerado, and each of these clears the other messages so at most one is
 * visible. Those calls need the view to exist, because onDestroyView nulls the widget fields.
 */
package com.cynovo.mina2.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cynovo.mina2.R;
import com.cynovo.mina2.Utilities;

public class FragmentLoginEmailPassword extends Fragment
{
	protected OnLoginEmailPasswordClickRequestedListener mListener = null;
	/**
	 * Widget fields are kept so the public mostrar methods can reach them after onCreateView
	 * returns; they are valid only while the view exists.
	 */
	EditText etPassword;
	TextView tvRecordarPassword;
	TextView tvErrorPassword;
	TextView tvPasswordGenerado;
	TextView tvPasswordErrorGenerado;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{ 
		View view = inflater.inflate(R.layout.fragment_login_email_password, container, false);
		Button btnEntrar = (Button) view.findViewById(R.id.fragment_login_email_password_btn_entrar);
		etPassword = (EditText) view.findViewById(R.id.fragment_login_email_password_et_password);
		tvRecordarPassword = (TextView) view.findViewById(R.id.fragment_login_email_password_tv_recordar);
		tvErrorPassword = (TextView) view.findViewById(R.id.fragment_login_email_password_tv_password_incorrecto);
		tvPasswordGenerado = (TextView) view.findViewById(R.id.fragment_login_email_password_tv_password_enviado);
		tvPasswordErrorGenerado = (TextView) view.findViewById(R.id.fragment_login_email_password_tv_password_error_enviado);
		TextView tvContacto = (TextView) view.findViewById(R.id.fragment_login_email_password_tv_contacto);
		
		tvContacto.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// ACTION_SENDTO with a mailto URI limits the chooser to email apps; only the
				// subject is prefilled.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contacto@app.example", null));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_contacto_asunto));
				// Iniciamos activity para compartir un mensaje
				startActivity(Intent.createChooser(emailIntent, getString(R.string.enviar_mail)));
			}
		});

		tvRecordarPassword.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				ocultarMensajes();
				mListener.generarPasswordClick();
			}
		});
		
		btnEntrar.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Utilities.ocultarTeclado(getActivity());
				ocultarMensajes();
				// The password is passed exactly as typed, including an empty string; any checking
				// is left to the listener.
				mListener.loginEmailPasswordClick(etPassword.getText().toString());
			}
		});

		etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean res = false;
				
				// Only Done triggers a login and is consumed; other actions return false so the
				// keyboard's default handling continues.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					Utilities.ocultarTeclado(getActivity());
					ocultarMensajes();
					mListener.loginEmailPasswordClick(etPassword.getText().toString());
					res = true;
				}
			
				return res;
			}
		});

		Utilities.trackAnalytics(getActivity(), R.string.TrackFragmentLoginEmailPassword);
		
		return view;
	}

	/**
	 * Hides all three status views, so calling it before a new request keeps a previous result
	 * from showing alongside the next one.
	 */
	private void ocultarMensajes()
	{
		tvErrorPassword.setVisibility(View.GONE);
		tvPasswordGenerado.setVisibility(View.GONE);
		tvPasswordErrorGenerado.setVisibility(View.GONE);
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		if (activity instanceof OnLoginEmailPasswordClickRequestedListener)
		{
			mListener = ((OnLoginEmailPasswordClickRequestedListener) activity);	
		}
		else
		{
			throw new ClassCastException(activity.toString() + " must implemenet FragmentLoginEmailPassword.OnLoginEmailPasswordClickRequestedListener");
		}
	}
		
	// Container Activity must implement this interface
	public interface OnLoginEmailPasswordClickRequestedListener
	{
		public void loginEmailPasswordClick(String password);
		public void generarPasswordClick();
	}

	public void mostrarPasswordIncorrecto()
	{
		ocultarMensajes();
		// Clears the rejected password so the user retypes it from scratch.
		etPassword.setText("");
		tvErrorPassword.setVisibility(View.VISIBLE);
	}

	public void mostrarPasswordGenerado()
	{
		ocultarMensajes();
		tvPasswordGenerado.setVisibility(View.VISIBLE);
	}

	public void mostrarErrorPasswordGenerado()
	{
		ocultarMensajes();
		tvPasswordErrorGenerado.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDestroyView()
	{
		// Dropping the references lets the old view hierarchy be freed while the fragment itself
		// lives on, for example on the back stack.
		tvRecordarPassword = null;
		tvErrorPassword = null;
		tvPasswordGenerado = null;
		tvPasswordErrorGenerado = null;
		etPassword = null;
		super.onDestroyView();
	}
		
}
