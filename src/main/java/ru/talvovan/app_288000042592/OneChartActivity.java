/*
 * Holds a chart id, a label and a last date, all defaulted in the constructor, and saves the chart
 * id under "CHART_ID_TAG". getScreenName reports the id and the last date in one formatted string.
 */
package ru.talvovan.app_288000042592;

import android.os.Bundle;
import android.view.View;

import app.animation.BundleUtils;

public class OneChartActivity extends BaseActivity implements View.OnClickListener
{
	private int chartId;
	private String label;
	private int lastDate;

	public OneChartActivity()
	{
		super();

		this.chartId = -1;
		this.label = "";
		this.lastDate = 0;
	}

	@Override
	public void onClick( View v )
	{
	}

	@Override
	public void saveState( Bundle outState )
	{
		if( outState == null )
			return;

		try
		{
			BundleUtils.putInt( outState, "CHART_ID_TAG", chartId );
		}
		catch( Exception e )
		{
		}
	}

	@Override
	public String getScreenName()
	{
		return String.format
		(
			"OneChartActivity:id=%d;lastDate=%d",
			Integer.valueOf( chartId ),
			Integer.valueOf( lastDate )
		);
	}
}
