/*
 * Subclass of ShareButton that inflates view_share_button into itself once. It then looks up the
 * icon and text views and calls onShareButtonInit. The constructors register the instance with its
 * own OnViewChangedNotifier. onFinishInflate inflates the layout and fires that notifier, which
 * runs onViewChanged. The static build methods construct an instance and call onFinishInflate
 * directly, so a view made in code gets its children like one inflated from XML.
 */
package com.talrivel.video.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivel.video.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ShareButton_
  extends ShareButton
  implements HasViews, OnViewChangedListener
{

  /**
   * Guards against inflating the layout twice, since onFinishInflate can be reached both from
   * build and from the framework.
   */
  private boolean alreadyInflated_ = false;

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  public ShareButton_(Context context) {
    super(context);
    init_();
  }

  public ShareButton_(Context context, AttributeSet attrs) {
    super(context, attrs);
    init_();
  }

  public ShareButton_(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init_();
  }

  public ShareButton_(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init_();
  }

  public static ShareButton build(Context context) {
    ShareButton_ instance = new ShareButton_(context);
    instance.onFinishInflate();
    return instance;
  }

  @Override
  public void onFinishInflate() {
    // Only the first call inflates and notifies; later calls go straight to the parent.
    if (!alreadyInflated_) {
      alreadyInflated_ = true;
      inflate(getContext(), R.layout.view_share_button, this);
      onViewChangedNotifier_.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }

  private void init_() {
    // Its own notifier is swapped in only while registering, then the previous one is restored, so
    // other views registering at the same time keep their notifier.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return findViewById(id);
  }

  public static ShareButton build(Context context, AttributeSet attrs) {
    ShareButton_ instance = new ShareButton_(context, attrs);
    instance.onFinishInflate();
    return instance;
  }

  public static ShareButton build(Context context, AttributeSet attrs, int defStyle) {
    ShareButton_ instance = new ShareButton_(context, attrs, defStyle);
    instance.onFinishInflate();
    return instance;
  }

  public static ShareButton build(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    ShareButton_ instance = new ShareButton_(context, attrs, defStyleAttr, defStyleRes);
    instance.onFinishInflate();
    return instance;
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Fields are bound before onShareButtonInit runs, so that method can use icon and text.
    icon = ((ImageView) hasViews.internalFindViewById(R.id.icon));
    text = ((TextView) hasViews.internalFindViewById(R.id.text));
    onShareButtonInit();
  }

}
