/*
 * Channel-adding screen that inflates its layout, looks up its list, search, empty-state and
 * preloader views, styles the text views, and passes them all to a RepresentationController that
 * drives them. The activity forwards loading changes, and any message the base class does not
 * handle, to that controller. The controller's add-new-channel callback opens
 * WebAddTalvovanOrgCommunityActivity on the prepared new-channel url.
 */
package ru.talvovan.app_288000042592;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import common.AppUrls;
import app.animation.BundleUtils;
import app.animation.ViewUtils;


import views.RepresentationController;

public class ManageForumsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created in onCreate and null before then, which is why the callbacks below check it.
     */
    private RepresentationController representationController;

    @Override
    public void onClick(View view){

    }

    @Override
    public void setupViews(){
        super.setupViews();
        setToolbarTitle("Добавить канал");
        invalidateActionBar();
    }

    @Override
    public void onLoadingChanged(boolean loading) {
        if (representationController != null) {
            representationController.setLoading(loading);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if(super.handleMessage(msg)){
            return true;
        }
        if(representationController != null){
            return representationController.handleMessage(msg);
        }else{
            util.Logger.logMissing("manageForumsRepresentationController", "handleMessage");
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with no parent and then set as content, so view.findViewById and the activity's
        // findViewById search the same tree.
        View view = BaseActivity.getInflater(this).inflate(R.layout.activity_manage_forums, null);

        setContentView(view);

        LinearLayout addButtonLayout =  (LinearLayout)findViewById(R.id.manageForumsAddBtnLayout);

        TextView addPlusText = (TextView)findViewById(R.id.manageForumsAddBtnPlusText);
        TextView addCaptionText = (TextView)findViewById(R.id.manageForumsAddBtnCaptionText);
        ListView availableListView = (ListView)findViewById(R.id.manageForumsAvailableForumsListView);
        ListView currentSearchListView = (ListView)findViewById(R.id.manageForumsCurrentSearchListView);
        LinearLayout nothingAvailableLayout = (LinearLayout)view.findViewById(R.id.manageForumsNothingAvailableLayout);
        LinearLayout nothingAvailableCaptionLayout = (LinearLayout)view.findViewById(R.id.manageForumsNothingAvailableCaptionLayout);
        TextView nothingAvailableCaption = (TextView)view.findViewById(R.id.manageForumsNothingAvailableCaption);
        LinearLayout searchButtonLayout =  (LinearLayout)view.findViewById(R.id.manageForumsBtnSearch);
        ImageView searchImage = (ImageView)view.findViewById(R.id.manageForumsImgSearch);
        EditText searchText = (EditText)view.findViewById(R.id.manageForumsSearchText);
        ImageView searchTextClearImage = (ImageView)view.findViewById(R.id.manageForumsSearchTextClearImage);
        LinearLayout preloaderLayout = (LinearLayout)view.findViewById(R.id.manageForumsActivityPreloaderLayout);
        ImageView preloaderImageView = (ImageView)view.findViewById(R.id.manageForumsActivityPreloaderImageView);


        ViewUtils.applyStyle(addPlusText);
        ViewUtils.applyStyle(addCaptionText);
        ViewUtils.applyStyle(nothingAvailableCaption);
        ViewUtils.applyStyle(searchText);

        // The callback passes the new-channel url through Common.prepareUrl and opens the web
        // screen with a fixed title, log tag and flags; startActivitySafe is given a label naming
        // this call site.
        representationController = new RepresentationController(this, new RepresentationController.AddNewChannelListener() {
            @Override
            public void onAddNewChannel() {
                String url = AppUrls.getNewChannelUrl();
                url = app.core.Common.prepareUrl(url);
                Intent intent = new Intent(ManageForumsActivity.this, WebAddTalvovanOrgCommunityActivity.class);
                BundleUtils.putExtra(intent, "web_app_title_param",
                        "Создать новый канал");
                BundleUtils.putExtra(intent, "web_app_start_url_param", url);
                BundleUtils.putExtra(intent, "web_app_tag_for_log_param", "WEBNEWCHANNEL");
                BundleUtils.putExtra(intent, "web_app_own_urls_param", "");
                BundleUtils.putExtra(intent, "web_app_need_token_param", false);
                BundleUtils.putExtra(intent, "web_app_show_error_as_dialog_param", false);
                BundleUtils.putExtra(intent, "web_app_back_is_arrow_param", true);

                startActivitySafe(ManageForumsActivity.this, intent, "mfa:onAddNewClick>createNewChannel");
            }
        });

        // The activity keeps no fields for these views; after this call they are reached only
        // through the controller.
        representationController.bindViews(addButtonLayout,
                addPlusText, addCaptionText,
                availableListView, currentSearchListView,
                searchText, searchTextClearImage,
                nothingAvailableLayout, nothingAvailableCaption, nothingAvailableCaptionLayout,
                searchButtonLayout, searchImage, preloaderLayout, preloaderImageView);
    }

    @Override
    public String getScreenName() {
        return "ManageForumsActivity";
    }
}
