package com.minonia.android.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.minonia.android.ui.adapters.SlidesAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SwiperControlTest {

    static class Slides extends BaseAdapter implements SlidesAdapter {
        final List<String> texts = new ArrayList<String>();

        public int getCount() {
            return texts.size();
        }

        public Object getItem(int position) {
            return texts.get(position);
        }

        public long getItemId(int position) {
            return texts.get(position).hashCode();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
            view.setText(texts.get(position));
            return view;
        }

        public String getAdapterType() {
            return "tutor";
        }
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    private static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, toX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, 300, 0));
        layout(view);
    }

    private static String shown(SlidesView slides) {
        return ((TextView) slides.getChildAt(0)).getText().toString();
    }

    @Test
    public void slidesArePagedBySwipes() {
        SwiperControl control = new SwiperControl(RuntimeEnvironment.getApplication());
        Slides adapter = new Slides();
        adapter.texts.addAll(Arrays.asList("one", "two", "three"));
        control.setAdapter(adapter);
        layout(control);
        SlidesView slides = (SlidesView) control.getChildAt(0);
        ViewGroup dots = (ViewGroup) control.getChildAt(1);
        assertEquals("one", shown(slides));
        assertEquals(3, dots.getChildCount());
        assertTrue(dots.getChildAt(0).isSelected());

        swipe(control, 400, 80);
        assertEquals(1, slides.getSelectedItemPosition());
        assertEquals("two", shown(slides));
        assertTrue(dots.getChildAt(1).isSelected() && !dots.getChildAt(0).isSelected());

        swipe(control, 400, 80);
        swipe(control, 400, 80);
        // No page after the last one.
        assertEquals("three", shown(slides));
        swipe(control, 80, 400);
        assertEquals("two", shown(slides));
        assertTrue(dots.getChildAt(1).isSelected());

        // Fewer slides: the selection stays within them.
        adapter.texts.remove(2);
        adapter.texts.remove(1);
        adapter.notifyDataSetChanged();
        layout(control);
        assertEquals(0, slides.getSelectedItemPosition());
        assertEquals("one", shown(slides));
    }
}
