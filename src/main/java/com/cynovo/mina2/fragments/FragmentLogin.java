package com.cynovo.mina2.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cynovo.mina2.R;
import com.cynovo.mina2.Utilities;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

/**
 * First screen of a signed-out user: sign in by email or through Facebook. The host must
 * implement OnLoginClickRequestedListener, or onAttach throws.
 */
public class FragmentLogin extends Fragment
{
	protected OnLoginClickRequestedListener mListener = null;
	CallbackManager callbackManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_login, container, false);

		Button btnEmail = (Button) view.findViewById(R.id.fragment_login_btn_email);
		btnEmail.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mListener.emailLoginClick();
			}
		});

		callbackManager = CallbackManager.Factory.create();
		LoginButton authButton = (LoginButton) view.findViewById(R.id.fragment_login_btn_facebook);
		authButton.setReadPermissions("public_profile");
		// The login result is routed to this fragment's onActivityResult, since MainActivity has
		// none.
		authButton.setFragment(this);
		authButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>()
		{
			@Override
			public void onSuccess(LoginResult loginResult)
			{
				// The server signs the user in with the access token's string.
				mListener.facebookLoginClick(loginResult.getAccessToken().getToken());
			}

			@Override
			public void onCancel()
			{
			}

			@Override
			public void onError(FacebookException exception)
			{
			}
		});

		Utilities.trackAnalytics(getActivity(), R.string.TrackFragmentLogin);

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Facebook login results reach the callback only through this forwarding.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		if (activity instanceof OnLoginClickRequestedListener)
		{
			mListener = ((OnLoginClickRequestedListener) activity);
		}
		else
		{
			throw new ClassCastException(activity.toString() + " must implemenet FragmentLogin.OnLoginClickRequestedListener");
		}
	}

	// Container Activity must implement this interface
	public interface OnLoginClickRequestedListener
	{
		public void emailLoginClick();
		public void facebookLoginClick(String token);
	}
}
