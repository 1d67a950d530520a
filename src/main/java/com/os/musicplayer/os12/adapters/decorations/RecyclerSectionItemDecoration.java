/*
 * Draws section headers over a RecyclerView, using one inflated header view that is re-texted and
 * redrawn for each visible section. getItemOffsets reserves space above the rows that the
 * SectionCallback marks as section starts. onDrawOver paints the header into that space, or pins
 * it to the top edge when sticky is set. The header view is inflated and measured only on the
 * first draw, and its colours follow the dark-mode preference on every draw.
 */
package com.os.musicplayer.os12.adapters.decorations;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.os.musicplayer.os12.R;
import com.os.musicplayer.os12.utils.PreferenceUtils;
import com.os.musicplayer.os12.widgets.TVCustom;

public class RecyclerSectionItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Gap in pixels added above each section-start row. The header is drawn at the child's top
     * minus the header's measured height, so the header fills the gap exactly only when the two
     * values are equal.
     */
    private final int headerOffset;
    private final boolean sticky;
    private final SectionCallback sectionCallback;
    /**
     * Created lazily in onDrawOver and reused for every header drawn; header is its tv_header text
     * view.
     */
    private View headerView;
    private TVCustom header;

    private Context mContext;

    public RecyclerSectionItemDecoration(Context context, int headerHeight, boolean sticky, @NonNull SectionCallback sectionCallback) {
        mContext = context;
        headerOffset = headerHeight;
        this.sticky = sticky;
        this.sectionCallback = sectionCallback;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // getChildAdapterPosition can return RecyclerView.NO_POSITION (-1), for example for a view
        // being removed, and that value reaches the callback unchanged.
        int pos = parent.getChildAdapterPosition(view);
        if (sectionCallback.isSection(pos)) {
            outRect.top = headerOffset;
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        // Inflation needs the parent, so it waits for the first draw. The size is fixed to the
        // RecyclerView's width at that moment and is not measured again.
        if (headerView == null) {
            headerView = inflateHeaderView(parent);
            header = headerView.findViewById(R.id.tv_header);
            fixLayoutSize(headerView, parent);
        }

        if (PreferenceUtils.isEnableDarkMode(mContext)) {
            header.setTextColor(Color.WHITE);
            header.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundNight));
        } else {
            header.setTextColor(Color.BLACK);
            header.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackgroundLight));
        }
        // Because previousHeader starts empty, the first visible child draws a header unless its
        // title equals that empty value. Later children draw one only when the title changes or at
        // a section start; for example, rows titled A, A, B draw headers at the first A and at B.
        CharSequence previousHeader = "";
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            final int position = parent.getChildAdapterPosition(child);
            CharSequence title = sectionCallback.getSectionHeader(position);
            // The text is set before the check so that, when drawHeader runs, the shared view
            // shows this child's title.
            header.setText(title);
            if (!previousHeader.equals(title) || sectionCallback.isSection(position)) {
                drawHeader(c, child, headerView);
                previousHeader = title;
            }
        }
    }

    private void drawHeader(Canvas c, View child, View headerView) {
        c.save();
        // Sticky mode clamps the offset at 0 so the topmost section's header stays at the top
        // edge. For a child top of 10 and a header height of 48, sticky draws at 0 and non-sticky
        // at -38, partly above the list. save and restore keep this translation from leaking into
        // later drawing.
        if (sticky) {
            c.translate(0, Math.max(0, child.getTop() - headerView.getHeight()));
        } else {
            c.translate(0, child.getTop() - headerView.getHeight());
        }
        headerView.draw(c);
        c.restore();
    }

    private View inflateHeaderView(RecyclerView parent) {
        return LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_header, parent, false);
    }

    /**
     * Measures the header view to make sure its size is greater than 0 and will be drawn
     */
    private void fixLayoutSize(View view, ViewGroup parent) {

        // Specs for parent (RecyclerView)
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        // An UNSPECIFIED height lets the header take its own wrap height instead of the
        // RecyclerView's height.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        // Specs for children (headers)
        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(),
                view.getLayoutParams().width);
        // getChildMeasureSpec combines the parent spec, minus padding, with the header's layout
        // params, so the sizes set in item_header decide the final measurement.
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(),
                view.getLayoutParams().height);

        view.measure(childWidthSpec, childHeightSpec);

        // Laying out at the origin gives the view its bounds; drawHeader supplies the real
        // position through the canvas translation.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * Both methods are called with adapter positions, which may be -1. isSection decides where a
     * gap is reserved and a header is always drawn. getSectionHeader supplies the text, and the
     * decoration compares that text between neighbouring rows.
     */
    public interface SectionCallback {

        boolean isSection(int position);

        CharSequence getSectionHeader(int position);
    }
}
