/*
 * Shows a full-screen pager of guide images. Tapping the last image opens MainActivity when a user
 * id is stored and LoginActivity otherwise, then closes this screen. The window features are
 * requested inside getView, so they depend on getView being called before the content view is set,
 * since requestWindowFeature fails once content exists.
 */
package com.zaltanix.ship.activity;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zaltanix.ship.R;
import com.zaltanix.ship.adapter.PageAdapter;
import com.zaltanix.ship.util.AndroidUtil;
import com.zaltanix.ship.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseAppCompatActivity {

    private ViewPager viewPager;//左右滑动容器

    @Override
    protected int getView() {
        //去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //去除状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        return R.layout.activity_guide;
    }

    @Override
    protected void initLayout() {
        viewPager = findViewById(R.id.guide_flipper);

        List<View> viewList = getImageView();
        PageAdapter pageAdapter = new PageAdapter(viewList);
        viewPager.setAdapter(pageAdapter);
    }
    /**
     * 实例化视图
     */
    private List<View> getImageView() {
        // One LayoutParams instance, filling both width and height, is shared by every page.
        List<View> viewList = new ArrayList<>();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        int[] imgIds = new int[]{
                R.mipmap.img_guide_1,
                R.mipmap.img_guide_2,
        };
        for (int i = 0; i < imgIds.length; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(lp);
            imageView.setImageResource(imgIds[i]);
            // FIT_XY stretches each image to fill the page and does not keep its aspect ratio.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            viewList.add(imageView);
            // Only the final page gets a click listener, so adding an image to the array moves the
            // exit action onto the new last image.
            if (i == imgIds.length - 1) {// 如果是最后一张图片，给它添加一个点击事件
                imageView.setOnClickListener(view -> {
                    //判断是否登录
                    String  username = SharedPreferencesUtils.getString(GuideActivity.this
                            , "user_id", "");
                    // Any non-empty stored "user_id" counts as logged in and leads to
                    // MainActivity.
                    Intent intent = AndroidUtil.isNotEmpty(username) ?
                            new Intent(GuideActivity.this, MainActivity.class) :
                            new Intent(GuideActivity.this, LoginActivity.class);
                    startActivity(intent);
                    // Finishing here keeps the back button from returning to the guide.
                    finish();
                });
            }
        }
        return viewList;
    }

    @Override
    protected void initData() {

    }
}
