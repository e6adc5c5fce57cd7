/*
 * Shows the about-application screen and leaves nearly all of its behavior to an
 * AboutApplicationController. onCreate looks up the screen's views, hides the tech section,
 * creates the controller, then binds the views and calls init and start in that order. After that,
 * messages, activity results and resume events go to the controller once the base class has had
 * its turn. When the controller is not set, a warning is logged instead.
 */
package ru.talvovan.app_288000042592;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.jalrotix.AboutApplicationController;
import listeners.ElementSelectListener;

import model.Element;

import text.StringUtils;

import util.Logger;

import ru.talvovan.app_288000042592.utils.TextViewWithCustomDraw;

public class AboutApplicationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Null until onCreate assigns it; the null checks in the callbacks guard calls that arrive
     * before that happens.
     */
    private AboutApplicationController controller;

    /**
     * Static so the key can be read without an instance. getScreenKey returns the same string.
     */
    public static String getPageKey(){
        return "about_application";
    }
    
    @Override
    public String getScreenKey(){
        return getPageKey();
    }
    
    @Override
    public void setupViews() {
        super.setupViews();
        setToolbarTitle(StringUtils.getString(this, R.string.action_about_application));
        invalidateActionBar();
    }

    @Override
    public boolean handleMessage(Message message) {
        // The base class gets the message first; true from either the base class or the controller
        // means handled, and false means neither took it.
        if (super.handleMessage(message)) {
            return true;
        }
        if (null != controller) {
            return controller.handleMessage(message);
        }
        else {
            Logger.warn("aboutApplicationRepresentationController", "handleMessage");
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class sees the result before the controller does.
        super.onActivityResult(requestCode, resultCode, data);
        if (null != controller) {
            controller.onActivityResult(requestCode, resultCode, data);
        } else {
            Logger.warn("aboutApplicationRepresentationController", "onActivityResult");
        }
    }

    /**
     * Required by View.OnClickListener; its body is empty, so clicks routed to the activity itself
     * have no effect.
     */
    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_application);

        TextViewWithCustomDraw aboutAppInfoName = (TextViewWithCustomDraw) findViewById(R.id.aboutAppInfoName);
        ImageView aboutAppIcon = (ImageView) findViewById(R.id.aboutAppIcon);
        TextViewWithCustomDraw aboutAppInfoDesc = (TextViewWithCustomDraw) findViewById(R.id.aboutAppInfoDesc);
        TextViewWithCustomDraw aboutAppInfoVersion = (TextViewWithCustomDraw) findViewById(R.id.aboutAppInfoVersion);
        ImageView aboutAppInfoUpdateImg = (ImageView) findViewById(R.id.aboutAppInfoUpgradeImg);
        TextView aboutAppInfoUpgradeText = (TextView) findViewById(R.id.aboutAppInfoUpgradeText);
        LinearLayout aboutAppInfoUpgradeLayout = (LinearLayout) findViewById(R.id.aboutAppInfoUpgradeLayout);
        ImageView aboutAppInfoPlayMarketIconImg = (ImageView) findViewById(R.id.aboutAppInfoUpgradePlayMarketIconImg);
        ImageView aboutAppInfoUpgradeFromPlayMarketImg = (ImageView) findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketImg);
        TextView aboutAppInfoUpgradeFromPlayMarketText = (TextView) findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketText);
        LinearLayout aboutAppInfoUpgradeFromPlayMarketLayout = (LinearLayout) findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketLayout);
        ScrollView aboutAppScrollView = (ScrollView) findViewById(R.id.aboutAppScrollView);
        ImageView aboutAppInfoTechImg        = (ImageView) findViewById(R.id.aboutAppInfoTechImg);
        LinearLayout aboutAppInfoTechLayout = (LinearLayout) findViewById(R.id.aboutAppInfoTechLayout);
        // The null check allows layouts without a tech section; its image and text are still
        // looked up and passed to the controller below.
        if(aboutAppInfoTechLayout != null ){
            aboutAppInfoTechLayout.setVisibility(View.GONE);
        }
        TextView aboutAppInfoTechText = (TextView) findViewById(R.id.aboutAppInfoTechText);
        // Element selections made inside the controller are routed to this activity's
        // openElement. The empty listener keeps the interface's default behavior.
        controller = new AboutApplicationController(AboutApplicationActivity.this,
                new ElementSelectListener() {

                    @Override
                    public void onElementSelected(Element element, int position) {
                        openElement(element, position);
                    }
                },
                new AboutApplicationController.AboutApplicationListener() {});
        // Arguments are positional, so their order must match the controller's parameter list, and
        // any view absent from the layout is passed as null. bindViews comes before init and start
        // so the controller has its views when it begins work.
        controller.bindViews(aboutAppInfoName,
                aboutAppIcon,
                aboutAppInfoDesc,
                aboutAppInfoVersion,
                aboutAppInfoUpdateImg,
                aboutAppInfoUpgradeText,
                aboutAppInfoUpgradeLayout,
                aboutAppScrollView,
                aboutAppInfoTechImg,
                aboutAppInfoTechText,
                aboutAppInfoPlayMarketIconImg,
                aboutAppInfoUpgradeFromPlayMarketImg,
                aboutAppInfoUpgradeFromPlayMarketText,
                aboutAppInfoUpgradeFromPlayMarketLayout
        );
        controller.init();
        controller.start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != controller) {
            // Forwarded after super.onResume, so the base class resumes first.
            controller.onResume();
        } else {
            Logger.warn("aboutApplicationRepresentationController", "onResume");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public String getScreenName() {
        // A fixed name that differs from the page key getScreenKey returns.
        return "AboutApplicationActivity";
    }
}
