/*
 * Given to showConfirm by SendLogsListener; run shows the progress layout and hides the link.
 */
package ru.talvovan.app_288000042592;

class HideLogsRunnable implements Runnable
{
	final SendLogsListener listener;

	HideLogsRunnable(SendLogsListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void run()
	{
		DialogActivity.setLogsVisibility(true, listener.view, listener.layout);
	}
}
