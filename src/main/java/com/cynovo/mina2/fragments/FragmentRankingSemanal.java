/*
 * Shows one week's points ranking as a single list, replaced as a whole each time rows arrive
 * through cargarRankingPuntos. A button asks the host to open the full weekly ranking, and a menu
 * item asks it to switch to the other week. esSemanaActual tracks which week is on screen and
 * drives the menu item and the action bar title through ActualizarBotonCambioSemana. The rows and
 * the week flag survive view recreation in savedState, taken in onDestroyView, and through the
 * bundle written in onSaveInstanceState.
 */
package com.cynovo.mina2.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.cynovo.mina2.R;
import com.cynovo.mina2.Utilities;
import com.cynovo.mina2.adapters.ListViewRankingPuntosAdapter;
import com.cynovo.mina2.entities.UsuarioRanking;
import com.cynovo.mina2.services.TokenService;

import java.util.ArrayList;
import java.util.List;

public class FragmentRankingSemanal extends Fragment {
	
	ListView lvRankingPuntos;
	Button btnRankingCompleto;
	Activity activiy;
	/**
	 * Menu item that switches weeks. It is null until onCreateOptionsMenu runs and again after
	 * onDestroyView.
	 */
	MenuItem btnCanviarSemana;
	
	ArrayList<UsuarioRanking> _ranking;
	String _idUsuario;
	
	Bundle savedState;
	
	/**
	 * esSemanaActual starts true, so a new fragment treats its rows as the current week until
	 * cargarRankingPuntos says otherwise.
	 */
	boolean esSemanaActual = true, finRankingCargado = false, inicioRankingCargado = false, cargandoMasUsuarios = false;
	
	/**
	 * Assigned in onAttach. onCreateView already calls it, so the host activity must implement the
	 * interface and be attached first.
	 */
	protected OnRankingSemanalRequestedListener mListener = null;
	public interface OnRankingSemanalRequestedListener extends FragmentRequestedListener {
		public void rankingUsuarioClick(String idUsuario);
		public void rankingCompletoSemanalClick(boolean esSemanaActual);
		public void rankingSemanalCambiarSemanaClick(boolean esSemanaActual);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_ranking, container, false);
		
		activiy = this.getActivity();
		
		// This title is replaced by the week name once the options menu is created.
		mListener.refreshActionBar(R.color.rojo_intenso, false, true, R.string.ranking_semanal);
				
		TokenService tkService = new TokenService(activiy);
		
		_idUsuario = tkService.getIdUsuario();
		
		btnRankingCompleto = (Button)view.findViewById(R.id.fragment_ranking_btn_completo);
		lvRankingPuntos = (ListView)view.findViewById(R.id.fragment_ranking_lv_puntos);			
		
		lvRankingPuntos.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
	        @Override
	        public void onItemClick(AdapterView<?> a, View v, int position, long id) 
	        {
	        	UsuarioRanking usuarioRanking = (UsuarioRanking)lvRankingPuntos.getItemAtPosition(position);
	        	
	        	if (usuarioRanking != null)
	        		mListener.rankingUsuarioClick(usuarioRanking.getIdUsuario());
	        	
	        	Utilities.trackAnalytics(getActivity(), R.string.TrackFragmentRankingSemanal, "RankingPuntosSemanal", R.string.TrackAccionAbrirPerfil);
	        }
	    });
		
		btnRankingCompleto.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v)
			{
				Utilities.trackAnalytics(getActivity(), R.string.TrackFragmentRanking, "RankingPuntos", R.string.TrackAccionClickRankingCompleto);				
				// Passes the week on screen so the full ranking opens on the same week.
				mListener.rankingCompletoSemanalClick(esSemanaActual);
			}
		});
		
		lvRankingPuntos.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {} 

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				int lastPostion = firstVisibleItem + visibleItemCount;
				
				// La carga por paginas no se usa en el ranking semanal
				if (!cargandoMasUsuarios && totalItemCount > 0
						&& (firstVisibleItem != 0 || inicioRankingCargado)
						&& lastPostion == totalItemCount && !finRankingCargado)
				{
				}
			}});
		
		// A savedState kept by onDestroyView takes priority over the bundle, since this instance
		// may have outlived its view.
		if (savedInstanceState != null && savedState == null)
		{
			savedState = savedInstanceState.getBundle("rankingGuardado");
		}
		
		if (savedState != null)
		{
			_ranking = savedState.<UsuarioRanking>getParcelableArrayList("ranking");
			// The saved rows come back with their week, which onCreateOptionsMenu then shows.
			esSemanaActual = savedState.getBoolean("esSemanaActual", esSemanaActual);
			// Passing the restored flag itself means no change is seen, so refreshing the button
			// and title is left to onCreateOptionsMenu.
			cargarRankingPuntos(_ranking, esSemanaActual);
		}
		
		// Cleared so a later save takes the live list rather than this copy.
		savedState = null;	
		
		Utilities.trackAnalytics(this.getActivity(), R.string.TrackFragmentRankingSemanal);
		
		// Without this call onCreateOptionsMenu never runs and the week button never appears.
		setHasOptionsMenu(true);
		
		return view;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.ranking_semanal, menu);
		btnCanviarSemana = menu.findItem(R.id.ranking_semanal_canviar_semana);
		// Called here because btnCanviarSemana exists only from now on. It also overwrites the
		// action bar title set in onCreateView.
		ActualizarBotonCambioSemana();
	}
	
	/**
	 * Icon and title name the week the button switches to, while the action bar names the week on
	 * screen. Does nothing until onCreateOptionsMenu has set btnCanviarSemana and calls it.
	 */
	private void ActualizarBotonCambioSemana()
	{
		if (btnCanviarSemana == null)
			return;
		if (esSemanaActual)
		{
			btnCanviarSemana.setIcon(R.drawable.ic_ranking_semana_anterior);
			btnCanviarSemana.setTitle(R.string.semana_anterior);
			
			mListener.refreshActionBar(R.color.rojo_intenso, false, true, R.string.semana_actual);
			
		}
		else
		{
			btnCanviarSemana.setIcon(R.drawable.ic_ranking_semana_actual);
			btnCanviarSemana.setTitle(R.string.semana_actual);
			
			mListener.refreshActionBar(R.color.rojo_intenso, false, true, R.string.semana_anterior);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId()) {
        
        case R.id.ranking_semanal_canviar_semana:
        	// This only asks for the other week. esSemanaActual changes when that week's rows come
        	// back through cargarRankingPuntos.
        	mListener.rankingSemanalCambiarSemanaClick(!esSemanaActual);
            break;
        
    	default:
    		break;    	
		}
		// Returning false lets normal menu processing go on, so the activity also sees the
		// selection.
		return false;	
	}
	
	
	public void cargarRankingPuntos(final List<UsuarioRanking> ranking, boolean _esSemanaActual)
	{
		
		// A null list is ignored, leaving the current rows and week as they are. An empty list
		// still replaces the adapter and can change the week.
		if (ranking != null)
		{
			// The copy is read only by saveState; the adapter receives the list passed in.
			_ranking = new ArrayList<UsuarioRanking>(ranking);
			ListViewRankingPuntosAdapter adapter = new ListViewRankingPuntosAdapter(getActivity(), R.layout.ranking_item, ranking, _idUsuario);
			lvRankingPuntos.setAdapter(adapter);
			
			// The button and title are refreshed only when the week changes.
			if (_esSemanaActual != esSemanaActual )
			{
				esSemanaActual = _esSemanaActual;
				ActualizarBotonCambioSemana();
			}
		}
	}
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    // Taken before the fields are nulled below, since saveState reads _ranking and
	    // esSemanaActual.
	    savedState = saveState();
	    
	    _ranking = null;
	    lvRankingPuntos = null;
	    _idUsuario = null;
	    activiy = null;
	    // Nulled so ActualizarBotonCambioSemana does nothing until a new menu exists.
	    btnCanviarSemana = null;
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof OnRankingSemanalRequestedListener))
            throw new ClassCastException(activity.toString() + " must implemenet FragmentRanking.OnRankingRequestedListener");
        mListener = (OnRankingSemanalRequestedListener) activity;          
    }
	
	private Bundle saveState()
	{
		Bundle state = new Bundle();
		state.putParcelableArrayList("ranking", _ranking);
		state.putBoolean("esSemanaActual", esSemanaActual);
		return state;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// After onDestroyView _ranking is null, so the snapshot kept in savedState is written
		// instead.
		outState.putBundle("rankingGuardado", (savedState != null) ? savedState : saveState());
	}
}
