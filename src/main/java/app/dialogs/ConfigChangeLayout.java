/*
 * Forwards each configuration change, after the base LinearLayout handling, to one optional
 * listener.
 */
package app.dialogs;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.LinearLayout;

public class ConfigChangeLayout extends LinearLayout 
{
	public interface ConfigChangeListener
	{
		public void onConfigurationChanged(Configuration config);
	}
	
	ConfigChangeListener listener;
	
	public ConfigChangeLayout(Context context)
	{
		super(context);
	}
	
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		if(listener != null)
		{
			listener.onConfigurationChanged(config);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
	}
	
	/**
	 * Replaces any earlier listener; passing null stops the forwarding in onConfigurationChanged.
	 */
	public void setOnConfigurationChangedListener(ConfigChangeListener listener)
	{
		this.listener = listener;
	}

}
