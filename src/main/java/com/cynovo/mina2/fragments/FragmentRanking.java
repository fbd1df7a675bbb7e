package com.cynovo.mina2.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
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

/**
 * Points ranking. The loaded list outlives the view through savedState and survives recreation
 * through onSaveInstanceState.
 */
public class FragmentRanking extends Fragment
{
	//variables de miembro que son necesarias para almacenar la lista cargada
	ArrayList<UsuarioRanking> _ranking;
	protected OnRankingRequestedListener mListener = null;
	Button btnRankingCompleto;
	ListView lvRankingPuntos;
	Activity activiy;
	Bundle savedState;
	//variable necesaria para obtener el id del usuario
	String _idUsuario;
	//variables de miembro necesarias para indicar si se ha cargado o no todo el ranking
	boolean finRankingCargado = false;
	boolean inicioRankingCargado = false;
	boolean cargandoMasUsuarios = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{ 
		View v = inflater.inflate(R.layout.fragment_ranking, container, false);
		activiy = getActivity();
		mListener.refreshActionBar(R.color.rojo_intenso, false, true, R.string.ranking);
		TokenService tokenService = new TokenService(activiy);
		_idUsuario = tokenService.getIdUsuario();
		//obtenemos referencia a los controles del layout
		btnRankingCompleto = (Button) v.findViewById(R.id.fragment_ranking_btn_completo);
		lvRankingPuntos = (ListView) v.findViewById(R.id.fragment_ranking_lv_puntos);
		
		lvRankingPuntos.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				UsuarioRanking usuario = (UsuarioRanking) lvRankingPuntos.getItemAtPosition(position);
				
				if (usuario != null)
				{
					mListener.rankingUsuarioClick(usuario.getIdUsuario());
				}
				
				//Analytics
				Utilities.trackAnalytics(getActivity(), R.string.TrackFragmentRanking, "RankingPuntos", R.string.TrackAccionAbrirPerfil);
			}
		});

		btnRankingCompleto.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//Analytics
				Utilities.trackAnalytics(getActivity(), R.string.TrackFragmentRanking, "RankingPuntos", R.string.TrackAccionClickRankingCompleto);
				mListener.rankingCompletoClick();
			}
		});
		
		//listener para controlas el final del scroll hacia abajo
		lvRankingPuntos.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// lastInScreen is one past the last visible row. For example, a first visible row
				// of 10 with 5 rows visible gives 15, which equals totalItemCount when the bottom
				// row is on screen.
				int lastInScreen = firstVisibleItem + visibleItemCount;
				//Comprobamos si se ha llego al final del listview
				if ((!cargandoMasUsuarios) && (totalItemCount > 0) && (firstVisibleItem != 0 || inicioRankingCargado) && (lastInScreen == totalItemCount) && (!finRankingCargado))
				{
				}
				
			}
		});

		// The in-memory savedState, kept across onDestroyView while the fragment lives on, takes
		// priority. The system bundle is read only when there is none.
		if (savedInstanceState != null && savedState == null)
		{
			savedState = savedInstanceState.getBundle("rankingGuardado");
		}
		
		if (savedState != null)
		{
			_ranking = savedState.getParcelableArrayList("ranking");
			cargarRankingPuntos(_ranking);
		}
		
		// Cleared after use, so onSaveInstanceState builds from the live _ranking instead of a
		// stale snapshot.
		savedState = null;
		
		Utilities.trackAnalytics(getActivity(), R.string.TrackFragmentRanking);
		return v;
	}
	
	//metodo encargado de cargar la lista de ranking con las posiciones
	public void cargarRankingPuntos(List<UsuarioRanking> ranking)
	{		
		// A null ranking leaves the current list untouched.
		if (ranking != null)
		{
			// Copying gives putParcelableArrayList the ArrayList it needs and keeps the saved list
			// apart from the caller's.
			_ranking = new ArrayList<UsuarioRanking>(ranking);
	
			//seteamos el contenido de la lista en cuestion
			ListViewRankingPuntosAdapter adapter = new ListViewRankingPuntosAdapter(getActivity(), R.layout.ranking_item, ranking, _idUsuario);
			lvRankingPuntos.setAdapter(adapter);
		}
	}

	//Codigo de limpieza al destruir la vista por algú motivo. sirve a modo de destructor
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The snapshot must be taken before _ranking is nulled, or the list would be lost.
		savedState = saveState();
		_ranking = null;
		lvRankingPuntos = null;
		_idUsuario = null;
		activiy = null;
	}

	// represents the container Activity to send events to
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		if (activity instanceof OnRankingRequestedListener)
		{
			mListener = ((OnRankingRequestedListener) activity);
		}
		else
		{
			throw new ClassCastException(activity.toString() + " must implemenet FragmentRanking.OnRankingRequestedListener");
		}
	}

	// Interface que las activity deben implementar
	public interface OnRankingRequestedListener extends FragmentRequestedListener
	{
		public void rankingUsuarioClick(String idUsuario);
		public void rankingCompletoClick();
	}
	
	/**
	 * Stores _ranking under "ranking", the key onCreateView reads back.
	 */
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
		// Once the view is destroyed, _ranking is null and savedState holds the list. While the
		// view is alive, a fresh bundle is built instead.
		outState.putBundle("rankingGuardado", savedState != null ? savedState : saveState()); 
	}

}
