/*
 * Stand-in for the CWAC MergeAdapter (com.commonsware.cwac.merge.MergeAdapter), which no reachable
 * registry serves. A small working replacement: one ListAdapter made of the adapters and views
 * added to it, shown in the order they were added. A piece can be hidden and shown again with
 * setActive, and a change in any added adapter's data is passed on to the list.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {

	/**
	 * One added adapter, or one added view that takes a single row.
	 */
	private static class Piece {

		final ListAdapter adapter;

		final View view;

		boolean active = true;

		Piece(ListAdapter adapter, View view) {
			this.adapter = adapter;
			this.view = view;
		}

		int getCount() {
			if (!active) {
				return 0;
			}
			return (adapter != null) ? adapter.getCount() : 1;
		}

		int getViewTypeCount() {
			return (adapter != null) ? adapter.getViewTypeCount() : 1;
		}
	}

	private final List<Piece> mPieces = new ArrayList<Piece>();

	/**
	 * A change in one piece leaves the others valid, so both kinds of change refresh the list.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetChanged();
		}
	};

	public void addAdapter(ListAdapter adapter) {
		mPieces.add(new Piece(adapter, null));
		adapter.registerDataSetObserver(mObserver);
		notifyDataSetChanged();
	}

	/**
	 * Adds a view as one row that is shown as given and can't be selected.
	 */
	public void addView(View view) {
		mPieces.add(new Piece(null, view));
		notifyDataSetChanged();
	}

	public void setActive(View view, boolean active) {
		for (Piece piece : mPieces) {
			if (piece.view == view) {
				piece.active = active;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Index of the piece that shows the given position, or -1 when it is past the end.
	 */
	private int pieceAt(int position) {
		for (int i = 0; i < mPieces.size(); i++) {
			int count = mPieces.get(i).getCount();
			if (position < count) {
				return i;
			}
			position -= count;
		}
		return -1;
	}

	/**
	 * Position of the first row of the given piece.
	 */
	private int firstPositionOf(int index) {
		int first = 0;
		for (int i = 0; i < index; i++) {
			first += mPieces.get(i).getCount();
		}
		return first;
	}

	/**
	 * First view type of the given piece; every piece, shown or not, keeps its own types.
	 */
	private int firstViewTypeOf(int index) {
		int first = 0;
		for (int i = 0; i < index; i++) {
			first += mPieces.get(i).getViewTypeCount();
		}
		return first;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Piece piece : mPieces) {
			count += piece.getCount();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		int index = pieceAt(position);
		Piece piece = mPieces.get(index);
		if (piece.adapter != null) {
			return piece.adapter.getItem(position - firstPositionOf(index));
		}
		return piece.view;
	}

	@Override
	public long getItemId(int position) {
		int index = pieceAt(position);
		Piece piece = mPieces.get(index);
		if (piece.adapter != null) {
			return piece.adapter.getItemId(position - firstPositionOf(index));
		}
		return -1;
	}

	@Override
	public int getViewTypeCount() {
		int count = 0;
		for (Piece piece : mPieces) {
			count += piece.getViewTypeCount();
		}
		return Math.max(count, 1);
	}

	@Override
	public int getItemViewType(int position) {
		int index = pieceAt(position);
		Piece piece = mPieces.get(index);
		if (piece.adapter != null) {
			int type = piece.adapter.getItemViewType(position - firstPositionOf(index));
			// Negative types (such as IGNORE_ITEM_VIEW_TYPE) are passed on as they are.
			return (type < 0) ? type : firstViewTypeOf(index) + type;
		}
		return firstViewTypeOf(index);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int index = pieceAt(position);
		Piece piece = mPieces.get(index);
		if (piece.adapter != null) {
			return piece.adapter.getView(position - firstPositionOf(index), convertView, parent);
		}
		return piece.view;
	}

	@Override
	public boolean areAllItemsEnabled() {
		for (Piece piece : mPieces) {
			if ((piece.adapter == null) || !piece.adapter.areAllItemsEnabled()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		int index = pieceAt(position);
		Piece piece = mPieces.get(index);
		if (piece.adapter != null) {
			return piece.adapter.isEnabled(position - firstPositionOf(index));
		}
		return false;
	}
}
