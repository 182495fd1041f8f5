// Stand-in for MPAndroidChart 3.0.x, written for this project: a text drawn at the bottom right of the content.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {

    private String mText = "";

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
