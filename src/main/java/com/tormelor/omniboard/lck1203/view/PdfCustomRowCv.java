/*
 * Builds one list row that shows an icon beside a line of text, and keeps the row's text, path,
 * icon, size and colour values for later lookup. The row uses AbsListView.LayoutParams, the type a
 * ListView expects for its item views. Getters return the stored values; setters change only those
 * fields, not the icon or text already shown.
 */
package com.tormelor.omniboard.lck1203.view;

import android.content.Context;
import android.util.TypedValue;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tormelor.omniboard.lck1203.util.Lib;

public class PdfCustomRowCv extends FrameLayout {


    private AbsListView.LayoutParams rootParams;

    private String  targetText;
    /**
     * Stored only. The row never displays it, and it is read back through getAbsolutePath.
     */
    private String  absolutePath;
    private int     iconResId;
    private int     textColor;
    private float     textSize;


    public PdfCustomRowCv(Context context, String targetText, String absolutePath, int iconResId, float textSize , int textColor) {
        super(context);

        this.targetText     =targetText;
        this.absolutePath   =absolutePath;
        this.iconResId      =iconResId;
        this.textColor      =textColor;
        this.textSize      =textSize;


        // Row width is the scaled 444, the sum of the icon cell (81) and the text cell (363) given
        // below.
        this.rootParams = new AbsListView.LayoutParams(Lib.intRatio(context,true,444),  AbsListView.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(this.rootParams);

        LinearLayout lineLayout = new LinearLayout(context);
        FrameLayout.LayoutParams lineLayoutParam = new FrameLayout.LayoutParams(Lib.intRatio(context,true,444),AbsListView.LayoutParams.WRAP_CONTENT);
        lineLayoutParam.setMargins(0,0,0,0);
        lineLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout iconRowView = new LinearLayout(context);
        LinearLayout.LayoutParams iconRowViewParam = new LinearLayout.LayoutParams(Lib.intRatio(context,true,81),Lib.intRatio(context,false,75),17);
        iconRowViewParam.setMargins(0,0,0,0);
        iconRowView.setLayoutParams(iconRowViewParam);
        lineLayout.addView(iconRowView);

        LinearLayout textRowView = new LinearLayout(context);
        LinearLayout.LayoutParams textRowViewParam = new LinearLayout.LayoutParams(Lib.intRatio(context,true,363),Lib.intRatio(context,false,75));
        textRowViewParam.setMargins(0,0,0,0);
        textRowView.setLayoutParams(textRowViewParam);
        lineLayout.addView(textRowView);



        ImageView icon = new ImageView(context);
        // In the units passed to Lib.intRatio, 18 + 45 + 18 = 81 wide and 15 + 45 + 15 = 75 high,
        // so the icon and its margins fill the icon cell exactly.
        LinearLayout.LayoutParams iconParam = new LinearLayout.LayoutParams(Lib.intRatio(context,true,45),Lib.intRatio(context,false,45),17);

        iconParam.setMargins(Lib.intRatio(context,true,18),Lib.intRatio(context,false,15),Lib.intRatio(context,true,18),Lib.intRatio(context,false,15));
        icon.setLayoutParams(iconParam);
        icon.setImageResource( iconResId );
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        iconRowView.addView(icon);

        CustomTextView text = new CustomTextView(context);
        LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,17);
        textParam.setMargins(0,Lib.intRatio(context,false,19),0,Lib.intRatio(context,false,11));
        text.setLayoutParams(textParam);



        // COMPLEX_UNIT_PX means textSize is taken as pixels, with no further scaling applied here.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX,this.textSize);
        text.setTextColor(this.textColor);


        text.setText (targetText);

        textRowView.addView(text);
        this.addView(lineLayout);
    }

    public String getTargetText() {
        return targetText;
    }

    /**
     * Changes only the stored value; the text already on screen is not updated.
     */
    public void setTargetText(String targetText) {
        this.targetText = targetText;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }
}
