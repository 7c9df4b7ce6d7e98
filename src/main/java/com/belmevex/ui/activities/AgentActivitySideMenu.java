package com.belmevex.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import com.belmevex.application.tasks.BaseTask;
import com.belmevex.ui.displayitem.DisplayItems;
import com.belmevex.ui.displayitemview.DisplayItemListViewSimple;
import com.belmevex.ui.displayitemview.OnConfigSelectionListener;
import com.prinolin.belmevex.R;

/**
 * Slides a side menu in over the content and back out with 300 ms translationX animations.
 * toggleMenu flips menuShown at once and then animates: opening fills the list from the task's
 * menu and disables the content, closing re-enables the content, hides the menu and drops the list
 * controller once the slide ends. Hardware layers are used during each slide and reset to none by
 * the end listeners.
 */
public class AgentActivitySideMenu {
	private Activity activity;
	private int menuId;
	private int contentId;
	/**
	 * Built on open and cleared when the close slide ends; the reload branch is taken only if the
	 * menu reopens before that slide has finished.
	 */
	private DisplayItemListViewSimple menuController;
	/**
	 * Flipped before each slide starts, so a second toggle during a slide animates back from the
	 * current position.
	 */
	private boolean menuShown;

	public AgentActivitySideMenu(Activity activity, int menuId, int contentId) {
		this.activity = activity;
		this.menuId = menuId;
		this.contentId = contentId;
	}

	/**
	 * Passes null because the closing branch does not read the task.
	 */
	public void closeMenu(){
		if ( this.menuShown ) {
			this.toggleMenu(null);
		}
	}

	public void toggleMenu(BaseTask task) {
		final AgentActivitySideMenu menu = this;
		final int slideTime = 300;
		final ViewGroup menuView = (ViewGroup) activity.findViewById(menu.menuId);
		final ViewGroup contentView = (ViewGroup) activity.findViewById(menu.contentId);

		// Hardware layers for the slide; each end listener sets them back to none.
		contentView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		menuView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		if (menuShown) {
			menuShown = false;
			menuView.setEnabled(false);

			slideViewsLeftPropertyAnimation(activity, menuView, contentView, slideTime, false).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					if (menuController != null) {
						menuController = null;
					}

					contentView.clearAnimation();
					menuView.clearAnimation();

					// The content becomes interactive again only after the close slide ends.
					contentView.setEnabled(true);

					contentView.setFocusable(true);
					menuView.setVisibility(View.GONE);
					contentView.setLayerType(View.LAYER_TYPE_NONE, null);
					menuView.setLayerType(View.LAYER_TYPE_NONE, null);
				}
			});
		} else {
			menuShown = true;

			// A null task leaves the menu list empty.
			final DisplayItems items = new DisplayItems();
			if (task != null)
				items.add(task.getMenu());

			if (menuController == null) {
				menuController = new DisplayItemListViewSimple(items, new OnConfigSelectionListener() {
					@Override
					public void selected(int itemId, int propertyId) {
						menu.closeMenu();
						// Closes the menu before the chosen property's handler runs; itemId
						// indexes the items and propertyId that item's properties.
						items.get(itemId).getProps().get(propertyId).handler.onClick();
					}
				});
				menuController.attach(menuView, menuId, R.id.listView2);
			} else {
				menuController.items = items;
				menuController.reload();
			}

			// The content is disabled while the menu is open.
			contentView.setEnabled(false);
			menuView.setVisibility(View.VISIBLE);

			menuView.setEnabled(true);
			// Starts the menu off screen; e.g. a 300 px menu starts at translationX -300 and
			// slides to 0 while the content moves to 300.
			margineMenuNew(menuView);

			// Animate
			slideViewsLeftPropertyAnimation(activity, menuView, contentView, slideTime, true).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					contentView.setLayerType(View.LAYER_TYPE_NONE, null);
					menuView.setLayerType(View.LAYER_TYPE_NONE, null);
				}				
			});

		}
	}

	/**
	 * Offsets the menu left by its full measured width.
	 */
	protected void margineMenuNew(ViewGroup menuView) {
		menuView.setTranslationX(-menuView.getMeasuredWidth());
		menuView.requestLayout();
	}

	/**
	 * Animates the menu to 0 when showing or minus its width when hiding, and the content to plus
	 * that width or 0, both over slideTime ms. Only the menu's already started animator is
	 * returned, so the caller's end listener follows the menu slide.
	 */
	public static ViewPropertyAnimator slideViewsLeftPropertyAnimation(Activity activity, View menuView, View contentView, int slideTime,
			boolean show) {
		menuView.clearAnimation();
		int menuWidth = menuView.getMeasuredWidth();

		ViewPropertyAnimator menuAnimation = menuView.animate().setDuration(slideTime).translationX(show ? 0 : -menuWidth);
		menuAnimation.start();
		contentView.clearAnimation();
		contentView.animate().setDuration(slideTime).translationX(show ? menuWidth : 0).start();

		return menuAnimation;
	}

}
