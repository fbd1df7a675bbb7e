/*
 * Collects the user's email address for login: the field is prefilled from TokenService when a
 * stored email exists, and either the button or the keyboard's Done action checks the text with
 * Utilities.isValidEmail. A valid address hides the keyboard and goes to the host activity through
 * OnLoginEmailClickRequestedListener, which onAttach requires the activity to implement. An
 * invalid one only sets an error on the field.
 */
package com.cynovo.mina2.fragments;

import android.app.Activity;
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
import com.cynovo.mina2.services.TokenService;

public class FragmentLoginEmail extends Fragment
{
	protected OnLoginEmailClickRequestedListener mListener = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{ 
		View view = inflater.inflate(R.layout.fragment_login_email, container, false);
		final TokenService tokenService = new TokenService(getActivity());
		Button btnVerificar = (Button) view.findViewById(R.id.fragment_login_email_btn_verificar);
		final EditText etEmail = (EditText) view.findViewById(R.id.fragment_login_email_et_email);
		
		// Prefills only when a stored email exists; otherwise the field keeps its layout default.
		if (tokenService.getEmail() != null)
		{
			etEmail.setText(tokenService.getEmail());
		}
		
		btnVerificar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String email = etEmail.getText().toString();
				
				if (Utilities.isValidEmail(email))
				{
					Utilities.ocultarTeclado(getActivity());
					mListener.verificarEmailClick(etEmail.getText().toString());
				}
				else
				{
					etEmail.setError(getResources().getString(R.string.email_incorrecto));
				}

			}
		});
		
		etEmail.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean res = false;
				
				// Only the Done action is handled and consumed, even when the address is rejected;
				// any other action returns false so the default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					String email = etEmail.getText().toString();
					
					if (Utilities.isValidEmail(email))
					{
						Utilities.ocultarTeclado(getActivity());
						mListener.verificarEmailClick(etEmail.getText().toString());
					}
					else
					{
						etEmail.setError(getResources().getString(R.string.email_incorrecto));
					}

					res = true;
				}
			
				return res;
			}
		});
				
		Utilities.trackAnalytics(getActivity(), R.string.TrackFragmentLoginEmail);
		
		return view;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		// Failing fast here lets the click handlers call mListener directly, since onAttach runs
		// before onCreateView.
		if (activity instanceof OnLoginEmailClickRequestedListener)
		{
			mListener = ((OnLoginEmailClickRequestedListener) activity);	
		}
		else
		{
			throw new ClassCastException(activity.toString() + " must implemenet FragmentLoginEmail.OnLoginEmailClickRequestedListener");
		}
	}
	
	// Container Activity must implement this interface
	public interface OnLoginEmailClickRequestedListener
	{
		/**
		 * Receives an address that has already passed Utilities.isValidEmail.
		 */
		public void verificarEmailClick(String email);
	}
}
