package com.drarotro.shabookam.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.drarotro.shabookam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AdTypeTest {

    /** The sell wizard offers ad_type_array by position; ad lists and details show each type back with a colour of its own. */
    @Test
    public void everyAdTypeTheWizardOffersIsShownWithItsLabelAndOwnColour() {
        Context context = RuntimeEnvironment.getApplication();
        String[] offered = context.getResources().getStringArray(R.array.ad_type_array);
        Set<Integer> colours = new HashSet<>();
        for (int id = 0; id < offered.length; id++) {
            assertEquals(offered[id], SellingAd.obtainType(context, id));
            colours.add(SellingAd.obtainTypeColor(context, id));
        }
        assertEquals(offered.length, colours.size());
    }
}
