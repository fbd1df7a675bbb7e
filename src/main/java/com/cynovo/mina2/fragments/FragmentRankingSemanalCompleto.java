/*
 * Shows a weekly ranking as a list that grows in both directions and can switch between the
 * current and the previous week. The scroll listener asks the host for rows above the first one or
 * below the last one, passing the week on screen. Replies come back through cargarRankingPuntos,
 * which prepends, appends or, when the week differs, rebuilds the list. cargandoMasUsuarios,
 * cargandoArriba, inicioRankingCargado and finRankingCargado are shared by these two paths: a
 * request sets the first two, and the reply clears the first and, if empty, marks that end as
 * reached. The rows and the week survive view recreation through savedState and the instance-state
 * bundle.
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
import android.widget.ListView;

import com.cynovo.mina2.R;
import com.cynovo.mina2.Utilities;
import com.cynovo.mina2.adapters.ListViewRankingPuntosAdapter;
import com.cynovo.mina2.entities.UsuarioRanking;
import com.cynovo.mina2.services.TokenService;

import java.util.ArrayList;
import java.util.List;

public class FragmentRankingSemanalCompleto extends Fragment {
	
	ListView lvRankingPuntos;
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
	 * Assigned in onAttach. onCreateView calls it before any view exists, so the host must
	 * implement the interface.
	 */
	protected OnRankingSemanalCompletoRequestedListener mListener = null;
	public interface OnRankingSemanalCompletoRequestedListener extends FragmentRequestedListener {
		public void rankingUsuarioClick(String idUsuario);
		public void rankingCompletoSemanalCambiarSemanaClick(boolean esSemanaActual);
		/**
		 * Carries the week along with the edge position so the reply matches the week on screen.
		 */
		public void cargarRankingSemanalClick(int posicionRanking, boolean arriba, boolean esSemanaActual);
	}
	
	ListViewRankingPuntosAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_ranking_completo, container, false);
		
		activiy = this.getActivity();
		
		mListener.refreshActionBar(R.color.rojo_intenso, false, true, R.string.ranking_semanal);
		
		// Blocks the scroll listener, which reads adapter, until the first rows arrive.
		cargandoMasUsuarios = true;				
		
		TokenService tkService = new TokenService(activiy);
		
		_idUsuario = tkService.getIdUsuario();
		
		lvRankingPuntos = (ListView)view.findViewById(R.id.fragment_ranking_completo_lv_puntos);			
		
		lvRankingPuntos.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
	        @Override
	        public void onItemClick(AdapterView<?> a, View v, int position, long id) 
	        {
	        	UsuarioRanking usuarioRanking = (UsuarioRanking)lvRankingPuntos.getItemAtPosition(position);
	        	
	        	if (usuarioRanking != null)
	        		mListener.rankingUsuarioClick(usuarioRanking.getIdUsuario());
	        	
	        	Utilities.trackAnalytics(getActivity(), R.string.TrackFragmentRankingSemanal, "RankingPuntos", R.string.TrackAccionAbrirPerfil);
	        }
	    });
		
		lvRankingPuntos.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {} 

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// One past the last visible index. First 10, 5 visible and 15 in total gives 15,
				// so the bottom row is on screen.
				int lastPostion = firstVisibleItem + visibleItemCount;
								
				if (!cargandoMasUsuarios && totalItemCount > 0)
				{
					// Checked before the bottom case, so with row 0 visible, rows above are asked
					// for first.
					if (firstVisibleItem == 0 && !inicioRankingCargado)
					{
						// Set before the request so scroll events that follow send no duplicate
						// until the reply clears it.
						cargandoMasUsuarios = true;
						
						UsuarioRanking usuario = adapter.getItem(0);
						cargandoArriba = true;
						
		        		mListener.cargarRankingSemanalClick(usuario.getPosicionRanking(), cargandoArriba, esSemanaActual);
					}
	        		else if (lastPostion == totalItemCount && !finRankingCargado)
		        	{	        	
	        			cargandoMasUsuarios = true;
	        			
	        			UsuarioRanking usuario = adapter.getItem(totalItemCount - 1);
	        			cargandoArriba = false;
	        			
		        		mListener.cargarRankingSemanalClick(usuario.getPosicionRanking(), cargandoArriba, esSemanaActual);
		        	}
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
			// The saved rows come back with their week. Passing it as the current week avoids the
			// reset path while restoring.
			esSemanaActual = savedState.getBoolean("esSemanaActual", esSemanaActual);
			cargarRankingPuntos(_ranking, esSemanaActual);
		}
		// Cleared so a later save snapshots the live list rather than this copy.
		savedState = null;
	
		Utilities.trackAnalytics(this.getActivity(), R.string.TrackFragmentRankingSemanalCompleto);
		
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
		// Called here because btnCanviarSemana exists only from now on. It also replaces the title
		// set in onCreateView with the week name.
		ActualizarBotonCambioSemana();
	}
	
	/**
	 * Does nothing until onCreateOptionsMenu has set btnCanviarSemana and calls it, as rows for
	 * the other week may come first.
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
        	// This only asks for the other week. esSemanaActual and the list change when the new
        	// rows arrive through cargarRankingPuntos.
        	mListener.rankingCompletoSemanalCambiarSemanaClick(!esSemanaActual);
            break;
        
    	default:
    		break;    	
		}
		// Returning false lets normal menu processing go on, so the activity also sees the
		// selection.
		return false;	
	}
	
	/**
	 * cargandoArriba keeps the direction of the last request, so an empty reply marks the right
	 * end as reached.
	 */
	boolean esSemanaActual = true, finRankingCargado = false, inicioRankingCargado = false, cargandoMasUsuarios = false, cargandoArriba = false;
	/**
	 * _esSemanaActual tells whether the delivered rows belong to the current week.
	 */
	public void cargarRankingPuntos(final List<UsuarioRanking> ranking, boolean _esSemanaActual)
	{
		//Comprobar si hemos cargado todo al ranking
		if (ranking == null || ranking.size() == 0)
		{
			// On a week change the reset below clears this mark again, so an empty first page of a
			// new week leaves neither end marked.
			if (cargandoArriba)
				inicioRankingCargado = true;
			else			
				finRankingCargado = true;
		}
		
		boolean reiniciar = false;
		
		// Rows for the other week replace the list instead of being merged, and both ends become
		// loadable again.
		if (_esSemanaActual != esSemanaActual)
		{
			esSemanaActual = _esSemanaActual;
			ActualizarBotonCambioSemana();
			
			reiniciar = true;
			
			finRankingCargado = false;
			inicioRankingCargado = false;
		}
		
		if (adapter == null || reiniciar)
		{
			// _ranking is the adapter's list. Later pages are added to it and shown with
			// notifyDataSetChanged.
			_ranking = (ranking != null) ? new ArrayList<UsuarioRanking>(ranking) : new ArrayList<UsuarioRanking>();
			adapter = new ListViewRankingPuntosAdapter(getActivity(), R.layout.ranking_item, _ranking, _idUsuario);
			lvRankingPuntos.setAdapter(adapter);
			
			boolean encontrado = false;
			int i = 0;
			// Opens the list at the current user's row. With no match it stays at the top.
			while (!encontrado && ranking != null && i < ranking.size())
			{
				if (ranking.get(i).getIdUsuario().equals(_idUsuario))
					encontrado = true;				
				else
					i++;
			}
			
			if (encontrado)
				lvRankingPuntos.setSelection(i);
			
			// A first row at position 1 means nothing lies above it, so upward loading stops.
			if (ranking != null && ranking.size() > 0 && ranking.get(0).getPosicionRanking() == 1)
				inicioRankingCargado = true;			
			
			cargandoMasUsuarios = false;
		}
		else
		{
			if (cargandoArriba)
			{
				if (ranking != null)
				{					
					// Inserting at index 0 from the last new row to the first keeps the order.
					// Existing rows 21–40 and new rows 11–20 become 11–40.
					for (int i = ranking.size() - 1; i >= 0; i--)
						_ranking.add(0, ranking.get(i));
					adapter.notifyDataSetChanged();
				}
				
				// Posted so the selection runs after the list lays out the added rows.
				// setSelection(10) in that example keeps row 21 at the top, and the flag stays set
				// until then so the jump loads nothing more.
				lvRankingPuntos.post(new Runnable() {
				    @Override
				    public void run() {
				    	if (ranking != null)
							lvRankingPuntos.setSelection(ranking.size());
				    	
				    	cargandoMasUsuarios = false;
				    }
				});
			}
			else
			{
				if (ranking != null)
				{
					_ranking.addAll(ranking);
					adapter.notifyDataSetChanged();
				}
				
				cargandoMasUsuarios = false;
			}
		}
		
		
	}
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    // Taken before the fields are nulled below, since saveState reads _ranking and
	    // esSemanaActual.
	    savedState = saveState();
	    
	    lvRankingPuntos = null;
	    _ranking = null;
	    adapter = null;
	    _idUsuario = null;	    
	    activiy = null;
	    // Nulled so ActualizarBotonCambioSemana does nothing until a new menu exists.
	    btnCanviarSemana = null;
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof OnRankingSemanalCompletoRequestedListener))
            throw new ClassCastException(activity.toString() + " must implemenet FragmentRankingSemanalCompleto.OnRankingSemanalCompletoRequestedListener");
        mListener = (OnRankingSemanalCompletoRequestedListener) activity;          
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
