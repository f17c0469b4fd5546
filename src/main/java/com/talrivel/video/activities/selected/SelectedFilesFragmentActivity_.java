/*
 * Binds SelectedFilesFragmentActivity to its layout. onCreate registers this instance with a
 * view-change notifier, setContentView inflates activity_selected_files, and the notifier callback
 * looks up each view by id, attaches the button's click handler and then calls
 * onInitSelectedFiles. It also keeps a bean map keyed by class. Its nested intent builder starts
 * the screen from a context, a platform fragment or a support fragment. The order matters: the
 * notifier must be registered before setContentView so that every view is bound before the
 * initialisation code reads it.
 */
package com.talrivel.video.activities.selected;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.talrivel.video.R;
import com.talrivel.video.views.SelectedView;
import com.talrivel.video.views.tips.TipsView;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SelectedFilesFragmentActivity_ extends SelectedFilesFragmentActivity implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Each setContentView overload notifies this instance-owned notifier, so views are bound
     * however the content is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Holds one bean per class: putBean replaces an earlier bean of the same class, and getBean
     * returns null for a class that was never stored.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This notifier is current only while init_ and super.onCreate run, so listeners
        // registered there attach to it; the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires onViewChanged, which runs onInitSelectedFiles after
        // super.onCreate has finished.
        setContentView(R.layout.activity_selected_files);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View>T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static SelectedFilesFragmentActivity_.IntentBuilder_ intent(Context context) {
        return new SelectedFilesFragmentActivity_.IntentBuilder_(context);
    }

    public static SelectedFilesFragmentActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new SelectedFilesFragmentActivity_.IntentBuilder_(fragment);
    }

    public static SelectedFilesFragmentActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment supportFragment) {
        return new SelectedFilesFragmentActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getBean(Class<T> beanClass) {
        return (T) beans_.get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = hasViews.internalFindViewById(R.id.toolbar);
        tabs = hasViews.internalFindViewById(R.id.tabs);
        viewPager = hasViews.internalFindViewById(R.id.viewPager);
        selectedView = hasViews.internalFindViewById(R.id.selectedView);
        fab = hasViews.internalFindViewById(R.id.fab);
        bottomView = hasViews.internalFindViewById(R.id.bottomView);
        tipsView = hasViews.internalFindViewById(R.id.tips_view);
        if (fab!= null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SelectedFilesFragmentActivity_.this.fabClicked();
                }
            });
        }
        // Runs only after every view field is assigned, because the initialisation reads the
        // toolbar, tabs, pager and button; it runs again on each setContentView call.
        onInitSelectedFiles();
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<SelectedFilesFragmentActivity_.IntentBuilder_> {

        /**
         * At most one of these fields is set, depending on which constructor built the builder.
         */
        private Fragment fragment;
        private androidx.fragment.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, SelectedFilesFragmentActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), SelectedFilesFragmentActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(androidx.fragment.app.Fragment fragmentSupport) {
            super(fragmentSupport.getActivity(), SelectedFilesFragmentActivity_.class);
            this.fragmentSupport = fragmentSupport;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A support fragment takes precedence, then a platform fragment, so the result reaches
            // that fragment's onActivityResult. With neither, an Activity context is used, and a
            // plain context starts the screen without a request code and gets no result.
            if (fragmentSupport!= null) {
                fragmentSupport.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

    }

}
