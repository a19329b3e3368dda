/*
 * Shows one content category either as a snapshot panel (title bar with type icon and indicator, a
 * slides area fed by a SlidesAdapter, and a bottom strip) or as a "no content" panel with its own
 * indicator, type icon and text. Three update methods switch between these states: last backup
 * content, backup starting, and no backup. Each one sets which panel is visible, the title, the
 * indicator and whether the title bar is clickable. Indicator icons can be limited to an
 * allow-list of resource ids, and taps on the title bar are reported to one listener together with
 * the current content type string.
 */
package com.minonia.android.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonia.android.ui.adapters.SlidesAdapter;
import com.minonia.common.components.android.uiwidgets.R;

public class SnapshotView extends LinearLayout {

	/**
	 * Allow-list for getIdVisibility. While it is null, every indicator is shown.
	 */
	private int[] mToBeDisplayedIndicatorResIds;

	private final SlidesView mSlidesView;
	private final LayoutInflater mInflater;
	private final ImageView mTypeIcon;
	private final ImageView mIndicatorIcon;
	private final TextView mTitleView;
	
	private final View mSnapshotViewBottom;
	private final View mSlidesViewContainer;
	private final View mTitleContainerView;
	private final View mSnapshotLayout;
	private final View mNoContentContainer;
	private final ImageView mNoContentIndicator;
	private final ImageView mNoContentTypeIcon;
	private final TextView mNoContentInfo;
	
	/**
	 * Read through hasBackedUpContent(). Written only by the three update methods.
	 */
	private boolean mHasBackedUpContent = false;
	
	/**
	 * Content type passed to the click listener. setAdapter and setContentType both overwrite it,
	 * so the last call wins, and it stays null if neither has been called.
	 */
	private String mTypeOfItem;
	
	public interface OnSnapshotViewTypeIconClickListener {
		 public void onClick(SnapshotView view, String type);
	}
	
	public interface OnSnapshotViewClickListener {
		 public void onClick(SnapshotView view, String type);
	}
	

    private final static String LOG_TAG = "SnapshotView";

	private OnSnapshotViewClickListener mOnSnapshotViewClickListener;
	
	public SnapshotView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with no parent, so the XML root's layout_ attributes are not
		// applied. addView below gives it default LinearLayout params.
		View inflatedView = mInflater.inflate(R.layout.uiwidgets_snapshot_view,  null);
		
		mSnapshotLayout = inflatedView.findViewById(R.id.uiwidgets_snapshot_layout);
        
		mTitleContainerView = inflatedView.findViewById(R.id.uiwidgets_snapshot_top_container);
		mTitleView = (TextView) inflatedView.findViewById(R.id.uiwidgets_snapshot_title);
        mTypeIcon = (ImageView) inflatedView.findViewById(R.id.uiwidgets_snapshot_type);
        mSlidesView = (SlidesView) inflatedView.findViewById(R.id.uiwidgets_snapshot_slides);
        mIndicatorIcon = (ImageView) inflatedView.findViewById(R.id.uiwidgets_snapshot_indicator);
        mSnapshotViewBottom = inflatedView.findViewById(R.id.uiwidgets_snapshot_bottom);
        mSlidesViewContainer = inflatedView.findViewById(R.id.uiwidgets_slides_view_container);
        
        mNoContentContainer = inflatedView.findViewById(R.id.uiwidgets_snapshot_no_content_container);
        mNoContentIndicator = (ImageView) inflatedView.findViewById(R.id.uiwidgets_snapshot_no_content_indicator);
        mNoContentTypeIcon = (ImageView) inflatedView.findViewById(R.id.uiwidgets_snapshot_no_content_type);
        mNoContentInfo = (TextView) inflatedView.findViewById(R.id.uiwidgets_snapshot_no_content_info);
    
		addView(inflatedView);
		
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.UIWidgetsSnapshotView);
		String title = attributes.getString(R.styleable.UIWidgetsSnapshotView_snapshotTitle);
		setSnapshotTitle(title);
		
		Drawable typeDrawable = attributes.getDrawable(R.styleable.UIWidgetsSnapshotView_typeIcon);
		mTypeIcon.setImageDrawable(typeDrawable);
		// The same type drawable goes to both panels, so the icon stays the same when switching to
		// the no-content state.
		mNoContentTypeIcon.setImageDrawable(typeDrawable);
		
		mIndicatorIcon.setImageDrawable(attributes.getDrawable(R.styleable.UIWidgetsSnapshotView_indicatorIcon));
		
		// The listener is read when the tap happens, not when it is registered. A listener set
		// later still receives clicks, and taps before one is set are ignored.
		mTitleContainerView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mOnSnapshotViewClickListener != null) {
					mOnSnapshotViewClickListener.onClick(SnapshotView.this, mTypeOfItem);
				}
			}
		});
		// Recycled only after every attribute read above, because the TypedArray must not be used
		// after recycle.
		attributes.recycle();
	}
	
	/**
	 * A null title hides the TextView with GONE so it takes no space. Any non-null text, even
	 * empty, shows it.
	 */
	public void setSnapshotTitle(CharSequence title){
		if (title != null) {
			mTitleView.setText(title);
			mTitleView.setVisibility(View.VISIBLE);
		} else {
			mTitleView.setVisibility(View.GONE);
		}
		
	}
	
	public void setIndicator(int imageId) {
		if (mIndicatorIcon != null) {
			mIndicatorIcon.setImageResource(imageId);
			mIndicatorIcon.setVisibility(getIdVisibility(imageId));
		} 
	}
	
	/**
	 * With no allow-list set, the indicator is always VISIBLE. With one, the result is VISIBLE
	 * only if imageId appears in it, otherwise INVISIBLE, so the icon's space is kept. Example:
	 * list {5, 7}, id 7 gives VISIBLE and id 3 gives INVISIBLE.
	 */
	private int getIdVisibility(int imageId) {
	   int visibility = View.VISIBLE;
	   if (mToBeDisplayedIndicatorResIds != null) {
		   visibility = View.INVISIBLE;
		   for (int resId : mToBeDisplayedIndicatorResIds) {
			   if (resId == imageId) {
				 visibility = View.VISIBLE;   
			   }
		   }
	   }
	   return visibility;
	}
	
	/**
	 * The array is stored by reference. Later setIndicator and no-content calls filter against
	 * whatever it holds at that time.
	 */
	public void setToBeDisplayedIndicatorResIds(int[] ints) {
		mToBeDisplayedIndicatorResIds = ints;
	}

	/**
	 * adapter must not be null, because its type is read before the null check on the slides view.
	 */
	public void setAdapter(SlidesAdapter adapter){
		  mTypeOfItem = adapter.getAdapterType();
		  if(mSlidesView != null){
			  mSlidesView.setAdapter(adapter);
		  }
	}
	
	public void setTypeIconResId(int resId) {
	   mTypeIcon.setImageResource(resId);
	   mNoContentTypeIcon.setImageResource(resId);
	}
	
	public void setContentType(String type) {
		mTypeOfItem = type;
	}
	
	public boolean hasBackedUpContent() {
	   return mHasBackedUpContent;
	}
	
	/**
	 * Shows the snapshot panel. When hasBackedUpContent is true, it also uses the top-selector
	 * background and reveals the slides area and bottom strip. When false, those stay in whatever
	 * state a previous call left them.
	 */
	public void updateSnapshotViewWithLastBackupContent(String title,
			int indicatorIcon, boolean hasBackedUpContent, boolean isClickable) {
		
		if (mNoContentContainer != null) {
			mNoContentContainer.setVisibility(View.GONE);
		}
		if (mSnapshotLayout != null) {
			mSnapshotLayout.setVisibility(View.VISIBLE);
		}
		
		setSnapshotTitle(title);
		setIndicator(indicatorIcon);
		
		mHasBackedUpContent = true;
		if (hasBackedUpContent) {
			 if (mTitleContainerView != null) {
				 mTitleContainerView.setBackgroundResource(R.drawable.uiwidgets_slides_top_selector_background);
			 }
			 if (mSlidesViewContainer != null) {
				 mSlidesViewContainer.setVisibility(View.VISIBLE);
			 }
			 if (mSnapshotViewBottom != null) {
				 mSnapshotViewBottom.setVisibility(View.VISIBLE);
			 }
		} 
		mTitleContainerView.setClickable(isClickable);
	}
	
	/**
	 * Shows the snapshot panel reduced to its title bar. The slides area and bottom strip are
	 * GONE, and the title bar gets the plain selector background.
	 */
	public void updateSnapshotViewWithStartBackup(String title,
			int indicatorIcon, boolean isClickable) {
		
	    if (mNoContentContainer != null) {
			mNoContentContainer.setVisibility(View.GONE);
		}
		
		if (mSnapshotLayout != null) {
			mSnapshotLayout.setVisibility(View.VISIBLE);
		}
		
		setSnapshotTitle(title);
		setIndicator(indicatorIcon);
	   
		mHasBackedUpContent = false;
	   	   
		  if (mTitleContainerView != null) {
		     mTitleContainerView.setBackgroundResource(R.drawable.uiwidgets_slides_selector_background);
		  }
		  if (mSlidesViewContainer != null) {
		     mSlidesViewContainer.setVisibility(View.GONE);
		  }
		  if (mSnapshotViewBottom != null) {
			  mSnapshotViewBottom.setVisibility(View.GONE);
		  }
		  
		  mTitleContainerView.setClickable(isClickable);
	}
	
	public void setTitleAreaClickable(boolean isClickable) {
	   if (mTitleContainerView != null) {
		   mTitleContainerView.setClickable(isClickable);
	   }
	}
	
	/**
	 * Shows only the no-content panel, with title as its info text. The indicator goes through the
	 * same allow-list as setIndicator, and the title bar is made unclickable whatever was set
	 * before.
	 */
	public void updateSnapshotViewWithNoBackupContent(String title, int indicatorIcon) {
		
		if (mSnapshotLayout != null) {
			mSnapshotLayout.setVisibility(View.GONE);
		}
		if (mNoContentContainer != null) {
			mNoContentContainer.setVisibility(View.VISIBLE);
			mNoContentInfo.setText(title);
			mNoContentIndicator.setImageResource(indicatorIcon);
			mNoContentIndicator.setVisibility(getIdVisibility(indicatorIcon));
		}
		mHasBackedUpContent = false;
		mTitleContainerView.setClickable(false);
	}
	
	public void setOnSnapshotViewClickListener(OnSnapshotViewClickListener listener) {
	   	mOnSnapshotViewClickListener = listener;
	}
	
	/**
	 * Shows the snapshot panel without changing the title, indicator, sections or clickability.
	 */
	public void setSnapshotLayoutVisibility() {
	   if (mNoContentContainer != null) {
		mNoContentContainer.setVisibility(View.GONE);
	   }
	   if (mSnapshotLayout != null) {
		mSnapshotLayout.setVisibility(View.VISIBLE);
	   }
	}
}
