/*
 * Handles a tap on the send-logs link: it builds a report string from the current screen name and
 * the stored message, and passes it to ConfirmDialogs.showConfirm. Two runnables go with it, and
 * they toggle the link and the progress views. The fields are package-visible so that those
 * runnables can reach the views.
 */
package ru.talvovan.app_288000042592;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import text.StringUtils;

import common.ConfirmDialogs;

class SendLogsListener implements View.OnClickListener
{
	final AppCompatActivity activity;
	final String message;
	final TextView view;
	final RelativeLayout layout;

	SendLogsListener(AppCompatActivity activity, String message, TextView view, RelativeLayout layout)
	{
		this.activity = activity;
		this.message = message;
		this.view = view;
		this.layout = layout;
	}

	@Override
	public void onClick(View view)
	{
		// Stays "no_info" when the cast or getScreenName throws, because the exception is
		// swallowed.
		String currentScreen = "no_info";
		try
		{
			if(activity != null)
				currentScreen = ((BaseActivity) activity).getScreenName();
			else  currentScreen = activity.toString();
		}
		catch(Exception e)
		{

		}

		ConfirmDialogs.showConfirm(
		activity, String.format("%s>error_dlg:%s",
						currentScreen, StringUtils.orDefault(message, "(null)")),
				"отчета", "отчет", false,
				new HideLogsRunnable(this),
				new ShowLogsRunnable(this)
		);
	}
}
