/*
 * These tests cover three small library pieces. AspectRatioImageView takes its measured size from
 * the drawable's aspect ratio and its adjustMode flags. DetachingRecyclerView drops its adapter
 * when it leaves the window. The Glide module declared in the manifest is applied. The helper
 * gives every view a 100x50 drawable and measures it in an exact box, so the measured size differs
 * from the box only where the view chose its own.
 */
package com.mivorio.dev663676.app705449;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    private static AspectRatioImageView measured(String adjustMode, int boxWidth, int boxHeight) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjustMode, adjustMode).build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        // Both specs are EXACTLY, so any size other than the box was set by the view itself.
        view.measure(View.MeasureSpec.makeMeasureSpec(boxWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(boxHeight, View.MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void aspectRatioImageViewSizesItselfFromItsDrawable() {
        // Both flags fit the drawable inside the box: 300x300 and 100x50 give 300x150.
        AspectRatioImageView both = measured("heightFromWidth|widthFromHeight", 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
        // Height from width keeps the width: 200 wide gives 100 high.
        AspectRatioImageView heightFromWidth = measured("heightFromWidth", 200, 400);
        assertEquals(200, heightFromWidth.getMeasuredWidth());
        assertEquals(100, heightFromWidth.getMeasuredHeight());
        // Width from height keeps the height: 60 high gives 120 wide.
        AspectRatioImageView widthFromHeight = measured("widthFromHeight", 400, 60);
        assertEquals(120, widthFromHeight.getMeasuredWidth());
        assertEquals(60, widthFromHeight.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewInsideAWindowMeasuresWhenItsAncestorIdIsNoAncestor() {
        // setup() runs the activity through to resumed, so the view set below is attached to a
        // real window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No view with the id recycler exists in this window, and widthRatio is 0.5.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustMode, "heightFromWidth").addAttribute(R.attr.parentViewId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        activity.setContentView(view);
        // the search for the ancestor climbs past the window's root, which is no view
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // The result matches the plain height-from-width case for a 200-wide box: a 100x50
        // drawable gives 200x100.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // A one-item adapter whose holders hold an empty View; binding does nothing, since only
        // the adapter's presence is checked.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        // Adding the list to an attached root attaches it; the adapter is still set at this point.
        root.addView(list);
        assertNotNull(list.getAdapter());
        // Removing the view detaches it from the window, and afterwards getAdapter returns null.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideAppliesTheModuleRegisteredInTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is a private field of Glide, read by reflection.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        // Glide's own default is PREFER_RGB_565; only GlideConfiguration asks for ARGB_8888.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
