/*
 * Lists KeyMapping rows for a key-remapping screen and drives capture of new keys. togglePending
 * marks at most one row as waiting by clearing every other row's flag, and the next
 * assignPendingKey call stores the pressed code in that row and clears its flag. Each change calls
 * notifyDataSetChanged, so getView redraws the waiting row with a progress bar and "Press Key" and
 * every other row with its key's name. getBindings returns the edited array.
 */
package com.ixbedex.jnes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

public class KeyMapAdapter extends ArrayAdapter {
	private final Context context;
	private KeyMapping []bindings;
	
	public KeyMapAdapter(Context c, KeyMapping []b)
	{
		super(c, R.layout.list_keymap, b);
		context = c;
		bindings = b;
	}
	
	public KeyMapping getItemAt(int index)
	{
		return(bindings != null ? bindings[index] : null);
	}
	
	/**
	 * Swaps in a whole new array; getCount and getItemAt read this field, so the list follows the
	 * new bindings.
	 */
	public void setBindings(KeyMapping []b)
	{
		bindings = b;
		notifyDataSetChanged();
	}
	
	public KeyMapping []getBindings()
	{
		return(bindings);
	}
	
	/**
	 * Only the first waiting row receives the code; returns false and changes nothing when no row
	 * is waiting.
	 */
	public boolean assignPendingKey(int keyCode)
	{
		for(int i = 0; i < getCount(); i++)
		{
			KeyMapping binding = getItemAt(i);
			if(binding.waitingForKey)
			{
				binding.waitingForKey = false;
				binding.keyCode = keyCode;
				notifyDataSetChanged();
				return(true);
			}
		}
		return(false);
	}
	
	/**
	 * Toggling the waiting row again cancels capture, and selecting another row moves capture to
	 * it.
	 */
	public void togglePending(int index)
	{
		KeyMapping binding = getItemAt(index);
		for(int i = 0; i < getCount(); i++)
		{
			if(i != index)
			{
				getItemAt(i).waitingForKey = false;
			}
		}
		binding.waitingForKey = (binding.waitingForKey == false);
		notifyDataSetChanged();
	}

	/**
	 * Counts this field rather than the array given to the superclass, so setBindings takes
	 * effect.
	 */
	@Override
	public int getCount()
	{
		return(bindings != null ? bindings.length : 0);
	}
	
	public Object getItem(int position)
	{
		return(getItemAt(position));
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rootView = convertView;
		
		// Views are looked up on every call, since no holder is stored on the reused view.
		if (rootView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rootView = inflater.inflate(R.layout.list_keymap, parent, false);
		}
		
		TextView keyText = (TextView)rootView.findViewById(R.id.keyText);
		TextView mapText = (TextView)rootView.findViewById(R.id.mapText);
		ProgressBar progress = (ProgressBar)rootView.findViewById(R.id.pendingProgressBar);
		
		KeyMapping b = bindings[position];
		String buttonName = b.button.toString();
		// Only the two turbo buttons get a spaced label; every other button shows its enum name,
		// such as "Select".
		switch(b.button)
		{
			case	TurboA:
				buttonName = "Turbo A";
				break;
			case	TurboB:
				buttonName = "Turbo B";
				break;
		}
		
		keyText.setText(buttonName);

		if(b.waitingForKey)
		{
			progress.setVisibility(View.VISIBLE);
			mapText.setText("Press Key");
		}
		else
		{
			progress.setVisibility(View.INVISIBLE);
			mapText.setText(b.getKeyName());
		}
		
		return(rootView);
	}
}
