package com.cynovo.mina2.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import com.cynovo.mina2.AppConfig;
import com.cynovo.mina2.Mina2Singleton;
import com.cynovo.mina2.R;
import com.cynovo.mina2.Utilities;
import com.cynovo.mina2.adapters.ExpandableListPartidasAdapter;
import com.cynovo.mina2.entities.EstadoPartida;
import com.cynovo.mina2.entities.NotificacionRankingSemanal;
import com.cynovo.mina2.entities.PartidaView1;

import java.util.ArrayList;
import java.util.List;

/**
 * Root screen: the user's games grouped by state. It shows the shared list of Mina2Singleton when
 * its view is created, and whatever cargarListaPartidas brings later. The host must implement
 * OnListaPartidasRequestedListener, or onAttach throws.
 */
public class FragmentListaPartidas extends Fragment
{
	protected OnListaPartidasRequestedListener mListener = null;
	ExpandableListView elvPartidas;
	ProgressBar pgbCargando;
	ExpandableListPartidasAdapter adapter;
	AppConfig config;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_lista_partidas, container, false);
		// The root shows the logo with no title, on the red bar that other screens may have
		// recoloured.
		mListener.refreshActionBar(R.color.rojo_intenso, true, false, 0);
		config = new AppConfig(getActivity());

		elvPartidas = (ExpandableListView) view.findViewById(R.id.fragment_lista_partidas_elv_partidas);
		pgbCargando = (ProgressBar) view.findViewById(R.id.fragment_lista_partidas_pgb_cargando);
		Button btnNuevaPartida = (Button) view.findViewById(R.id.fragment_lista_partidas_btn_nueva_partida);

		adapter = new ExpandableListPartidasAdapter(getActivity(), mListener);
		elvPartidas.setAdapter(adapter);
		// The groups' state is AppConfig's; the list's own saved state would restore it by position.
		elvPartidas.setSaveEnabled(false);

		elvPartidas.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
		{
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
			{
				// Only the user's taps are stored; the list then expands or collapses the group.
				setExpandido((EstadoPartida) adapter.getGroup(groupPosition), !parent.isGroupExpanded(groupPosition));
				return false;
			}
		});

		elvPartidas.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
			{
				PartidaView1 partida = (PartidaView1) adapter.getChild(groupPosition, childPosition);
				if (partida.getMostrarAceptar())
				{
					// A game offered to me is accepted or rejected before it opens.
					DialogFragmentPreguntaAceptarPartida newFragment = new DialogFragmentPreguntaAceptarPartida();
					Bundle args = new Bundle();
					args.putString("idPartida", partida.getIdPartida());
					args.putString("idUsuarioFacebook", partida.getIdFacebook());
					args.putString("nombreUsuarioDestino", partida.getNombre());
					newFragment.setArguments(args);
					newFragment.show(getActivity().getSupportFragmentManager(), FragmentsTags.DIALOG_FRAGMENT_PREGUNTAR_ACEPTAR_PARTIDA);
				}
				else
				{
					mListener.listaPartidasAbrirClick(partida.getIdPartida());
				}
				return true;
			}
		});

		btnNuevaPartida.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mListener.listaPartidasNuevaPartidaClick();
			}
		});

		mostrarPartidas(Mina2Singleton.getInstance().getListaPatidas());

		Utilities.trackAnalytics(getActivity(), R.string.TrackFragmentListaPartidas);

		setHasOptionsMenu(true);

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_lista_partidas, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.menu_lista_partidas_actualizar:
			mListener.listaPartidasActualizarListaPartidasAction();
			return true;
		case R.id.menu_lista_partidas_ranking:
			mListener.listaPartidasRankingClick();
			return true;
		default:
			return mListener.listaPartidasOnOptionsItemSelected(item);
		}
	}

	/**
	 * Shows the list as loading until the next cargarListaPartidas.
	 */
	public void setCargandoLista()
	{
		pgbCargando.setVisibility(View.VISIBLE);
	}

	/**
	 * partidas is usually the live shared list, so the adapter is given a copy.
	 */
	public void cargarListaPartidas(List<PartidaView1> partidas)
	{
		pgbCargando.setVisibility(View.GONE);
		mostrarPartidas(partidas);
	}

	private void mostrarPartidas(List<PartidaView1> partidas)
	{
		adapter.updatePartidas(new ArrayList<PartidaView1>(partidas));
		adapter.notifyDataSetChanged();
		// Group positions change with the groups present, so each group is set again from its
		// stored state.
		for (int i = 0; i < adapter.getGroupCount(); i++)
		{
			if (getExpandido((EstadoPartida) adapter.getGroup(i)))
			{
				elvPartidas.expandGroup(i);
			}
			else
			{
				elvPartidas.collapseGroup(i);
			}
		}

		// The weekly-ranking notice waits in Mina2Singleton until the host marks it seen.
		NotificacionRankingSemanal notificacion = Mina2Singleton.getInstance().getNotificacionRankingSemanal();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		if (notificacion != null && fm.findFragmentByTag(FragmentsTags.DIALOG_FRAGMENT_NOTIFICACION_RANKING_SEMANAL) == null)
		{
			mListener.listaPartidasMostrarNotificacionRankingSemanal(notificacion);
		}
	}

	private boolean getExpandido(EstadoPartida estado)
	{
		switch (estado)
		{
		case MI_TURNO:
			return config.getMiTurnoExpandido();
		case SU_TURNO:
			return config.getSuTurnoExpandido();
		case ESPERANDO_APROBACION:
			return config.getEsperandoAprobacionExpandido();
		case FINALIZADA:
			return config.getFinalizadasExpandido();
		default:
			return config.getChatsExpandido();
		}
	}

	private void setExpandido(EstadoPartida estado, boolean expandido)
	{
		switch (estado)
		{
		case MI_TURNO:
			config.setMiTurnoExpandido(expandido);
			break;
		case SU_TURNO:
			config.setSuTurnoExpandido(expandido);
			break;
		case ESPERANDO_APROBACION:
			config.setEsperandoAprobacionExpandido(expandido);
			break;
		case FINALIZADA:
			config.setFinalizadasExpandido(expandido);
			break;
		default:
			config.setChatsExpandido(expandido);
			break;
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The view may still be drawn while it leaves, so it lets go of the adapter first.
		elvPartidas.setAdapter((ExpandableListAdapter) null);
		adapter.destroy();
		adapter = null;
		elvPartidas = null;
		pgbCargando = null;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		if (activity instanceof OnListaPartidasRequestedListener)
		{
			mListener = ((OnListaPartidasRequestedListener) activity);
		}
		else
		{
			throw new ClassCastException(activity.toString() + " must implemenet FragmentListaPartidas.OnListaPartidasRequestedListener");
		}
	}

	// Container Activity must implement this interface
	public interface OnListaPartidasRequestedListener extends FragmentRequestedListener
	{
		boolean listaPartidasOnOptionsItemSelected(MenuItem item);
		void listaPartidasRankingClick();
		void listaPartidasNuevaPartidaClick();
		void listaPartidasActualizarListaPartidasAction();
		void listaPartidasAbrirClick(String idPartida);
		void listaPartidasAbrirBorrarFinalizadasClick();
		void listaPartidasAbrirPerfilClick(String idUsuario);
		void listaPartidasMostrarNotificacionRankingSemanal(NotificacionRankingSemanal notificacion);
	}
}
