package com.lorlador.android.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;

import ru.truba.touchgallery.GalleryWidget.GalleryViewPager;

/**
 * Pager that can also return the adapter object behind the current page.
 */
public class LorladorViewPager extends GalleryViewPager {

    private final static String TAG = LorladorViewPager.class.getSimpleName();

    public LorladorViewPager(Context context) {
        super(context);
    }

    public LorladorViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the current page's object, or null when the index is outside mItems or any
     * reflective lookup fails. Failures are logged. A missing ItemInfo class surfaces as the
     * IllegalArgumentException caught below.
     */
    public Object getCurrentObject() {
        Object o = null;

        try {
            // Read ViewPager's private item list to get the object of the current page
            Field f = ViewPager.class.getDeclaredField("mItems");
            f.setAccessible(true);
            ArrayList<Object> arr = (ArrayList<Object>) f.get(this);
            int currentItem = getCurrentItem();
            if (currentItem >= 0 && currentItem < arr.size()) {
                Object obj = arr.get(getCurrentItem());

                Field obj2 = findItemInfoClass(ViewPager.class.getDeclaredClasses()).getDeclaredField("object");
                obj2.setAccessible(true);
                o = obj2.get(obj);
            }
        } catch (NoSuchFieldException e) {
            Log.e(TAG, e.toString());
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.toString());
        } catch (IllegalAccessException e) {
            Log.e(TAG, e.toString());
        }
        return o;
    }

    /**
     * Finds ViewPager's nested ItemInfo class by simple name. Throws IllegalArgumentException when
     * no nested class has that name.
     */
    private Class<?> findItemInfoClass(Class<?>[] classes)  throws IllegalArgumentException {
        int count = classes.length;
        for (int i=0;i<count;++i) {
            if (classes[i].getSimpleName().equals("ItemInfo")) {
                return classes[i];
            }
        }
        throw new IllegalArgumentException("cannot find class ItemInfo");
    }
}
