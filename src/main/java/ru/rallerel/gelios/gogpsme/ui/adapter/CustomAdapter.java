package ru.rallerel.gelios.gogpsme.ui.adapter;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Fragment pager adapter whose pages are all rebuilt on notifyDataSetChanged, so pages follow
 * items that are inserted or deleted. Subclasses key pages by getItemId.
 */
public abstract class CustomAdapter extends FragmentPagerAdapter {

    public CustomAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
