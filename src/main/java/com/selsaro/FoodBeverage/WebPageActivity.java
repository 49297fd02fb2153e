/*
 * Displays a web page in a WebView, taking the page address and the header title from the
 * launching intent's "url" and "title" extras. onCreate inflates the layout, and initView wires
 * the back button, applies the WebView settings and only then loads the URL, so the settings apply
 * to the first request. The header back button simply closes the screen.
 */
package com.selsaro.FoodBeverage;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.selsaro.cloudshop.R;

public class WebPageActivity extends AppCompatActivity implements View.OnClickListener {

    private WebView webView;
    private TextView headTitleView;
    private Button headBackButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);

        initView();
    }

    private void initView() {
        headBackButton = (Button) findViewById(R.id.head_back_button);
        headBackButton.setOnClickListener(this);
        headTitleView = (TextView) findViewById(R.id.head_titleView);
        webView = (WebView) findViewById(R.id.web_view);

        initWebView();

        Intent intent = getIntent();

        headTitleView.setText(intent.getStringExtra("title"));
        // Settings from initWebView are already applied at this point, so JavaScript and DOM
        // storage are available to the first page load.
        webView.loadUrl(intent.getStringExtra("url"));
    }

    private void initWebView() {
        WebSettings webSettings = webView.getSettings();
        //设置js可用
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        //设置数据库可用
        webSettings.setDatabaseEnabled(true);
        //考虑到屏幕宽度限制，设置网页的尺寸大小
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        //设置定位服务
        webSettings.setGeolocationDatabasePath(getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());
        //可以缓存
        webSettings.setAppCacheEnabled(true);
        // Pages are always fetched from the network instead of the cache, even though the app
        // cache is turned on.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //设置允许访问文件
        webSettings.setAllowFileAccess(true);
        //设置支持domstorage
        webSettings.setDomStorageEnabled(true);
        //设置定位服务可用
        webSettings.setGeolocationEnabled(true);
        //设置编码
        webSettings.setDefaultTextEncodingName("UTF-8");
        //表单数据不保存
        webSettings.setSaveFormData(false);

        //设置ua
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " /APPBT_ANDROID");
        //配置缩放
        webSettings.setSupportZoom(false);
        // Zoom support is turned off while the built-in controls flag is on.
        webSettings.setBuiltInZoomControls(true);

        //设置混合模式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later, insecure subresources on secure pages are always blocked.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        //仅可调试的构建允许远程调试网页
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        //配置滚动条
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setVerticalFadingEdgeEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the header back button is registered with this listener.
        if (id == R.id.head_back_button) {
            finish();
        }
    }
}
