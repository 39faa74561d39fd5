/*
 * Pairs a drawable resource id with a web address, and hands out a click listener that opens that
 * address through MainActivity.showWebPage.
 */
package com.syranex.wispy.data;

import android.view.View;

import com.syranex.wispy.MainActivity;

public class Ads {
    private int resId;
    private String url;

    private View.OnClickListener onClickListener;

    public Ads(int _resId, String _url){
        resId = _resId;
        url = _url;
        // The listener is built once here and reads the url field when clicked, so every view
        // given this listener opens the same page.
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.showWebPage(url);}
        };
    }

    public int getResId(){ return resId;}
    public String getUrl(){ return url;}

    // listeners
    public View.OnClickListener getOnClickListener() {
         // Builds the same page-opening listener only if the field is null; otherwise it returns
         // the one made in the constructor, so repeated calls give back one instance.
         if(onClickListener == null)
             onClickListener = new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     MainActivity.showWebPage(url);
                 }
             };

        return onClickListener;
    }
}
