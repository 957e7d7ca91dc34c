/*
 * A three-page ViewPager adapter for the usage guide: each page inflates one layout and fills in
 * the image and caption found at its position in two parallel arrays. instantiateItem returns the
 * page view itself, so isViewFromObject compares by identity and destroyItem removes that same
 * view.
 */
package app.web.rironriron.link.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.web.rironriron.link.R;

public class UsageViewPagerAdapter extends PagerAdapter {
    private final int[] imageList = {
            R.drawable.usage1,
            R.drawable.usage2,
            R.drawable.usage3
    };
    /**
     * Must have the same length as imageList, because getCount takes the page count from imageList
     * and this array is read at the same position.
     */
    private final String[] textList = {
            "①いつも通りに電話アプリで発信して下さい",
            "②10秒以内に終話するとRakuten Linkに切り替えます",
            "③電話番号を確認して発信ボタンを押して下さい"
    };

    @Override public Object instantiateItem(ViewGroup container, int position) {
        final View view = View.inflate(container.getContext(), R.layout.view_pager_usage, null);
        final TextView textViewUsage = view.findViewById(R.id.textViewUsage);
        final ImageView imageViewUsage = view.findViewById(R.id.imageViewUsage);

        // Tapping a page scrolls the pager to it, which helps when a neighbouring page is partly
        // visible; the cast requires the container to be a ViewPager.
        view.setOnClickListener(v ->
                ((ViewPager) container).setCurrentItem(position, true));
        textViewUsage.setText(textList[position]);
        imageViewUsage.setImageResource(imageList[position]);
        container.addView(view);
        return view;
    }

    @Override public int getCount() {
        return imageList.length;
    }

    @Override public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
