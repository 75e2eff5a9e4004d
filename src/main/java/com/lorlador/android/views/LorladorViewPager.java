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
     * Returns the current page's object, or null when no entry in mItems has the current position or any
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
            Class<?> itemInfo = findItemInfoClass(ViewPager.class.getDeclaredClasses());
            Field pos = itemInfo.getDeclaredField("position");
            pos.setAccessible(true);
            Field obj2 = itemInfo.getDeclaredField("object");
            obj2.setAccessible(true);
            for (Object obj : arr) {
                if (pos.getInt(obj) == currentItem) {
                    o = obj2.get(obj);
                    break;
                }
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
