/*
 * Shows the list of downloaded files. onCreate inflates the layout, finds its eight views and
 * hands them to a DownloadedFilesController in one bind call. After that, setupViews sets the
 * toolbar caption and calls loadFiles. Messages, onResume and onStart go on to the controller,
 * which is null until onCreate creates it.
 */
package ru.talvovan.app_288000042592;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import controllers.DownloadedFilesController;

import util.Logger;

import text.StringUtils;

public class WebDavDownloadedFilesActivity extends BaseActivity implements View.OnClickListener
{
    @Override
    public void setupViews()
    {
        // BaseActivity sets up its views first, then the caption is set on the toolbar.
        super.setupViews();


        setToolbarTitle(StringUtils.getString(this, R.string.web_dav_downloaded_files_caption));
        // Setting up the action bar also reloads the file list.
        loadFiles();
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // BaseActivity gets the message first. The controller sees only messages it leaves
        // unhandled.
        if (super.handleMessage(msg))
            return true;

        if(this.downloadedFilesController != null)
        {
            return this.downloadedFilesController.handleMessage(msg);
        }

        // Returns false with a warning when a message arrives while the controller is null.
        Logger.warn("elementRepresentationController", "element.handleMessage");
        return false;
    }

    /**
     * Clicks on the activity as a listener do nothing here.
     */
    public void onClick(View v)
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = BaseActivity.getInflater(this);
        View view = inflater.inflate(R.layout.activity_webdav_downloaded_files_layout, null);
        // The content view must be set before the findViewById calls below, or they find no views.
        setContentView(view);

        LinearLayout webdavDownloadedFilesTotalLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesTotalLayout);
        LinearLayout webdavDownloadedFilesListViewLayout = (LinearLayout) findViewById(R.id.webdavDownloadedFilesListViewLayout);
        LinearLayout webdavDownloadedFilesDeleteAllFilesLayout = (LinearLayout)findViewById(R.id.webdavDownloadedFilesDeleteAllFilesLayout);
        TextView webdavDownloadedFilesDeleteAllFilesCaption = (TextView)findViewById(R.id.webdavDownloadedFilesDeleteAllFilesCaption);
        ListView webdavDownloadedFilesListView = (ListView)findViewById(R.id.webdavDownloadedFilesListView);
        LinearLayout webdavDownloadedFilesNoItemsLayout = (LinearLayout)findViewById(R.id.webdavDownloadedFilesNoItemsLayout);
        LinearLayout webdavDownloadedFilesNoItemsCaptionLayout = (LinearLayout)findViewById(R.id.webdavDownloadedFilesNoItemsCaptionLayout);
        TextView webdavDownloadedFilesNoItemsCaptionText = (TextView)findViewById(R.id.webdavDownloadedFilesNoItemsCaptionText);

        // The controller is created only after every view is found, and bind receives all of them
        // at once.
        downloadedFilesController = new DownloadedFilesController(this);

        downloadedFilesController.bind(webdavDownloadedFilesTotalLayout,
                                       webdavDownloadedFilesListViewLayout,
                                       webdavDownloadedFilesDeleteAllFilesLayout,
                                       webdavDownloadedFilesDeleteAllFilesCaption,
                                       webdavDownloadedFilesListView,
                                       webdavDownloadedFilesNoItemsLayout,
                                       webdavDownloadedFilesNoItemsCaptionLayout,
                                       webdavDownloadedFilesNoItemsCaptionText);
    }

    @Override
    public String getLogDescription()
    {
        // This log description is fixed and carries no state from the activity.
        return "WebDavDownloadedFilesActivity>main";
    }



    @Override
    public void onResume()
    {
        super.onResume();
        // The null guard covers the period before onCreate assigns the controller.
        if(downloadedFilesController != null)
        {
            downloadedFilesController.onResume();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if(downloadedFilesController != null)
        {
            downloadedFilesController.onStart();
        }
    }

    /**
     * Assigned once in onCreate. onResume, onStart and handleMessage skip the controller or warn
     * while it is still null.
     */
    private DownloadedFilesController downloadedFilesController;
}
