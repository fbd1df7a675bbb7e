/*
 * Shows the whole points ranking as a list that grows in both directions. Rows arrive through the
 * public cargarRankingPuntos, and the scroll listener asks the host for the rows above the first
 * one or below the last one when the user reaches an edge. The flags cargandoMasUsuarios,
 * cargandoArriba, inicioRankingCargado and finRankingCargado are shared by the listener and
 * cargarRankingPuntos. A request sets the first two, and the next delivery clears the first and,
 * if it is empty, marks that end as reached. The list survives view recreation through savedState,
 * taken in onDestroyView, and through the bundle written in onSaveInstanceState.
 */
package com.cynovo.mina2.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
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

public class FragmentRankingCompleto extends Fragment {
	
	ListView lvRankingPuntos;
	Activity activiy;

	ArrayList<UsuarioRanking> _ranking;
	String _idUsuario;
	
	Bundle savedState;
	
	/**
	 * Set in onAttach, which throws ClassCastException for any activity that does not implement
	 * the interface. onCreateView already calls it, so attaching must come first.
	 */
	protected OnRankingCompletoRequestedListener mListener = null;
	public interface OnRankingCompletoRequestedListener extends FragmentRequestedListener {
		public void rankingUsuarioClick(String idUsuario);
		/**
		 * posicionRanking is the ranking position of the edge row to load from. arriba is true for
		 * rows above it and false for rows below.
		 */
		public void cargarRankingClick(int posicionRanking, boolean arriba);
	}

	ListViewRankingPuntosAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_ranking_completo, container, false);
		
		activiy = this.getActivity();
		
		mListener.refreshActionBar(R.color.rojo_intenso, false, true, R.string.ranking);
		
		// Blocks the scroll listener until the first rows arrive, because the listener reads
		// adapter, which is still null.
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
	        	
	        	Utilities.trackAnalytics(getActivity(), R.string.TrackFragmentRanking, "RankingPuntos", R.string.TrackAccionAbrirPerfil);
	        }
	    });
		
		lvRankingPuntos.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {} 

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// One past the last visible index. With first 10, 5 visible and 15 in total it
				// equals 15, so the bottom row is on screen.
				int lastPostion = firstVisibleItem + visibleItemCount;
								
				if (!cargandoMasUsuarios && totalItemCount > 0)
				{
					// The top check comes first, so a short list that fits on screen with row 0
					// visible asks for rows above before rows below.
					if (firstVisibleItem == 0 && !inicioRankingCargado)
					{
						// Set before the request so later scroll events send no duplicate until
						// cargarRankingPuntos clears it.
						cargandoMasUsuarios = true;
						
						UsuarioRanking usuario = adapter.getItem(0);
						cargandoArriba = true;
						
		        		mListener.cargarRankingClick(usuario.getPosicionRanking(), cargandoArriba);
					}
	        		else if (lastPostion == totalItemCount && !finRankingCargado)
		        	{	        	
	        			cargandoMasUsuarios = true;
	        			
	        			UsuarioRanking usuario = adapter.getItem(totalItemCount - 1);
	        			cargandoArriba = false;
	        			
		        		mListener.cargarRankingClick(usuario.getPosicionRanking(), cargandoArriba);
		        	}
				}
			}});
		
		// A savedState kept by onDestroyView, when this instance outlived its view, takes priority
		// over the bundle from onSaveInstanceState.
		if (savedInstanceState != null && savedState == null)
		{
			savedState = savedInstanceState.getBundle("rankingGuardado");
		}
		
		if (savedState != null)
		{
			_ranking = savedState.<UsuarioRanking>getParcelableArrayList("ranking");
			// adapter is null here after onDestroyView, so the restored rows take the first-load
			// path.
			cargarRankingPuntos(_ranking);
		}
		// Cleared so a later onSaveInstanceState snapshots the live list rather than this old
		// copy.
		savedState = null;
	
		Utilities.trackAnalytics(this.getActivity(), R.string.TrackFragmentRankingCompleto);
		
		return view;
	}
	
	/**
	 * cargandoArriba keeps the direction of the last request, so an empty reply marks the right
	 * end as reached.
	 */
	boolean finRankingCargado = false, inicioRankingCargado = false, cargandoMasUsuarios = false, cargandoArriba = false;
	public void cargarRankingPuntos(final List<UsuarioRanking> ranking)
	{
		//Comprobar si hemos cargado todo al ranking
		if (ranking == null || ranking.size() == 0)
		{
			if (cargandoArriba)
				inicioRankingCargado = true;
			else			
				finRankingCargado = true;
		}
		
		if (adapter == null)
		{
			// _ranking becomes the adapter's list. Later pages are added to it and shown with
			// notifyDataSetChanged.
			_ranking = (ranking != null) ? new ArrayList<UsuarioRanking>(ranking) : new ArrayList<UsuarioRanking>();
			adapter = new ListViewRankingPuntosAdapter(getActivity(), R.layout.ranking_item, _ranking, _idUsuario);
			lvRankingPuntos.setAdapter(adapter);
			
			boolean encontrado = false;
			int i = 0;
			// Finds the current user's row so the list opens scrolled to it. With no match the
			// list stays at the top.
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
				
				// Posted so the selection runs after the list lays out the added rows. In that
				// example setSelection(10) keeps row 21 at the top, and cargandoMasUsuarios stays
				// set until then so the jump triggers no further load.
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
	    // Taken before _ranking is nulled below, since saveState reads it.
	    savedState = saveState();
	    
	    lvRankingPuntos = null;
	    _ranking = null;
	    adapter = null;
	    _idUsuario = null;	    
	    activiy = null;
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof OnRankingCompletoRequestedListener))
            throw new ClassCastException(activity.toString() + " must implemenet FragmentRankingCompleto.OnRankingCompletoRequestedListener");
        mListener = (OnRankingCompletoRequestedListener) activity;          
    }
	
	private Bundle saveState()
	{
		Bundle state = new Bundle();
		state.putParcelableArrayList("ranking", _ranking);
		return state;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Between onDestroyView and the next onCreateView _ranking is null, so the snapshot kept
		// in savedState is written instead.
		outState.putBundle("rankingGuardado", (savedState != null) ? savedState : saveState());
	}
}
