/*
 * run brings back the send-logs link and hides the progress layout of SendLogsListener.
 */
package ru.talvovan.app_288000042592;

class ShowLogsRunnable implements Runnable
{
	final SendLogsListener listener;

	ShowLogsRunnable(SendLogsListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void run()
	{
		DialogActivity.setLogsVisibility(false, listener.view, listener.layout);
	}
}
